package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

/**
 * The freerunner's momentum: moving builds stacks (up to MAX_STACKS), standing still loses them.
 * While freerunning the hero moves twice as fast and gets an evasion bonus that grows with level
 * and with armor strength to spare.
 */
public class Momentum extends Buff {

	public static final int MAX_STACKS = 10;

	private int stacks = 0;
	private int freerunTurns = 0;
	private boolean movedLastTurn = true;

	{
		type = buffType.POSITIVE;
		revivePersists = true;
	}

	@Override
	public boolean act() {
		if (freerunTurns > 0) {
			freerunTurns--;
		} else if (!movedLastTurn) {
			stacks = Math.max( 0, stacks - 1 );
		}
		movedLastTurn = false;

		if (stacks <= 0 && freerunTurns <= 0) {
			detach();
		} else {
			spend( TICK );
		}
		return true;
	}

	// Called when the hero moves a step: builds a stack; at the top the hero starts freerunning.
	public void gainStack() {
		movedLastTurn = true;
		if (freerunTurns <= 0) {
			stacks = Math.min( MAX_STACKS, stacks + 1 );
			if (stacks >= MAX_STACKS) {
				freerunTurns = 2 * stacks;
				stacks = 0;
			}
		}
	}

	public boolean freerunning() {
		return freerunTurns > 0;
	}

	public float speedMultiplier() {
		return freerunning() ? 2f : 1f;
	}

	public int evasionBonus( int heroLvl, int excessArmorStr ) {
		if (freerunning()) {
			return heroLvl / 2 + excessArmorStr * 2;
		} else {
			return 0;
		}
	}

	@Override
	public int icon() {
		return 117;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( freerunning() ? freerunTurns : stacks );
	}

	@Override
	public String desc() {
		if (freerunning()) {
			return Messages.get( this, "running_desc", freerunTurns );
		} else {
			return Messages.get( this, "momentum_desc", stacks );
		}
	}

	private static final String STACKS = "stacks";
	private static final String FREERUN_TURNS = "freerun_turns";
	private static final String MOVED = "moved";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( STACKS, stacks );
		bundle.put( FREERUN_TURNS, freerunTurns );
		bundle.put( MOVED, movedLastTurn );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		stacks = bundle.getInt( STACKS );
		freerunTurns = bundle.getInt( FREERUN_TURNS );
		movedLastTurn = bundle.getBoolean( MOVED );
	}
}
