/*
 * BindBuff is an announced negative buff whose intensity, from 1 to 90, turns into a speed
 * multiplier and a slow percentage for its description. Its icon is frame 1 of the new-buffs
 * sprite sheet, drawn smaller in non-large BuffIcons. Intensity is shown as icon text and saved in
 * and restored from the bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import Easing2.Interpolation;

public class BindBuff extends Buff {

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	public int intensity = 1;

	public void setIntensity(int intensity) {
		// The clamp keeps speedFactor() at or above 0.1. The hero's buff indicator is refreshed
		// only when the buff is attached to something.
		this.intensity = Math.max(1, Math.min(90, intensity));
		if (target != null) {
			BuffIndicator.refreshHero();
		}
	}

	public float speedFactor() {
		// For example, intensity 25 gives 0.75; the 0.1 floor is first reached at the maximum of
		// 90.
		return Math.max(0.1f, 1f - (intensity / 100f));
	}

	public int slowPercent() {
		// Within 1 to 90 this gives back the intensity itself; for example, 25 gives 1 − 0.75 =
		// 0.25, which is 25%.
		return Math.round((1f - speedFactor()) * 100f);
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc", intensity, slowPercent());
	}

	@Override
	public int icon() {
		return 7;
	}

	@Override
	public void tintIcon(Image icon) {
		icon.texture("fpd/png/newbuffs.png");
		Interpolation.frame(1, NewBuffsSpriteSheet.getFilm(), icon);
		// The scale is set in both branches, so the result never depends on the icon's earlier
		// scale.
		if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
			icon.scale.set(0.4375f);
		} else {
			icon.scale.set(1f);
		}
	}

	@Override
	public String iconTextDisplay() {
		return String.valueOf(intensity);
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("intensity", intensity);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Read directly with no clamp, so a restored value skips the range set by setIntensity.
		intensity = bundle.getInt("intensity");
	}
}
