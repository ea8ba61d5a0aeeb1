package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Wound;
import com.obletra.shatteredpixeldungeon.effects.particles.BloodParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * Bleeding: each turn the char loses health, and the wound eases by a random part until it
 * closes. The level is the damage the wound can still do in one turn.
 */
public class Bleeding extends Buff implements Hero.Doom {

	protected float level;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	public float level() {
		return level;
	}

	// Opens (or deepens) the wound; a deeper wound already there is kept.
	public void set( float level ) {
		this.level = Math.max( this.level, level );
	}

	// Half of the wound's level is dealt at once and taken from the wound.
	public void harvestHalf() {
		int dmg = Math.round( level / 2f );
		level -= dmg;
		if (target != null && dmg > 0) {
			target.damage( dmg, this );
			bleedFx( dmg );
		}
		if (level < 1) {
			detach();
		}
	}

	@Override
	public boolean act() {
		if (target.isAlive()) {

			level = Random.Float( level / 2f, level );
			int dmg = Math.round( level );

			if (dmg > 0) {

				target.damage( dmg, this );
				bleedFx( dmg );

				if (target == Dungeon.hero && !target.isAlive()) {
					onDeath();
				}

				spend( TICK );
			} else {
				detach();
			}

		} else {

			detach();

		}

		return true;
	}

	private void bleedFx( int dmg ) {
		if (target.sprite != null && target.sprite.visible) {
			target.sprite.emitter().burst( BloodParticle.FACTORY, Math.min( 10, dmg ) );
			Wound.hit( target );
		}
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
		return Integer.toString( Math.round( level ) );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", Math.round( level ) );
	}

	private static final String LEVEL = "level";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEVEL, level );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		level = bundle.getFloat( LEVEL );
	}
}
