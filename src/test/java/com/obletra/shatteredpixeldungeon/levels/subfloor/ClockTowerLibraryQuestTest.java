/*
 * Plays the clock tower floor and the branch below it through the game, and drives the
 * sliding-room puzzle's static state directly. The first test walks from depth 14 of the tower
 * down the branch exit beside the typesetter machine into the library, and back up. The second
 * slides, saves, restores, undoes and resets pieces with no scene at all. The third opens the
 * typesetter window and taps board cells. The puzzle state is static and outlives a test, so the
 * second test resets and seeds it first.
 */
package com.obletra.shatteredpixeldungeon.levels.subfloor;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerLevel;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.PageTypesetterTile;
import com.obletra.shatteredpixeldungeon.levels.subfloor.ClockTowerLibraryQuest.Direction;
import com.obletra.shatteredpixeldungeon.levels.subfloor.ClockTowerLibraryQuest.PieceState;
import com.obletra.shatteredpixeldungeon.levels.subfloor.ClockTowerLibraryQuest.PieceType;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.ui.layout.GridBox;
import com.obletra.shatteredpixeldungeon.windows.WndPageTypesetter;
import com.watabou.noosa.Game;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.levels.subfloor.SubFloorTest.take;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.tapCell;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.walkTo;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.find;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static org.junit.Assert.*;

/** The clock tower's typesetter machine room and the page library (branch 11) below it. */
public class ClockTowerLibraryQuestTest {

	@Test
	public void lastClockTowerFloorLeadsIntoThePageLibrary() {
		TestGame.newGame( HeroClass.MAGE );
		Dungeon.seed = 11;
		// A transition built by hand from the first floor's exit takes the hero straight to depth
		// 14 of branch 2.
		take( new LevelTransition( Dungeon.level, Dungeon.level.exit(), LevelTransition.Type.REGULAR_EXIT,
				14, 2, LevelTransition.Type.REGULAR_ENTRANCE ) );
		Level tower = Dungeon.level;
		assertTrue( tower instanceof ClockTowerLevel );
		LevelTransition down = tower.getTransition( LevelTransition.Type.BRANCH_EXIT );
		assertEquals( 11, down.destBranch );
		int machine = -1;
		for (CustomTilemap t : tower.customTiles) {
			// The machine's cell is its tile position turned into a cell index; if the list held
			// more than one typesetter, the last would win.
			if (t instanceof PageTypesetterTile) machine = t.tileX + t.tileY * tower.width();
		}
		// The branch exit sits one row below the machine.
		assertEquals( machine + tower.width(), down.cell() );
		PathFinder.buildDistanceMap( tower.entrance(), tower.passable );
		assertTrue( PathFinder.distance[down.cell()] < Integer.MAX_VALUE );

		take( down );
		assertTrue( Dungeon.level instanceof PageLibraryLevel );
		assertEquals( 11, Dungeon.branch );
		// The library floor is 49 by 75 cells, 3675 in all.
		assertEquals( 49 * 75, Dungeon.level.length() );
		LevelTransition back = Dungeon.level.getTransition( LevelTransition.Type.BRANCH_ENTRANCE );
		assertEquals( back.cell(), Dungeon.hero.pos );

		take( back );
		// assertSame checks the exact class, so a subclass of the tower level would fail here.
		assertSame( ClockTowerLevel.class, Dungeon.level.getClass() );
		// Coming back up puts the hero on the cell of the exit he went down.
		assertEquals( down.cell(), Dungeon.hero.pos );
	}

	@Test
	public void slidesMoveOneCellAndUndo() {
		ClockTowerLibraryQuest.reset();
		ClockTowerLibraryQuest.initWithSeed( 42 );
		assertFalse( ClockTowerLibraryQuest.isExitReachable() );
		PieceType mover = null;
		Direction dir = null;
		// The first piece in enum order that can move, with its first listed direction, is the one
		// used.
		for (PieceType t : PieceType.values()) {
			if (!ClockTowerLibraryQuest.validMoves( t ).isEmpty()) {
				mover = t;
				dir = ClockTowerLibraryQuest.validMoves( t ).get( 0 );
				break;
			}
		}
		PieceState before = ClockTowerLibraryQuest.piece( mover );
		// A slide of two cells in a valid direction and a diagonal slide are both refused and
		// count no move.
		assertFalse( ClockTowerLibraryQuest.slide( mover, dir.dc * 2, dir.dr * 2 ) );
		assertFalse( ClockTowerLibraryQuest.slide( mover, 1, 1 ) );
		assertEquals( 0, ClockTowerLibraryQuest.moveCount() );

		assertTrue( ClockTowerLibraryQuest.slide( mover, dir.dc, dir.dr ) );
		assertEquals( 1, ClockTowerLibraryQuest.moveCount() );
		assertEquals( before.col + dir.dc, ClockTowerLibraryQuest.piece( mover ).col );
		assertEquals( before.row + dir.dr, ClockTowerLibraryQuest.piece( mover ).row );

		// the moved board is kept in the save; the undo history is not
		Bundle save = new Bundle();
		ClockTowerLibraryQuest.storeInBundle( save );
		ClockTowerLibraryQuest.reset();
		ClockTowerLibraryQuest.restoreFromBundle( save );
		assertEquals( 1, ClockTowerLibraryQuest.moveCount() );
		assertEquals( before.col + dir.dc, ClockTowerLibraryQuest.piece( mover ).col );
		assertFalse( ClockTowerLibraryQuest.canUndo() );

		// Sliding back counts a second move; undoing it returns the count to 1.
		assertTrue( ClockTowerLibraryQuest.slide( mover, -dir.dc, -dir.dr ) );
		assertNotNull( ClockTowerLibraryQuest.undoLastSlide() );
		assertEquals( 1, ClockTowerLibraryQuest.moveCount() );
		// Resetting to the start puts the piece back and clears the count to 0.
		ClockTowerLibraryQuest.resetBoardToInitial();
		assertEquals( before.col, ClockTowerLibraryQuest.piece( mover ).col );
		assertEquals( before.row, ClockTowerLibraryQuest.piece( mover ).row );
		assertEquals( 0, ClockTowerLibraryQuest.moveCount() );
	}

	// at the typesetter, a tap on a cell of the selected two-cell room deselects it, even where
	// the cell lies in the room's own footprint one step along; the room does not slide
	@Test
	public void tapOnTheSelectedRoomDeselectsIt() {
		TestGame.newGame( HeroClass.MAGE );
		Dungeon.seed = 11;
		take( new LevelTransition( Dungeon.level, Dungeon.level.exit(), LevelTransition.Type.REGULAR_EXIT,
				14, 2, LevelTransition.Type.REGULAR_ENTRANCE ) );
		Level tower = Dungeon.level;
		int machine = -1;
		for (CustomTilemap t : tower.customTiles) {
			if (t instanceof PageTypesetterTile) machine = t.tileX + t.tileY * tower.width();
		}
		// The hero walks to the cell one row up and one column right of the machine before tapping
		// it.
		walkTo( machine - tower.width() + 1 );
		tapCell( machine );
		// The board is the grid inside the window's board stage; its members run row by row, five
		// to a row, so cell (col, row) is index row * 5 + col.
		GridBox board = find( find( Game.scene(), WndPageTypesetter.BoardStage.class ), GridBox.class );

		// the two-cell trap room at (4,2)-(4,3) has one way to go and slides west at a tap
		tap( (Component) board.membersSnapshot().get( 2 * 5 + 4 ) );
		assertEquals( 3, ClockTowerLibraryQuest.piece( PieceType.TRAP_SHORTCUT ).col );
		// now it may go north or east: a tap selects it, a tap on its upper cell deselects it
		tap( (Component) board.membersSnapshot().get( 3 * 5 + 3 ) );
		tap( (Component) board.membersSnapshot().get( 2 * 5 + 3 ) );
		assertEquals( 2, ClockTowerLibraryQuest.piece( PieceType.TRAP_SHORTCUT ).row );
		// Only the first slide was counted; the deselecting tap moved nothing.
		assertEquals( 1, ClockTowerLibraryQuest.moveCount() );
	}
}
