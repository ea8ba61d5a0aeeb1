package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels;

import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Aiming;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;

/**
 * Long-barrel accessory. While mounted in slot 2 it narrows both the minimum and the
 * current spread by 10% and raises bullet damage by 10%; at full aim (3 or more
 * {@link Aiming} stacks) both effects become 20%.
 */
public class LongBarrel extends Barrels implements com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook {

	{
		image = com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms.LONG_BARREL;
	}

	private boolean isMaxAim(Hero hero) {
		Aiming aiming = hero.buff(Aiming.class);
		// No Aiming buff, or fewer than 3 stacks, counts as normal aim.
		return aiming != null && aiming.stacks >= 3;
	}

	/* -------- FirearmHook overrides -------- */

	@Override
	public float modifyFirearmMinSpreadAngle(Hero hero, Firearm fr, float angle) {
		if (fr.modules.get(2) == this) {
			// E.g. 30° becomes 27° normally and 24° at full aim.
			return angle * (isMaxAim(hero) ? 0.8f : 0.9f);   // −20% (full aim) / −10% normal
		}
		return angle;
	}

	@Override
	public float modifyFirearmSpreadAngle(Hero hero, Firearm fr, float angle) {
		if (fr.modules.get(2) == this) {
			return angle * (isMaxAim(hero) ? 0.8f : 0.9f);   // −20% (full aim) / −10% normal
		}
		return angle;
	}

	@Override
	public int modifyFirearmBulletDamage(Hero hero, Firearm fr, int base) {
		if (fr.modules.get(2) == this) {
			// Rounds to nearest, e.g. base 7 gives 7.7 → 8 normally and 8.4 → 8 at full aim.
			return Math.round(base * (isMaxAim(hero) ? 1.2f : 1.1f)); // +20% (full aim) / +10% normal
		}
		return base;
	}
}
