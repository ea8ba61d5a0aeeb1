/*
 * Runs the base blob evolution each turn, then applies its effect through actOnChar to each char
 * standing in a gas cell, making it dizzy with Vertigo.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A gas that makes the chars in it dizzy.
 */
public class ConfusionGas extends Blob {

	@Override
	public void evolve() {
		super.evolve();

		actOnCells();
	}

	@Override
	protected void actOnChar( Char ch ) {
		// Prolonging rather than adding keeps Vertigo at two turns while a char stays in the gas,
		// instead of piling the duration up turn after turn.
		Buff.prolong( ch, Vertigo.class, 2 );
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( Speck.factory( 8 ), 0.4f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
