/*
 * Tier 1 inner armor with DR 1–2 and 100 durability; because tier 1 wear is 5 times the
 * multiplier, its blunt resistance (1.3) also makes blunt hits wear it fastest (k 6.5, versus 3
 * for slicing).
 */
package com.obletra.shatteredpixeldungeon.items.armor.innerarmor;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.InnerArmorSpriteSheet;

public class QuiltedArmor extends InnerArmor {

    public QuiltedArmor() {
        super(1);
        image = InnerArmorSpriteSheet.QUILTED_ARMOR;
        minDR = 1;
        maxDR = 2;
        durability = 100;
        maxDurability = 100;
    }

    @Override
    public float getDefenseMultiplier(DamageType type) {
        switch (type) {
            case BLUNT:
                return 1.3f;
            case SLASH:
                return 0.7f;
            case SLICE:
                return 0.6f;
            default:
                return 1.0f;
        }
    }
}
