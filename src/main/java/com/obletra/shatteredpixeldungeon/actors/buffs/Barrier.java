/*
 * A shield that decays on its own: each turn act adds a fraction of a point to a carried
 * remainder, takes whole points off the shield, and detaches once none is left. The remainder is
 * saved with the buff, so decay carries on evenly after a reload.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.utils.Bundle;

/**
 * A magical shield that wears off: it loses a point roughly every other turn until it is gone.
 */
public class Barrier extends ShieldBuff {

	// Decay builds up here until it reaches whole points.
	private float partialLostShield;

	{
		type = buffType.POSITIVE;
	}

	@Override
	public boolean act() {

		// Decay grows with the shield and is capped at one: 10 points add 0.5 per turn, so a point
		// goes every second turn; 20 or more lose one point each turn.
		partialLostShield += Math.min( 1f, shielding() / 20f );

		if (partialLostShield >= 1f) {
			int lost = (int)partialLostShield;
			partialLostShield -= lost;
			decShield( lost );
		}

		if (shielding() <= 0) {
			detach();
		} else {
			spend( TICK );
		}

		return true;
	}

	@Override
	public void fx( boolean on ) {
		// The shielded look stays while the char still has any shielding left.
		if (on) target.sprite.add( CharSprite.State.SHIELDED );
		else if (target.shielding() <= 0) target.sprite.remove( CharSprite.State.SHIELDED );
	}

	@Override
	public int icon() {
		return 109;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( shielding() );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", shielding() );
	}

	private static final String PARTIAL_LOST_SHIELD = "partial_lost_shield";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( PARTIAL_LOST_SHIELD, partialLostShield );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		partialLostShield = bundle.getFloat( PARTIAL_LOST_SHIELD );
	}
}
