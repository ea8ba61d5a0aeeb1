/*
 * Raises the hero's weapon damage against unaware or badly placed targets while the trait is
 * active. onWeaponHit picks at most one of two bonuses. A mob that is sleeping, passive, carrying
 * a Sleep buff or surprised by the hero takes at least the weapon's maximum damage. Failing that,
 * an invisible hero, or either character standing on terrain value 5 or 6, scales the damage by
 * 1.4. The assassination case returns early, so the two bonuses never stack. Apart from icon, the
 * remaining hook methods are final forwards to shared defaults in CombatHooks or GameHookDefaults.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import hooks.CombatHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.watabou.noosa.audio.Sample;

/**
 * 隙间刺客
 *
 * 武器命中时：
 *   1. 目标沉睡、被动、处于睡眠状态或被英雄偷袭 → 伤害至少取武器最大伤害
 *   2. 否则，英雄或目标站在地形 5/6 上，或英雄隐身 → 伤害 ×1.4
 */
public class BlindspotAssassinTrait extends Trait implements CombatHook {

    /**
     * Final, so subclasses keep the shared default. The non-final onWeaponHit further down is the
     * one hook this class handles itself.
     */
    public final int getExtraMaxHP(Char ch) { return CombatHooks.getCharArmorBonus(this, ch); }
    public final int hookPriority() { return GameHookDefaults.getDefaultValue(this); }

    public int icon() {
        return 21; // BlindspotAssassin icon
    }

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
    public final void onWandHit(com.obletra.shatteredpixeldungeon.actors.hero.Hero h,
                                com.obletra.shatteredpixeldungeon.items.wands.Wand w, Char t, int d) { CombatHooks.onWandZap(this, h, w, t, d); }
    public final boolean preventKnockback(Char t, Object s) { return CombatHooks.allowCharEffect(this, t, s); }
    public final boolean tryInterceptEnemyRangedPhysical(Char a, com.obletra.shatteredpixeldungeon.actors.hero.Hero h, float sp, float s) { return CombatHooks.shouldHeroEvade(this, a, h, sp, s); }

    /**
     * Returns dmg unchanged when the trait is off, a character is null or no level is loaded. It
     * also returns dmg unchanged when neither bonus case applies.
     */
    public int onWeaponHit(Hero hero, Weapon weapon, Char target, int dmg, boolean isCrit) {
        if (!isActive() || hero == null || target == null) return dmg;
        if (Dungeon.level == null) return dmg;
        // Terrain is compared by its raw map value at both positions. The hero standing on 5 or 6,
        // or hitting a target that stands on one, are equal triggers.
        int heroTile = Dungeon.level.map[hero.pos];
        int targetTile = Dungeon.level.map[target.pos];
        boolean blindspot = (heroTile == 5
                          || heroTile == 6
                          || targetTile == 5
                          || targetTile == 6);
        // Any positive invisible count counts as stealth, whatever caused it.
        boolean stealth = hero.invisible > 0;

        // 暗杀检定（敌人沉睡/被动/被偷袭时，伤害至少取武器最大伤害）
        if (target instanceof Mob) {
            Mob mob = (Mob) target;
            // Any one of four conditions qualifies: the SLEEPING or PASSIVE AI state, a Sleep buff
            // even when the state is something else, or surprisedBy(hero) returning true. Non-Mob
            // targets can never take this branch.
            if (mob.state == mob.SLEEPING
                    || mob.state == mob.PASSIVE
                    || mob.buff(com.obletra.shatteredpixeldungeon.actors.buffs.Sleep.class) != null
                    || mob.surprisedBy(hero)) {
                // The result is the larger of the rolled damage and a floor. The floor is the
                // weapon's max(), or a fresh hero.damageRoll() when no weapon is given. For
                // example, dmg 6 with max 12 gives 12, while dmg 15 stays 15, so a strong roll is
                // never lowered.
                int result = Math.max(dmg, weapon != null ? weapon.max() : hero.damageRoll());
                if (hero.sprite != null) pop(hero);
                Sample.INSTANCE.play("sounds/hit_strong.mp3");
                // Returning here skips the 1.4 multiplier. A sleeping mob on terrain 5 gets the
                // floor only, not the floor times 1.4.
                return result;
            }
        }

        // 盲区伤害加成（隐身或站在地形 5/6 上）
        if (blindspot || stealth) {
            // The scaled damage is rounded to the nearest int: dmg 10 gives 14, dmg 3 gives 4.2,
            // which rounds to 4, and dmg 0 stays 0.
            int result = Math.round(dmg * 1.40f);
            if (hero.sprite != null) pop(hero);
            Sample.INSTANCE.play("sounds/hit_strong.mp3");
            return result;
        }
        // Reached for aware mobs and non-Mob targets when the hero is visible and neither
        // character stands on terrain 5 or 6.
        return dmg;
    }
}
