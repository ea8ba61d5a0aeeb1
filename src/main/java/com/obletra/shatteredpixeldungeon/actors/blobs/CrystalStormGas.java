package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.CrystalStormParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Random;

/**
 * A whirl of crystal shards left by a crystal arrow's kill: it spreads and cuts the enemies
 * caught in it. The hero is spared.
 */
public class CrystalStormGas extends Blob {

	@Override
	public void evolve() {
		super.evolve();

		actOnCells();
	}

	@Override
	protected void actOnChar( Char ch ) {
		if (!(ch instanceof Hero)) {
			ch.damage( Random.NormalIntRange( 1, 2 + Dungeon.scalingDepth() / 5 ), this );
		}
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( CrystalStormParticle.FACTORY, 0.2f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
