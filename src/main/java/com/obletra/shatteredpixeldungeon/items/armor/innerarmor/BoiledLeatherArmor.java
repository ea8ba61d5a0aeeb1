/*
 * Defines a light inner armor that blocks 4 to 8 damage, has 150 durability, and defends 20%
 * better against slicing damage than against any other damage type.
 */
package com.obletra.shatteredpixeldungeon.items.armor.innerarmor;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.InnerArmorSpriteSheet;

public class BoiledLeatherArmor extends InnerArmor {

    public BoiledLeatherArmor(){
        super( 2 );
        image = InnerArmorSpriteSheet.BOILED_LEATHER_ARMOR;
        minDR = 4;
        maxDR = 8;
        durability = 150;
        maxDurability = 150;
    }

    @Override
    public float getDefenseMultiplier(DamageType damageType) {
        return switch (damageType) {
            // Every other damage type falls through to the neutral multiplier.
            case SLICE -> 1.2f;
            default -> 1f;
        };
    }
}
