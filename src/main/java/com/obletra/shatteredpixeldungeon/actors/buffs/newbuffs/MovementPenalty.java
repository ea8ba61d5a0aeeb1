/*
 * A negative buff on a hero who is aiming. It builds up when reapplied, decays each turn, and
 * feeds a firearm spread modifier. Attaching sets the penalty to 15, each stack adds 15, and every
 * act lowers it by 5. The buff detaches when the penalty reaches about zero, after three turns in
 * a row with no visible enemies, when the hero has no Aiming buff, or on the first act for a
 * non-hero. As a FirearmHook, modifyFirearmSpreadAngle adds a penalty-based amount to the base
 * spread; the other hook methods pass their arguments on to FirearmHooks helpers. The penalty and
 * the idle-turn count are kept in the bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import hooks.FirearmHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

public class MovementPenalty extends Buff implements FirearmHook {
    /**
     * Spread penalty points: 15 on attach, +15 per stack, -5 per act, floored at 0.
     */
    public float penalty;

    /**
     * Turns in a row with no visible enemies; reset to 0 whenever an enemy is seen, on attach and
     * on stack.
     */
    public int outOfCombatTurns;

    {
        type = Buff.buffType.NEGATIVE;
        penalty = 0f; // Initial penalty 0
        outOfCombatTurns = 0;
    }

    @Override
    public boolean act() {
        // Decay comes before the detach check. Attached at 15, the penalty reads 10 and then 5 on
        // the next acts, and reaches 0 on the third act, where the buff detaches.
        penalty = Math.max(0f, penalty - 5f);
        if( target instanceof Hero ){
            Hero h = (Hero) target;
            if( h.getVisibleEnemies().isEmpty() ){
                outOfCombatTurns++;
            }else{
                outOfCombatTurns = 0;
            }
            // Any one of the three conditions ends the buff. The small tolerance also catches
            // fractional values restored from a save.
            if( outOfCombatTurns >= 3 || penalty <= 0.01f ||
                    h.buff( Aiming.class ) == null ){
                detach();
            }else{
                spend(TICK);
            }
        }else{
            // A non-hero target is removed on its first act, since the visible-enemy logic needs a
            // Hero.
            detach();
        }
        return true;
    }

    @Override
    public boolean attachTo(Char target) {
        // Attaching always resets the penalty to 15 and the idle count to 0, overwriting any
        // earlier values.
        penalty = 15f;
        outOfCombatTurns = 0;
        boolean result = super.attachTo(target);
        if( result ){
            // Spending a tick only on success puts the first decay one turn after attaching.
            spend(TICK);
        }
        return result;
    }

    @Override
    public void stack() {
        // Stacking also resets the idle counter, so each new application restarts the three-turn
        // timeout.
        penalty += 15f;
        outOfCombatTurns = 0;
    }

    @Override
    public int icon() {
        return 51;
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 35);
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", Math.round(penalty));
    }

    private static final String PENALTY = "penalty";
    private static final String OUT_OF_COMBAT_TURNS = "out_of_combat";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put( PENALTY, penalty );
        bundle.put( OUT_OF_COMBAT_TURNS, outOfCombatTurns );
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // Missing keys fall back to the attach defaults, 15 and 0.
        if( bundle.contains( PENALTY ) ){
            penalty = bundle.getFloat( PENALTY );
        }else{
            penalty = 15f;
        }
        if( bundle.contains( OUT_OF_COMBAT_TURNS ) ){
            outOfCombatTurns = bundle.getInt( OUT_OF_COMBAT_TURNS );
        }else{
            outOfCombatTurns = 0;
        }
    }

    @Override
    public final boolean onFirearmReload(Hero hero, Firearm firearm) {
        return FirearmHooks.canFirearmFire(this, hero, firearm);
    }

    @Override
    public final void onFirearmReloaded(Hero hero, Firearm firearm) {
        FirearmHooks.onFirearmUpdate(this, hero, firearm);
    }

    @Override
    public float modifyFirearmSpreadAngle(Hero hero, Firearm firearm, float baseSpreadAngle) {
        // The hero, firearm and current penalty go to GameHooks.triggerFirearmMovePenalty, and its
        // result is added to the base spread. For example, a base of 10 and a returned 15 give 25.
        return GameHooks.triggerFirearmMovePenalty(hero, firearm, penalty) + baseSpreadAngle;
    }

    @Override
    public final float modifyFirearmMinSpreadAngle(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyDamageMultiplier(this, hero, firearm, value);
    }

    @Override
    public final float modifyFirearmMaxSpreadAngle(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyBulletSpeed(this, hero, firearm, value);
    }

    @Override
    public final float modifyFirearmRecoilAngle(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyAccuracy(this, hero, firearm, value);
    }

    @Override
    public final int modifyFirearmMaxAmmo(Hero hero, Firearm firearm, int value) {
        return FirearmHooks.modifyBurstCount(this, hero, firearm, value);
    }

    @Override
    public final int modifyFirearmBulletDamage(Hero hero, Firearm firearm, int value) {
        return FirearmHooks.modifyClipCapacity(this, hero, firearm, value);
    }

    @Override
    public final float modifyFirearmDecaySpeed(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyFireDelay(this, hero, firearm, value);
    }

    @Override
    public final float modifyFirearmFiringSpeed(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyAimTime(this, hero, firearm, value);
    }

    @Override
    public final float modifyFirearmReloadSpeed(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyCritChance(this, hero, firearm, value);
    }

    @Override
    public final int modifyFirearmSTRReq(Hero hero, Firearm firearm, int value) {
        return FirearmHooks.modifyReloadAmount(this, hero, firearm, value);
    }

    @Override
    public final float modifyFirearmMovePenalty(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyRange(this, hero, firearm, value);
    }

    @Override
    public final int modifyFirearmNoiseRange(Hero hero, Firearm firearm, int value) {
        return FirearmHooks.modifyAmmoCost(this, hero, firearm, value);
    }

    @Override
    public final int modifyFirearmDR(Hero hero, Firearm firearm, int value) {
        return FirearmHooks.modifySpread(this, hero, firearm, value);
    }

    @Override
    public final int modifyFirearmBulletTrail(Hero hero, Firearm firearm, int value) {
        return FirearmHooks.modifyRecoil(this, hero, firearm, value);
    }

    @Override
    public final String modifyFirearmSound(Hero hero, Firearm firearm, String value) {
        return FirearmHooks.modifyFireSound(this, hero, firearm, value);
    }

    @Override
    public final GunFireStyle modifyFirearmFireStyle(Hero hero, Firearm firearm, GunFireStyle value) {
        return FirearmHooks.selectFireStyle(this, hero, firearm, value);
    }

    @Override
    public final ReloadStyle modifyFirearmReloadStyle(Hero hero, Firearm firearm, ReloadStyle value) {
        return FirearmHooks.selectReloadStyle(this, hero, firearm, value);
    }

    @Override
    public final int modifyFirearmMeleeDamage(Hero hero, Firearm firearm, int value) {
        return FirearmHooks.modifyPierce(this, hero, firearm, value);
    }

    @Override
    public final void onFirearmMuzzleFlash(Hero hero, Firearm firearm) {
        FirearmHooks.onFirearmEquip(this, hero, firearm);
    }

    @Override
    public final int modifyFirearmBulletImage(Hero hero, Firearm firearm, int value) {
        return FirearmHooks.modifyFireRate(this, hero, firearm, value);
    }

    @Override
    public final boolean onBulletHitCell(Hero hero, Bullet bullet, int cell, Char hitTarget, Callback callback) {
        return FirearmHooks.onBulletImpact(this, hero, bullet, cell, hitTarget, callback);
    }

    @Override
    public final void modifyAimingColors(Hero hero, Firearm firearm, GameHooks.AimingColors colors) {
        FirearmHooks.onAimStart(this, hero, firearm, colors);
    }

    @Override
    public final void modifyFirearmIndicator(Hero hero, Firearm firearm, GameHooks.FirearmIndicatorState state) {
        FirearmHooks.onIndicatorUpdate(this, hero, firearm, state);
    }

    @Override
    public final int hookPriority() {
        // Priority comes from the shared hook defaults for this instance, like the other hook
        // buffs.
        return GameHookDefaults.getDefaultValue(this);
    }
}
