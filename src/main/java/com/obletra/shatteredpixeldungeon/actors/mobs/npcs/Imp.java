package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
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
public class Imp extends NPC {

	{
		spriteClass = ImpSprite.class;

		properties.add( Property.IMMOVABLE );
	}

	@Override
	protected boolean act() {
		if (Dungeon.level.heroFOV[pos] && sprite != null) {
			sprite.turnTo( pos, Dungeon.hero.pos );
		}
		return super.act();
	}

	@Override
	public int defenseSkill( Char enemy ) {
		return INFINITE_EVASION;
	}

	@Override
	public void damage( int dmg, Object src ) {
	}

	@Override
	public boolean add( Buff buff ) {
		return false;
	}

	@Override
	public boolean getCloser( int target ) {
		return false;
	}

	@Override
	public boolean getFurther( int target ) {
		return false;
	}

	@Override
	public boolean reset() {
		return true;
	}

	@Override
	public boolean interact( Char c ) {

		if (sprite != null) sprite.turnTo( pos, c.pos );

		if (c != Dungeon.hero) {
			return super.interact( c );
		}

		final String text;
		if (!Quest.given) {
			Quest.given = true;
			text = Messages.get( this, "intro" );
		} else {
			text = Messages.get( this, "reminder" );
		}

		Game.runOnRenderThread( () -> GameScene.show( new WndTitledMessage( sprite(), Messages.titleCase( name() ), text ) ) );

		return true;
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
