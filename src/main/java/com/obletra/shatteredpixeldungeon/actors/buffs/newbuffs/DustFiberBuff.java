/*
 * Marks a character as wearing dust fiber. It is a positive, announced timed buff. When its
 * carrier deals positive damage through onHeroDealtDamage, spreadToTarget gives the struck enemy
 * five turns of FineDustFiberBuff and plays its lash effect from the carrier. A hero carrying it
 * gets no natural regeneration. A fiber visual is kept on the target while a graphics context
 * exists. Every other hook is final and passes this buff plus its arguments to a CombatHooks or
 * WorldAndDropHooks helper, returning the helper's result where there is one.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import hooks.CombatHooks;
import hooks.GameHookDefaults;
import hooks.WorldAndDropHooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivCrochetBuffFx;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Image;

import com.badlogic.gdx.Gdx;

public class DustFiberBuff extends FlavourBuff implements CombatHook, WorldAndDropHook {

    /**
     * Handle to the fiber visual on the target. It is transient, so it is not saved, and it is
     * rebuilt through fx(true) or ensureFx.
     */
    private transient EivCrochetBuffFx.HeroFiberFx activeFx;

    {
        type = buffType.POSITIVE;
        announced = true;
    }

    /**
     * Lets outside code extend the remaining time by dur turns through postpone.
     */
    public void setDuration(float dur){
        postpone(dur);
    }

    /**
     * Returns false only when the character asked about is this buff's own target, so the wearer
     * stops regenerating naturally while other heroes are unaffected.
     */
    @Override
    public boolean canNaturalRegen(Hero hero) {
        return this.target != hero;
    }

    @Override
    public int icon() {
        return 28;
    }

    /**
     * The result is 0 while one or more turns remain, then rises toward 1 in the last turn. For
     * example, visualcooldown() of 0.25 gives 0.75, and 3 gives -2, which clamps to 0.
     */
    @Override
    public float iconFadePercent() {
        return Math.max(0, (1f - visualcooldown())/1f);

    }

    @Override
    public void tintIcon(Image icon) {
        icon.hardlight(0.8f, 0.88f, 1f);
    }

    @Override
    public String toString() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", dispTurns());
    }

    /**
     * Does nothing when Gdx.gl is null, meaning no graphics context. Turning on reuses or creates
     * the visual. Turning off dismisses it and clears the reference, so the next fx(true) builds a
     * fresh one.
     */
    @Override
    public void fx(boolean on) {
        if (Gdx.gl == null) return;
        if (on) {
            ensureFx();
        } else if (activeFx != null) {
            activeFx.dismiss();
            activeFx = null;
        }
    }

    /**
     * A new HeroFiberFx is attached only when none is held or the held one is no longer visually
     * alive, so repeated fx(true) calls do not stack visuals on the target.
     */
    private void ensureFx() {
        if (Gdx.gl == null || target == null) return;
        if (activeFx == null || !activeFx.isVisualAlive()) {
            activeFx = EivCrochetBuffFx.HeroFiberFx.attachTo(target);
        }
    }

    /**
     * Static so any code can call it with a pair of characters. It returns early for a null side,
     * a self-hit or a dead enemy. Only when src itself carries DustFiberBuff does the enemy
     * receive FineDustFiberBuff, through Buff.prolong with 5 turns.
     */
    public static void spreadToTarget(Char src, Char enemy) {
        if (src == null || enemy == null || src == enemy || !enemy.isAlive()) return;
        if (src.buff(DustFiberBuff.class) != null) {
            FineDustFiberBuff fineBuff = Buff.prolong(enemy, FineDustFiberBuff.class, 5f);
            // The lash effect plays only if prolong returned a buff, and src is given as the point
            // the lash comes from.
            if (fineBuff != null) {
                fineBuff.triggerSpreadFx(src);
            }
        }
    }

    /**
     * The priority value is looked up from GameHookDefaults using this instance instead of being a
     * constant.
     */
    @Override
    public final int hookPriority() {
        return GameHookDefaults.getDefaultValue(this);
    }

    /**
     * Up to modifyHealing, each world/drop hook hands this buff and its arguments unchanged to a
     * WorldAndDropHooks helper. Match each hook to its helper by the call, since the helper names
     * differ from the hook names.
     */
    @Override
    public final boolean onTileInteract(Hero controlledChar, int tile) {
        return WorldAndDropHooks.allowHeroAction(this, controlledChar, tile);
    }

    @Override
    public final boolean onCloverCheck(Hero controlledChar) {
        return WorldAndDropHooks.canHeroPickUp(this, controlledChar);
    }

    /**
     * The hero, buff class and incoming duration go straight through, and the returned value is
     * whatever modifyDropChance computes from them.
     */
    @Override
    public final float modifyBuffDuration(Hero to, Class buffType, float duration) {
        return WorldAndDropHooks.modifyDropChance(this, to, buffType, duration);
    }

    @Override
    public final void onHeroAct(Hero controlledChar) {
        WorldAndDropHooks.onLevelExit(this, controlledChar);
    }

    @Override
    public final void onDewCollected(Hero controlledChar) {
        WorldAndDropHooks.onLevelEnter(this, controlledChar);
    }

    @Override
    public final boolean onBuffAffect(Char object, Buff buff) {
        return WorldAndDropHooks.allowBuffDetach(this, object, buff);
    }

    @Override
    public final boolean onBuffAdd(Char object, Buff buff) {
        return WorldAndDropHooks.allowBuffAttach(this, object, buff);
    }

    /**
     * restoration is forwarded untouched, so any change to the healing amount comes only from
     * modifyCharRegen.
     */
    @Override
    public final int modifyHealing(Char ch, int restoration) {
        return WorldAndDropHooks.modifyCharRegen(this, ch, restoration);
    }

    // Combat hooks; all but onHeroDealtDamage delegate to the shared default implementations.

    @Override
    public void onHeroDealtDamage(Hero controlledChar, Char enemy, int damage) {
        // Only hits that dealt positive damage spread the fiber, so a fully blocked hit of 0 does
        // not. The hero passed in is the source, so spreadToTarget checks that hero for
        // DustFiberBuff.
        if (damage > 0) spreadToTarget(controlledChar, enemy);
    }

    /**
     * Because this and the combat hooks after it are final, no subclass can change them. Damage,
     * HP and shielding numbers reach the helpers exactly as received.
     */
    @Override
    public final int getExtraMaxHP(Char ch) {
        return CombatHooks.extraMaxHP(this, ch);
    }

    @Override
    public final void onEnemyKilled(Hero hero, Char enemy, Object source, GameHooks.KillSource type) {
        CombatHooks.onKill(this, hero, enemy, source, type);
    }

    @Override
    public final int onHeroDefend(Hero controlledChar, Char enemy, int baseDamage) {
        return CombatHooks.modifyHeroHitDamage(this, controlledChar, enemy, baseDamage);
    }

    @Override
    public final int modifyDamageDealt(Hero controlledChar, Char enemy, int damage) {
        return CombatHooks.modifyDamageDealt(this, controlledChar, enemy, damage);
    }

    @Override
    public final int modifyDamageTaken(Hero controlledChar, Object source, int damage) {
        return CombatHooks.modifyHeroDamageFrom(this, controlledChar, source, damage);
    }

    @Override
    public final float modifyWeaponChargeTime(Hero heroExecutor, Weapon weapon, float weaponChargeTime) {
        return CombatHooks.modifyWeaponAccuracy(this, heroExecutor, weapon, weaponChargeTime);
    }

    @Override
    public final int modifyBleedFallDamage(Hero controlledChar, int damage) {
        return CombatHooks.modifyHeroDamage(this, controlledChar, damage);
    }

    @Override
    public final float modifyEvasion(Hero controlledChar, float baseEvasion) {
        return CombatHooks.modifyHeroMultiplier(this, controlledChar, baseEvasion);
    }

    @Override
    public final void onHeroKill(Hero controlledChar, Char enemy) {
        CombatHooks.onHeroRetreat(this, controlledChar, enemy);
    }

    @Override
    public final boolean onCharDie(Char object, Object source) {
        return CombatHooks.allowCharHit(this, object, source);
    }

    @Override
    public final boolean isDisplacementImmune(Char object, Object source) {
        return CombatHooks.allowCharAction(this, object, source);
    }

    @Override
    public final boolean isInterceptHitGuaranteed(Char object, Hero source) {
        return CombatHooks.isHeroTargetable(this, object, source);
    }

    @Override
    public final void onDanmakuHit(Hero owner, SpellCard card, Char enemy, int dmg, boolean crit) {
        CombatHooks.onSpellCardCast(this, owner, card, enemy, dmg, crit);
    }

    @Override
    public final void onMissileHit(Hero owner, MissileWeapon missile, Char enemy) {
        CombatHooks.onMissileHit(this, owner, missile, enemy);
    }

    @Override
    public final void onKnockbackCollision(Char object, Object cause) {
        CombatHooks.onCharTrigger(this, object, cause);
    }

    @Override
    public final void onHeroHPLost(Hero object, Object cause, int hpLoss) {
        CombatHooks.onHeroTakeDamage(this, object, cause, hpLoss);
    }

    @Override
    public final void onHeroRemovedHP(Hero owner, Char enemy, int hpLoss) {
        CombatHooks.onHeroStrike(this, owner, enemy, hpLoss);
    }

    @Override
    public final void onWandHit(Hero owner, Wand wand, Char enemy, int dmg) {
        CombatHooks.onWandZap(this, owner, wand, enemy, dmg);
    }

    @Override
    public final void onHeroCrit(Hero controlledChar, Char object) {
        CombatHooks.onHeroEngage(this, controlledChar, object);
    }

    /**
     * Damage and the crit flag are both forwarded, so any change to weapon damage comes only from
     * modifyWeaponDamage.
     */
    @Override
    public final int onWeaponHit(Hero owner, Weapon weapon, Char enemy, int dmg, boolean crit) {
        return CombatHooks.modifyWeaponDamage(this, owner, weapon, enemy, dmg, crit);
    }

    @Override
    public final void onHeroDodge(Hero hero, Char enemy) {
        CombatHooks.onHeroAttackEnd(this, hero, enemy);
    }

    /**
     * The projectile origin fx, fy is passed along, and the boolean answer is the helper's alone.
     */
    @Override
    public final boolean tryInterceptEnemyRangedPhysical(Char attacker, Hero target, float fx, float fy) {
        return CombatHooks.shouldHeroEvade(this, attacker, target, fx, fy);
    }

    @Override
    public final int onAllyAttack(Char ally, Char enemy, int damage) {
        return CombatHooks.modifyAttackDamage(this, ally, enemy, damage);
    }

    @Override
    public final void onAllyDealtDamage(Char ally, Char target, int damage) {
        CombatHooks.onCharHitsChar(this, ally, target, damage);
    }

    @Override
    public final int modifyMinHP(Char character, int adjacentTiles) {
        return CombatHooks.modifyCharArmor(this, character, adjacentTiles);
    }

    @Override
    public final int modifyHPDamage(Char ch, Object source, int damage) {
        return CombatHooks.modifyCharHeal(this, ch, source, damage);
    }

    @Override
    public final int modifyFinalDamageTaken(Char ch, Object source, int damage) {
        return CombatHooks.modifyCharDamage(this, ch, source, damage);
    }

    @Override
    public final int modifyShieldAbsorption(Char character, Object source, int absorbable) {
        return CombatHooks.modifyCharDamageTaken(this, character, source, absorbable);
    }

    @Override
    public final void onExtraHPAdded(Char hero, int amount) {
        CombatHooks.onCharDamaged(this, hero, amount);
    }

    @Override
    public final void onExtraHPLost(Char ch, int lostAmount) {
        CombatHooks.onCharHealed(this, ch, lostAmount);
    }

    @Override
    public final int modifyShieldingValue(Char ch, int baseShielding) {
        return CombatHooks.modifyCharShield(this, ch, baseShielding);
    }

    /**
     * These two world/drop hooks sit after the combat block but forward to WorldAndDropHooks like
     * the earlier ones.
     */
    @Override
    public final void onItemThrowLanded(Hero controlledChar, Item item, int throwPos, boolean shouldAnnounce) {
        WorldAndDropHooks.onItemDrop(this, controlledChar, item, throwPos, shouldAnnounce);
    }

    @Override
    public final void onSpriteResetColor(Char ch, CharSprite sprite) {
        WorldAndDropHooks.onSpriteUpdate(this, ch, sprite);
    }

    /**
     * Whether knockback is prevented is decided by CombatHooks.allowCharEffect and returned
     * unchanged.
     */
    @Override
    public final boolean preventKnockback(Char ch, Object source) {
        return CombatHooks.allowCharEffect(this, ch, source);
    }
}
