/*
 * Defines a six-shot pistol that comes with a ChromaDice module already fitted and drops the
 * "allfire" action from its menu. Its damage and fire stats come from inherited fields set in the
 * initializer and from the overrides below.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules.ChromaDice;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

import java.util.ArrayList;

import Easing2.Interpolation;

public class DoubleDiceGun extends Firearm {

	{
		image = Firearms.DOUBLE_DICE_GUN;
		isFirearm32 = false;

		hitSound = Assets.Sounds.HIT_CRUSH;
		hitSoundPitch = 1.1f;

		ammunitionMax = 6;

		firemin = 8;
		fireMinGrowth = 3;
		firemax = 20;
		fireMaxGrowth = 4F;

		spreadAngle = 22f;
		minSpreadAngle = 12;
		maxSpreadAngle = 60f;
		recoilAngle = 10f;

		firetime = 1f;

		decaySpeed = 8f;

		fireSound = "fpd/mp3/guns/pistol_heavy_shot.mp3";
		reloadSound = "fpd/mp3/guns/pistol_reload.mp3";

		// The module gets its parentFirearm link before it is stored at index 5 of modules, so
		// each new gun holds its own module instance.
		GunModule peppermint = new ChromaDice();
		peppermint.parentFirearm = this;
		modules.set(5, peppermint);
	}


	@Override
	public FirearmType getFirearmType() {
		return FirearmType.PISTOL;
	}

	@Override
	public int STRReq(int lvl) { return 13; }

	@Override
	public int maxFireDamage() {
		return Interpolation.interpolate((addDamage != null ? addDamage.max() : 0), 0.01f, 1f, (level() * 5) + 20);
	}

	@Override
	public int min(int lvl) {
		// At level 3 this gives a minimum of 12, and max(3) gives 20.
		return (2 * lvl) + 6;
	}

	@Override
	public int max(int lvl) {
		return (4 * lvl) + 8;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.remove("allfire");
		return actions;
	}
}
