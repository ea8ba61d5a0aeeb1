/*
 * Paralyses the char for as long as it sleeps. Attaching adds one to target.paralysed, and
 * detaching takes one off, but only while the count is above zero. The hero's sleep is tied to
 * health: each act heals a point, capped at HT, and the hero wakes at full. Other chars count left
 * down instead.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * A deep magical sleep: the char cannot act. The hero heals a point each turn and wakes at full
 * health; other chars wake after SLEEP_TIME turns.
 */
public class MagicalSleep extends TurnsLeftBuff {

	private static final float SLEEP_TIME = 10f;

	{
		left = SLEEP_TIME;

		type = buffType.NEUTRAL;
	}

	@Override
	public boolean attachTo( Char target ) {
		// Immunity is checked first, so an immune char never reaches super.attachTo.
		if (!target.isImmune( Sleep.class ) && super.attachTo( target )) {
			target.paralysed++;
			if (target instanceof Hero) {
				if (target.HP >= target.HT) {
					GLog.i( Messages.get( this, "toohealthy" ) );
					// This still returns true: the buff attached and raised paralysed, then detach
					// lowers it again at once.
					detach();
				} else {
					GLog.i( Messages.get( this, "fallasleep" ) );
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean act() {
		if (target instanceof Hero) {
			target.HP = Math.min( target.HP + 1, target.HT );
			if (target.HP >= target.HT) {
				GLog.p( Messages.get( this, "wakeup" ) );
				detach();
			}
		} else if ((left -= TICK) <= 0) {
			detach();
		}
		spend( TICK );
		return true;
	}

	@Override
	public void detach() {
		if (target != null && target.paralysed > 0) {
			target.paralysed--;
		}
		super.detach();
	}

	@Override
	public int icon() {
		return 125;
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc" );
	}
}
