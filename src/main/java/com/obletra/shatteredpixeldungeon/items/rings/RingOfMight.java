package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A ring of might: each point of its bonus gives the wearer one point of strength and multiplies their maximum health by 1.035.
 */
public class RingOfMight extends Ring {

	@Override
	protected String statsInfo() {
		if (isIdentified()) {
			return Messages.get( this, "stats", soloBonus(), Math.round( (Math.pow( 1.035f, soloBuffedBonus() ) - 1f) * 100f ) );
		} else {
			return Messages.get( this, "typical_stats", 1, 3.5f );
		}
	}

	//the wearer's maximum health changes with the ring
	@Override
	public void activate( Char ch ) {
		super.activate( ch );
		updateTargetHT( ch );
	}

	@Override
	public boolean doUnequip( Hero hero, boolean collect, boolean single ) {
		if (super.doUnequip( hero, collect, single )) {
			updateTargetHT( hero );
			return true;
		}
		return false;
	}

	private void updateTargetHT( Char ch ){
		if (ch instanceof Hero) {
			((Hero) ch).updateHT( false );
		}
	}

	public static float HTMultiplier( Char target ){
		return (float)Math.pow( 1.035f, getBuffedBonus( target, Might.class ) );
	}

	@Override
	protected RingBuff buff() {
		return new Might();
	}

	public class Might extends RingBuff {
	}
}
