package com.obletra.shatteredpixeldungeon;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.MobSpawner;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfMight;
import com.obletra.shatteredpixeldungeon.levels.ForestLevel;
import com.obletra.shatteredpixeldungeon.levels.fantasticlevels.Library;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.bombs.FlashBangBomb;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundle;
import org.junit.Test;

import static org.junit.Assert.*;

public class DungeonTest {

	public static void changeLevel( InterlevelScene.Mode mode ) {
		InterlevelScene.mode = mode;
		InterlevelScene.curTransition = null;
		Game.switchScene( InterlevelScene.class );
		TestGame.step( 1 );
		TestGame.stepUntil( GameScene.class, 20 );
		assertNull( String.valueOf( InterlevelScene.error ), InterlevelScene.error );
	}

	// A new game starts in the library hub; descending builds the forest floor of chapter one, with
	// its respawner running; a saved game continues at the same place with the same run secrets.
	@Test
	public void newGameDescendSaveAndContinue() throws Exception {
		TestGame.newGame( HeroClass.WARRIOR );
		assertEquals( 0, Dungeon.depth );
		assertTrue( Dungeon.level instanceof Library );

		changeLevel( InterlevelScene.Mode.DESCEND );
		assertEquals( 1, Dungeon.depth );
		assertEquals( Dungeon.CHAPTER_ONE_BRANCH, Dungeon.branch );
		assertTrue( Dungeon.level instanceof ForestLevel );
		boolean spawner = false;
		for (Actor a : Actor.all()) spawner |= a instanceof MobSpawner;
		assertTrue( "the floor's respawner is not in the turn loop", spawner );

		int pos = Dungeon.hero.pos;
		Dungeon.hero.HP = 7;
		String gem = new RingOfMight().getGem();
		Dungeon.saveAll();

		Ring.initGems(); // another run's gems
		Dungeon.hero.HP = 1;
		changeLevel( InterlevelScene.Mode.CONTINUE );
		assertEquals( 1, Dungeon.depth );
		assertTrue( Dungeon.level instanceof ForestLevel );
		assertEquals( pos, Dungeon.hero.pos );
		assertEquals( 7, Dungeon.hero.HP );
		assertEquals( gem, new RingOfMight().getGem() );
	}

	// a bundle as an old save wrote it, naming a class by its old name
	private static Bundle oldSave( String oldClass ) {
		Bundle obj = new Bundle();
		obj.put( "__className", oldClass );
		Bundle root = new Bundle();
		root.put( "obj", obj );
		return root;
	}

	// an old class name restores as the class it became; a mob of a removed room restores as a
	// placeholder that leaves on its first turn
	@Test
	public void oldSaveNamesRestoreAsTheirNewClasses() {
		TestGame.newGame( HeroClass.WARRIOR );
		assertTrue( oldSave( "com.obletra.shatteredpixeldungeon.items.bombs.ShockBomb" ).get( "obj" ) instanceof FlashBangBomb );

		Mob removed = (Mob)oldSave( "com.obletra.shatteredpixeldungeon.levels.rooms.special.ShootingRangeRoom$TargetMob" ).get( "obj" );
		assertTrue( removed instanceof SaveAliases.RemovedMob );
		for (int i = 0; i < Dungeon.level.length(); i++) {
			if (Dungeon.level.passable[i] && Actor.findChar( i ) == null) {
				removed.pos = i;
				break;
			}
		}
		GameScene.add( removed );
		Dungeon.hero.spend( 1f );
		Dungeon.hero.next();
		TestGame.step( 3 );
		assertFalse( Actor.all().contains( removed ) );
		assertFalse( Dungeon.level.mobs.contains( removed ) );
	}
}
