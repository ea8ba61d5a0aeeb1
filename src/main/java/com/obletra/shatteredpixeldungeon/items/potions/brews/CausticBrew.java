/*
 * Breaking it splashes black ooze on every cell within RADIUS steps through open cells and sets
 * Ooze on any character standing there. The shatter sound plays only if the hero sees the breaking
 * cell. As a Brew it is thrown by default and cannot be drunk.
 */
package com.obletra.shatteredpixeldungeon.items.potions.brews;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Ooze;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;

/**
 * A brew made to be thrown: it splashes caustic ooze over everything within a few steps of where
 * it breaks.
 */
public class CausticBrew extends Brew {

	private static final int RADIUS = 3;

	{
		image = ItemSpriteSheet.BREW_CAUSTIC;
	}

	@Override
	public void shatter( int cell ) {
		if (Dungeon.level.heroFOV[cell]) {
			Sample.INSTANCE.play( Assets.Sounds.SHATTER );
		}

		// The step limit of 3 counts steps over non-solid cells, so a foe three cells away in the
		// open is hit, but one behind a wall whose path around is longer is not.
		PathFinder.buildDistanceMap( cell, BArray.not( Dungeon.level.solid, null ), RADIUS );
		for (int i = 0; i < PathFinder.distance.length; i++) {
			if (PathFinder.distance[i] <= RADIUS) {
				Splash.at( i, 0x000000, 5 );
				Char ch = Actor.findChar( i );
				if (ch != null) {
					// Each character found in range, the thrower included, gets Ooze set to 20.
					Buff.affect( ch, Ooze.class ).set( 20f );
				}
			}
		}
	}

	@Override
	public int value() {
		return 40 * quantity;
	}

	@Override
	public int energyVal() {
		return 8 * quantity;
	}
}
