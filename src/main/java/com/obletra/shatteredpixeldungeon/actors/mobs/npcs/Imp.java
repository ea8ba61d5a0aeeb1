package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.CityLevel;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ImpSprite;
import com.obletra.shatteredpixeldungeon.windows.WndTitledMessage;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * A ghostly imp that waits on a floor of the city and talks to the hero. It can't be harmed or
 * affected and stays where it stands.
 */
public class Imp extends ImmovableNPC {

	{
		spriteClass = ImpSprite.class;
	}

	@Override
	protected void talk() {
		final String text;
		if (!Quest.given) {
			Quest.given = true;
			text = Messages.get( this, "intro" );
		} else {
			text = Messages.get( this, "reminder" );
		}

		Game.runOnRenderThread( () -> GameScene.show( new WndTitledMessage( sprite(), Messages.titleCase( name() ), text ) ) );
	}

	/**
	 * The imp's presence in a run: it appears at most once, on a deep city floor.
	 */
	public static class Quest {

		private static boolean spawned;
		private static boolean given;

		public static void reset() {
			spawned = false;
			given = false;
		}

		private static final String NODE	= "imp";
		private static final String SPAWNED	= "spawned";
		private static final String GIVEN	= "given";

		public static void storeInBundle( Bundle bundle ) {
			Bundle node = new Bundle();
			node.put( SPAWNED, spawned );
			node.put( GIVEN, given );
			bundle.put( NODE, node );
		}

		public static void restoreFromBundle( Bundle bundle ) {
			Bundle node = bundle.getBundle( NODE );
			if (!node.isNull()) {
				spawned = node.getBoolean( SPAWNED );
				given = node.getBoolean( GIVEN );
			} else {
				reset();
			}
		}

		// On city floors 17-19 the imp may take a free cell of the level; it always does on the
		// last of them if it has not yet.
		public static void spawn( CityLevel level ) {
			if (!spawned && Dungeon.depth > 16 && Dungeon.depth < 20 && Random.Int( 20 - Dungeon.depth ) == 0) {

				Imp npc = new Imp();
				int tries = 100;
				do {
					npc.pos = level.randomRespawnCell( npc );
					tries--;
				} while (tries > 0 && (npc.pos == -1 || level.heaps.get( npc.pos ) != null));

				if (npc.pos != -1) {
					level.mobs.add( npc );
					spawned = true;
				}
			}
		}
	}
}
