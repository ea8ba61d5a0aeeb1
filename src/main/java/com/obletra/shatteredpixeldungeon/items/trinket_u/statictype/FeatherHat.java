/*
 * Reduces chasm and fall damage to a fifth and triples levitation duration for a hero wearing the
 * hat. Every other hook answer is handed to the shared static helpers in CombatHooks and
 * WorldAndDropHooks, with this trinket passed as the source. The three own rules check isEquipped
 * first, so a carried but unworn hat leaves every value as given. Two static helpers,
 * crippleDuration and equipped, let other code apply the cripple scaling and test for any worn hat
 * without holding an instance.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import hooks.CombatHooks;
import hooks.GameHookDefaults;
import hooks.WorldAndDropHooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

/**
 * Implements both hook interfaces so the hat is asked about combat and world events. The methods
 * marked final fix the delegation, so a subclass cannot replace them and can only override the
 * non-final ones, such as the three own modifiers.
 */
public class FeatherHat extends StaticTrinket implements CombatHook, WorldAndDropHook {

    {
        image = 4;
    }

    /**
     * This is the delegating form most methods here follow: the matching helper receives this
     * trinket plus the call's arguments, and its result is returned unchanged.
     */
    @Override
    public final boolean canNaturalRegen(Hero hero) {
        return WorldAndDropHooks.allowHeroLevelChange(this, hero);
    }

    @Override
    public final int getExtraMaxHP(Char target) {
        return CombatHooks.getCharArmorBonus(this, target);
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    /**
     * Ordering among hooks comes from GameHookDefaults rather than a value set in this class.
     */
    @Override
    public final int hookPriority() {
        return GameHookDefaults.getDefaultValue(this);
    }

    @Override
    public final boolean isDisplacementImmune(Char target, Object excludeHookSource) {
        return CombatHooks.allowCharAction(this, target, excludeHookSource);
    }

    @Override
    public final boolean isInterceptHitGuaranteed(Char target, Hero hero) {
        return CombatHooks.isHeroTargetable(this, target, hero);
    }

    /**
     * Triples only buffs whose class is exactly Levitation, because == does not match subclasses.
     * For example, a 10-turn levitation becomes 30 when the hat is worn, while any other buff or
     * an unworn hat returns the duration untouched.
     */
    @Override
    public float modifyBuffDuration(Hero hero, Class<? extends Buff> cls, float duration) {
        return isEquipped(hero) && cls == Levitation.class ? duration * 3f : duration;
    }

    @Override
    public final int modifyFinalDamageTaken(Char target, Object source, int amount) {
        return CombatHooks.modifyCharDamage(this, target, source, amount);
    }

    @Override
    public final int modifyDamageDealt(Hero hero, Char attacker, int level) {
        return CombatHooks.modifyDamageDealt(this, hero, attacker, level);
    }

    /**
     * Only damage whose source is a Chasm object is cut; other sources, or a hat that is not worn,
     * pass the amount through.
     */
    @Override
    public int modifyDamageTaken(Hero hero, Object source, int amount) {
        if (isEquipped(hero) && source instanceof Chasm) {
            // Rounds to the nearest integer after taking a fifth: 12 becomes 2.4 and then 2, and 3
            // becomes 0.6 and then 1, while 1 or 2 round to 0, so light falls deal nothing.
            return Math.round(amount * (1f / 5f));
        }
        return amount;
    }

    /**
     * Applies the same one-fifth rounding as chasm damage, e.g. 7 becomes 1.4 and then 1, but
     * without looking at any source.
     */
    @Override
    public int modifyBleedFallDamage(Hero hero, int damage) {
        return isEquipped(hero) ? Math.round(damage * (1f / 5f)) : damage;
    }

    @Override
    public final float modifyEvasion(Hero hero, float baseEvasion) {
        return CombatHooks.modifyHeroMultiplier(this, hero, baseEvasion);
    }

    @Override
    public final int modifyHealing(Char target, int amount) {
        return WorldAndDropHooks.modifyCharRegen(this, target, amount);
    }

    @Override
    public final int modifyHPDamage(Char target, Object source, int amount) {
        return CombatHooks.modifyCharHeal(this, target, source, amount);
    }

    @Override
    public final int modifyMinHP(Char target, int hp) {
        return CombatHooks.modifyCharArmor(this, target, hp);
    }

    @Override
    public final int modifyShieldAbsorption(Char target, Object source, int amount) {
        return CombatHooks.modifyCharDamageTaken(this, target, source, amount);
    }

    @Override
    public final int modifyShieldingValue(Char target, int shieldingValue) {
        return CombatHooks.modifyCharShield(this, target, shieldingValue);
    }

    @Override
    public final float modifyWeaponChargeTime(Hero hero, Weapon weapon, float chargeTime) {
        return CombatHooks.modifyWeaponAccuracy(this, hero, weapon, chargeTime);
    }

    @Override
    public final int onAllyAttack(Char ally, Char enemy, int damage) {
        return CombatHooks.modifyAttackDamage(this, ally, enemy, damage);
    }

    @Override
    public final void onAllyDealtDamage(Char ally, Char enemy, int damage) {
        CombatHooks.onCharHitsChar(this, ally, enemy, damage);
    }

    @Override
    public final boolean onBuffAdd(Char target, Buff buff) {
        return WorldAndDropHooks.allowBuffAttach(this, target, buff);
    }

    @Override
    public final boolean onBuffAffect(Char target, Buff buff) {
        return WorldAndDropHooks.allowBuffDetach(this, target, buff);
    }

    @Override
    public final boolean onCharDie(Char target, Object cause) {
        return CombatHooks.allowCharHit(this, target, cause);
    }

    @Override
    public final boolean onCloverCheck(Hero hero) {
        return WorldAndDropHooks.canHeroPickUp(this, hero);
    }

    @Override
    public final void onDanmakuHit(Hero caster, SpellCard card, Char target, int damage, boolean killed) {
        CombatHooks.onSpellCardCast(this, caster, card, target, damage, killed);
    }

    @Override
    public final void onDewCollected(Hero hero) {
        WorldAndDropHooks.onLevelEnter(this, hero);
    }

    @Override
    public final void onEnemyKilled(Hero hero, Char enemy, Object cause, GameHooks.KillSource source) {
        CombatHooks.onKill(this, hero, enemy, cause, source);
    }

    @Override
    public final void onExtraHPAdded(Char target, int delta) {
        CombatHooks.onCharDamaged(this, target, delta);
    }

    @Override
    public final void onExtraHPLost(Char target, int remaining) {
        CombatHooks.onCharHealed(this, target, remaining);
    }

    @Override
    public final void onHeroAct(Hero hero) {
        WorldAndDropHooks.onLevelExit(this, hero);
    }

    @Override
    public final void onHeroCrit(Hero hero, Char enemy) {
        CombatHooks.onHeroEngage(this, hero, enemy);
    }

    @Override
    public final void onHeroDealtDamage(Hero hero, Char target, int damage) {
        CombatHooks.onHeroHitChar(this, hero, target, damage);
    }

    @Override
    public final int onHeroDefend(Hero hero, Char target, int damage) {
        return CombatHooks.modifyHeroHitDamage(this, hero, target, damage);
    }

    @Override
    public final void onHeroDodge(Hero hero, Char enemy) {
        CombatHooks.onHeroAttackEnd(this, hero, enemy);
    }

    @Override
    public final void onHeroHPLost(Hero hero, Object source, int amount) {
        CombatHooks.onHeroTakeDamage(this, hero, source, amount);
    }

    @Override
    public final void onHeroKill(Hero hero, Char enemy) {
        CombatHooks.onHeroRetreat(this, hero, enemy);
    }

    @Override
    public final void onHeroRemovedHP(Hero hero, Char target, int damage) {
        CombatHooks.onHeroStrike(this, hero, target, damage);
    }

    @Override
    public final void onItemThrowLanded(Hero thrower, Item thrownItem, int cell, boolean direct) {
        WorldAndDropHooks.onItemDrop(this, thrower, thrownItem, cell, direct);
    }

    @Override
    public final void onKnockbackCollision(Char mob, Object cause) {
        CombatHooks.onCharTrigger(this, mob, cause);
    }

    @Override
    public final void onMissileHit(Hero attacker, MissileWeapon weapon, Char target) {
        CombatHooks.onMissileHit(this, attacker, weapon, target);
    }

    @Override
    public final void onSpriteResetColor(Char target, CharSprite sprite) {
        WorldAndDropHooks.onSpriteUpdate(this, target, sprite);
    }

    @Override
    public final boolean onTileInteract(Hero hero, int cell) {
        return WorldAndDropHooks.allowHeroAction(this, hero, cell);
    }

    @Override
    public final void onWandHit(Hero hero, Wand wand, Char target, int level) {
        CombatHooks.onWandZap(this, hero, wand, target, level);
    }

    @Override
    public final int onWeaponHit(Hero attacker, Weapon weapon, Char defender, int damage, boolean criticalHit) {
        return CombatHooks.modifyWeaponDamage(this, attacker, weapon, defender, damage, criticalHit);
    }

    @Override
    public final boolean preventKnockback(Char target, Object source) {
        return CombatHooks.allowCharEffect(this, target, source);
    }

    @Override
    public final boolean tryInterceptEnemyRangedPhysical(Char target, Hero hero, float x, float y) {
        return CombatHooks.shouldHeroEvade(this, target, hero, x, y);
    }

    /**
     * Has no hat check of its own; the caller decides through the flag whether the 20% rule
     * applies. For example, 10 turns become 2, and false returns the duration as given.
     */
    public static float crippleDuration(float duration, boolean invulnerable) {
        return invulnerable ? duration * 0.2f : duration;
    }

    /**
     * Null-safe scan that returns true at the first worn trinket that is a FeatherHat or a
     * subclass of it. A null hero, belongings or trinket list all yield false rather than an
     * exception.
     */
    public static boolean equipped(Hero hero) {
        if (hero != null && hero.belongings != null && hero.belongings.equippedTrinkets != null) {
            for (Object trinket : hero.belongings.equippedTrinkets) {
                if (trinket instanceof FeatherHat) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Empty, because the hat's effects come from the hook overrides and not from an activation
     * step.
     */
    @Override
    public void activate(Char ch) {}

}
