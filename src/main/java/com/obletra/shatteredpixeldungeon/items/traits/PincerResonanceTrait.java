/*
 * Rewards the hero for flanking: when an ally attacks an enemy that the hero stands next to, the
 * ally's damage is multiplied by 1.6, with a pop, a sound and a speck burst. Enemies that are
 * neither BOSS nor MINIBOSS are also paralysed for 1. The paralysis is rate-limited per enemy by
 * the nested PincerCooldown buff, which lasts 5 and is checked only by its presence. The hero and
 * level are read from the Dungeon statics, not from hook arguments. The remaining CombatHook
 * callbacks are final methods that pass their arguments to CombatHooks with the trait first.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import hooks.CombatHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.watabou.noosa.audio.Sample;

public class PincerResonanceTrait extends Trait implements CombatHook {

    /**
     * Only this hook and icon hold logic in this class; every other override below is a plain
     * final forward.
     */
    @Override
    public int onAllyAttack(Char ally, Char defender, int dmg) {
        // Every condition must hold for the bonus, otherwise dmg returns unchanged. Adjacency is
        // measured from the hero to the defender; the attacking ally's position plays no part.
        if (isActive()
                && ally != null && defender != null
                && Dungeon.hero != null
                && Dungeon.level != null
                && Dungeon.level.adjacent(Dungeon.hero.pos, defender.pos)) {

            // 协奏加成
            int out = Math.round(dmg * 1.6f);

            // The pop shows on the hero but depends on the defender having a sprite. The sound and
            // burst that follow play regardless.
            if (defender.sprite != null) {
                pop(Dungeon.hero);
            }
            // The sound and burst belong to each boosted hit, not to the paralysis, so they repeat
            // on every bonus attack, including on bosses and on enemies still under cooldown.
            Sample.INSTANCE.play("sounds/hit_strong.mp3");
            CellEmitter.center(defender.pos).burst(Speck.factory(2), 5);

            // boss/miniboss 免疫附加效果，只拿伤害加成
            if (!Char.hasProp(defender, Char.Property.BOSS)
                    && !Char.hasProp(defender, Char.Property.MINIBOSS)) {

                // 给敌人上“协奏印记”（只用于内部 CD 防叠满）
                if (defender.buff(PincerCooldown.class) == null) {
                    // 节奏硬控：1s 麻痹
                    Buff.prolong(defender, Paralysis.class, 1f);

                    // 内部 CD：防止连续触发
                    Buff.affect(defender, PincerCooldown.class, 5f);
                }
            }

            // Example: 10 becomes 16, and 7 becomes 11.2, which rounds to 11. The multiplied value
            // is returned even when the paralysis was withheld, so bosses and enemies on cooldown
            // still take the full bonus.
            return out;
        }

        return dmg;
    }

    /**
     * The trait's icon is a constant index.
     */
    @Override
    public int icon() {
        return 36;
    }

    /**
     * A marker buff placed on the defender, not the hero, so each enemy keeps its own cooldown.
     * Applied through Buff.affect for 5, it makes any further pincer hit on that enemy during that
     * time skip the paralysis.
     */
    public static class PincerCooldown extends FlavourBuff {
        {
            type = buffType.NEUTRAL;
        }
    }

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

    @Override
    public final void onEnemyKilled(Hero hero, Char enemy, Object source, GameHooks.KillSource level) {
        CombatHooks.onKill(this, hero, enemy, source, level);
    }

    /**
     * onAllyDealtDamage stays a plain forward; the pincer bonus comes only from onAllyAttack's
     * return value.
     */
    @Override
    public final void onAllyDealtDamage(Char ally, Char defender, int damage) {
        CombatHooks.onCharHitsChar(this, ally, defender, damage);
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

}
