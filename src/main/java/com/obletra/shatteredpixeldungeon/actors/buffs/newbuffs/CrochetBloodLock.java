/*
 * A timed positive buff that keeps its host at 1 HP or more through the combat minimum-HP hook and
 * drives a blood-lock visual. Both fx and triggerLethalSaveFx go through ensureFx, which
 * reattaches the effect whenever it is missing or no longer alive. The effect reference is
 * transient, so it is rebuilt rather than saved.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivCrochetBuffFx;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.Image;

import com.badlogic.gdx.Gdx;

public class CrochetBloodLock extends FlavourBuff implements CombatHook{

	transient private EivCrochetBuffFx.BloodLockFx activeFx;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	// Keeps the target from dropping below 1 HP
	@Override
	public int modifyMinHP(Char ch, int minHP) {
		if (ch == target) {
			// Only raises the floor, so a higher minimum from another source is kept, and other
			// characters pass through unchanged.
			minHP = Math.max(minHP, 1);
		}
		return minHP;
	}

	public void setDuration(float dur) {
 		postpone(dur);
	}

	@Override
	public int icon() {
		return 20;
	}

	@Override
	public float iconFadePercent() {
		// The icon fades only over the final turn: 0.5 turns left gives 0.5, and anything over one
		// turn gives 0.
		return Math.max(0, (1.0f - visualcooldown())/1.0f);
	}

	@Override
	public void tintIcon(Image icon) {
		icon.hardlight(1f, 0.45f, 0.55f);
	}

	@Override
	public void fx( boolean on ) {
		// Skips all visuals when no application is running.
		if (Gdx.app == null) return;
		if (on) {
			ensureFx();
		} else if (activeFx != null) {
			activeFx.dismiss();
			activeFx = null;
		}
	}

	@Override
	public String toString() {
		return Messages.get(this, "name");
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc", dispTurns());
	}

	public void triggerLethalSaveFx() {
		if (Gdx.app == null) return;
		ensureFx();
		if (activeFx != null) {
			activeFx.triggerLethalSave();
		}
	}

	private void ensureFx() {
		if (Gdx.app == null || target == null) return;
		if (activeFx == null || !activeFx.isVisualAlive()) {
			activeFx = EivCrochetBuffFx.BloodLockFx.attachTo(target);
		}
	}
}
