package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

/**
 * Parched by heat: accuracy drops by a tenth for as long as it lasts. Dry and Wet cannot be held
 * together; each removes the other.
 */
public class Dry extends Buff {

	public static final float DURATION = 20f;

	public float left = DURATION;

	{
		type = buffType.NEGATIVE;
		announced = false;
	}

	@Override
	public boolean attachTo( Char target ) {
		Wet wet = target.buff( Wet.class );
		if (wet != null) wet.detach();
		return super.attachTo( target );
	}

	@Override
	public boolean act() {
		if (target == null || !target.isAlive()) {
			detach();
			return true;
		}

		spend( TICK );
		left -= TICK;
		// Water puts an end to it at once.
		if (left <= 0 || (Dungeon.level != null
				&& Dungeon.level.water[target.pos] && !target.flying)) {
			detach();
		}
		return true;
	}

	public float accuracyFactor() {
		return 0.9f;
	}

	@Override
	public int icon() {
		return 122;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - left) / DURATION );
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( (int)Math.ceil( left ) );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dispTurns( left ) );
	}

	private static final String LEFT = "dry_left";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEFT, left );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		left = bundle.getFloat( LEFT );
	}
}
