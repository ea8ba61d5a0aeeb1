package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;

/**
 * 战斗/伤害管线 hook。
 */
public interface CombatHook extends GameHook {

    /**
     * 英雄受到伤害时修改伤害。
     */
    default int modifyDamageTaken(Hero hero, Object src, int damage) { return damage; }

    /**
     * 英雄造成伤害时修改伤害。
     */
    default int modifyDamageDealt(Hero hero, Char target, int damage) { return damage; }

    /**
     * 英雄流血坠落伤害修改。
     */
    default int modifyBleedFallDamage(Hero hero, int damage) { return damage; }

    /**
     * 英雄闪避修改。
     */
    default float modifyEvasion(Hero hero, float evasion) { return evasion; }

    /**
     * 最终伤害修正。
     */
    default int modifyFinalDamageTaken(Char ch, Object src, int damage) { return damage; }

    /**
     * 伤害实际扣减 HP 时修改伤害。
     */
    default int modifyHPDamage(Char ch, Object src, int damage) { return damage; }

    /**
     * 护盾吸收时修改伤害。
     */
    default int modifyShieldAbsorption(Char ch, Object src, int damage) { return damage; }

    /**
     * 修正护盾值。
     */
    default int modifyShieldingValue(Char ch, int damage) { return damage; }

    /**
     * 最小 HP 修改。
     */
    default int modifyMinHP(Char ch, int HPLost) { return HPLost; }

    /**
     * 额外最大生命。
     */
    default int getExtraMaxHP(Char ch) { return 0; }

    /**
     * 额外最大生命增加后。
     */
    default void onExtraHPAdded(Char ch, int amount) { }

    /**
     * 额外最大生命减少时。
     */
    default void onExtraHPLost(Char ch, int amount) { }

    /**
     * 武器充能时间修改。
     */
    default float modifyWeaponChargeTime(Hero hero, Weapon weapon, float time) { return time; }

    /**
     * 是否免疫位移效果。
     */
    default boolean isDisplacementImmune(Char ch, Object src) { return false; }

    /**
     * 是否阻止击退。
     */
    default boolean preventKnockback(Char ch, Object src) { return false; }

    /**
     * 击退碰撞触发。
     */
    default void onKnockbackCollision(Char ch, Object src) { }

    /**
     * 角色死亡时触发。
     */
    default boolean onCharDie(Char ch, Object src) { return false; }

    /**
     * 敌人被击杀。
     */
    default void onEnemyKilled(Hero hero, Char enemy, Object src, GameHooks.KillSource killSource) { }

    /**
     * 英雄击杀角色。
     */
    default void onHeroKill(Hero hero, Char target) { }

    /**
     * 英雄暴击时。
     */
    default void onHeroCrit(Hero hero, Char target) { }

    /**
     * 英雄造成伤害后。
     */
    default void onHeroDealtDamage(Hero hero, Char target, int damage) { }

    /**
     * 英雄 HP 减少时。
     */
    default void onHeroHPLost(Hero hero, Object src, int amount) { }

    /**
     * 英雄移除角色生命后。
     */
    default void onHeroRemovedHP(Hero hero, Char target, int amount) { }

    /**
     * 英雄防御时触发，返回修改后的伤害。
     */
    default int onHeroDefend(Hero hero, Char src, int damage) { return damage; }

    /**
     * 英雄闪避时。
     */
    default void onHeroDodge(Hero hero, Char src) { }

    /**
     * 弹幕命中后。
     */
    default void onDanmakuHit(Hero hero, SpellCard card, Char target, int damage, boolean channelWave) { }

    /**
     * 投掷武器命中后。
     */
    default void onMissileHit(Hero hero, MissileWeapon weapon, Char target) { }

    /**
     * 魔杖命中后。
     */
    default void onWandHit(Hero hero, Wand wand, Char target, int damage) { }

    /**
     * 武器命中后，返回修改后的伤害。
     */
    default int onWeaponHit(Hero hero, Weapon weapon, Char target, int damage, boolean isDirect) { return damage; }

    /**
     * 远程物理攻击拦截，返回 true 表示成功拦截。
     */
    default boolean tryInterceptEnemyRangedPhysical(Char target, Hero hero, float raw, float mod) { return false; }

    /**
     * 拦截是否保证命中。
     */
    default boolean isInterceptHitGuaranteed(Char target, Hero hero) { return false; }

    /**
     * 队友造成伤害后。
     */
    default void onAllyDealtDamage(Char ally, Char enemy, int damage) { }

    /**
     * 队友攻击时修改伤害。
     */
    default int onAllyAttack(Char ally, Char target, int damage) { return damage; }

}
