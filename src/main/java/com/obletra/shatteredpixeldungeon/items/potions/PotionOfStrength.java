/*
 * Drinking raises the hero's strength by an amount chosen by PotentStrengthTrait, shows the gain
 * above the hero's sprite, logs the new total and checks the strength-related badges.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.items.traits.PotentStrengthTrait;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class PotionOfStrength extends Potion {

    {
        icon = ItemSpriteSheet.Icons.POTION_STRENGTH;
        unique = true;

        talentFactor = 2f;
    }

    @Override
    public void apply( Hero hero ) {
        // apply does not call super.apply, so this potion identifies itself here before granting
        // the boost.
        identify();

        // The boost comes from the trait rather than a fixed 1, and the same value is both added
        // to STR and shown in the floating text.
        int strBoost = PotentStrengthTrait.strengthPerPotion(hero);
        hero.STR += strBoost;
        hero.sprite.showStatusWithIcon( 0x00FF00, Integer.toString(strBoost), FloatingText.STRENGTH );

        // The log shows hero.STR(), not the raw field just changed, so the total comes from
        // whatever that method adds on top.
        GLog.p( Messages.get(this, "msg", hero.STR()) );

        Badges.validateStrengthAttained();
        Badges.validateDuelistUnlock();
    }

    @Override
    public int energyVal() {
        // Once known, each potion gives 10 energy and is worth 50; unknown ones fall back to the
        // base Potion figures.
        return isKnown() ? 10 * quantity : super.energyVal();
    }

    @Override
    public int value() {
        return isKnown() ? 50 * quantity : super.value();
    }
}
