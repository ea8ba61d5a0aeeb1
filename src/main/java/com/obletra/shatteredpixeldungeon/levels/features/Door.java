package com.obletra.shatteredpixeldungeon.levels.features;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;

/**
 * Doors open when something steps in and close again when the last one leaves, unless an item
 * keeps them open.
 */
public class Door {

	public static void enter( int pos ) {
		Level.set( pos, Terrain.OPEN_DOOR );
		if (GameScene.scene != null) {
			GameScene.updateMap( pos );
		}

		if (Dungeon.level.heroFOV[pos]) {
			Dungeon.observe();
			Sample.INSTANCE.play( "sounds/door_open.mp3" );
		}
	}

	public static void leave( int pos ) {
		int chars = 0;
		for (Char ch : Actor.chars()) {
			if (ch.pos == pos) {
				chars++;
			}
		}

		// the one leaving is still counted
		if (Dungeon.level.heaps.get( pos ) == null && chars <= 1) {
			Level.set( pos, Terrain.DOOR );
			if (GameScene.scene != null) {
				GameScene.updateMap( pos );
			}
			if (Dungeon.level.heroFOV[pos]) {
				Dungeon.observe();
			}
		}
	}
}
