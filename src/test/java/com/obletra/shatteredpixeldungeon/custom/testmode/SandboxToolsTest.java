/*
 * Runs the sandbox controller's tools on a new warrior game: the mob placer, the room placer, the
 * cleaner, the level teleporter and the immortal shield. Placers take an action first and get
 * their target cell only when GameScene.cellSelector.select is called, so each execute is followed
 * by a select. The cleaner asks for confirmation through a WndOptions, which is answered by
 * calling onSelect directly. The cleaner test turns test items on and puts the setting back in a
 * finally block.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Ruby;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.watabou.utils.PathFinder;
import org.junit.Test;

import static org.junit.Assert.*;

public class SandboxToolsTest {

	@Test
	public void mobPlacerPutsTheChosenKindOnAFreeCellOnly() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		int cell = -1;
		// The last free, passable neighbour of the hero is kept; with none, cell stays -1.
		for (int d : PathFinder.NEIGHBOURS8) {
			if (Dungeon.level.passable[hero.pos + d] && Actor.findChar( hero.pos + d ) == null) cell = hero.pos + d;
		}
		MobPlacer placer = SandboxOmniController.mobPlacer;
		placer.execute( hero, "place" );
		// The first try targets the hero's own cell, which is occupied; the count of one further
		// down shows that this try placed nothing.
		GameScene.cellSelector.select( hero.pos );
		placer.execute( hero, "place" );
		GameScene.cellSelector.select( cell );
		Char placed = Actor.findChar( cell );
		assertNotNull( placed );
		// With no kind chosen, the placer uses the first entry of mobList.
		assertSame( MobPlacer.mobList().get( 0 ), placed.getClass() );
		// A placed mob starts in its HUNTING state.
		assertSame( ((Mob) placed).HUNTING, ((Mob) placed).state );
		assertTrue( Dungeon.level.mobs.contains( placed ) );
		assertEquals( 1, Dungeon.level.mobs.stream().filter( m -> m.getClass() == placed.getClass() ).count() );
	}

	@Test
	public void roomPlacerStampsALockedRoomAndDropsItsKey() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		RoomPlacer placer = SandboxOmniController.roomPlacer;
		// too near the edge: nothing changes
		placer.execute( hero, "place" );
		// width() + 1 is column 1 of row 1, next to the corner, so the room cannot fit and no key
		// is dropped.
		GameScene.cellSelector.select( Dungeon.level.width() + 1 );
		assertNull( Dungeon.level.heaps.get( hero.pos ) );

		int w = Dungeon.level.width();
		// The middle cell: row height/2 and column w/2, e.g. on a 32 by 32 level that is 16 * 32 +
		// 16 = 528.
		int target = (Dungeon.level.height() / 2) * w + w / 2;
		placer.execute( hero, "place" );
		GameScene.cellSelector.select( target );
		Heap heap = Dungeon.level.heaps.get( hero.pos );
		assertNotNull( heap );
		assertTrue( heap.peek() instanceof IronKey );
		int locked = 0;
		for (int i = 0; i < Dungeon.level.length(); i++) {
			// Only locked doors in the target's column count; exactly one must be there.
			if (Dungeon.level.map[i] == Terrain.LOCKED_DOOR && i % w == target % w) locked++;
		}
		assertEquals( 1, locked );
	}

	@Test
	public void cleanerKeepsTestToolsAndWornGear() {
		TestHubTest.testItems( true );
		try {
			TestGame.newGame( HeroClass.WARRIOR );
			Hero hero = Dungeon.hero;
			new Ruby().collect();
			// The tool count is taken after the ruby is collected, so the ruby is not in it.
			int tools = hero.belongings.getItem( TestBag.class ).items.size();
			WndTestHub.getCleaner().execute( hero, "clear" );
			// Option 0 of the first confirmation window found goes ahead with the clearing.
			TestHubTest.find( WndOptions.class ).get( 0 ).onSelect( 0 );
			assertNull( hero.belongings.getItem( Ruby.class ) );
			assertNotNull( hero.belongings.weapon );
			assertEquals( tools, hero.belongings.getItem( TestBag.class ).items.size() );
		} finally {
			TestHubTest.testItems( false );
		}
	}

	@Test
	public void descendingFromTheHubLoadsTheNextFloor() {
		TestGame.newGame( HeroClass.WARRIOR );
		int depth = Dungeon.depth;
		SandboxOmniController.levelTeleporter.execute( Dungeon.hero, "ascend" );
		// Here an ascend leaves the depth unchanged.
		assertEquals( depth, Dungeon.depth );
		SandboxOmniController.levelTeleporter.execute( Dungeon.hero, "descend" );
		// The new depth is only checked after frames have run, up to 40 steps waiting for a
		// GameScene.
		TestGame.step( 1 );
		TestGame.stepUntil( GameScene.class, 40 );
		assertEquals( depth + 1, Dungeon.depth );
	}

	@Test
	public void immortalShieldKeepsTheHeroAlive() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		WndTestHub.getImmortal().execute( hero, "switch" );
		// Five times the hero's maximum HP in one blow.
		hero.damage( hero.HT * 5, new Rat() );
		assertTrue( hero.isAlive() );
		// A second switch turns the shield off again.
		WndTestHub.getImmortal().execute( hero, "switch" );
		assertFalse( TestModeBridge.hasImmortalShield( hero ) );
	}
}
