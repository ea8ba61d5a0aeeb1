/*
 * Marks a target so that the next damage roll from a hero who has the EIV_T3_A talent is
 * multiplied and the mark is consumed, and so that isGuaranteedHit reports a hit while the mark
 * remains. A visual effect is created lazily through ensureFx and fx, and only when a libGDX
 * application exists.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivPendulumMarkFx;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;

import com.badlogic.gdx.Gdx;

public class PendulumMark extends FlavourBuff {
	private transient EivPendulumMarkFx activeFx;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	public static int consumeDamageBonus(Hero hero, Char target, int damage) {
		if (hero == null || target == null || !hero.hasTalent(Talent.EIV_T3_A)) {
			return damage;
		}
		PendulumMark mark = target.buff(PendulumMark.class);
		if (mark == null) {
			return damage;
		}
		// Example: one talent point gives 1.15, so 20 damage becomes 23; two points give 1.25, so
		// 20 becomes 25.
		float multiplier = 1.05f + hero.pointsInTalent(Talent.EIV_T3_A) * 0.10f;
		if (Gdx.app != null) {
			mark.ensureFx();
			if (mark.activeFx != null) {
				mark.activeFx.triggerShatter();
				// The reference is cleared before detach, so a later fx(false) has nothing to
				// dismiss and cannot cut short the shatter animation.
				mark.activeFx = null;
			}
		}
		mark.detach();
		return Math.round(damage * multiplier);
	}

	private void ensureFx() {
		if (Gdx.app == null || target == null) {
			return;
		}
		// A live effect is reused; a new one is attached only when none exists or the old one has
		// finished.
		if (activeFx == null || !activeFx.isVisualAlive()) {
			activeFx = EivPendulumMarkFx.attachTo(target);
		}
	}

	public static boolean isGuaranteedHit(Hero hero, Char target) {
		return hero != null
				&& target != null
				&& hero.hasTalent(Talent.EIV_T3_A)
				&& target.buff(PendulumMark.class) != null;
	}

	@Override
	public int icon() {
		return 7;
	}

	@Override
	public float iconFadePercent() {
		// Example: a visual cooldown of 1 gives 0.75 and 4 gives 0. Values above 4 are clamped to
		// 0.
		return Math.max(0f, (4f - visualcooldown()) / 4f);
	}

	@Override
	public String toString() {
		return Messages.get(this, "name");
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc", dispTurns());
	}

	@Override
	public void tintIcon(Image icon) {
		NewBuffsSpriteSheet.applyIcon(icon, 73);
	}

	@Override
	public void fx(boolean on) {
		if (Gdx.app == null) {
			return;
		}
		if (on) {
			ensureFx();
		} else if (activeFx != null) {
			activeFx.dismissQuietly();
			activeFx = null;
		}
	}
}
