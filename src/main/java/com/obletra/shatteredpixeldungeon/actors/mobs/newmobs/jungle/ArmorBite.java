/*
 * A stacking negative status. bite() adds a stack, up to 3, and resets a five-turn countdown. act
 * ticks the countdown down once per turn and detaches the buff when it runs out. reduction()
 * reports the stack count, or 0 when the buff is absent, for callers to apply.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import Easing2.Interpolation;

public class ArmorBite extends Buff{
	
	{
		type = buffType.NEGATIVE;
		announced = true;
	}
	
	public int stacks = 0;
	
	private float left = 5f;
	
	public static void bite(Char target){
		// This is checked before affect, because affect attaches a new buff when none exists.
		boolean fresh = target.buff(ArmorBite.class) == null;
		ArmorBite b = affect(target, ArmorBite.class);
		// Capped at 3, so a fourth bite only refreshes the timer.
		b.stacks = Math.min(3, b.stacks + 1);
		b.left = 5f;
			// Newly applied bite should wait one full turn before first tick
			if (fresh) b.spend(1f);
	}
	
	public static int reduction(Char target){
		ArmorBite b = target == null ? null : target.buff(ArmorBite.class);
		return b == null ? 0 : b.stacks;
	}
	
	@Override
	public boolean act() {
		// Starting from 5, the countdown goes 4, 3, 2, 1, 0, and the buff detaches on the fifth
		// act.
		left--;
		if (left <= 0f) detach();
		spend(1f);
		return true;
	}
	
	@Override
	public int icon() {
		return 7;
	}
	
	@Override
	public void tintIcon(Image icon) {
		NewBuffsSpriteSheet.applyIcon(icon, 24);
	}
	
	@Override
	public float iconFadePercent() {
		return Interpolation.diffDivPlus(5f, left, 5f, 0f);
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString(stacks);
	}

	@Override
	public String desc() {
		// The remaining time is rounded up so the text always shows whole turns.
		return Messages.get(this, "desc", stacks, (int)Math.ceil(left));
	}
	
	private static final String STACKS = "stacks", LEFT = "left";
	
	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(STACKS, stacks);
		bundle.put(LEFT, left);
	}
	
	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		stacks = bundle.getInt(STACKS);
		left = bundle.getFloat(LEFT);
	}
}
