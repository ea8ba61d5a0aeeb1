/*
 * Gives the hero one permanent point of strength when the trait is attached. Two flags limit this:
 * one on this instance and one on the hero's belongings. The instance flag is saved and restored
 * with the trait, so adding a restored trait again only re-syncs the belongings flag and grants
 * nothing.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

public class RobustTrait extends Trait {

    private boolean strengthGranted = false;

    @Override
    public int icon() {
        return 17;
    }

    @Override
    public void onTraitAdded(Hero hero) {
        if (hero == null) {
            return;
        }
        // This instance has already paid out, as happens after a reload. The flag is copied onto
        // the belongings so no other Robust trait can grant strength again.
        if (strengthGranted) {
            if (hero.belongings != null) {
                hero.belongings.robustStrGranted = true;
            }
            return;
        }
        // Another instance has already granted the point for these belongings, so this one adds
        // nothing.
        if (hero.belongings != null && hero.belongings.robustStrGranted) {
            return;
        }
        strengthGranted = true;
        if (hero.belongings != null) {
            hero.belongings.robustStrGranted = true;
        }
        hero.STR++;
        if (hero.sprite != null) {
            hero.sprite.showStatusWithIcon(0x00FF00, "1", FloatingText.STRENGTH);
        }
        GLog.p(Messages.get(this, "str_up"));
        com.obletra.shatteredpixeldungeon.Badges.validateStrengthAttained();
        com.obletra.shatteredpixeldungeon.Badges.validateDuelistUnlock();
    }

    @Override
    public void onTraitRemoved(Hero hero) {
        // Strength is permanent.
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("str_granted", strengthGranted);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        strengthGranted = bundle.getBoolean("str_granted");
    }
}
