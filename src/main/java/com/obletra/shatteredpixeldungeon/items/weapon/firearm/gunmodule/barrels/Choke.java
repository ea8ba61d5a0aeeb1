package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;

/** Shotgun barrel — narrows the maximum spread angle. */
public class Choke extends Barrels implements FirearmHook {

	{
		image = com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms.CHOKE;
	}

	/** Narrows the maximum spread while mounted in slot 2. */
	@Override
	public float modifyFirearmMaxSpreadAngle(Hero hero, Firearm fr, float angle) {
		// Identity check: only the instance mounted in slot 2 narrows spread; this module anywhere
		// else changes nothing.
		if (fr.modules.get(2) == this) {
			// Flat reduction, e.g. 40° becomes 25°.
			return angle - 15f;   // 15° narrower maximum spread
		}
		return angle;
	}

	@Override public boolean isCompatibleWith(Firearm.FirearmType t) { return t == Firearm.FirearmType.SHOTGUN; }
}
