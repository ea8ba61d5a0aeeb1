/*
 * When the enemy-killed hook fires for a burning target while the trait is active, the fire
 * spreads to living enemies in the eight cells around that target. onEnemyKilled reads the killed
 * target's Burning buff and takes its totalIncomingDMG, floored at 1, as the damage amount. It
 * then reignites each qualifying neighbour and damages it by that amount, with this trait as the
 * source. Neighbours are gathered into a list before any of them is hurt. Apart from icon and
 * onEnemyKilled, the hook methods are final forwards to shared defaults in CombatHooks or
 * GameHookDefaults.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import hooks.CombatHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;

/**
 * 血火引爆者
 *
 * 击杀带有燃烧的敌人时：
 *   周围 8 格内的存活敌人被重新点燃，
 *   并受到等于被击杀者燃烧剩余伤害总量（至少 1）的伤害。
 */
public class BloodfireBurstTrait extends Trait implements CombatHook {

    /**
     * Final forwards keep the shared default for every hook except the non-final onEnemyKilled
     * below, which carries this trait's behaviour.
     */
    public final int getExtraMaxHP(Char ch) { return CombatHooks.getCharArmorBonus(this, ch); }
    public final int hookPriority() { return GameHookDefaults.getDefaultValue(this); }

    public int icon() {
        return 32; // BloodfireBurst icon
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
    public final int onHeroDefend(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, Char a, int d) { return CombatHooks.modifyHeroHitDamage(this, h, a, d); }
    public final void onExtraHPAdded(Char ch, int a) { CombatHooks.onCharDamaged(this, ch, a); }
    public final void onExtraHPLost(Char ch, int a) { CombatHooks.onCharHealed(this, ch, a); }
    public final void onHeroCrit(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, Char t) { CombatHooks.onHeroEngage(this, h, t); }
    public final void onHeroDealtDamage(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, Char t, int d) { CombatHooks.onHeroHitChar(this, h, t, d); }
    public final void onHeroDodge(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, Char a) { CombatHooks.onHeroAttackEnd(this, h, a); }
    public final void onHeroHPLost(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, Object s, int d) { CombatHooks.onHeroTakeDamage(this, h, s, d); }
    public final void onHeroKill(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, Char t) { CombatHooks.onHeroRetreat(this, h, t); }
    public final void onHeroRemovedHP(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, Char t, int a) { CombatHooks.onHeroStrike(this, h, t, a); }
    public final void onKnockbackCollision(Char t, Object s) { CombatHooks.onCharTrigger(this, t, s); }
    public final void onMissileHit(com.obletra.shatteredpixeldungeon.actors.hero.Hero h, MissileWeapon w, Char t) { CombatHooks.onMissileHit(this, h, w, t); }
    public final void onWandHit(com.obletra.shatteredpixeldungeon.actors.hero.Hero h,
                                com.obletra.shatteredpixeldungeon.items.wands.Wand w, Char t, int d) { CombatHooks.onWandZap(this, h, w, t, d); }
    public final int onWeaponHit(Hero hero, com.obletra.shatteredpixeldungeon.items.weapon.Weapon weapon, Char target, int dmg, boolean isCrit) { return CombatHooks.modifyWeaponDamage(this, hero, weapon, target, dmg, isCrit); }
    public final boolean preventKnockback(Char t, Object s) { return CombatHooks.allowCharEffect(this, t, s); }
    public final boolean tryInterceptEnemyRangedPhysical(Char a, com.obletra.shatteredpixeldungeon.actors.hero.Hero h, float sp, float s) { return CombatHooks.shouldHeroEvade(this, a, h, sp, s); }

    /**
     * Does nothing unless the trait is active, the hero, the target and the level all exist, and
     * the target still carries a Burning buff when this hook runs.
     */
    public void onEnemyKilled(Hero hero, Char target, Object src, com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks.KillSource killSource) {
        if (!isActive() || hero == null || target == null || Dungeon.level == null) return;
        // 击杀正在燃烧的生物 → 将其剩余燃烧伤害转移给周围敌人
        com.obletra.shatteredpixeldungeon.elemental.buffs.Burning burning = 
            target.buff(com.obletra.shatteredpixeldungeon.elemental.buffs.Burning.class);
        if (burning == null) return;
        // The transferred damage is floored at 1, so a burn with 0 or negative remaining damage
        // still hits for 1. A burn with 7 left hits every neighbour for the full 7, not a share
        // split between them.
        int totalDmg = Math.max(1, burning.totalIncomingDMG());
        int pos = target.pos;
        // The flame burst is drawn only when the hero can see the cell, but the sound plays either
        // way.
        if (Dungeon.level.heroFOV[pos]) {
            CellEmitter.center(pos).burst(FlameParticle.FACTORY, 12);
        }
        Sample.INSTANCE.play("sounds/burning.mp3");
        // Collecting first and damaging afterwards fixes the set of victims before any damage
        // lands. Deaths caused by that damage therefore cannot change which cells were already
        // scanned.
        java.util.ArrayList<Char> neighbors = new java.util.ArrayList<>();
        for (int i : PathFinder.NEIGHBOURS8) {
            // The scan is around the killed target's cell, not the hero's. The hero is excluded
            // explicitly, and only live ENEMY-aligned characters are kept.
            Char ch = Actor.findChar(pos + i);
            if (ch != null && ch != hero && ch.isAlive()
                    && ch.alignment == Char.Alignment.ENEMY) {
                neighbors.add(ch);
            }
        }
        for (Char ch : neighbors) {
            // A collected neighbour can die before its turn in this loop, so it is checked again
            // and skipped rather than reignited.
            if (!ch.isAlive()) continue;
            if (ch.sprite != null) popThrottled(com.obletra.shatteredpixeldungeon.Dungeon.hero);
            // Buff.affect returns the neighbour's existing Burning or attaches a new one. reignite
            // then restarts it before the transferred damage is applied.
            Buff.affect(ch, Burning.class).reignite(ch);
            // The damage source is this trait object, not the hero or the killed target.
            ch.damage(totalDmg, this);
        }
    }
}
