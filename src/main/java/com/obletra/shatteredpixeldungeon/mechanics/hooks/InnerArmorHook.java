package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;

/**
 * 内层装甲挂钩：允许模块用统一的事件接口参与内层装甲的伤害结算。
 */
public interface InnerArmorHook extends GameHook {

	/**
	 * 修正对当前内层装甲生效的减伤量，返回新的减伤值。
	 */
	default int modifyInnerArmorDR(Hero hero, Char attacker, InnerArmor.DamageType type, int damage) { return damage; }

	/**
	 * 内层装甲受到伤害时触发。
	 */
	default void onInnerArmorTakeDamage(Hero hero, Char attacker, InnerArmor.DamageType type, int damage) { }

}
