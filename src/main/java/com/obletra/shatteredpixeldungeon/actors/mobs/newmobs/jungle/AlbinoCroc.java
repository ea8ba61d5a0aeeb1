/*
 * A weaker, higher-experience jungle crocodile variant that cannot hide, takes extra fire and
 * light damage, drags 2 cells and lunges 3 steps.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

/**
 * 白鳄：丛林鳄鱼的变种，生命值较低，无法隐藏，拖拽与猛扑的格数不同。
 */
public class AlbinoCroc extends JungleCroc {

    {
        // 较低的生命值。
        HT = 50;
        HP = 50;
        // 较高的经验值。
        EXP = 9;

        // Negative resistance marks a weakness, so light (-0.8) hurts four times as much extra as
        // fire (-0.2).
        setElementalResistance("FIRE_ELEMENT", -0.2f);     // 对火焰弱
        setElementalResistance("LIGHT_ELEMENT", -0.8f);    // 对光元素很弱
        setElementalResistance("DARK_ELEMENT", 0.0f);      // 对暗元素中立
    }

    @Override
    public boolean canHide() {
        return false;   // 白鳄无法隐藏
    }

    @Override
    public int dragCells() {
        return 2;
    }

    @Override
    public int lungeSteps() {
        return 3;
    }
}
