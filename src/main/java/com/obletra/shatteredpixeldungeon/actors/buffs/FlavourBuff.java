package com.obletra.shatteredpixeldungeon.actors.buffs;

/**
 * A buff that only lasts for a time: it is given its duration by spend/postpone (through
 * Buff.affect or Buff.prolong) and detaches itself when its turn comes.
 */
public class FlavourBuff extends Buff {

	@Override
	public boolean act() {
		detach();
		return true;
	}

	// The turns left, as shown in descriptions.
	protected String dispTurns() {
		return dispTurns( visualcooldown() );
	}
}
