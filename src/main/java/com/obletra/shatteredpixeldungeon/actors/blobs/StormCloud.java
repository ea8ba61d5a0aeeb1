package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Random;

/**
 * A spreading thundercloud: now and then lightning strikes a char under it.
 */
public class StormCloud extends Blob {

	@Override
	public void evolve() {
		super.evolve();

		actOnCells();
	}

	@Override
	protected void actOnChar( Char ch ) {
		// One strike in five turns on average.
		if (Random.Int( 5 ) == 0) {
			ch.damage( Random.NormalIntRange( 1, 2 + Dungeon.scalingDepth() / 5 ), this );
		}
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( Speck.factory( 14 ), 0.4f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
