/*
 * While the monocle is worn, HP the hero removes from enemy-aligned characters becomes the same
 * amount of gold. That gold is added to the dungeon's gold and to the collected-gold statistic,
 * with a floating number and an effect shown. Gains are summed in a transient counter and written
 * to the game log as one message when the hero next acts or the trinket is detached, so a turn
 * with several hits logs once. All other hook methods pass their arguments to the shared static
 * helpers in CombatHooks and WorldAndDropHooks, along with this trinket.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import hooks.CombatHooks;
import hooks.GameHookDefaults;
import hooks.WorldAndDropHooks;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.LeftMonocleFX;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class LeftMonocle extends StaticTrinket implements CombatHook, WorldAndDropHook {
    // gold gained since the last log message
    private transient int pendingLogGold = 0;

    {
        image = 8;
    }

    public LeftMonocle() {
        super();
        pendingLogGold = 0;
    }

    /**
     * Like most methods here, this returns the helper's answer for this trinket and the given
     * arguments without change. Of the hook methods, only onHeroAct and onHeroRemovedHP carry the
     * monocle's own logic.
     */
    @Override
    public final int modifyFinalDamageTaken(Char target, Object source, int amount) {
        return CombatHooks.modifyCharDamage(this, target, source, amount);
    }

    @Override
    public final int modifyHPDamage(Char target, Object source, int amount) {
        return CombatHooks.modifyCharHeal(this, target, source, amount);
    }

    @Override
    public final int modifyDamageDealt(Hero hero, Char attacker, int level) {
        return CombatHooks.modifyDamageDealt(this, hero, attacker, level);
    }

    @Override
    public final int modifyDamageTaken(Hero hero, Object source, int amount) {
        return CombatHooks.modifyHeroDamageFrom(this, hero, source, amount);
    }

    @Override
    public final int modifyBleedFallDamage(Hero hero, int damage) {
        return CombatHooks.modifyHeroDamage(this, hero, damage);
    }

    @Override
    public final int modifyHealing(Char target, int amount) {
        return WorldAndDropHooks.modifyCharRegen(this, target, amount);
    }

    @Override
    public final int modifyShieldAbsorption(Char target, Object source, int amount) {
        return CombatHooks.modifyCharDamageTaken(this, target, source, amount);
    }

    @Override
    public final int modifyMinHP(Char target, int hp) {
        return CombatHooks.modifyCharArmor(this, target, hp);
    }

    @Override
    public final int getExtraMaxHP(Char target) {
        return CombatHooks.getCharArmorBonus(this, target);
    }

    @Override
    public final int modifyShieldingValue(Char target, int shieldingValue) {
        return CombatHooks.modifyCharShield(this, target, shieldingValue);
    }

    @Override
    public final float modifyEvasion(Hero hero, float baseEvasion) {
        return CombatHooks.modifyHeroMultiplier(this, hero, baseEvasion);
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
    public final void onExtraHPAdded(Char target, int delta) {
        CombatHooks.onCharDamaged(this, target, delta);
    }

    @Override
    public final void onExtraHPLost(Char target, int remaining) {
        CombatHooks.onCharHealed(this, target, remaining);
    }

    @Override
    public final boolean onCharDie(Char target, Object cause) {
        return CombatHooks.allowCharHit(this, target, cause);
    }

    @Override
    public final void onKnockbackCollision(Char mob, Object cause) {
        CombatHooks.onCharTrigger(this, mob, cause);
    }

    /**
     * Flushes once per hero action, so gold from every hit since the last action appears in a
     * single log line.
     */
    @Override
    public void onHeroAct(Hero hero) {
        flushLog();
    }

    @Override
    public final void onHeroDealtDamage(Hero hero, Char target, int damage) {
        CombatHooks.onHeroHitChar(this, hero, target, damage);
    }

    // converts HP removed from enemies into gold
    @Override
    public void onHeroRemovedHP(Hero hero, Char target, int damage) {
        // Nothing happens unless the monocle is worn. goldFor then gives 0 for non-enemies, null
        // targets and non-positive damage, which also ends the call.
        if (!isEquipped(hero)) return;
        int goldValue = goldFor(target, damage);
        if (goldValue <= 0) return;
        // A 7-damage hit on an enemy adds 7 to both Dungeon.gold and Statistics.goldCollected. The
        // badge check runs after both totals are updated, and the 7 then waits for the next log
        // flush.
        Dungeon.gold += goldValue;
        Statistics.goldCollected += goldValue;
        Badges.validateGoldCollected();
        pendingLogGold += goldValue;

        // The floating gold number is skipped when the hero has no sprite, but the effect call
        // below still runs.
        if (hero.sprite != null) {
            hero.sprite.showStatusWithIcon(0xFFFF00, Integer.toString(goldValue), FloatingText.GOLD);
        }

        // The last argument tells the effect whether this hit left the target at or below 0 HP.
        LeftMonocleFX.show(hero, target, goldValue, target.HP <= 0);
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
    public final void onMissileHit(Hero attacker, MissileWeapon weapon, Char target) {
        CombatHooks.onMissileHit(this, attacker, weapon, target);
    }

    @Override
    public final void onHeroCrit(Hero hero, Char enemy) {
        CombatHooks.onHeroEngage(this, hero, enemy);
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
    public final void onDanmakuHit(Hero caster, SpellCard card, Char target, int damage, boolean killed) {
        CombatHooks.onSpellCardCast(this, caster, card, target, damage, killed);
    }

    @Override
    public final void onEnemyKilled(Hero hero, Char enemy, Object cause, GameHooks.KillSource source) {
        CombatHooks.onKill(this, hero, enemy, cause, source);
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
    public final boolean canNaturalRegen(Hero hero) {
        return WorldAndDropHooks.allowHeroLevelChange(this, hero);
    }

    @Override
    public final boolean onCloverCheck(Hero hero) {
        return WorldAndDropHooks.canHeroPickUp(this, hero);
    }

    @Override
    public final void onDewCollected(Hero hero) {
        WorldAndDropHooks.onLevelEnter(this, hero);
    }

    @Override
    public final void onItemThrowLanded(Hero thrower, Item thrownItem, int cell, boolean direct) {
        WorldAndDropHooks.onItemDrop(this, thrower, thrownItem, cell, direct);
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
    public final boolean onTileInteract(Hero hero, int cell) {
        return WorldAndDropHooks.allowHeroAction(this, hero, cell);
    }

    @Override
    public final void onSpriteResetColor(Char target, CharSprite sprite) {
        WorldAndDropHooks.onSpriteUpdate(this, target, sprite);
    }

    @Override
    public final boolean isDisplacementImmune(Char target, Object excludeHookSource) {
        return CombatHooks.allowCharAction(this, target, excludeHookSource);
    }

    @Override
    public final float modifyBuffDuration(Hero hero, Class<? extends Buff> cls, float duration) {
        return WorldAndDropHooks.modifyDropChance(this, hero, cls, duration);
    }

    @Override
    public final boolean preventKnockback(Char target, Object source) {
        return CombatHooks.allowCharEffect(this, target, source);
    }

    @Override
    public final boolean isInterceptHitGuaranteed(Char target, Hero hero) {
        return CombatHooks.isHeroTargetable(this, target, hero);
    }

    @Override
    public final boolean tryInterceptEnemyRangedPhysical(Char target, Hero hero, float x, float y) {
        return CombatHooks.shouldHeroEvade(this, target, hero, x, y);
    }

    /**
     * Gold equals damage one for one, but only for targets aligned as ENEMY; allies, neutrals,
     * null targets and zero or negative damage give 0.
     */
    public static int goldFor(Char enemy, int damage) {
        return enemy != null && damage > 0 && enemy.alignment == Char.Alignment.ENEMY ? damage : 0;
    }

    /**
     * Takes and clears the counter before logging, so a repeated call cannot log the same gold
     * twice. Returns the amount flushed; when that is 0, no message is written.
     */
    public int flushLog() {
        int gold = pendingLogGold;
        pendingLogGold = 0;
        if (gold > 0) {
            GLog.i(Messages.get(LeftMonocle.class, "gold_gain", gold));
        }
        return gold;
    }

    /**
     * Flushes before the superclass detach runs, so gold gained on the final turn still gets its
     * log line.
     */
    @Override
    public void onDetach() {
        flushLog();
        super.onDetach();
    }

    @Override
    public void activate(Char ch) {}

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    /**
     * Hook ordering comes from GameHookDefaults, not from a value set in this class.
     */
    @Override
    public final int hookPriority() {
        return GameHookDefaults.getDefaultValue(this);
    }
}
