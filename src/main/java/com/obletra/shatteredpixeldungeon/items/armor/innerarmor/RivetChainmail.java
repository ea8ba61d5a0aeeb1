/*
 * Tier 3 inner armor with DR 6–12, 200 durability and strength 12; slicing raises DR to 9–18,
 * while blunt cuts it to 4–7 and wears it faster (k 2.5 / 0.6 ≈ 4.17).
 */
package com.obletra.shatteredpixeldungeon.items.armor.innerarmor;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.InnerArmorSpriteSheet;

public class RivetChainmail extends InnerArmor {

    public RivetChainmail() {
        super(3);
        image = InnerArmorSpriteSheet.RIVET_CHAINMAIL;
        minDR = 6;
        maxDR = 12;
        durability = 200;
        maxDurability = 200;
    }

    @Override
    public float getDefenseMultiplier(DamageType type) {
        switch (type) {
            case BLUNT:
                return 0.6f;
            case SLICE:
                return 1.5f;
            default:
                return 1.0f;
        }
    }
}
