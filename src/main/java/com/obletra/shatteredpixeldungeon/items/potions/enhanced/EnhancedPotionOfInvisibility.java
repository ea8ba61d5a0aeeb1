/*
 * Drinking the enhanced invisibility potion identifies it, applies ShadowWalk to the hero for 28
 * turns, logs a message and plays the meld sound.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ShadowWalk;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

public class EnhancedPotionOfInvisibility extends EnhancedPotion {
    {
        icon = ItemSpriteSheet.Icons.POTION_ENH_INVIS;
    }

    @Override
    public void apply(Hero hero) {
        identify();
        Buff.affect(hero, ShadowWalk.class, 28);
        GLog.i(Messages.get(this, "invisible"));
        Sample.INSTANCE.play( Assets.Sounds.MELD );
    }
}
