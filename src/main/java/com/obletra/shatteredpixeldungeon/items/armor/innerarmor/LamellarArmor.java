/*
 * Tier 4 inner armor with DR 8–12 and 250 durability; slashing raises DR to 11–17 and wears it at
 * k ≈ 1.79, while piercing cuts DR to 6–8 and wears it at k ≈ 3.57.
 */
package com.obletra.shatteredpixeldungeon.items.armor.innerarmor;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.InnerArmorSpriteSheet;

public class LamellarArmor extends InnerArmor {

    public LamellarArmor() {
        super(4);
        image = InnerArmorSpriteSheet.LAMELLAR_ARMOR;
        minDR = 8;
        maxDR = 12;
        durability = 250;
        maxDurability = 250;
    }

    @Override
    public float getDefenseMultiplier(DamageType type) {
        switch (type) {
            case PIERCE:
                return 0.7f;
            case SLASH:
                return 1.4f;
            default:
                return 1.0f;
        }
    }
}
