/*
 * Gives wand attacks two close-range effects while the trait is active. Spell damage against a
 * target at distance 2 or less is scaled by 1.45. A wand hit on such a target sends a shockwave
 * out from the hero that pushes adjacent enemies away. The shockwave is gated by one boolean
 * field: onWandCast clears it and onWandHit sets it on first use, so at most one shockwave fires
 * per cast no matter how many hits that cast reports. Nearly all other hook methods are final
 * one-line forwards to shared defaults in CombatHooks, GameHookDefaults or WandHooks, each passing
 * this trait as its first argument.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import hooks.CombatHooks;
import hooks.GameHookDefaults;
import hooks.WandHooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WandHook;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;

/**
 * 激活期间：
 *   1. 对距离 ≤2 的目标，法术伤害 +45%
 *   2. 法杖命中距离 ≤2 的目标时，以英雄为中心释放冲击波，击退相邻的敌人
 *      （每次施法最多触发一次）
 */
public class ArcaneFocusTrait extends Trait implements CombatHook, WandHook {

    // 每次施法最多触发一次冲击波
    private boolean triggeredShockwaveThisTurn = false;

    // ── CombatHook：委托默认实现 ─────────────────────────────
    public final int getExtraMaxHP(Char ch) { return CombatHooks.getCharArmorBonus(this, ch); }
    /**
     * This and the final one-line methods around it hand each hook to a shared default, with this
     * trait passed first. Being final, they cannot be changed by subclasses. This class's own
     * logic lives only in onWandCast, onWandHit and modifySpellDamage.
     */
    public final int hookPriority() { return GameHookDefaults.getDefaultValue(this); }
    public int icon() { return 26; }
    public final boolean isDisplacementImmune(Char ch, Object src) { return CombatHooks.allowCharAction(this, ch, src); }
    public final boolean isInterceptHitGuaranteed(Char ch, com.obletra.shatteredpixeldungeon.actors.hero.Hero h) { return CombatHooks.isHeroTargetable(this, ch, h); }
    public final int modifyBleedFallDamage(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, int d) { return CombatHooks.modifyHeroDamage(this, h, d); }
    public final int modifyDamageDealt(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, Char t, int d) { return CombatHooks.modifyDamageDealt(this, h, t, d); }
    public final int modifyDamageTaken(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, Object s, int d) { return CombatHooks.modifyHeroDamageFrom(this, h, s, d); }
    public final float modifyEvasion(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, float v) { return CombatHooks.modifyHeroMultiplier(this, h, v); }
    public final int modifyFinalDamageTaken(Char ch, Object src, int d) { return CombatHooks.modifyCharDamage(this, ch, src, d); }
    public final int modifyHPDamage(Char ch, Object s, int d) { return CombatHooks.modifyCharHeal(this, ch, s, d); }
    public final int modifyMinHP(Char ch, int v) { return CombatHooks.modifyCharArmor(this, ch, v); }
    public final int modifyShieldAbsorption(Char ch, Object src, int d) { return CombatHooks.modifyCharDamageTaken(this, ch, src, d); }
    public final int modifyShieldingValue(Char ch, int v) { return CombatHooks.modifyCharShield(this, ch, v); }
    public final float modifyWeaponChargeTime(com.obletra.shatteredpixeldungeon.actors.hero.Hero h,
                                              com.obletra.shatteredpixeldungeon.items.weapon.Weapon w, float t) { return CombatHooks.modifyWeaponAccuracy(this, h, w, t); }
    public final int onAllyAttack(Char a, Char t, int d) { return CombatHooks.modifyAttackDamage(this, a, t, d); }
    public final void onAllyDealtDamage(Char a, Char t, int d) { CombatHooks.onCharHitsChar(this, a, t, d); }
    public final boolean onCharDie(Char ch, Object src) { return CombatHooks.allowCharHit(this, ch, src); }
    public final void onDanmakuHit(com.obletra.shatteredpixeldungeon.actors.hero.Hero h,
                                   com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard c, Char t, int d, boolean cr) { CombatHooks.onSpellCardCast(this, h, c, t, d, cr); }
    public final void onEnemyKilled(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, Char t, Object d,
                                    com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks.KillSource s) { CombatHooks.onKill(this, h, t, d, s); }
    public final void onExtraHPAdded(Char ch, int a) { CombatHooks.onCharDamaged(this, ch, a); }
    public final void onExtraHPLost(Char ch, int a) { CombatHooks.onCharHealed(this, ch, a); }
    public final void onHeroCrit(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, Char t) { CombatHooks.onHeroEngage(this, h, t); }
    public final void onHeroDealtDamage(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, Char t, int d) { CombatHooks.onHeroHitChar(this, h, t, d); }
    public final int onHeroDefend(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, Char a, int d) { return CombatHooks.modifyHeroHitDamage(this, h, a, d); }
    public final void onHeroDodge(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, Char a) { CombatHooks.onHeroAttackEnd(this, h, a); }
    public final void onHeroHPLost(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, Object s, int d) { CombatHooks.onHeroTakeDamage(this, h, s, d); }
    public final void onHeroKill(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, Char t) { CombatHooks.onHeroRetreat(this, h, t); }
    public final void onHeroRemovedHP(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, Char t, int a) { CombatHooks.onHeroStrike(this, h, t, a); }
    public final void onKnockbackCollision(Char t, Object s) { CombatHooks.onCharTrigger(this, t, s); }
    public final void onMissileHit(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, MissileWeapon w, Char t) { CombatHooks.onMissileHit(this, h, w, t); }
    public final int onWeaponHit(com.obletra.shatteredpixeldungeon.actors.hero.Hero h,
                                 com.obletra.shatteredpixeldungeon.items.weapon.Weapon w, Char t, int d, boolean cr) { return CombatHooks.modifyWeaponDamage(this, h, w, t, d, cr); }
    public final boolean preventKnockback(Char t, Object s) { return CombatHooks.allowCharEffect(this, t, s); }
    public final boolean tryInterceptEnemyRangedPhysical(Char a, com.obletra.shatteredpixeldungeon.actors.hero.Hero h, float sp, float s) { return CombatHooks.shouldHeroEvade(this, a, h, sp, s); }

    // ── WandHook：法术伤害加成 + 冲击波 ──────────────────────

    @Override
    public void onWandCast(Hero hero, Wand wand) {
        // 每次施法重置标记，允许本次施法触发一次冲击波
        triggeredShockwaveThisTurn = false;
    }

    @Override
    public void onWandHit(Hero hero, Wand wand, Char target, int dmg) {
        // Every guard returns before the flag is touched. A hit that fails them therefore leaves
        // the once-per-cast flag clear, and a later hit in the same cast that does qualify can
        // still trigger the shockwave.
        if (!isActive() || hero == null || target == null) return;
        if (Dungeon.level == null) return;
        // This is the same range cut-off that modifySpellDamage uses, so the shockwave fires only
        // on hits against targets close enough to earn the damage bonus.
        if (Dungeon.level.distance(hero.pos, target.pos) > 2) return;
        // 本次施法已触发过则跳过
        if (triggeredShockwaveThisTurn) return;
        // The flag is set before the effects and the knockback run, so any further hit reported
        // during the same cast finds it already true and returns at the check above.
        triggeredShockwaveThisTurn = true;
        // 冲击波 VFX
        if (hero.sprite != null) pop(hero);
        // The sound and the particle burst play whenever the shockwave fires. Only the pop on the
        // hero depends on the hero having a sprite.
        Sample.INSTANCE.play("sounds/blast.mp3");
        CellEmitter.center(hero.pos).burst(Speck.factory(101), 8);
        // 冲击波击退相邻敌人
        for (int i : PathFinder.NEIGHBOURS8) {
            // The scan covers the eight cells around the hero, not around the target. A target two
            // cells away is pushed only if some other enemy check finds it adjacent to the hero,
            // which it never is at that range.
            Char ch = Actor.findChar(hero.pos + i);
            if (ch != null && ch != hero && ch.isAlive() && ch.alignment == Char.Alignment.ENEMY) {
                // The line runs from the enemy to the cell one step further in the same direction
                // away from the hero. With the hero at cell 100 and an enemy at 101, it aims at
                // 101 + (101 − 100) = 102. For a diagonal neighbour the same sum carries the
                // diagonal offset, so the push is always straight outward.
                Ballistica trajectory = new Ballistica(ch.pos, ch.pos + (ch.pos - hero.pos), 6);
                // throwChar receives the enemy, that outward line and a power argument of 1, and
                // names the hero as the cause.
                WandOfBlastWave.throwChar(ch, trajectory, 1, true, false, hero);
            }
        }
    }

    /**
     * The damage is multiplied by 1.45 and rounded to the nearest int when the level reports the
     * target within distance 2 of the hero; otherwise it is returned as passed in. For example, 10
     * gives 14.5, which rounds to 15, and 7 gives 10.15, which rounds to 10.
     */
    @Override
    public int modifySpellDamage(Hero hero, Wand wand, Char target, int dmg) {
        // An inactive trait or a null target leaves the damage untouched, and so does a missing
        // level, checked just below.
        if (!isActive() || target == null) return dmg;
        com.obletra.shatteredpixeldungeon.levels.Level level = Dungeon.level;
        if (level != null
                && level.distance(hero.pos, target.pos) <= 2) {
            return Math.round(dmg * 1.45f);
        }
        return dmg;
    }

    // ── 以下 WandHook 方法委托默认实现 ──────────────────────
    @Override
    public final void onAfterWandEcho(Hero hero, Wand wand, Ballistica shot) {
        WandHooks.onAfterWandEcho(this, hero, wand, shot);
    }

    @Override
    public final int modifyWandChargesPerCast(Hero hero, Wand wand, int charges) {
        return WandHooks.modifyWandCharges(this, hero, wand, charges);
    }

    @Override
    public final float modifyWandZapTime(Hero hero, Wand wand, float zapTime) {
        return WandHooks.modifyWandCharge(this, hero, wand, zapTime);
    }

    @Override
    public final boolean onWandEcho(Hero hero, Wand wand, Ballistica shot) {
        return WandHooks.allowWandZap(this, hero, wand, shot);
    }

    @Override
    public final boolean preventInvisDispelOnWandCast(Hero hero, Wand wand) {
        return WandHooks.canWandUse(this, hero, wand);
    }
}
