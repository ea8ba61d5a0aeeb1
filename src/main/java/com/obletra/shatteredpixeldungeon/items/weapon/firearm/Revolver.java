/*
 * Defines a six-shot pistol-class revolver with a 15-degree recoil and a fixed strength need of
 * 11, and removes the "allfire" action from the actions it offers.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;

import java.util.ArrayList;

import Easing2.Interpolation;

public class Revolver extends Firearm {

	{
		image = Firearms32.REVOLVER;
		isFirearm32 = true;

		hitSound = Assets.Sounds.HIT_CRUSH;
		hitSoundPitch = 1.1f;

		ammunitionMax = 6;

		firemin = 4;
		fireMinGrowth = 1F;
		firemax = 12;
		fireMaxGrowth = 2.0F;

		spreadAngle = 30f;
		minSpreadAngle = 20f;
		maxSpreadAngle = 90f;
		recoilAngle = 15f;

		firetime = 1f;

		decaySpeed = 5f;

		fireSound = "fpd/mp3/guns/pistol_heavy_shot.mp3";
		reloadSound = "fpd/mp3/guns/pistol_reload.mp3";
	}

	@Override
	public FirearmType getFirearmType() {
		return FirearmType.PISTOL;
	}

	@Override
	public int STRReq(int lvl) {
		return 11;
	}

	@Override
	public int maxFireDamage() {
		// The level term is 18 at level 0 and adds 4 per level. A missing addDamage counts as 0.
		return Interpolation.interpolate((addDamage != null ? addDamage.max() : 0), 0.01f, 1f, (level() * 4) + 18);
	}

	@Override
	public int min(int lvl) {
		return (1 * lvl) + 2;
	}

	@Override
	public int max(int lvl) {
		// At level 3 this gives 10, against 5 from min(3).
		return (2 * lvl) + 4;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.remove("allfire");
		return actions;
	}
}
