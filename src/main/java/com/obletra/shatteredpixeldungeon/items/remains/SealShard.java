/*
 * Adds a shield worth a tenth of the owning hero's max HP, shows that amount in floating text
 * above the hero's sprite and plays a sound, all when doEffect runs.
 */
package com.obletra.shatteredpixeldungeon.items.remains;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;

public class SealShard extends RemainsItem {
    {
        image = ItemSpriteSheet.SEAL_SHARD;
    }
    @Override
    public void doEffect(Hero owner) {
        // Integer division rounds down, so HT 25 gives 2 and HT below 10 gives 0; the text below
        // repeats the same figure.
        Buff.affect(owner, Barrier.class).incShield(owner.HT/10);
        owner.sprite.showStatusWithIconColor(0x66CCFF,Integer.toString(owner.HT/10), FloatingText.SHIELDING, 0xDDEEFF);
        Sample.INSTANCE.play(Assets.Sounds.UNLOCK);
    }

}
