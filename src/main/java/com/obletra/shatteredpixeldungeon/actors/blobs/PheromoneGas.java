package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Amok;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A heady scent that drives the creatures breathing it into a frenzy: they attack whoever is
 * near them (Amok). The hero is not moved by it.
 */
public class PheromoneGas extends Blob {

	@Override
	public void evolve() {
		super.evolve();

		actOnCells();
	}

	@Override
	protected void actOnChar( Char ch ) {
		if (!(ch instanceof Hero)) {
			Buff.prolong( ch, Amok.class, 3f );
		}
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( Speck.factory( 9 ), 0.4f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
