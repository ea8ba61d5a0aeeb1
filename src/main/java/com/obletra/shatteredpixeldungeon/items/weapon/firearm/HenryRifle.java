/*
 * Defines a ten-round lever rifle only through inherited Firearm fields and stat overrides, with a
 * fixed strength need of 13.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;

import Easing2.Interpolation;

public class HenryRifle extends Firearm {

	{
		image = Firearms32.LEVER_RIFLE;
		isFirearm32 = true;

		hitSound = Assets.Sounds.HIT_CRUSH;
		hitSoundPitch = 1.1f;

		ammunitionMax = 10;

		firemin = 5;
		fireMinGrowth = 1F;
		firemax = 9;
		fireMaxGrowth = 2F;

		spreadAngle = 38f;
		minSpreadAngle = 15f;
		maxSpreadAngle = 40f;
		recoilAngle = 5F;

		firetime = 0.5f;

		decaySpeed = 5f;

		fireSound = "fpd/mp3/guns/pistol_heavy_shot.mp3";
		reloadSound = "fpd/mp3/guns/henry_rifle_reload.mp3";
	}

	@Override
	public FirearmType getFirearmType() {
		return FirearmType.RIFLE;
	}

	@Override
	public int STRReq(int lvl) {
		return 13;
	}

	@Override
	public int maxFireDamage() {
		// Without addDamage the first argument is 0. The level term starts at 15 and adds 5 per
		// level.
		return Interpolation.interpolate((addDamage != null ? addDamage.max() : 0), 0.01f, 1f, (level() * 5) + 15);
	}

	@Override
	public int min(int lvl) {
		// Level 2 gives a range from 10 here to 16 from max.
		return (2 * lvl) + 6;
	}

	@Override
	public int max(int lvl) {
		return (4 * lvl) + 8;
	}

}
