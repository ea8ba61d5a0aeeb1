/*
 * Makes a tougher MudBoar with 65 HP, pierce damage, its own resistances, knockback 2 and armorMax
 * 7; everything else is inherited.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

// 獠牙之王：MudBoar 的强化变体。
public class TuskKing extends MudBoar {

    public TuskKing() {
        HT = 65; HP = 65;
        EXP = 9; maxLvl = 15;
        mobDamageType = "PIERCE_TYPE";
        setElementalResistance("BLUNT_TYPE",  0.3f);
        setElementalResistance("CHOP_TYPE",  -0.1f);
        setElementalResistance("SLASH_TYPE",  0.4f);
    }

    @Override
    public int knockback() {
        return 2;
    }

    @Override
    public int armorMax() {
        return 7;
    }
}
