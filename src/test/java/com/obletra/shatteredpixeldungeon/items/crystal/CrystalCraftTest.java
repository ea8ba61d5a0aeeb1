/*
 * Tests the lifetime clock of crystal items. A ring from CrystalRings.create stays dormant until
 * it is picked up, which starts the clock and adds a tracker buff to the hero; after enough game
 * duration, both a worn ring and one lying in a heap are gone. A bare CrystalCraft checks the
 * stage thresholds and the moment of expiry.
 */
package com.obletra.shatteredpixeldungeon.items.crystal;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.rings.CrystalRings;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.watabou.utils.Random;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinketTest.passTurns;
import static org.junit.Assert.*;

public class CrystalCraftTest {

	static Ring crystalRing() {
		// Seed 7 makes every ring made here the same, and the pop in the finally block restores
		// normal randomness.
		Random.pushGenerator( 7 );
		try {
			return CrystalRings.create();
		} finally {
			Random.popGenerator();
		}
	}

	@Test
	public void expiredCrystalRingsShatterWornAndOnTheFloor() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		Ring worn = crystalRing();
		assertTrue( worn.crystal().dormant() );
		// picked up from the floor: the clock starts
		Dungeon.level.drop( worn, hero.pos );
		assertTrue( worn.doPickUp( hero ) );
		assertFalse( worn.crystal().dormant() );
		assertNotNull( hero.buff( CrystalCraft.Tracker.class ) );
		worn.execute( hero, "EQUIP" );
		assertTrue( worn.isEquipped( hero ) );

		Ring floor = crystalRing();
		// This ring is never picked up, so its clock is started directly at the current time.
		floor.crystal().start( CrystalCraft.clockNow() );
		int cell = hero.pos + 1;
		Heap heap = Dungeon.level.drop( floor, cell );

		passTurns( 3 );
		assertTrue( worn.isEquipped( hero ) );
		assertTrue( heap.items.contains( floor ) );

		// both lives run out
		Statistics.duration += 1500f;
		passTurns( 3 );
		assertFalse( heap.items.contains( floor ) );
		assertFalse( worn.isEquipped( hero ) );
		assertFalse( hero.belongings.contains( worn ) );
	}

	@Test
	public void lifeStagesFollowTheRemainingFraction() {
		CrystalCraft c = new CrystalCraft( 1500f );
		// Before start, even a huge time does not count as expired.
		assertFalse( c.expired( 1e9f ) );
		// Only the first start counts: the results below fit a start at 100 with length 1500,
		// ending at 1600; at 850 half the life remains (INTACT), at 1000 0.4 remains (CRACKED), at
		// 1400 about 0.13 remains (SHATTERING).
		c.start( 100f ).start( 900f );
		assertEquals( CrystalCraft.Stage.INTACT, c.stage( 850f ) );
		assertEquals( CrystalCraft.Stage.CRACKED, c.stage( 1000f ) );
		assertEquals( CrystalCraft.Stage.SHATTERING, c.stage( 1400f ) );
		assertFalse( c.expired( 1599f ) );
		assertTrue( c.expired( 1600f ) );
	}
}
