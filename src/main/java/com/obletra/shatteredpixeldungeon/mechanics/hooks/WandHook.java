package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;

/**
 * 法杖/魔法挂钩：影响法杖的伤害、施放时间、充能消耗与回声。
 */
public interface WandHook extends GameHook {

	/**
	 * 魔法命中伤害修正，返回新的伤害值。
	 */
	default int modifySpellDamage(Hero hero, Wand wand, Char target, int current) { return current; }

	/**
	 * 施法充能消耗调整，返回新的消耗值。
	 */
	default int modifyWandChargesPerCast(Hero hero, Wand wand, int current) { return current; }

	/** 施放回调：英雄施放法杖时触发。 */
	default void onWandCast(Hero hero, Wand wand) { }

	/**
	 * 施法回声判定，返回 true 表示触发回声。
	 * 传入第一次施放所用的 {@link Ballistica}。
	 */
	default boolean onWandEcho(Hero hero, Wand wand, Ballistica trajectory) { return false; }

	/**
	 * 施法回声之后的事件 hook。
	 */
	default void onAfterWandEcho(Hero hero, Wand wand, Ballistica trajectory) { }

	/**
	 * 返回 true 表示本次施法不解除隐身。
	 */
	default boolean preventInvisDispelOnWandCast(Hero hero, Wand wand) { return false; }

	/** 修正法杖施放耗时，返回新的耗时。 */
	default float modifyWandZapTime(Hero hero, Wand wand, float current) { return current; }

}
