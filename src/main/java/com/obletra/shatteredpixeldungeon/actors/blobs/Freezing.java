package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Freezing air that stays where it was seeded and thaws by one a turn. It chills the chars in it;
 * with fire in a cell it makes steam (blob reactions).
 */
public class Freezing extends Blob {

	@Override
	public void evolve() {

		int width = Dungeon.level.width();

		// Fire in the same cell is left to the blob reactions, which turn the two into steam.
		for (int i = area.left; i < area.right; i++) {
			for (int j = area.top; j < area.bottom; j++) {
				int cell = i + j * width;
				if (cur[cell] > 0) {
					chill( cell );
					off[cell] = cur[cell] - 1;
					volume += off[cell];
				} else {
					off[cell] = 0;
				}
			}
		}
	}

	// Chills the char in the cell and puts out any fire there.
	public static void affect( int cell ) {

		chill( cell );

		Fire fire = (Fire)Dungeon.level.blobs.get( Fire.class );
		if (fire != null && fire.volume > 0) {
			fire.clear( cell );
		}
	}

	// Chills the char in the cell, until two turns after it has left the gas.
	static void chill( int cell ) {

		Char ch = Actor.findChar( cell );
		if (ch != null && !ch.isImmune( Freezing.class )) {
			Buff.prolong( ch, Chill.class, 2f );
		}

		if (Dungeon.level.heroFOV[cell]) {
			CellEmitter.get( cell ).burst( Speck.factory( 106 ), 2 );
		}
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( Speck.factory( 106 ), 0.3f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
