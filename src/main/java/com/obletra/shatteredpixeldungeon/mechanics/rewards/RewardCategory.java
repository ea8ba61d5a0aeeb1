/*
 * Lists the reward kinds; title() looks up each kind's display text by its lowercase name.
 */
package com.obletra.shatteredpixeldungeon.mechanics.rewards;

import com.obletra.shatteredpixeldungeon.messages.Messages;

import java.util.Locale;

public enum RewardCategory {
    TRAIT,
    THROWING_WEAPON,
    ITEM;

    public String title() {
        // Locale.ROOT keeps the key the same on any device locale, e.g. THROWING_WEAPON gives
        // throwing_weapon.
        return Messages.get(RewardCategory.class, name().toLowerCase(Locale.ROOT));
    }
}
