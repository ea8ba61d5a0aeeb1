/*
 * Defines a three-round sniper rifle with a 90-degree recoil angle and a 120-degree spread
 * ceiling, and removes the "allfire" action. Everything else comes from inherited Firearm fields
 * and fixed stat overrides.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;

import java.util.ArrayList;

import Easing2.Interpolation;

public class HuntingRifle extends Firearm {

	{
		image = Firearms32.SHOTGUN;
		isFirearm32 = true;

		hitSound = Assets.Sounds.HIT_CRUSH;
		hitSoundPitch = 1.1f;

		ammunitionMax = 3;

		firemin = 14;
		fireMinGrowth = 3F;
		firemax = 28;
		fireMaxGrowth = 5F;

		spreadAngle = 25f;
		minSpreadAngle = 15f;
		maxSpreadAngle = 120f;
		recoilAngle = 90f;

		firetime = 1.5f;

		decaySpeed = 10f;

		fireSound = "fpd/mp3/guns/hunting_rifle_shot.mp3";
		reloadSound = "fpd/mp3/guns/hunting_rifle_reload.mp3";
	}

	@Override
	public FirearmType getFirearmType() {
		return FirearmType.SNIPER;
	}

	@Override
	public int STRReq(int lvl) {
		return 14;
	}

	@Override
	public int maxFireDamage() {
		// Without addDamage the first argument is 0. The level term is 20 at level 0 and grows by
		// 6 per level.
		return Interpolation.interpolate((addDamage != null ? addDamage.max() : 0), 0.01f, 1f, (level() * 6) + 20);
	}

	@Override
	public int min(int lvl) {
		return (2 * lvl) + 6;
	}

	@Override
	public int max(int lvl) {
		return (4 * lvl) + 8;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		// Only this action name is taken out; every other action in the parent list stays.
		actions.remove("allfire");
		return actions;
	}
}
