package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

/**
 * 世界事件与掉落挂钩：汇集回血、治疗、地格交互、Buff 添加、投掷落地、
 * 精灵颜色重置、露水收集等分散在各处的事件槽位。
 */
public interface WorldAndDropHook extends GameHook {

	/** 自然回血资格判定。 */
	default boolean canNaturalRegen(Hero hero) { return true; }

	/**
	 * 治疗量修正，返回新的治疗量。
	 */
	default int modifyHealing(Char ch, int amount) { return amount; }

	/** 地格交互拦截。 */
	default boolean onTileInteract(Hero hero, int pos) { return false; }

	/** Buff 添加时的判定。 */
	default boolean onBuffAdd(Char ch, Buff newBuff) { return false; }

	/**
	 * Buff 对 Char 生效时的判定。
	 */
	default boolean onBuffAffect(Char ch, Buff buff) { return false; }

	/**
	 * 修正 Buff 持续时间，返回新的持续时间。
	 */
	default float modifyBuffDuration(Hero hero, Class<? extends Buff> buffCls, float baseDur) { return baseDur; }

	/** 投掷物品落地事件。 */
	default void onItemThrowLanded(Hero hero, Item item, int pos, boolean broken) { }

	/** 精灵重置颜色时的回调。 */
	default void onSpriteResetColor(Char ch, CharSprite sprite) { }

	/** 英雄行动事件。 */
	default void onHeroAct(Hero hero) { }

	/**
	 * 收集露水事件。
	 */
	default void onDewCollected(Hero hero) { }

	/**
	 * 三叶草判定。
	 */
	default boolean onCloverCheck(Hero hero) { return false; }

}
