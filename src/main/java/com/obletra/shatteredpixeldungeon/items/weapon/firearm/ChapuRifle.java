/*
 * Defines a magazine-fed automatic rifle by setting inherited Firearm fields in the initializer
 * and overriding the stat methods. It needs a fixed 16 strength at any level, deals 6–12 at level
 * 0 rising by 3 per level, and caps fire damage from a level term of level()*6+15.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;

import Easing2.Interpolation;

public class ChapuRifle extends Firearm {

	{
		image = Firearms32.CHAPATI_RIFLE;
		isFirearm32 = true;

		hitSound = Assets.Sounds.HIT_CRUSH;
		hitSoundPitch = 1.1f;

		ammunitionMax = 25;

		firemin = 7;
		fireMinGrowth = 2;
		firemax = 11;
		fireMaxGrowth = 2.0F;

		spreadAngle = 30f;
		minSpreadAngle = 20f;
		maxSpreadAngle = 60f;
		recoilAngle = 4f;

		firetime = 0.5f;

		decaySpeed = 10f;

		fireSound = "fpd/mp3/guns/pistol_heavy_shot.mp3";
		reloadSound = "fpd/mp3/guns/rifle_reload.mp3";
	}

	@Override
	public ReloadStyle reloadStyle() {
		return ReloadStyle.magazine();
	}

	@Override
	public GunFireStyle fireStyle() {
		return GunFireStyle.autoRifle();
	}

	@Override
	public FirearmType getFirearmType() {
		return FirearmType.RIFLE;
	}

	@Override
	public boolean supportAuto() {
		return true;
	}

	@Override
	public int STRReq(int lvl) {
		return 16;
	}

	@Override
	public int maxFireDamage() {
		// When addDamage is null the first argument falls back to 0. The last argument grows by 6
		// per level, so it is 15 at level 0 and 21 at level 1.
		return Interpolation.interpolate((addDamage != null ? addDamage.max() : 0), 0.01f, 1f, (level() * 6) + 15);
	}

	@Override
	public int min(int lvl) {
		return (3 * lvl) + 6;
	}

	@Override
	public int max(int lvl) {
		return (3 * lvl) + 12;
	}

}
