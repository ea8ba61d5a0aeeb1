package com.obletra.shatteredpixeldungeon.actors.blobs.newblobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.NonSpreadingBlob;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Burning acid, left where fire meets corrosive gas (see the blob reactions): it stays where it
 * formed, burning down by one a turn, and both sets on fire and corrodes the chars in it.
 */
public class CorrosiveFire extends NonSpreadingBlob {

	// Read by the blob reactions to make sure the class is loaded before it is seeded.
	public static int loadProbe = 0;

	@Override
	public void evolve() {
		super.evolve();

		int width = Dungeon.level.width();
		for (int i = area.left; i < area.right; i++) {
			for (int j = area.top; j < area.bottom; j++) {
				int cell = i + j * width;
				if (cur[cell] > 0) {
					Char ch = Actor.findChar( cell );
					if (ch != null && !ch.isImmune( this.getClass() )) {
						Buff.affect( ch, Burning.class ).reignite( ch, 2f );
						if (ch.isAlive()) {
							Buff.affect( ch, Corrosion.class ).set( 2f, 1 + Dungeon.scalingDepth() / 4, getClass() );
						}
					}
				}
			}
		}
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( FlameParticle.FACTORY, 0.04f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
