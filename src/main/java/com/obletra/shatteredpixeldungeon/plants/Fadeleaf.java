/*
 * Sends the char on the plant to a random respawn cell of the floor; for the hero it also breaks
 * off his pending action and brings his view and the fog up to date.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/**
 * Whoever treads on it fades away and reappears somewhere else on the floor.
 */
public class Fadeleaf extends Plant {

	{
		image = 11;
	}

	@Override
	public void activate( Char ch ) {
		// A flying char is left in place, as is an empty cell.
		if (ch == null || ch.flying) return;

		int cell = Dungeon.level.randomRespawnCell( ch );
		// -1 means the level found no cell, and the char stays where it is.
		if (cell == -1) return;

		ch.move( cell, false );
		if (ch.sprite != null) {
			ch.sprite.place( cell );
		}
		// observe comes before updateFog, so the fog is redrawn from the hero's view at the new
		// cell.
		if (ch instanceof Hero) {
			((Hero) ch).interrupt();
			Dungeon.observe();
			GameScene.updateFog();
		}
	}

	public static class Seed extends Plant.Seed {
		{
			image = seedImage( 7 );

			plantClass = Fadeleaf.class;
		}
	}
}
