/*
 * Defines a heavy inner armor that blocks 15 to 20 damage and has 300 durability. It defends 50%
 * better against slices and slashes but only 60% as well against blunt damage.
 */
package com.obletra.shatteredpixeldungeon.items.armor.innerarmor;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.InnerArmorSpriteSheet;

public class FullLinearPlateArmor extends InnerArmor {

    public FullLinearPlateArmor(){
        super( 5 );
        image = InnerArmorSpriteSheet.FULL_LINEAR_PLATE;
        minDR = 15;
        maxDR = 20;
        durability = 300;
        maxDurability = 300;
    }

    @Override
    public float getDefenseMultiplier(DamageType damageType) {
        return switch ( damageType ) {
            // Example: with a multiplier of 1.5 here and 0.6 for BLUNT, blunt hits are met with
            // 40% less defense than unlisted damage types.
            case SLICE, SLASH -> 1.5f;
            case BLUNT -> 0.6f;
            default -> 1f;
        };
    }
}
