/*
 * Drinking the enhanced healing potion identifies it and runs the normal healing cure. Under the
 * no-healing challenge it then applies the pharmacophobia effect. Otherwise it starts
 * VitalRegeneration with an amount derived from the hero's maximum HP.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Challenges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.VitalRegeneration;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import Easing2.Interpolation;

public class EnhancedPotionOfHealing extends EnhancedPotion {
    {
        icon = ItemSpriteSheet.Icons.POTION_ENH_HEALING;
        bones = true;
    }

    @Override
    public void apply(Hero hero) {
        identify();
        PotionOfHealing.cure(hero);
        if (Dungeon.isChallenged(Challenges.NO_HEALING)) {
            PotionOfHealing.pharmacophobiaProc(hero);
        } else {
            // The amount comes from hero.HT through Interpolation.scaledAmount with fixed
            // parameters 0.8, 14 and 2.5. set receives that value on the buff that Buff.affect
            // returns.
            int amount = Interpolation.scaledAmount(hero.HT, 0.8f, 14, 2.5f);
            Buff.affect(hero, VitalRegeneration.class).set(amount);
            GLog.p(Messages.get(this, "heal"));
        }
    }

}
