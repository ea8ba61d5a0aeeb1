/*
 * A negative buff that deals a fixed damage to its target each turn for a set number of turns,
 * then detaches itself; it also ends at once if the target is no longer alive. set() merges a new
 * application by keeping the larger damage and the larger time, act() spends one tick per hit, and
 * both values are saved and restored with the buff.
 */
package com.obletra.shatteredpixeldungeon.custom.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.particles.BloodParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

/**
 * Steady bleeding: unlike Bleeding the wound does not ease; the char loses the same amount each
 * turn until the time runs out.
 */
public class ConsistBleeding extends Buff implements Hero.Doom {

	/**
	 * Damage per turn, rounded when applied: 2.6 deals 3, while 0.4 deals nothing even though the
	 * time still runs down.
	 */
	protected float level;
	protected float left;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	// Sets the damage per turn and the turns; larger values already held are kept.
	public void set( float level, float duration ) {
		// Example: holding 3 damage for 5 turns, set(2, 8) leaves 3 damage for 8 turns.
		this.level = Math.max( this.level, level );
		this.left = Math.max( this.left, duration );
	}

	@Override
	public boolean act() {
		if (target.isAlive() && left > 0) {
			int dmg = Math.round( level );
			if (dmg > 0) {
				target.damage( dmg, this );
				if (target.sprite != null && target.sprite.visible) {
					// The blood burst grows with the hit but stops at 10 particles.
					target.sprite.emitter().burst( BloodParticle.FACTORY, Math.min( 10, dmg ) );
				}
			}
			spend( TICK );
			left -= TICK;
			if (left <= 0) detach();
		} else {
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
		return 110;
	}

	@Override
	public String iconTextDisplay() {
		// Rounded up so that a fraction still shows: 2.5 turns left shows as 3.
		return Integer.toString( (int)Math.ceil( left ) );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", Math.round( level ), dispTurns( left ) );
	}

	private static final String LEVEL = "level";
	private static final String LEFT = "left";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEVEL, level );
		bundle.put( LEFT, left );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		level = bundle.getFloat( LEVEL );
		left = bundle.getFloat( LEFT );
	}
}
