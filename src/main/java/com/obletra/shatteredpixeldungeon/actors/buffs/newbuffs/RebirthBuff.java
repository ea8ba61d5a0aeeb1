/*
 * Grants extra HP every turn equal to 2% of the holder's HT plus one, holding fractions in
 * partialGain until they add up to a whole point. A positive duration counts down one tick per act
 * and detaches the buff when it reaches zero. A duration of zero never counts down, so the buff
 * stays until its holder dies.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import Easing2.Interpolation;

/**
 * 复生：在持续时间内（或永久）每回合为角色附加额外生命值。
 */
public class RebirthBuff extends Buff {
	public float duration = 0f;

	/**
	 * 作为积攒生命的“小数”欠条；每回合累积一部分收益，满 1 再发放给角色。
	 */
	public float partialGain = 0f;

	// 标记为正面 buff，且对玩家可见。
	{ type = buffType.POSITIVE; announced = true; }

	@Override
	public boolean act() {
		if (target == null || !target.isAlive()) {
			detach();
			return true;
		}

		// With HT 30 each turn yields 1.6. The first act grants 1 and keeps 0.6; the second
		// reaches 2.2, grants 2 and keeps 0.2.
		float gain = target.HT * 0.02f + 1f;
		partialGain += gain;
		int whole = (int) partialGain;
		if (whole > 0) {
			partialGain -= whole;
			target.addExtraHP(whole);
		}

		spend(TICK);

		// For example, set(3) on a fresh buff grants three times, and the third act brings
		// duration to 0 and detaches.
		if (duration > 0f) {
			duration -= TICK;
			if (duration <= 0f) {
				detach();
			}
		}
		return true;
	}

	/**
	 * Keeps the longer of the current and new durations; if the next act is more than one tick
	 * away, it is pulled to now.
	 */
	public void set(float dur) {
		duration = Math.max(duration, dur);
		if (cooldown() > TICK) timeToNow();
	}

	public void extend(float deltaDuration) {
		duration += deltaDuration;
		if (cooldown() > TICK) timeToNow();
	}

	@Override
	public void stack() {
		// Only a timed copy gains ten turns, so a permanent one stays permanent.
		if (duration > 0f) {
			extend(10f);
		}
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String desc() {
		// When there is no target, the description falls back to 1 per turn.
		int perTurn = target != null ? BufferUtils2.scaleAndOffset(target.HT, 0.02f, 1f) : 1;
		if (duration > 0f) {
			return Messages.get(this, "desc_timed", perTurn, (int) duration);
		}
		return Messages.get(this, "desc_perm", perTurn);
	}

	@Override
	public int icon() {
		return 44;
	}

	@Override
	public String iconTextDisplay() {
		if (duration > 0f) {
			return Integer.toString((int) duration);
		}
		return "";
	}

	@Override
	public void tintIcon(Image icon) {
		icon.texture("fpd/png/newbuffs.png");
		Interpolation.applyFrame(13, NewBuffsSpriteSheet.getFilm(), icon);
		if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
			icon.scale.set(0.4375f);
		} else {
			icon.scale.set(1f);
		}
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("duration", duration);
		bundle.put("partial", partialGain);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		duration = bundle.getFloat("duration");
		partialGain = bundle.getFloat("partial");
	}
}
