/*
 * Supplies the fallback behaviour for every CombatHook entry point as static methods that take the
 * rule as their first argument and never read it. Event callbacks such as strikes, zaps, kills,
 * damage taken and retreats have empty bodies. Each modify method hands back the value it is given
 * to adjust. getCharArmorBonus adds nothing, and every boolean check answers false. The methods
 * share no state, so they can be called in any order and any number of times.
 */
package hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;

/**
 * Default implementations for CombatHook: callbacks do nothing, modifiers return
 * the given value unchanged and checks return false.
 */
public final class CombatHooks {
    public static void onHeroStrike(CombatHook rule, Hero actor, Char ch, int damage) {}

    public static void onCharTrigger(CombatHook rule, Char ch, Object actor) {}

    public static void onMissileHit(CombatHook rule, Hero actor, MissileWeapon weapon, Char target) {}

    public static void onWandZap(CombatHook rule, Hero actor, Wand wand, Char target, int category) {}

    /**
     * Returns baseDamage as is, whatever the target or magic flag: a base of 12 yields 12 for both
     * melee and magic hits.
     */
    public static int modifyWeaponDamage(CombatHook rule, Hero hero, Weapon weapon, Char target, int baseDamage, boolean magic) {
        return baseDamage;
    }

    /**
     * Answers false for any character and actor; the actor is typed as Object, so any kind of
     * value may be passed without effect.
     */
    public static boolean allowCharEffect(CombatHook rule, Char ch, Object actor) {
        return false;
    }

    /**
     * No extra maximum HP: the hook dispatch adds up every rule's extra.
     */
    public static int extraMaxHP(CombatHook rule, Char ch) {
        return 0;
    }

    /**
     * The accuracy and evasion values are ignored: even an accuracy of 0 against an evasion of 100
     * gives false.
     */
    public static boolean shouldHeroEvade(CombatHook rule, Char ch, Hero hero, float accuracy, float evasion) {
        return false;
    }
    
    /**
     * Contributes an armor bonus of 0 to any character.
     */
    public static int getCharArmorBonus(CombatHook rule, Char ch) {
        return 0;
    }

    public static boolean allowCharAction(CombatHook rule, Char ch, Object actor) {
        return false;
    }

    public static boolean isHeroTargetable(CombatHook rule, Char attacker, Hero target) {
        return false;
    }

    /**
     * category is returned unchanged, so an input of 7 yields 7; the other modifiers taking
     * category below behave the same way.
     */
    public static int modifyHeroDamage(CombatHook rule, Hero actor, int category) {
        return category;
    }

    public static int modifyDamageDealt(CombatHook rule, Hero actor, Char ch, int category) {
        return category;
    }

    public static int modifyHeroDamageFrom(CombatHook rule, Hero actor, Object items, int category) {
        return category;
    }

    /**
     * A multiplier of 1.5f comes back as 1.5f for any hero.
     */
    public static float modifyHeroMultiplier(CombatHook rule, Hero actor, float multiplier) {
        return multiplier;
    }

    public static int modifyCharDamage(CombatHook rule, Char ch, Object source, int category) {
        return category;
    }

    public static int modifyCharHeal(CombatHook rule, Char ch, Object potion, int category) {
        return category;
    }

    public static int modifyCharArmor(CombatHook rule, Char ch, int category) {
        return category;
    }

    /**
     * Returns damage unchanged for any character and actor, since neither is read.
     */
    public static int modifyCharDamageTaken(CombatHook rule, Char ch, Object actor, int damage) {
        return damage;
    }

    public static int modifyCharShield(CombatHook rule, Char ch, int category) {
        return category;
    }

    public static float modifyWeaponAccuracy(CombatHook rule, Hero actor, Weapon weapon, float category) {
        return category;
    }

    public static int modifyAttackDamage(CombatHook rule, Char attacker, Char defender, int category) {
        return category;
    }

    public static void onCharHitsChar(CombatHook rule, Char ch, Char enemy, int category) {}

    public static boolean allowCharHit(CombatHook rule, Char ch, Object actor) {
        return false;
    }

    /**
     * Does nothing, regardless of allowClient, the card or the target.
     */
    public static void onSpellCardCast(CombatHook rule, Hero hero, SpellCard card, Char target, int category, boolean allowClient) {}

    /**
     * Ignores the kill source and the item, which may be of any type.
     */
    public static void onKill(CombatHook rule, Hero killer, Char target, Object item, GameHooks.KillSource category) {}

    public static void onCharDamaged(CombatHook rule, Char ch, int category) {}

    public static void onCharHealed(CombatHook rule, Char ch, int category) {}

    public static void onHeroEngage(CombatHook rule, Hero hero, Char target) {}

    public static void onHeroHitChar(CombatHook rule, Hero hero, Char target, int damage) {}

    /**
     * Passes the hit damage through, so a 5-point hit stays 5.
     */
    public static int modifyHeroHitDamage(CombatHook rule, Hero hero, Char target, int damage) {
        return damage;
    }

    public static void onHeroAttackEnd(CombatHook rule, Hero hero, Char target) {}

    public static void onHeroTakeDamage(CombatHook rule, Hero hero, Object source, int damage) {}

    public static void onHeroRetreat(CombatHook rule, Hero hero, Char enemy) {}

}
