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
	boolean canNaturalRegen(Hero hero);

	/**
	 * 治疗量修正，返回新的治疗量。
	 */
	int modifyHealing(Char ch, int amount);

	/** 地格交互拦截。 */
	boolean onTileInteract(Hero hero, int pos);

	/** Buff 添加时的判定。 */
	boolean onBuffAdd(Char ch, Buff newBuff);

	/**
	 * Buff 对 Char 生效时的判定。
	 */
	boolean onBuffAffect(Char ch, Buff buff);

	/**
	 * 修正 Buff 持续时间，返回新的持续时间。
	 */
	float modifyBuffDuration(Hero hero, Class<? extends Buff> buffCls, float baseDur);

	/** 投掷物品落地事件。 */
	void onItemThrowLanded(Hero hero, Item item, int pos, boolean broken);

	/** 精灵重置颜色时的回调。 */
	void onSpriteResetColor(Char ch, CharSprite sprite);

	/** 英雄行动事件。 */
	void onHeroAct(Hero hero);

	/**
	 * 收集露水事件。
	 */
	void onDewCollected(Hero hero);

	/**
	 * 三叶草判定。
	 */
	boolean onCloverCheck(Hero hero);

}
