package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.utils.Bundle;

/**
 * The gladiator's combo: every landed hit adds one and restarts a short timer; when the timer
 * runs out without a hit, the combo is lost.
 */
public class Combo extends Buff {

	// Turns a combo lasts without a new hit.
	private static final float COMBO_TIME = 5f;

	private int count = 0;
	private float comboTime = 0f;

	{
		type = buffType.POSITIVE;
	}

	public void hit( Char enemy ) {
		count++;
		comboTime = COMBO_TIME;

		if (count >= 2 && target != null && target.sprite != null) {
			target.sprite.showStatus( CharSprite.POSITIVE, Messages.get( this, "combo", count ) );
		}
	}

	public int getComboCount() {
		return count;
	}

	@Override
	public boolean act() {
		comboTime -= TICK;
		spend( TICK );
		if (comboTime <= 0) {
			detach();
		}
		return true;
	}

	@Override
	public int icon() {
		return 114;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (COMBO_TIME - comboTime) / COMBO_TIME );
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( count );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", count, dispTurns( comboTime ) );
	}

	private static final String COUNT = "count";
	private static final String TIME = "combotime";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( COUNT, count );
		bundle.put( TIME, comboTime );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		count = bundle.getInt( COUNT );
		comboTime = bundle.getFloat( TIME );
	}

	// Set while the hero is ready to parry the next attack; parried tells that a parry happened.
	public static class ParryTracker extends FlavourBuff {

		{
			actPriority = HERO_PRIO + 1;
		}

		public boolean parried;

		private static final String PARRIED = "parried";

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put( PARRIED, parried );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			parried = bundle.getBoolean( PARRIED );
		}
	}
}
