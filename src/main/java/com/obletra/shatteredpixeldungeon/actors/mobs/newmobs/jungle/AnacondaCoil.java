/*
 * A rooting buff that counts struggles against a needed total, shows that progress as a
 * "struggles/needed" label and an icon fade, and saves both counts with the buff.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

public class AnacondaCoil extends Roots {

	public int struggles = 0;
	public int needed = 3;

	{
		announced = false;
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc", struggles, needed);
	}

	@Override
	public float iconFadePercent() {
		// The fade is the share of struggles done, capped at 1, or 0 when needed is zero or less
		// so there is no division by zero; 2 of 3 gives about 0.67.
		return needed <= 0 ? 0 : Math.min(1f, struggles / (float) needed);
	}

	@Override
	public String iconTextDisplay() {
		return struggles + "/" + needed;
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		struggles = bundle.getInt("struggles");
		// 存档中没有 needed 时默认为 3
		needed = bundle.contains("needed") ? bundle.getInt("needed") : 3;
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("struggles", struggles);
		bundle.put("needed", needed);
	}
}
