package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * Covered in caustic ooze: it burns a little each turn until it wears off or the char steps
 * into water, which washes it away.
 */
public class Ooze extends TurnsLeftBuff implements Hero.Doom {

	public static final float DURATION = 20f;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	public void set( float left ) {
		this.left = left;
	}

	@Override
	public boolean act() {
		if (target.isAlive()) {
			// Deeper floors hold stronger ooze.
			target.damage( 1 + Dungeon.scalingDepth() / 5, this );
			spend( TICK );
		}

		left -= TICK;
		if (left <= 0
				|| (Dungeon.level != null && Dungeon.level.water[target.pos] && !target.flying)) {
			detach();
		}

		return true;
	}

	@Override
	public void onDeath() {
		Dungeon.fail( this );
		GLog.n( Messages.get( this, "ondeath" ) );
	}

	@Override
	public int icon() {
		return 112;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - left) / DURATION );
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( (int)left );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dispTurns( left ) );
	}
}
