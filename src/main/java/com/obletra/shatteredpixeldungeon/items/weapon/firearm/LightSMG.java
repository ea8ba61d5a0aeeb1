/*
 * Defines a 30-round automatic pistol-class weapon that pairs SMG fire visuals with magazine
 * reloads. It has a 0.33 fire time and small damage numbers, all set through inherited fields and
 * overrides.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;

import Easing2.Interpolation;

public class LightSMG extends Firearm {

	{
		image = Firearms32.LIGHT_SMG;
		isFirearm32 = true;

		hitSound = Assets.Sounds.HIT_CRUSH;
		hitSoundPitch = 1.1f;

		ammunitionMax = 30;

		firemin = 1;
		fireMinGrowth = 0.5F;
		firemax = 4;
		fireMaxGrowth = 1.0F;

		spreadAngle = 60f;
		minSpreadAngle = 40f;
		maxSpreadAngle = 135f;
		recoilAngle = 5f;

		firetime = 0.33f;

		decaySpeed = 5f;

		fireSound = "fpd/mp3/guns/pistol_light_shot.mp3";
		reloadSound = "fpd/mp3/guns/pistol_reload.mp3";
	}

	@Override
	public GunFireStyle fireStyle() {
		return GunFireStyle.smg();
	}

	@Override
	public FirearmType getFirearmType() {
		return FirearmType.PISTOL;
	}

	@Override
	public boolean supportAuto() {
		return true;
	}

	@Override
	public int STRReq(int lvl) {
		return 11;
	}

	@Override
	public ReloadStyle reloadStyle() {
		return ReloadStyle.magazine();
	}

	@Override
	public int maxFireDamage() {
		// The level term is 9 at level 0 and adds 3 per level. addDamage is read only when it is
		// present.
		return Interpolation.interpolate((addDamage != null ? addDamage.max() : 0), 0.01f, 1f, (level() * 3) + 9);
	}

	@Override
	public int min(int lvl) {
		// Level 4 yields 6 here and 13 from max.
		return (1 * lvl) + 2;
	}

	@Override
	public int max(int lvl) {
		return (2 * lvl) + 5;
	}

}
