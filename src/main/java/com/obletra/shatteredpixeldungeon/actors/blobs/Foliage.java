/*
 * Keeps its cells each turn through keepCells instead of the base evolution. While the living hero
 * stands in a covered cell, it tops up Shadows on him to two turns.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Shadows;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Thick leaves overhead that stay where they grow. The hero standing under them is hidden in
 * their shadow.
 */
public class Foliage extends Blob {

	@Override
	public void evolve() {
		keepCells();

		Hero hero = Dungeon.hero;
		// The null and alive checks skip the turn when there is no living hero. Since cur is
		// indexed by hero.pos, only the cell the hero stands on counts.
		if (hero != null && hero.isAlive() && cur[hero.pos] > 0) {
			Buff.prolong( hero, Shadows.class, 2f );
		}
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( LeafParticle.GENERAL, 0.9f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
