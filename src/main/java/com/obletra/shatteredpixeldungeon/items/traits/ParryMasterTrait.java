/*
 * Lets the hero parry a hit from an adjacent enemy whose damage does not exceed the hero's
 * combined armour, inner-armour and weapon defence; the hit is cancelled and half of it is
 * reflected at the attacker. A successful parry applies the nested ParryCooldown buff for 10, and
 * while that buff is present every hit passes through. The same buff also drives the cooldown icon
 * fade. All other CombatHook callbacks are final methods that pass their arguments to CombatHooks
 * with the trait first, so onHeroDefend is the only combat logic here.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import hooks.CombatHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfForce;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;

public class ParryMasterTrait extends Trait implements CombatHook {

    /**
     * The forwarding hooks are final, and their results come wholly from CombatHooks with this
     * trait as the owner.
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

    @Override
    public final void onHeroKill(Hero hero, Char target) {
        CombatHooks.onHeroRetreat(this, hero, target);
    }

    @Override
    public final int modifyDamageDealt(Hero hero, Char enemy, int baseDamage) {
        return CombatHooks.modifyDamageDealt(this, hero, enemy, baseDamage);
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

    /**
     * Each early check returns damage unchanged: no damage, a missing or dead enemy, an enemy not
     * adjacent to the hero, or a parry still on cooldown.
     */
    @Override
    public int onHeroDefend(Hero hero, Char enemy, int damage) {
        if (damage <= 0 || enemy == null || !enemy.isAlive()) {
            return damage;
        }

        // Because of this adjacency check, attackers beyond the neighbouring cells are never
        // parried, whatever the damage.
        if (!Dungeon.level.adjacent(enemy.pos, hero.pos)) {
            return damage;
        }

        if (hero.buff(ParryCooldown.class) != null) {
            return damage;
        }

        // reduce is a fixed parry threshold built from maximum values, not a roll. It adds body
        // armour DRMax, inner armour maxDR, and the weapon's defenseFactor, the last only when
        // RingOfForce does not report the hero as fighting unarmed.
        int reduce = 0;
        // With null belongings, reduce stays 0 and every positive hit goes through unparried.
        if (hero.belongings != null) {
            if (hero.belongings.armor() != null) reduce += hero.belongings.armor().DRMax();
            if (hero.belongings.innerArmor() != null) reduce += hero.belongings.innerArmor().maxDR;
            if (hero.belongings.weapon() != null && !RingOfForce.fightingUnarmed(hero)) {
                reduce += hero.belongings.weapon().defenseFactor(hero);
            }
        }

        // Example: DRMax 6, inner maxDR 2 and defenseFactor 3 give reduce 11. A 9-damage hit is
        // parried and a 12-damage hit passes untouched. An 11-damage hit is still parried, because
        // only strictly greater damage escapes.
        if (damage > reduce) {
            return damage;
        }

        // The sprite check guards only the pop and the sound; the cooldown and the reflection
        // below still happen without a sprite.
        if (hero.sprite != null) {
            pop(hero);
            Sample.INSTANCE.play("sounds/hit_parry.mp3");
        }

        // The cooldown is applied before the reflected damage is dealt, so any code run by
        // enemy.damage already sees the hero on cooldown.
        Buff.affect(hero, ParryCooldown.class, 10f);

        // Half of the parried hit is reflected, with rounding. For example, 9 reflects 5 (4.5
        // rounds up) and 1 reflects 1.
        int reflect = Math.round(damage * 0.50f);
        if (reflect > 0) {
            enemy.damage(reflect, hero);
        }

        // Returning 0 cancels the whole hit, not just the part above the threshold.
        return 0;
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
     * Priority among hooks comes from GameHookDefaults for this trait.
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
     * A marker buff whose presence alone blocks parrying. Its length is set by the Buff.affect
     * call in onHeroDefend.
     */
    public static class ParryCooldown extends FlavourBuff {
        {
            type = buffType.NEUTRAL;
        }

        @Override
        public int icon() {
            return 7;
        }

        /**
         * The fade runs from 0 at 10 remaining to 1 at 0 remaining; for example, 5 remaining gives
         * 0.5. The 10 here matches the 10 used when the cooldown is applied, so the two must
         * change together. Math.max keeps the result from going negative if more than 10 remains.
         */
        @Override
        public float iconFadePercent() {
            return Math.max(0, (10f - visualcooldown()) / 10f);
        }

        /**
         * Tinting goes through NewBuffsSpriteSheet.applyIcon with entry 44, alongside the base
         * icon index 7 above.
         */
        @Override
        public void tintIcon(Image icon) {
            NewBuffsSpriteSheet.applyIcon(icon, 44);
        }
    }

    /**
     * This is the trait's own icon index, separate from the ParryCooldown buff's icon.
     */
    @Override
    public int icon() {
        return 8;
    }

}
