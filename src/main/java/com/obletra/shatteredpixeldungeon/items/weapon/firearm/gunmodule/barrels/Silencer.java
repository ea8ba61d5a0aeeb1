package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;

/**
 * Silencer — while mounted in slot 2, cuts shot noise by 70% and bullet damage by 5%,
 * and shrinks the muzzle flash and smoke.
 */
public class Silencer extends Barrels implements com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook {

	{
		image = com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms.SILENCER;
	}

	/* -------- FirearmHook overrides -------- */

	@Override
	public int modifyFirearmNoiseRange(Hero hero, Firearm fr, int base) {
		if (fr.modules.get(2) == this) {
			// The cast truncates, e.g. base 5 gives 1.5 → 1 and base 3 gives 0.
			return (int) (base * 0.3f);   // −70% shot-noise
		}
		return base;
	}

	/** Shrinks the muzzle flash and smoke for this firearm. */
	@Override
	public GunFireStyle modifyFirearmFireStyle(Hero hero, Firearm fr, GunFireStyle style) {
		// The passed style is modified in place and the same object is returned.
		if (fr.modules.get(2) == this) {
			style.flashSize = Math.max( 0, style.flashSize - 1);   // shrink regular flash by one
			style.autoFlashSize = 0;                                 // hide auto-rate flash entirely
			// The result is never below 1, even when smoke was 0; e.g. 5 becomes 2.
			style.smoke = Math.max(1, style.smoke / 2);              // half muzzle smoke (keep 1)
			// Caps auto-fire smoke at 1 but leaves 0 at 0.
			style.autoSmoke = Math.min(style.autoSmoke, 1);
		}
		return style;
	}

	@Override
	public int modifyFirearmBulletDamage(Hero hero, Firearm fr, int base) {
		if (fr.modules.get(2) == this) {
			// The cast truncates, e.g. 10 gives 9.5 → 9 and base 1 gives 0.
			return (int) (base * 0.95f);   // −5% bullet damage
		}
		return base;
	}
}
