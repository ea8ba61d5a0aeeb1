/*
 * Runs the base blob evolution each turn, then gives each char in a gas cell a one-turn Paralysis
 * through actOnChar.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A reek so strong that the chars in it are stunned for a moment each turn.
 */
public class StenchGas extends Blob {

	@Override
	public void evolve() {
		super.evolve();

		actOnCells();
	}

	@Override
	protected void actOnChar( Char ch ) {
		// This is one turn, against three for the paralytic gas, so the stun is renewed each turn
		// in the gas rather than lasting long after it.
		Buff.prolong( ch, Paralysis.class, 1f );
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( Speck.factory( 107 ), 0.4f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
