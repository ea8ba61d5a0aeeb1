/*
 * Tightens a firearm's spread according to how many stacks of the hero's Aiming buff are active,
 * but only while this module is at index 5 of that firearm's modules. The spread hook passes 10%
 * of the gun's own spreadAngle, the Aiming stacks, 0.3f and the incoming spread to
 * BufferUtils2.reduceByStacks and returns that result. Every other hook passes this module and its
 * arguments on to FirearmHooks. The module keeps no state of its own.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules;

import hooks.FirearmHooks;
import hooks.GameHookDefaults;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Aiming;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.watabou.utils.Callback;

public class LaserSight extends TacticalModules implements FirearmHook {
	{
		image = Firearms.LASER_SIGHT;
	}
	
	@Override
	public final void onFirearmMuzzleFlash(Hero hero, Firearm gun) { FirearmHooks.onFirearmEquip(this, hero, gun); }

	@Override
	public final boolean onFirearmReload(Hero hero, Firearm gun) { return FirearmHooks.canFirearmFire(this, hero, gun); }

	@Override
	public final int hookPriority() {return GameHookDefaults.getDefaultValue(this);}

	@Override
	public final void onFirearmReloaded(Hero hero, Firearm gun) { FirearmHooks.onFirearmUpdate(this, hero, gun); }

	@Override
	public final int modifyFirearmNoiseRange(Hero hero, Firearm gun, int value) { return FirearmHooks.modifyAmmoCost(this, hero, gun, value); }

	@Override
	public final float modifyFirearmRecoilAngle(Hero hero, Firearm gun, float value) { return FirearmHooks.modifyAccuracy(this, hero, gun, value); }

	@Override
	public float modifyFirearmSpreadAngle(Hero hero, Firearm gun, float value) {
		// Identity check against index 5, guarded by size so get(5) cannot go out of bounds.
		if(gun.modules.size() > 5 && gun.modules.get(5) == this) {
			// hero is dereferenced here without a null check, so this hook expects a hero.
			Aiming aim = hero.buff(Aiming.class);
			// Without an Aiming buff the spread is returned as is.
			if(aim != null) {
				// The base comes from the gun's spreadAngle field rather than the incoming value:
				// a spreadAngle of 20 gives 2.
				return BufferUtils2.reduceByStacks(0.1f * gun.spreadAngle, aim.stacks, 0.3f, value);
			}
		}
		return value;
	}

	@Override
	public final float modifyFirearmFiringSpeed(Hero hero, Firearm gun, float value) { return FirearmHooks.modifyAimTime(this, hero, gun, value); }

	@Override
	public final void modifyAimingColors(Hero hero, Firearm gun, GameHooks.AimingColors colors) { FirearmHooks.onAimStart(this, hero, gun, colors); }

	@Override
	public final int modifyFirearmMaxAmmo(Hero hero, Firearm gun, int value) { return FirearmHooks.modifyBurstCount(this, hero, gun, value); }

	@Override
	public final int modifyFirearmSTRReq(Hero hero, Firearm gun, int value) { return FirearmHooks.modifyReloadAmount(this, hero, gun, value); }

	@Override
	public final void modifyFirearmIndicator(Hero hero, Firearm gun, GameHooks.FirearmIndicatorState value) { FirearmHooks.onIndicatorUpdate(this, hero, gun, value); }

	@Override
	public final float modifyFirearmReloadSpeed(Hero hero, Firearm gun, float value) { return FirearmHooks.modifyCritChance(this, hero, gun, value); }

	@Override
	public final float modifyFirearmDecaySpeed(Hero hero, Firearm gun, float value) { return FirearmHooks.modifyFireDelay(this, hero, gun, value); }

	@Override
	public final int modifyFirearmBulletTrail(Hero hero, Firearm gun, int value) { return FirearmHooks.modifyRecoil(this, hero, gun, value); }

	@Override
	public final int modifyFirearmDR(Hero hero, Firearm gun, int value) { return FirearmHooks.modifySpread(this, hero, gun, value); }

	@Override
	public final String modifyFirearmSound(Hero hero, Firearm gun, String value) { return FirearmHooks.modifyFireSound(this, hero, gun, value); }

	@Override
	public final float modifyFirearmMinSpreadAngle(Hero hero, Firearm gun, float value) { return FirearmHooks.modifyDamageMultiplier(this, hero, gun, value); }

	@Override
	public final int modifyFirearmBulletImage(Hero hero, Firearm gun, int value) { return FirearmHooks.modifyFireRate(this, hero, gun, value); }

	@Override
	public final float modifyFirearmMaxSpreadAngle(Hero hero, Firearm gun, float value) { return FirearmHooks.modifyBulletSpeed(this, hero, gun, value); }

	@Override
	public final int modifyFirearmMeleeDamage(Hero hero, Firearm gun, int value) { return FirearmHooks.modifyPierce(this, hero, gun, value); }

	/**
	 * Bullet damage is not handled here and goes to FirearmHooks like the other hooks.
	 */
	@Override
	public final int modifyFirearmBulletDamage(Hero hero, Firearm gun, int value) { return FirearmHooks.modifyClipCapacity(this, hero, gun, value); }

	@Override
	public final GunFireStyle modifyFirearmFireStyle(Hero hero, Firearm gun, GunFireStyle value) { return FirearmHooks.selectFireStyle(this, hero, gun, value); }

	@Override
	public final ReloadStyle modifyFirearmReloadStyle(Hero hero, Firearm gun, ReloadStyle value) { return FirearmHooks.selectReloadStyle(this, hero, gun, value); }

	@Override
	public final float modifyFirearmMovePenalty(Hero hero, Firearm gun, float value) { return FirearmHooks.modifyRange(this, hero, gun, value); }

	/**
	 * Bullet impacts are forwarded with the callback, so FirearmHooks decides when it runs.
	 */
	@Override
	public final boolean onBulletHitCell(Hero hero, Bullet bullet, int cell, Char target, Callback callback) { return FirearmHooks.onBulletImpact(this, hero, bullet, cell, target, callback); }
}
