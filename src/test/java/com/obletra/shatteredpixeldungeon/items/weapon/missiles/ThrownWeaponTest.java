/*
 * Drives thrown weapons through the path a throw from the backpack takes: the item's throw action,
 * then a cell picked through the scene's cell selector, then game steps. ratInRange places a tough
 * sleeping rat two cells off on a clear projectile line. throwAt runs the throw under a fixed
 * random seed, so each test's outcome repeats. The tests then check damage, buffs on the rat,
 * where a piece lands, the quantity left in the stack and its durability.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.PinCushion;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Parasite;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.SeedlingArrow;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;


import org.junit.Test;


import static org.junit.Assert.*;

public class ThrownWeaponTest {

	// a sleeping rat two cells from the hero on a clear line, tough enough to live through a hit
	static Mob ratInRange() {
		Hero hero = Dungeon.hero;
		// Tries the eight neighbour directions in order and takes the first whose middle and far
		// cells are passable and empty and whose projectile path stops exactly on the far cell, so
		// nothing blocks the throw on the way.
		for (int d : PathFinder.NEIGHBOURS8) {
			int mid = hero.pos + d, cell = mid + d;
			if (Dungeon.level.passable[mid] && Dungeon.level.passable[cell]
					&& Actor.findChar( mid ) == null && Actor.findChar( cell ) == null
					&& new Ballistica( hero.pos, cell, Ballistica.PROJECTILE ).collisionPos == cell) {
				Rat rat = new Rat();
				// HT is raised along with HP, so the rat starts at full health and rat.HP < rat.HT
				// shows it took damage.
				rat.HP = rat.HT = 200;
				rat.pos = cell;
				rat.state = rat.SLEEPING;
				GameScene.add( rat );
				return rat;
			}
		}
		// Fails the test outright when all eight directions are blocked, instead of returning a
		// cell that cannot be hit.
		throw new AssertionError( "no open line next to the hero" );
	}

	// throws the item from the backpack at cell, as a tap on its throw action then on the cell does
	static void throwAt( Item item, int cell ) {
		// Seed 7 fixes every random roll of the throw. popGenerator in finally restores the
		// previous generator even if a step throws, so later tests do not run on this seed.
		Random.pushGenerator( 7 );
		try {
			item.execute( Dungeon.hero, Item.AC_THROW );
			// Selecting the cell directly stands in for the tap that the throw action waits for.
			GameScene.cellSelector.select( cell );
			TestGame.step( 40 );
		} finally {
			Random.popGenerator();
		}
	}

	@Test
	public void bolasThrownFromThePackHitsCripplesAndSticks() {
		TestGame.newGame( HeroClass.WARRIOR );
		Mob rat = ratInRange();
		Bolas bolas = new Bolas();
		bolas.quantity( 2 ).collect();

		throwAt( bolas, rat.pos );

		assertTrue( rat.HP < rat.HT );
		assertNotNull( rat.buff( Cripple.class ) );
		assertNotNull( rat.buff( PinCushion.class ) );
		// Two bolas were collected and one was thrown, so one is left in the pack.
		assertEquals( 1, bolas.quantity() );
		//the wear of the thrown piece is kept on the stack: bolas last 5 hits
		assertEquals( MissileWeapon.MAX_DURABILITY - 20, bolas.durabilityLeft(), 0.01f );
	}

	@Test
	public void aWornOutPieceBreaksAndTheStackStartsFresh() {
		TestGame.newGame( HeroClass.WARRIOR );
		Mob rat = ratInRange();
		Javelin javelin = new Javelin();
		javelin.quantity( 2 ).collect();
		// Durability set to exactly one use's worth makes this throw the last the piece can take.
		javelin.durability = javelin.durabilityPerUse();

		throwAt( javelin, rat.pos );

		assertTrue( rat.HP < rat.HT );
		assertNull( rat.buff( PinCushion.class ) );
		// Once broken, the javelin neither sticks in the rat nor drops under it. The piece left in
		// the pack counts from full durability.
		assertNull( Dungeon.level.heaps.get( rat.pos ) );
		assertEquals( 1, javelin.quantity() );
		assertEquals( MissileWeapon.MAX_DURABILITY, javelin.durabilityLeft(), 0.01f );
	}

	@Test
	public void aWornOutBoomerangBreaksOnItsLastHit() {
		TestGame.newGame( HeroClass.WARRIOR );
		Mob rat = ratInRange();
		HeavyBoomerang boomerang = new HeavyBoomerang();
		boomerang.quantity( 2 ).collect();
		// Same setup as the javelin: one use of durability left, so this hit wears the piece out.
		boomerang.durability = boomerang.durabilityPerUse();

		throwAt( boomerang, rat.pos );

		assertTrue( rat.HP < rat.HT );
		//the worn-out piece broke: none lies anywhere on the level
		for (Heap heap : Dungeon.level.heaps.valueList()) {
			assertFalse( heap.peek() instanceof HeavyBoomerang );
		}
		assertEquals( 1, boomerang.quantity() );
		assertEquals( MissileWeapon.MAX_DURABILITY, boomerang.durabilityLeft(), 0.01f );
	}

	//a worn seedling arrow's on-hit parasite takes hold on a boomerang hit that does not break it
	@Test
	public void aReturningBoomerangHitTriggersTheMissileHitHooks() {
		TestGame.newGame( HeroClass.WARRIOR );
		SeedlingArrow arrow = new SeedlingArrow();
		arrow.collect();
		// The arrow is equipped through doEquip. If that returned false, the test would fail here,
		// before the throw.
		assertTrue( arrow.doEquip( Dungeon.hero ) );
		Mob rat = ratInRange();
		HeavyBoomerang boomerang = new HeavyBoomerang();
		boomerang.collect();

		throwAt( boomerang, rat.pos );

		assertTrue( rat.HP < rat.HT );
		// A boomerang that did not break ends up back in the backpack.
		assertTrue( Dungeon.hero.belongings.backpack.contains( boomerang ) );
		assertNotNull( rat.buff( Parasite.class ) );
	}

	@Test
	public void aMissFallsUnderTheTargetUnworn() {
		TestGame.newGame( HeroClass.WARRIOR );
		Mob rat = ratInRange();
		// Hunting, aware of the hero and given infinite evasion, the rat dodges the spear, so the
		// throw misses.
		rat.state = rat.HUNTING;
		rat.enemySeen = true;
		rat.defenseSkill = Char.INFINITE_EVASION;
		ThrowingSpear spear = new ThrowingSpear();
		spear.quantity( 2 ).collect();

		int cell = rat.pos;
		throwAt( spear, cell );

		assertEquals( rat.HT, rat.HP );
		Item dropped = Dungeon.level.heaps.get( cell ).peek();
		assertTrue( dropped instanceof ThrowingSpear );
		// A miss costs no wear: the dropped piece and the piece left in the pack both stay at full
		// durability.
		assertEquals( MissileWeapon.MAX_DURABILITY, ((MissileWeapon) dropped).durabilityLeft(), 0.01f );
		assertEquals( MissileWeapon.MAX_DURABILITY, spear.durabilityLeft(), 0.01f );
		assertEquals( 1, spear.quantity() );
	}

	@Test
	public void pocketWatchFollowsHeroLevelComesBackAndCoolsDown() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		// At hero level 12, the asserts below expect the watch at level 2 with damage 6 to 10.
		hero.lvl = 12;
		Mob rat = ratInRange();
		ThrowingPocketWatch watch = new ThrowingPocketWatch();
		watch.collect();
		assertEquals( 2, watch.level() );
		assertEquals( 6, watch.min() );
		assertEquals( 10, watch.max() );

		throwAt( watch, rat.pos );

		assertTrue( rat.HP < rat.HT );
		assertTrue( hero.belongings.backpack.contains( watch ) );
		ThrowingPocketWatch.WatchCooldown cd = hero.buff( ThrowingPocketWatch.WatchCooldown.class );
		assertNotNull( cd );
		// The throw leaves six turns of cooldown, and the item's status text shows the same
		// number.
		assertEquals( 6, cd.turnsLeft() );
		assertEquals( "6", watch.status() );

		//on cooldown a throw does nothing: no cell is asked for
		watch.execute( hero, Item.AC_THROW );
		// The cell selector still holds the default listener, so the throw action set up no target
		// prompt.
		assertSame( GameScene.defaultCellListener, GameScene.cellSelector.listener );
	}
}
