package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.levels.traps.AlarmTrap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.windows.WndInfoMob;
import com.obletra.shatteredpixeldungeon.windows.WndInfoTrap;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Point;
import com.watabou.utils.PointF;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExamineCellTest {

	// the player right-clicks the middle of a cell of the level
	static void rightClick( int cell ) {
		PointF w = DungeonTilemap.tileCenterToWorld( cell );
		Point p = GameScene.scene.tiles.camera().cameraToScreen( w.x, w.y );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.DOWN, PointerEvent.RIGHT ) );
		TestGame.step( 1 );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.UP, PointerEvent.RIGHT ) );
		TestGame.step( 1 );
	}

	// the window of the given class open on the scene, or null
	static <T> T open( Class<T> cls ) {
		for (Gizmo g : Game.scene().membersSnapshot()) {
			if (cls.isInstance( g ) && g.exists) return cls.cast( g );
		}
		return null;
	}

	// a free floor cell next to the hero, in view
	static int freeNeighbour( int skip ) {
		for (int n : PathFinder.NEIGHBOURS8) {
			int c = Dungeon.hero.pos + n;
			if (c != skip && Dungeon.level.passable[c] && Dungeon.level.heroFOV[c]
					&& Actor.findChar( c ) == null && Dungeon.level.heaps.get( c ) == null
					&& Dungeon.level.traps.get( c ) == null) return c;
		}
		throw new AssertionError( "no free cell by the hero" );
	}

	// a right click on a cell describes the mob on it, or else the known trap, without the hero
	// moving; a trap still hidden is not told
	@Test
	public void rightClickDescribesMobAndTrap() {
		TestGame.newGame( HeroClass.WARRIOR );
		int start = Dungeon.hero.pos;

		Rat rat = new Rat();
		rat.pos = freeNeighbour( -1 );
		GameScene.add( rat );
		rightClick( rat.pos );
		WndInfoMob mobWnd = open( WndInfoMob.class );
		assertNotNull( mobWnd );
		mobWnd.hide();

		int cell = freeNeighbour( rat.pos );
		AlarmTrap trap = (AlarmTrap) new AlarmTrap().set( cell );
		trap.visible = false;
		Dungeon.level.traps.put( cell, trap );
		rightClick( cell );
		assertNull( open( WndInfoTrap.class ) );
		trap.visible = true;
		rightClick( cell );
		assertNotNull( open( WndInfoTrap.class ) );
		assertEquals( start, Dungeon.hero.pos );
	}
}
