package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

/**
 * 移动/视野修正挂钩：允许调整英雄的移动、视野与动作时间。
 */
public interface MovementHook extends GameHook {

	/**
	 * 修正步速：返回新的步速。
	 */
	default float modifySpeed(Hero hero, float current) { return current; }

	/**
	 * 修正英雄视野距离，返回新的视野距离。
	 */
	default int modifyViewDistance(Hero hero, int current) { return current; }

	/**
	 * 返回 {@code true} 表示本钩子只在 bonus 阶段参与视野计算，不进入基础阶段。
	 */
	default boolean isBonusViewDistanceOnly() { return false; }

	/**
	 * 链式修正某个 Char 的动作时间缩放。
	 *
	 * @param ch    行为者。
	 * @param scale 上游传入的缩放值。
	 * @return 修正后的缩放值。
	 */
	default float modifyActionTimeScale(Char ch, float scale) { return scale; }

	/**
	 * 位移事件回调（仅含单个格子）。
	 */
	default void onCharMove(Char ch, int cell) { }

	/**
	 * 位移事件回调。
	 *
	 * @param ch 实际移动了的 Char。
	 * @param from 源 cell。
	 * @param to 目标 cell。
	 */
	default void onCharMove(Char ch, int from, int to) { onCharMove(ch, to); }

	/*---------- 动作链钩子 ----------*/

	/**
	 * 英雄移动之后的钩子。
	 */
	default void onHeroMoved(Hero hero) { }

	/** 聚合语义 = OR：任一 hook 返回 true 即视为接手本步。 */
	default boolean onStep(Hero hero) { return false; }

	/*---------- FOV 后处理 ----------*/

	/**
	 * hero FOV 重算后的后处理。{@code dx}/{@code dy} 取自
	 * {@link GameHooks#lastMovedDx}/{@link GameHooks#lastMovedDy}。
	 */
	default void postProcessHeroFOV(Hero hero, boolean[] visible, boolean[] current,
	                        int viewDistance, int fieldOfView, int dx, int dy) { }

}
