package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.PoisonParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * Poisoned: each turn the char loses health, a fifth of the poison turns still left (at least
 * one point); it wears off a turn at a time.
 */
public class Poison extends TurnsLeftBuff implements Hero.Doom {

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	// Poisons for the given turns; a longer poison already running is kept.
	public void set( float duration ) {
		this.left = Math.max( duration, left );
		if (target != null) target.needsIncomingDOTUpdate = true;
	}

	@Override
	public boolean attachTo( Char target ) {
		if (super.attachTo( target )) {
			if (target.sprite != null) {
				CellEmitter.center( target.pos ).burst( PoisonParticle.SPLASH, 5 );
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean act() {
		if (target.isAlive()) {

			target.damage( tickDamage( left ), this );
			spend( TICK );

			if ((left -= TICK) <= 0) {
				detach();
			}
			target.needsIncomingDOTUpdate = true;

		} else {

			detach();

		}

		return true;
	}

	@Override
	public int totalIncomingDMG() {
		int total = 0;
		for (int l = (int)Math.ceil( left ); l > 0; l--) {
			total += tickDamage( l );
		}
		return total;
	}

	private static int tickDamage( float left ) {
		return Math.max( 1, Math.round( left / 5f ) );
	}

	@Override
	public void onDeath() {
		Dungeon.fail( this );
		GLog.n( Messages.get( this, "ondeath" ) );
	}

	@Override
	public int icon() {
		return 111;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( (int)Math.ceil( left ) );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dispTurns( left ) );
	}
}
