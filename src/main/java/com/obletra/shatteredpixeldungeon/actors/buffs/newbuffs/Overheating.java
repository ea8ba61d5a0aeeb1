/*
 * Tracks firearm recoil on a character as a negative buff whose value widens the firearm spread
 * angle and shrinks every tick. Shots call increaseRecoil, which raises the value up to a cap
 * given by the caller and postpones the next act. act then subtracts a decay taken from the
 * equipped firearm and adjusted through GameHooks, and detaches the buff once the value is gone.
 * Among its FirearmHook methods, only the spread-angle hook reads the buff's own state; the rest
 * are final and forward to FirearmHooks static helpers with this buff as the first argument. The
 * recoil value is saved to and restored from the bundle, so decay resumes from the same point
 * after a load.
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

public class Overheating extends Buff implements FirearmHook {

	/**
	 * Recoil in the same units as the spread angle, since it is added to it directly.
	 * increaseRecoil raises it and act lowers it, and the buff detaches once it reaches zero or
	 * below.
	 */
	public float currentRecoil;
	
	{
		type = buffType.NEGATIVE; // 统一使用负面类型
		currentRecoil = 0f;
	}

	/**
	 * The priority is looked up in GameHookDefaults for this instance. The method is final, so
	 * subclasses cannot reorder this hook.
	 */
	@Override
	public final int hookPriority() {
		return GameHookDefaults.getDefaultValue(this);
	}

	/**
	 * Each final hook from here on passes its arguments unchanged, with this buff prepended, to
	 * the FirearmHooks method written in its body, and returns that method's result as is. The
	 * helper's name does not always match the hook's name; for example, this hook calls
	 * onFirearmUpdate. Check the body rather than the name before editing one.
	 */
	@Override
	public final void onFirearmReloaded(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm) {
		FirearmHooks.onFirearmUpdate(this, hero, firearm);
	}

	@Override
	public final void onFirearmMuzzleFlash(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm) {
		FirearmHooks.onFirearmEquip(this, hero, firearm);
	}

	@Override
	public final int modifyFirearmBulletDamage(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, int damage) {
		return FirearmHooks.modifyClipCapacity(this, hero, firearm, damage);
	}

	@Override
	public final int modifyFirearmMaxAmmo(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, int maxAmmo) {
		return FirearmHooks.modifyBurstCount(this, hero, firearm, maxAmmo);
	}

	@Override
	public final float modifyFirearmDecaySpeed(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, float decaySpeed) {
		return FirearmHooks.modifyFireDelay(this, hero, firearm, decaySpeed);
	}

	/**
	 * The only hook that reads this buff's state, and the only one that is not final. Recoil is
	 * added linearly: a spread of 3.0 with recoil 2.5 gives 5.5.
	 */
	@Override
	public float modifyFirearmSpreadAngle(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, float spreadAngle) {
		return spreadAngle + currentRecoil;
	}

	@Override
	public final float modifyFirearmMinSpreadAngle(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, float minSpreadAngle) {
		return FirearmHooks.modifyDamageMultiplier(this, hero, firearm, minSpreadAngle);
	}

	@Override
	public final float modifyFirearmMovePenalty(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, float movePenalty) {
		return FirearmHooks.modifyRange(this, hero, firearm, movePenalty);
	}

	@Override
	public final GunFireStyle modifyFirearmFireStyle(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, GunFireStyle originalStyle) {
		return FirearmHooks.selectFireStyle(this, hero, firearm, originalStyle);
	}

	@Override
	public final ReloadStyle modifyFirearmReloadStyle(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, ReloadStyle originalStyle) {
		return FirearmHooks.selectReloadStyle(this, hero, firearm, originalStyle);
	}

	@Override
	public final float modifyFirearmFiringSpeed(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, float firingSpeed) {
		return FirearmHooks.modifyAimTime(this, hero, firearm, firingSpeed);
	}

	@Override
	public final int modifyFirearmMeleeDamage(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, int meleeDamage) {
		return FirearmHooks.modifyPierce(this, hero, firearm, meleeDamage);
	}

	@Override
	public final float modifyFirearmReloadSpeed(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, float reloadSpeed) {
		return FirearmHooks.modifyCritChance(this, hero, firearm, reloadSpeed);
	}

	@Override
	public final int modifyFirearmSTRReq(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, int strReq) {
		return FirearmHooks.modifyReloadAmount(this, hero, firearm, strReq);
	}

	@Override
	public final int modifyFirearmNoiseRange(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, int noiseRange) {
		return FirearmHooks.modifyAmmoCost(this, hero, firearm, noiseRange);
	}

	@Override
	public final float modifyFirearmRecoilAngle(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, float recoilAngle) {
		return FirearmHooks.modifyAccuracy(this, hero, firearm, recoilAngle);
	}

	@Override
	public final float modifyFirearmMaxSpreadAngle(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, float maxSpreadAngle) {
		return FirearmHooks.modifyBulletSpeed(this, hero, firearm, maxSpreadAngle);
	}

	@Override
	public final void modifyFirearmIndicator(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, GameHooks.FirearmIndicatorState state) {
		FirearmHooks.onIndicatorUpdate(this, hero, firearm, state);
	}

	@Override
	public final void modifyAimingColors(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, GameHooks.AimingColors aimingColors) {
		FirearmHooks.onAimStart(this, hero, firearm, aimingColors);
	}

	@Override
	public final String modifyFirearmSound(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, String defaultSound) {
		return FirearmHooks.modifyFireSound(this, hero, firearm, defaultSound);
	}

	@Override
	public final int modifyFirearmDR(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, int threshold) {
		return FirearmHooks.modifySpread(this, hero, firearm, threshold);
	}

	@Override
	public final int modifyFirearmBulletTrail(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, int trail) {
		return FirearmHooks.modifyRecoil(this, hero, firearm, trail);
	}

	@Override
	public final int modifyFirearmBulletImage(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm, int bulletImage) {
		return FirearmHooks.modifyFireRate(this, hero, firearm, bulletImage);
	}

	@Override
	public final boolean onBulletHitCell(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Bullet bullet, int cell, Char ch, Callback callback) {
		return FirearmHooks.onBulletImpact(this, hero, bullet, cell, ch, callback);
	}

	@Override
	public final boolean onFirearmReload(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Firearm firearm) {
		return FirearmHooks.canFirearmFire(this, hero, firearm);
	}

	/**
	 * The default decay of 10 applies when the target is not a hero or holds no firearm, so the
	 * buff clears quickly in that case. Example with a firearm: decaySpeed 4 in auto mode halves
	 * to 2, and an encumbrance factor of 1 keeps it at 2. Recoil 5 then goes 3, 1, -1, and the
	 * buff detaches on the third tick.
	 */
	@Override
	public boolean act() {
		float decay = 10f;
		if (target instanceof com.obletra.shatteredpixeldungeon.actors.hero.Hero) {
			com.obletra.shatteredpixeldungeon.actors.hero.Hero hero = (com.obletra.shatteredpixeldungeon.actors.hero.Hero) target;
			if (hero.belongings.weapon() instanceof Firearm) {
				Firearm firearm = (Firearm) hero.belongings.weapon();
				float baseDecay = firearm.decaySpeed;
				if (firearm.isAuto) baseDecay *= 0.5f; // 连射模式衰减减半
				decay = baseDecay * firearm.encumbranceDecayFactor();
				// The value is adjusted by hooks only after the auto halving and encumbrance
				// scaling, so hooks see and change the final per-tick decay.
				decay = GameHooks.triggerFirearmDecaySpeed(hero, firearm, decay);
			}
		}
		currentRecoil -= decay;
		
		// Using <= rather than == catches a decay that overshoots past zero, so the buff never
		// stays attached with negative recoil.
		if (currentRecoil <= 0) {
			detach();
		} else {
			// Schedules the next decay step one tick later. The detach branch does not spend,
			// because the actor is being removed.
			spend(TICK);
		}
		return true;
	}

	@Override
	public int icon() {
		return 2;
	}

	@Override
	public void tintIcon(Image icon) {
		NewBuffsSpriteSheet.applyIcon(icon, 34);
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	/**
	 * The long form needs both a hero target and an equipped firearm. It shows the maximum spread
	 * after GameHooks adjustments, not the raw field. Values use one decimal place, so 2.345
	 * prints as "2.3", with the separator taken from the default locale.
	 */
	@Override
	public String desc() {
		if (target instanceof com.obletra.shatteredpixeldungeon.actors.hero.Hero && 
			((com.obletra.shatteredpixeldungeon.actors.hero.Hero) target).belongings.weapon() instanceof Firearm) {
			
			com.obletra.shatteredpixeldungeon.actors.hero.Hero hero = (com.obletra.shatteredpixeldungeon.actors.hero.Hero) target;
			Firearm firearm = (Firearm) hero.belongings.weapon();
			
			// 使用 GameHooks 动态获取最大枪口散布
			float displayMaxAngle = GameHooks.triggerFirearmMaxSpreadAngle(hero, firearm, firearm.maxSpreadAngle);
			
			return Messages.get(this, "desc", 
				String.format("%.1f", currentRecoil), 
				String.format("%.1f", displayMaxAngle));
		} else {
			return Messages.get(this, "desc_short", String.format("%.1f", currentRecoil));
		}
	}

	/**
	 * Example: recoil 8, amount 3, cap 10 gives 10. If recoil is already above a smaller cap, the
	 * call lowers it to that cap. The postpone keeps decay from starting until a tick after the
	 * latest shot.
	 */
	public void increaseRecoil(float amount, float maxLimit) {
		currentRecoil = Math.min(currentRecoil + amount, maxLimit);
		postpone(TICK); // 每次射击重置计时器
	}
	
	private static final String RECOIL = "recoil";

	/**
	 * Only recoil is saved here; the base class stores everything else.
	 */
	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(RECOIL, currentRecoil);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		currentRecoil = bundle.getFloat(RECOIL);
	}
}
