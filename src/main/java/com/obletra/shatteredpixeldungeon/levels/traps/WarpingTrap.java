package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.Arrays;

/**
 * Warps whoever is on it to a random place of the floor; the hero loses the map of the floor on
 * the way, knowing only what it sees from where it lands.
 */
public class WarpingTrap extends Trap {

	{
		color = TEAL;
		shape = STARS;
	}

	@Override
	public void activate() {

		Char ch = Actor.findChar( pos );
		if (ch == null || ch.flying) return;

		int cell = Dungeon.level.randomRespawnCell( ch );
		if (cell == -1) return;

		if (ch == Dungeon.hero) {
			Arrays.fill( Dungeon.level.visited, false );
			Arrays.fill( Dungeon.level.mapped, false );
			GLog.w( Messages.get( this, "warp" ) );
		}

		teleportChar( ch, cell );

		if (ch == Dungeon.hero) {
			GameScene.updateFog();
			Sample.INSTANCE.play( "sounds/teleport.mp3" );
		}
	}
}
