package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.AnvilTile;
import com.obletra.shatteredpixeldungeon.levels.traps.AlarmTrap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.windows.WndInfoMob;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.windows.WndInfoTrap;
import com.obletra.shatteredpixeldungeon.windows.WndTitledMessage;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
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
		StartPathTest.pressBack();
		trap.visible = true;
		rightClick( cell );
		assertNotNull( open( WndInfoTrap.class ) );
		assertEquals( start, Dungeon.hero.pos );
	}

	// whether the group shows the text somewhere inside it
	public static boolean shows( Group g, String text ) {
		for (Gizmo m : g.membersSnapshot()) {
			if (m instanceof RenderedTextBlock && text.equals( ((RenderedTextBlock) m).text() )) return true;
			if (m instanceof Group && shows( (Group) m, text )) return true;
		}
		return false;
	}

	// a right click on plain floor tells the level's name and description of the terrain; on the
	// library's anvil, the anvil's own
	@Test
	public void rightClickDescribesTerrainAndCustomTile() {
		TestGame.newGame( HeroClass.WARRIOR );
		int floor = freeNeighbour( -1 );
		rightClick( floor );
		WndTitledMessage wnd = open( WndTitledMessage.class );
		assertNotNull( wnd );
		int tile = Dungeon.level.map[floor];
		assertTrue( shows( wnd, Messages.titleCase( Dungeon.level.tileName( tile ) ) ) );
		assertTrue( shows( wnd, Dungeon.level.tileDesc( tile ) ) );
		StartPathTest.pressBack();

		AnvilTile anvil = null;
		for (CustomTilemap t : Dungeon.level.customTiles) if (t instanceof AnvilTile) anvil = (AnvilTile) t;
		for (int n : PathFinder.NEIGHBOURS8) {
			if (Dungeon.level.passable[anvil.cell + n]) {
				StartPathTest.walkTo( anvil.cell + n );
				break;
			}
		}
		rightClick( anvil.cell );
		wnd = open( WndTitledMessage.class );
		assertTrue( shows( wnd, Messages.titleCase( anvil.name( 0, 0 ) ) ) );
		assertTrue( shows( wnd, anvil.desc( 0, 0 ) ) );
	}
}
