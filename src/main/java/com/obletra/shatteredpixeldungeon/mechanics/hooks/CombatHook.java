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
    int modifyDamageTaken(Hero hero, Object src, int damage);

    /**
     * 英雄造成伤害时修改伤害。
     */
    int modifyDamageDealt(Hero hero, Char target, int damage);

    /**
     * 英雄流血坠落伤害修改。
     */
    int modifyBleedFallDamage(Hero hero, int damage);

    /**
     * 英雄闪避修改。
     */
    float modifyEvasion(Hero hero, float evasion);

    /**
     * 最终伤害修正。
     */
    int modifyFinalDamageTaken(Char ch, Object src, int damage);

    /**
     * 伤害实际扣减 HP 时修改伤害。
     */
    int modifyHPDamage(Char ch, Object src, int damage);

    /**
     * 护盾吸收时修改伤害。
     */
    int modifyShieldAbsorption(Char ch, Object src, int damage);

    /**
     * 修正护盾值。
     */
    int modifyShieldingValue(Char ch, int damage);

    /**
     * 最小 HP 修改。
     */
    int modifyMinHP(Char ch, int HPLost);

    /**
     * 额外最大生命。
     */
    int getExtraMaxHP(Char ch);

    /**
     * 额外最大生命增加后。
     */
    void onExtraHPAdded(Char ch, int amount);

    /**
     * 额外最大生命减少时。
     */
    void onExtraHPLost(Char ch, int amount);

    /**
     * 武器充能时间修改。
     */
    float modifyWeaponChargeTime(Hero hero, Weapon weapon, float time);

    /**
     * 是否免疫位移效果。
     */
    boolean isDisplacementImmune(Char ch, Object src);

    /**
     * 是否阻止击退。
     */
    boolean preventKnockback(Char ch, Object src);

    /**
     * 击退碰撞触发。
     */
    void onKnockbackCollision(Char ch, Object src);

    /**
     * 角色死亡时触发。
     */
    boolean onCharDie(Char ch, Object src);

    /**
     * 敌人被击杀。
     */
    void onEnemyKilled(Hero hero, Char enemy, Object src, GameHooks.KillSource killSource);

    /**
     * 英雄击杀角色。
     */
    void onHeroKill(Hero hero, Char target);

    /**
     * 英雄暴击时。
     */
    void onHeroCrit(Hero hero, Char target);

    /**
     * 英雄造成伤害后。
     */
    void onHeroDealtDamage(Hero hero, Char target, int damage);

    /**
     * 英雄 HP 减少时。
     */
    void onHeroHPLost(Hero hero, Object src, int amount);

    /**
     * 英雄移除角色生命后。
     */
    void onHeroRemovedHP(Hero hero, Char target, int amount);

    /**
     * 英雄防御时触发，返回修改后的伤害。
     */
    int onHeroDefend(Hero hero, Char src, int damage);

    /**
     * 英雄闪避时。
     */
    void onHeroDodge(Hero hero, Char src);

    /**
     * 弹幕命中后。
     */
    void onDanmakuHit(Hero hero, SpellCard card, Char target, int damage, boolean channelWave);

    /**
     * 投掷武器命中后。
     */
    void onMissileHit(Hero hero, MissileWeapon weapon, Char target);

    /**
     * 魔杖命中后。
     */
    void onWandHit(Hero hero, Wand wand, Char target, int damage);

    /**
     * 武器命中后，返回修改后的伤害。
     */
    int onWeaponHit(Hero hero, Weapon weapon, Char target, int damage, boolean isDirect);

    /**
     * 远程物理攻击拦截，返回 true 表示成功拦截。
     */
    boolean tryInterceptEnemyRangedPhysical(Char target, Hero hero, float raw, float mod);

    /**
     * 拦截是否保证命中。
     */
    boolean isInterceptHitGuaranteed(Char target, Hero hero);

    /**
     * 队友造成伤害后。
     */
    void onAllyDealtDamage(Char ally, Char enemy, int damage);

    /**
     * 队友攻击时修改伤害。
     */
    int onAllyAttack(Char ally, Char target, int damage);

}
