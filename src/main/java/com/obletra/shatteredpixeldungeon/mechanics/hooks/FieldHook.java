package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;

/**
 * 地图/地形/陷阱/移动 hook。
 */
public interface FieldHook extends GameHook {

    /**
     * 覆盖怪物移动。
     */
    default GameHooks.MoveOverride onOverrideMobMove(Mob mob, int dst, boolean handleChannel) { return GameHooks.MoveOverride.PASS; }
    
    /**
     * 英雄能否穿过该格子。
     */
    default boolean canHeroPhaseThroughCell(Hero hero, int cell) { return false; }

    /**
     * 草丛掉落几率修改。
     */
    default float modifyGrassLootChance(Char ch, GameHooks.GrassLoot kind, float base) { return base; }

    /**
     * 陷阱触发时调用。
     */
    default boolean onTrapTrigger(Hero hero, Trap trap, int trapPos) { return false; }

    /**
     * 是否保留该格的高草。
     */
    default boolean preserveTallGrass(Char ch, int cell) { return false; }

    /**
     * 敌方光束是否在该格被阻挡。
     */
    default boolean stopsEnemyBeamAt(Hero hero, int cell) { return false; }

    /**
     * 英雄穿行该格时的移动耗时修改。
     */
    default float onHeroPhaseStepCell(Hero hero, int currentPos, float baseCost) { return baseCost; }

    /**
     * 场地内发生位移时。
     */
    default void onDisplacementInField(Char ch, Object src) { }
}
