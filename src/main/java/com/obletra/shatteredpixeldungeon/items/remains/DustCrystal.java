/*
 * Gives the owning hero a shield plus brief levitation, and plays a sound, when doEffect runs.
 */
package com.obletra.shatteredpixeldungeon.items.remains;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;

public class DustCrystal extends RemainsItem{
    {
        image = ItemSpriteSheet.ARCANE_RESIN;
    }
    @Override
    public void doEffect(Hero owner) {
        // The shield is a quarter of max HP with a floor of 4: HT 20 gives 5, while HT 12 gives 3,
        // which is raised to 4.
        Buff.affect(owner, Barrier.class).incShield(Math.max(4, owner.HT/4));
        Buff.prolong(owner, Levitation.class, 4);

        Sample.INSTANCE.play(Assets.Sounds.CHARMS);
    }


}
