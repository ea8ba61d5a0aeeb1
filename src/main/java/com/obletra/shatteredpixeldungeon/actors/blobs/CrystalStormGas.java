package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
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

		int width = Dungeon.level.width();
		for (int i = area.left; i < area.right; i++) {
			for (int j = area.top; j < area.bottom; j++) {
				int cell = i + j * width;
				if (cur[cell] > 0) {
					Char ch = Actor.findChar( cell );
					if (ch != null && !(ch instanceof Hero) && !ch.isImmune( this.getClass() )) {
						ch.damage( Random.NormalIntRange( 1, 2 + Dungeon.scalingDepth() / 5 ), this );
					}
				}
			}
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
