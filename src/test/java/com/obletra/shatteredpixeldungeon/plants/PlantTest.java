/*
 * Each test starts a new warrior game, mostly on a free cell beside the hero, and gets a plant
 * there in one of three ways: through the hero's plant action, straight through Level.plant, or by
 * throwing a seed. Each then checks what the level's plants, map, heaps or blobs hold after a hero
 * or mob enters the cell. The last test runs every seed kind in its own new game, so one plant's
 * aftermath cannot leak into the next.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.traps.WornDartTrap;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.levels.traps.TrapTest.freeCellBesideHero;
import static org.junit.Assert.*;

/** Seeds planted by the hero, and plants going off under whoever steps on them. */
public class PlantTest {

	@Test
	public void plantedSungrassHealsWhoeverStandsInIt() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		int start = hero.pos;
		int cell = freeCellBesideHero();
		// Planting puts the seed under the hero, so he moves to the free cell first.
		hero.move( cell );
		Sungrass.Seed seed = new Sungrass.Seed();
		// The seed must be in the pack before the plant action can use it and take it out.
		assertTrue( seed.collect() );
		seed.execute( hero, Plant.Seed.AC_PLANT );

		assertTrue( Dungeon.level.plants.get( cell ) instanceof Sungrass );
		assertEquals( Terrain.GRASS, Dungeon.level.map[cell] );
		assertNull( hero.belongings.getItem( Sungrass.Seed.class ) );

		// Planting under the hero doesn't set the plant off, so he leaves and steps back in to
		// trigger it.
		hero.move( start );
		// At 1 HP, any healing at all shows as HP above 1.
		hero.HP = 1;
		hero.move( cell );
		assertNull( Dungeon.level.plants.get( cell ) );
		Sungrass.Health health = hero.buff( Sungrass.Health.class );
		assertNotNull( health );
		// Calling act directly, without stepping the game, means only the buff's own healing
		// changes HP.
		for (int i = 0; i < 20; i++) health.act();
		assertTrue( hero.HP > 1 );

		// stepping off ends the healing
		hero.move( start );
		health.act();
		assertNull( hero.buff( Sungrass.Health.class ) );
	}

	@Test
	public void firebloomBurstsUnderAMob() {
		TestGame.newGame( HeroClass.WARRIOR );
		int cell = freeCellBesideHero();
		Dungeon.level.plant( new Firebloom.Seed(), cell );
		Rat rat = new Rat();
		rat.pos = cell;
		GameScene.add( rat );
		// Only occupying the cell triggers the plant; setting pos and adding the rat don't.
		Dungeon.level.occupyCell( rat );
		assertNull( Dungeon.level.plants.get( cell ) );
		assertTrue( Dungeon.level.blobs.get( Fire.class ).cur[cell] > 0 );
	}

	@Test
	public void seedThrownOnATrapDoesNotTakeRoot() {
		TestGame.newGame( HeroClass.WARRIOR );
		int cell = freeCellBesideHero();
		Dungeon.level.traps.put( cell, new WornDartTrap().set( cell ) );
		// The trap needs both the traps entry and TRAP terrain.
		Level.set( cell, Terrain.TRAP );
		new Earthroot.Seed().onThrow( cell );
		assertNull( Dungeon.level.plants.get( cell ) );
		Heap heap = Dungeon.level.heaps.get( cell );
		// The seed lies on the trap as a plain item instead.
		assertTrue( heap != null && heap.peek() instanceof Earthroot.Seed );
	}

	@Test
	public void everyPlantWithersUnderTheHero() throws Exception {
		StringBuilder failed = new StringBuilder();
		for (Class<?> cls : new Class<?>[]{ Blindweed.Seed.class, Earthroot.Seed.class, Fadeleaf.Seed.class, Firebloom.Seed.class, Icecap.Seed.class, Mageroyal.Seed.class, Rotberry.Seed.class, Sorrowmoss.Seed.class, Starflower.Seed.class, Stormvine.Seed.class, Sungrass.Seed.class, Swiftthistle.Seed.class }) {
			TestGame.newGame( HeroClass.WARRIOR );
			int cell = freeCellBesideHero();
			Dungeon.level.plant( (Plant.Seed) cls.getDeclaredConstructor().newInstance(), cell );
			// Each failure is recorded instead of thrown, so one broken plant doesn't hide the
			// others.
			try {
				Dungeon.hero.move( cell );
				// Thirty steps give a triggered plant time to act and clear from the cell.
				TestGame.step( 30 );
				if (Dungeon.level.plants.get( cell ) != null) failed.append( cls.getName() ).append( " still there\n" );
			} catch (Throwable t) {
				failed.append( cls.getName() ).append( ": " ).append( t ).append( '\n' );
				t.printStackTrace( System.out );
			}
		}
		// An empty report means every plant triggered and withered; otherwise the report names
		// each one that didn't.
		assertEquals( "", failed.toString() );
	}
}
