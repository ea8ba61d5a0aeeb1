/*
 * Makes wand hits leave a stacking vulnerability debuff on the enemy. The trait's onWandHit
 * attaches or reuses a MagicPenetrationDebuff, adds a stack up to 3 and resets its timer to 5. The
 * debuff then raises wand damage taken by its carrier by 15% per stack. The debuff counts its own
 * remaining time in left, lowering it by 1 on each act and detaching at zero; the stack count and
 * timer are saved with it. The other combat hooks on both classes are final and pass straight to
 * CombatHooks with the calling instance.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import hooks.CombatHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

/**
 * Only icon and onWandHit can be overridden; the rest forward to CombatHooks, so the trait's own
 * behavior is confined to onWandHit.
 */
public class MagicPenetrationTrait extends Trait implements CombatHook {
    @Override
    public final int getExtraMaxHP(Char ch) {
        return CombatHooks.getCharArmorBonus(this, ch);
    }

    @Override
    public final int hookPriority() {
        return GameHookDefaults.getDefaultValue(this);
    }

    @Override
    public int icon() {
        return 30;
    }

    @Override
    public final boolean isDisplacementImmune(Char ch, Object source) {
        return CombatHooks.allowCharAction(this, ch, source);
    }

    @Override
    public final boolean isInterceptHitGuaranteed(Char ch, Hero hero) {
        return CombatHooks.isHeroTargetable(this, ch, hero);
    }

    @Override
    public final int modifyBleedFallDamage(Hero hero, int damage) {
        return CombatHooks.modifyHeroDamage(this, hero, damage);
    }

    @Override
    public final int modifyDamageDealt(Hero hero, Char enemy, int bonus) {
        return CombatHooks.modifyDamageDealt(this, hero, enemy, bonus);
    }

    @Override
    public final int modifyDamageTaken(Hero hero, Object src, int damage) {
        return CombatHooks.modifyHeroDamageFrom(this, hero, src, damage);
    }

    @Override
    public final float modifyEvasion(Hero hero, float factor) {
        return CombatHooks.modifyHeroMultiplier(this, hero, factor);
    }

    @Override
    public final int modifyFinalDamageTaken(Char ch, Object src, int dmg) {
        return CombatHooks.modifyCharDamage(this, ch, src, dmg);
    }

    @Override
    public final int modifyHPDamage(Char ch, Object source, int hpdmg) {
        return CombatHooks.modifyCharHeal(this, ch, source, hpdmg);
    }

    @Override
    public final int modifyMinHP(Char ch, int amount) {
        return CombatHooks.modifyCharArmor(this, ch, amount);
    }

    @Override
    public final int modifyShieldAbsorption(Char ch, Object src, int shieldDmg) {
        return CombatHooks.modifyCharDamageTaken(this, ch, src, shieldDmg);
    }

    @Override
    public final int modifyShieldingValue(Char ch, int baseShield) {
        return CombatHooks.modifyCharShield(this, ch, baseShield);
    }

    @Override
    public final float modifyWeaponChargeTime(Hero hero, Weapon w, float time) {
        return CombatHooks.modifyWeaponAccuracy(this, hero, w, time);
    }

    @Override
    public final int onAllyAttack(Char ally, Char target, int damage) {
        return CombatHooks.modifyAttackDamage(this, ally, target, damage);
    }

    @Override
    public final void onAllyDealtDamage(Char ally, Char target, int dmg) {
        CombatHooks.onCharHitsChar(this, ally, target, dmg);
    }

    @Override
    public final boolean onCharDie(Char defender, Object src) {
        return CombatHooks.allowCharHit(this, defender, src);
    }

    @Override
    public final void onDanmakuHit(Hero hero, SpellCard card, Char target, int dmg, boolean killed) {
        CombatHooks.onSpellCardCast(this, hero, card, target, dmg, killed);
    }

    @Override
    public final void onEnemyKilled(Hero hero, Char enemy, Object src, GameHooks.KillSource killSource) {
        CombatHooks.onKill(this, hero, enemy, src, killSource);
    }

    @Override
    public final void onExtraHPAdded(Char ch, int positive) {
        CombatHooks.onCharDamaged(this, ch, positive);
    }

    @Override
    public final void onExtraHPLost(Char ch, int negative) {
        CombatHooks.onCharHealed(this, ch, negative);
    }

    @Override
    public final void onHeroCrit(Hero hero, Char enemy) {
        CombatHooks.onHeroEngage(this, hero, enemy);
    }

    @Override
    public final void onHeroDealtDamage(Hero hero, Char enemy, int dmg) {
        CombatHooks.onHeroHitChar(this, hero, enemy, dmg);
    }

    @Override
    public final int onHeroDefend(Hero hero, Char enemy, int dmg) {
        return CombatHooks.modifyHeroHitDamage(this, hero, enemy, dmg);
    }

    @Override
    public final void onHeroDodge(Hero hero, Char enemy) {
        CombatHooks.onHeroAttackEnd(this, hero, enemy);
    }

    @Override
    public final void onHeroHPLost(Hero hero, Object source, int dmg) {
        CombatHooks.onHeroTakeDamage(this, hero, source, dmg);
    }

    @Override
    public final void onHeroKill(Hero hero, Char enemy) {
        CombatHooks.onHeroRetreat(this, hero, enemy);
    }

    @Override
    public final void onHeroRemovedHP(Hero hero, Char enemy, int dmg) {
        CombatHooks.onHeroStrike(this, hero, enemy, dmg);
    }

    @Override
    public final void onKnockbackCollision(Char victim, Object cause) {
        CombatHooks.onCharTrigger(this, victim, cause);
    }

    @Override
    public final void onMissileHit(Hero hero, MissileWeapon m, Char enemy) {
        CombatHooks.onMissileHit(this, hero, m, enemy);
    }

    @Override
    public void onWandHit(Hero hero, Wand wand, Char enemy, int unusedDmg) {
        // No debuff is added when the trait is inactive, the hero or enemy is null, or the enemy
        // is no longer alive.
        if (!isActive() || hero == null || enemy == null || !enemy.isAlive()) return;

        // The existing debuff is reused when there is one, so repeated hits add stacks to a single
        // instance instead of attaching a second.
        MagicPenetrationDebuff d = enemy.buff(MagicPenetrationDebuff.class);
        if (d == null) {
            d = new MagicPenetrationDebuff();
            d.attachTo(enemy);
        }
        // Stacking happens before the timer reset. A fourth hit leaves stacks at 3 but still
        // refreshes the timer.
        d.addStack();
        // The debuff overrides postpone to set left directly, so each hit restarts the countdown
        // at 5 instead of adding to it.
        d.postpone(5f);

        // The status text and pop need the enemy's sprite; without one, the debuff is still
        // applied but nothing is shown.
        if (enemy.sprite != null) {
            // The number shown is stacks * 15, so 1, 2 and 3 stacks display 15, 30 and 45.
            enemy.sprite.showStatus(0xFF0000, Messages.get(this, "vuln_status", d.stacks * 15));
            popThrottled(hero);
        }
    }

    @Override
    public final int onWeaponHit(Hero hero, Weapon weapon, Char enemy, int baseDmg, boolean crit) {
        return CombatHooks.modifyWeaponDamage(this, hero, weapon, enemy, baseDmg, crit);
    }

    @Override
    public final boolean preventKnockback(Char victim, Object cause) {
        return CombatHooks.allowCharEffect(this, victim, cause);
    }

    @Override
    public final boolean tryInterceptEnemyRangedPhysical(Char enemy, Hero hero, float baseAcc, float finalAcc) {
        return CombatHooks.shouldHeroEvade(this, enemy, hero, baseAcc, finalAcc);
    }

    /**
     * Buff kept on the enemy, whose whole state is stacks and left. modifyFinalDamageTaken reads
     * stacks, and act counts left down.
     */
    public static class MagicPenetrationDebuff extends Buff implements CombatHook {
        /**
         * Ranges from 0 to 3. It starts at 0 and only addStack raises it, so a debuff attached
         * without addStack leaves damage unchanged.
         */
        public int stacks = 0;
        /**
         * Remaining time counted by act; postpone sets it and the bundle saves it.
         */
        private float left = 5f;

        /**
         * Capped at 3; calls made once the cap is reached change nothing.
         */
        public void addStack() {
            if (stacks < 3) stacks++;
        }

        /**
         * spend(1f) reschedules the debuff after each act until it detaches. Both paths return
         * true.
         */
        @Override
        public boolean act() {
            // Example: after a hit sets left to 5, the fifth act brings it to 0 and detaches the
            // debuff. A hit in between resets it to 5 and the count starts over.
            left--;
            if (left <= 0) detach();
            else spend(1f);
            return true;
        }

        @Override
        public int icon() {
            return 47;
        }

        @Override
        public void tintIcon(Image icon) {
            NewBuffsSpriteSheet.applyIcon(icon, 43);
        }

        /**
         * Sets left without calling the base postpone, so the debuff's duration depends only on
         * this counter.
         */
        @Override
        public void postpone(float time) {
            left = time;
        }

        /**
         * The name and description are filled from Messages using the current stacks. desc also
         * passes the percent bonus and left rounded to whole turns.
         */
        @Override
        public String name() {
            return Messages.get(this, "name", stacks);
        }

        @Override
        public String desc() {
            // Example: 2 stacks with left at 3 pass 30 and 3.
            return Messages.get(this, "desc", stacks * 15, Math.round(left));
        }

        @Override
        public final int getExtraMaxHP(Char ch) {
            return CombatHooks.getCharArmorBonus(this, ch);
        }

        @Override
        public final int hookPriority() {
            return GameHookDefaults.getDefaultValue(this);
        }

        @Override
        public final boolean isDisplacementImmune(Char ch, Object source) {
            return CombatHooks.allowCharAction(this, ch, source);
        }

        @Override
        public final boolean isInterceptHitGuaranteed(Char ch, Hero hero) {
            return CombatHooks.isHeroTargetable(this, ch, hero);
        }

        @Override
        public final int modifyBleedFallDamage(Hero hero, int damage) {
            return CombatHooks.modifyHeroDamage(this, hero, damage);
        }

        @Override
        public final int modifyDamageDealt(Hero hero, Char enemy, int bonus) {
            return CombatHooks.modifyDamageDealt(this, hero, enemy, bonus);
        }

        @Override
        public final int modifyDamageTaken(Hero hero, Object src, int damage) {
            return CombatHooks.modifyHeroDamageFrom(this, hero, src, damage);
        }

        @Override
        public final float modifyEvasion(Hero hero, float factor) {
            return CombatHooks.modifyHeroMultiplier(this, hero, factor);
        }

        /**
         * This is the debuff's only method that changes damage. It applies when the source is a
         * Wand and the damaged char is the debuff's own target, and returns all other damage
         * unchanged.
         */
        @Override
        public int modifyFinalDamageTaken(Char c, Object src, int dmg) {
            if (src instanceof Wand && c == target) {
                // Example: 3 stacks give a factor of 1.45, so 10 damage becomes 14.5 and rounds to
                // 15. One stack turns 7 into 8.05, which rounds to 8; 0 stacks leave the damage as
                // it is.
                return Math.round(dmg * (1f + stacks * 0.15f));
            }
            return dmg;
        }

        @Override
        public final int modifyHPDamage(Char ch, Object source, int hpdmg) {
            return CombatHooks.modifyCharHeal(this, ch, source, hpdmg);
        }

        @Override
        public final int modifyMinHP(Char ch, int amount) {
            return CombatHooks.modifyCharArmor(this, ch, amount);
        }

        @Override
        public final int modifyShieldAbsorption(Char ch, Object src, int shieldDmg) {
            return CombatHooks.modifyCharDamageTaken(this, ch, src, shieldDmg);
        }

        @Override
        public final int modifyShieldingValue(Char ch, int baseShield) {
            return CombatHooks.modifyCharShield(this, ch, baseShield);
        }

        @Override
        public final float modifyWeaponChargeTime(Hero hero, Weapon w, float time) {
            return CombatHooks.modifyWeaponAccuracy(this, hero, w, time);
        }

        @Override
        public final int onAllyAttack(Char ally, Char target, int damage) {
            return CombatHooks.modifyAttackDamage(this, ally, target, damage);
        }

        @Override
        public final void onAllyDealtDamage(Char ally, Char target, int dmg) {
            CombatHooks.onCharHitsChar(this, ally, target, dmg);
        }

        @Override
        public final boolean onCharDie(Char defender, Object src) {
            return CombatHooks.allowCharHit(this, defender, src);
        }

        @Override
        public final void onDanmakuHit(Hero hero, SpellCard card, Char target, int dmg, boolean killed) {
            CombatHooks.onSpellCardCast(this, hero, card, target, dmg, killed);
        }

        @Override
        public final void onEnemyKilled(Hero hero, Char enemy, Object src, GameHooks.KillSource killSource) {
            CombatHooks.onKill(this, hero, enemy, src, killSource);
        }

        @Override
        public final void onExtraHPAdded(Char ch, int positive) {
            CombatHooks.onCharDamaged(this, ch, positive);
        }

        @Override
        public final void onExtraHPLost(Char ch, int negative) {
            CombatHooks.onCharHealed(this, ch, negative);
        }

        @Override
        public final void onHeroCrit(Hero hero, Char enemy) {
            CombatHooks.onHeroEngage(this, hero, enemy);
        }

        @Override
        public final void onHeroDealtDamage(Hero hero, Char enemy, int dmg) {
            CombatHooks.onHeroHitChar(this, hero, enemy, dmg);
        }

        @Override
        public final int onHeroDefend(Hero hero, Char enemy, int dmg) {
            return CombatHooks.modifyHeroHitDamage(this, hero, enemy, dmg);
        }

        @Override
        public final void onHeroDodge(Hero hero, Char enemy) {
            CombatHooks.onHeroAttackEnd(this, hero, enemy);
        }

        @Override
        public final void onHeroHPLost(Hero hero, Object source, int dmg) {
            CombatHooks.onHeroTakeDamage(this, hero, source, dmg);
        }

        @Override
        public final void onHeroKill(Hero hero, Char enemy) {
            CombatHooks.onHeroRetreat(this, hero, enemy);
        }

        @Override
        public final void onHeroRemovedHP(Hero hero, Char enemy, int dmg) {
            CombatHooks.onHeroStrike(this, hero, enemy, dmg);
        }

        @Override
        public final void onKnockbackCollision(Char victim, Object cause) {
            CombatHooks.onCharTrigger(this, victim, cause);
        }

        @Override
        public final void onMissileHit(Hero hero, MissileWeapon m, Char enemy) {
            CombatHooks.onMissileHit(this, hero, m, enemy);
        }

        /**
         * This override is final and only forwards to CombatHooks, so wand hits add stacks only
         * through the trait's onWandHit.
         */
        @Override
        public final void onWandHit(Hero hero, Wand wand, Char enemy, int dmg) {
            CombatHooks.onWandZap(this, hero, wand, enemy, dmg);
        }

        @Override
        public final int onWeaponHit(Hero hero, Weapon weapon, Char enemy, int baseDmg, boolean crit) {
            return CombatHooks.modifyWeaponDamage(this, hero, weapon, enemy, baseDmg, crit);
        }

        @Override
        public final boolean preventKnockback(Char victim, Object cause) {
            return CombatHooks.allowCharEffect(this, victim, cause);
        }

        @Override
        public final boolean tryInterceptEnemyRangedPhysical(Char enemy, Hero hero, float baseAcc, float finalAcc) {
            return CombatHooks.shouldHeroEvade(this, enemy, hero, baseAcc, finalAcc);
        }

        /**
         * Bundle keys for stacks and left. If they are missing, restore reads 0 for both, so the
         * debuff has no bonus and detaches on its next act.
         */
        private static final String STACKS = "stacks";
        private static final String LEFT = "left";

        @Override
        public void storeInBundle(Bundle bundle) {
            // super is stored first, so the base buff state is saved along with stacks and left.
            super.storeInBundle(bundle);
            bundle.put(STACKS, stacks);
            bundle.put(LEFT, left);
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            // The base state is restored before the two counters, in the same order they were
            // stored.
            super.restoreFromBundle(bundle);
            stacks = bundle.getInt(STACKS);
            left = bundle.getFloat(LEFT);
        }
    }
}
