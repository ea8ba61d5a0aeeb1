/*
 * Gives the hero two combat effects while the trait is active: a kill grants or extends Madness
 * and prolongs Adrenaline, and damage the hero deals to a paralysed target is doubled. Every other
 * CombatHook callback is a final method that passes its arguments, with the trait itself first, to
 * a static CombatHooks helper and returns that helper's result. Only onHeroKill, modifyDamageDealt
 * and icon hold logic of their own, so those are the places to edit. isActive gates both effects,
 * and pop or popThrottled shows feedback on the hero.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import hooks.CombatHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Adrenaline;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Madness;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;

public class MissMaryTrait extends Trait implements CombatHook {

    /**
     * The forwarding hooks from here down are final, so a subclass cannot change them. Their
     * results come entirely from CombatHooks, with this trait passed as the hook owner.
     */
    @Override
    public final boolean isDisplacementImmune(Char target, Object source) {
        return CombatHooks.allowCharAction(this, target, source);
    }

    @Override
    public final int modifyShieldAbsorption(Char target, Object source, int pre) {
        return CombatHooks.modifyCharDamageTaken(this, target, source, pre);
    }

    @Override
    public final boolean onCharDie(Char target, Object source) {
        return CombatHooks.allowCharHit(this, target, source);
    }

    /**
     * Runs for each kill the hero makes. Nothing happens when the trait is inactive or hero is
     * null.
     */
    @Override
    public void onHeroKill(Hero hero, Char target) {
        if (isActive() && hero != null) {
            Madness melee = hero.buff(Madness.class);
            // With no existing Madness, a fresh one is configured with set(1, 5f) before it is
            // attached, so the first kill starts the buff.
            if (melee == null) {
                melee = new Madness();
                melee.set(1, 5f);
                melee.attachTo(hero);
            } else {
                // An existing Madness gains 5 more duration, capped at 10. For example, 3
                // remaining becomes 8, 7 remaining becomes 10, and a buff already at 10 stays
                // there.
                melee.duration = Math.min(10f, melee.duration + 5f);
            }

            // Buff.prolong extends Adrenaline to at least 2 on every kill, whether the Madness was
            // new or extended.
            Buff.prolong(hero, Adrenaline.class, 2f);

            // The pop appears only after both buffs are in place.
            pop(hero);
        }
    }

    /**
     * Doubles the hero's outgoing damage only against a target that currently carries Paralysis;
     * for example, 7 becomes 14. Any other target, a null argument or an inactive trait returns
     * dmg untouched.
     */
    @Override
    public int modifyDamageDealt(Hero hero, Char target, int dmg) {
        if (isActive() && hero != null && target != null && target.buff(Paralysis.class) != null) {
            dmg = dmg * 2;
            // Uses popThrottled rather than the plain pop in onHeroKill, because this branch can
            // run on each hit for as long as the target stays paralysed.
            popThrottled(hero);
        }
        return dmg;
    }

    @Override
    public final void onWandHit(Hero hero, Wand wand, Char target, int dmg) {
        CombatHooks.onWandZap(this, hero, wand, target, dmg);
    }

    @Override
    public final void onDanmakuHit(Hero hero, SpellCard card, Char target, int damage, boolean primary) {
        CombatHooks.onSpellCardCast(this, hero, card, target, damage, primary);
    }

    @Override
    public final void onMissileHit(Hero hero, MissileWeapon missile, Char target) {
        CombatHooks.onMissileHit(this, hero, missile, target);
    }

    @Override
    public final void onExtraHPAdded(Char c, int added) {
        CombatHooks.onCharDamaged(this, c, added);
    }

    @Override
    public final void onExtraHPLost(Char c, int lost) {
        CombatHooks.onCharHealed(this, c, lost);
    }

    @Override
    public final int modifyMinHP(Char c, int pre) {
        return CombatHooks.modifyCharArmor(this, c, pre);
    }

    @Override
    public final int modifyShieldingValue(Char c, int shielding) {
        return CombatHooks.modifyCharShield(this, c, shielding);
    }

    @Override
    public final int getExtraMaxHP(Char c) {
        return CombatHooks.getCharArmorBonus(this, c);
    }

    @Override
    public final int modifyHPDamage(Char c, Object source, int baseHeal) {
        return CombatHooks.modifyCharHeal(this, c, source, baseHeal);
    }

    @Override
    public final int modifyFinalDamageTaken(Char c, Object source, int baseDamage) {
        return CombatHooks.modifyCharDamage(this, c, source, baseDamage);
    }

    @Override
    public final float modifyEvasion(Hero hero, float evasion) {
        return CombatHooks.modifyHeroMultiplier(this, hero, evasion);
    }

    @Override
    public final float modifyWeaponChargeTime(Hero hero, Weapon w, float baseTime) {
        return CombatHooks.modifyWeaponAccuracy(this, hero, w, baseTime);
    }

    @Override
    public final void onHeroCrit(Hero hero, Char enemy) {
        CombatHooks.onHeroEngage(this, hero, enemy);
    }

    @Override
    public final void onHeroDodge(Hero hero, Char enemy) {
        CombatHooks.onHeroAttackEnd(this, hero, enemy);
    }

    @Override
    public final int onWeaponHit(Hero hero, Weapon weapon, Char target, int baseDamage, boolean blocked) {
        return CombatHooks.modifyWeaponDamage(this, hero, weapon, target, baseDamage, blocked);
    }

    @Override
    public final int onHeroDefend(Hero hero, Char enemy, int baseDamage) {
        return CombatHooks.modifyHeroHitDamage(this, hero, enemy, baseDamage);
    }

    @Override
    public final void onHeroHPLost(Hero hero, Object source, int amount) {
        CombatHooks.onHeroTakeDamage(this, hero, source, amount);
    }

    @Override
    public final int modifyDamageTaken(Hero hero, Object source, int baseDamage) {
        return CombatHooks.modifyHeroDamageFrom(this, hero, source, baseDamage);
    }

    @Override
    public final void onHeroDealtDamage(Hero hero, Char enemy, int damage) {
        CombatHooks.onHeroHitChar(this, hero, enemy, damage);
    }

    @Override
    public final void onHeroRemovedHP(Hero hero, Char enemy, int amount) {
        CombatHooks.onHeroStrike(this, hero, enemy, amount);
    }

    @Override
    public final int modifyBleedFallDamage(Hero hero, int baseDamage) {
        return CombatHooks.modifyHeroDamage(this, hero, baseDamage);
    }

    /**
     * This is separate from onHeroKill above: this final hook receives the kill source and
     * KillSource level and only passes them to CombatHooks.onKill.
     */
    @Override
    public final void onEnemyKilled(Hero hero, Char enemy, Object source, GameHooks.KillSource level) {
        CombatHooks.onKill(this, hero, enemy, source, level);
    }

    @Override
    public final void onAllyDealtDamage(Char ally, Char defender, int damage) {
        CombatHooks.onCharHitsChar(this, ally, defender, damage);
    }

    @Override
    public final int onAllyAttack(Char ally, Char defender, int damage) {
        return CombatHooks.modifyAttackDamage(this, ally, defender, damage);
    }

    /**
     * Priority among hooks comes from GameHookDefaults for this trait, not from a number fixed
     * here.
     */
    @Override
    public final int hookPriority() {
        return GameHookDefaults.getDefaultValue(this);
    }

    @Override
    public final boolean tryInterceptEnemyRangedPhysical(Char target, Hero hero, float chance, float rawChance) {
        return CombatHooks.shouldHeroEvade(this, target, hero, chance, rawChance);
    }

    @Override
    public final boolean isInterceptHitGuaranteed(Char target, Hero hero) {
        return CombatHooks.isHeroTargetable(this, target, hero);
    }

    @Override
    public final boolean preventKnockback(Char current, Object attacker) {
        return CombatHooks.allowCharEffect(this, current, attacker);
    }

    @Override
    public final void onKnockbackCollision(Char current, Object attacker) {
        CombatHooks.onCharTrigger(this, current, attacker);
    }

    /**
     * The icon is a constant index, so it does not change between the active and inactive states.
     */
    @Override
    public int icon() {
        return 4;
    }

}
