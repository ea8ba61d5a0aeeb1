/*
 * Runs the base blob evolution each turn, then damages each char in a gas cell by damagePerTurn,
 * which subclasses can override. As a Hero.Doom it is also the cause recorded when the hero dies
 * to it.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * A poisonous gas: every turn each char in it takes damage that grows with depth.
 */
public class ToxicGas extends Blob implements Hero.Doom {

	@Override
	public void evolve() {
		super.evolve();

		actOnCells();
	}

	@Override
	protected void actOnChar( Char ch ) {
		ch.damage( damagePerTurn(), this );
	}

	/**
	 * Integer division steps the damage up every five depths: depth 4 gives 1, depth 5 gives 2 and
	 * depth 12 gives 3.
	 */
	protected int damagePerTurn() {
		return 1 + Dungeon.scalingDepth() / 5;
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( Speck.factory( 7 ), 0.4f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}

	/**
	 * The gas passed itself as the damage source, so this fails the run with it as the cause and
	 * logs the death message.
	 */
	@Override
	public void onDeath() {
		Dungeon.fail( this );
		GLog.n( Messages.get( this, "ondeath" ) );
	}
}
