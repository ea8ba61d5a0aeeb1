/*
 * Drinking identifies the potion and boosts the hero's combat skills by the number of regions
 * visited. It shows that number above the hero, adds a flare when the sprite is attached to a
 * parent, and logs the boost.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Flare;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class EnhancedPotionOfExperience extends EnhancedPotion {

    {
        icon = ItemSpriteSheet.Icons.POTION_ENH_EXP;
    }

    @Override
    public void apply(Hero hero) {
        identify();
        // The boost scales with progress, e.g. after visiting three regions, boostCombatSkills
        // receives 3 and the status text shows 3.
        int exploredRegions = Statistics.visitedRegionCount();
        hero.boostCombatSkills(exploredRegions);
        hero.sprite.showStatus( 0x00FF00, Messages.get(this, "boost_status", exploredRegions));
        // The flare is added only when the hero has a sprite that is attached to a parent.
        if (hero.sprite != null && hero.sprite.parent != null) {
            new Flare(6, 36).color(0xFFFF44, true).show(hero.sprite, 1.5f);
        }
        GLog.p( Messages.get(this, "msg", exploredRegions) );
    }
}
