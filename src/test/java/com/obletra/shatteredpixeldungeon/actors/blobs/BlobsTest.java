/*
 * Each test starts a warrior game under a cloudy sky, seeds blobs with Blob.seed, registers most
 * of them through GameScene.add and advances time with StatusBuffsTest.turns. It then reads
 * amounts per cell with Blob.volumeAt or cur, and totals through volume. start sets the hero and
 * level fields, and the cell helpers read them, so chosen cells depend on where the hero stands.
 * The well and save tests use blobs never added to the scene.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.AerialRoots;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Glue;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.IcebreakingStorm;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.MagneticField;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Steam;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StickyBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import org.junit.Before;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.actors.buffs.StatusBuffsTest.turns;
import static org.junit.Assert.*;

// Gases and fields seeded on the level of a new game, acting through the turn loop.
public class BlobsTest {

	private Hero hero;
	private Level level;

	@Before
	public void start() {
		TestGame.newGame( HeroClass.WARRIOR );
		hero = Dungeon.hero;
		// a clear sky: no rain wets the hero, no weather scales the elements
		WeatherManager.setWeather( WeatherType.CLOUDY );
		level = Dungeon.level;
	}

	// an empty open cell whose four orthogonal neighbours are open too, away from the hero
	private int openCell() {
		int w = level.width();
		// Starting at w + 1 and stopping before length - w - 1 keeps c - 1, c + 1, c - w and c + w
		// inside the map arrays.
		for (int c = w + 1; c < level.length() - w - 1; c++) {
			if (level.distance( c, hero.pos ) > 3 && isOpen( c ) && isOpen( c - 1 ) && isOpen( c + 1 )
					&& isOpen( c - w ) && isOpen( c + w )) {
				return c;
			}
		}
		throw new AssertionError( "no open cell" );
	}

	private boolean isOpen( int c ) {
		// Flammable cells count as closed, so openCell never returns flammable terrain. isFree
		// drops that rule.
		return !level.solid[c] && !level.flamable[c] && level.passable[c] && Actor.findChar( c ) == null;
	}

	private boolean isFree( int c ) {
		return level.passable[c] && !level.solid[c] && Actor.findChar( c ) == null;
	}

	@Test
	public void toxicGasSpreadsHurtsAndFades() {
		hero.HP = hero.HT;
		// After one turn the test expects lost HP, gas in the four orthogonal neighbours and a
		// total below the 100 seeded. Forty more turns must empty the blob.
		GameScene.add( Blob.seed( hero.pos, 100, ToxicGas.class ) );
		turns( 1 );
		assertTrue( hero.HP < hero.HT );
		int around = 0;
		for (int n : PathFinder.NEIGHBOURS4) {
			around += Blob.volumeAt( hero.pos + n, ToxicGas.class );
		}
		assertTrue( around > 0 );
		Blob gas = level.blobs.get( ToxicGas.class );
		assertTrue( gas.volume < 100 );
		turns( 40 );
		assertEquals( 0, gas.volume );
	}

	@Test
	public void spreadingStopsAtWalls() {
		int c = openCell();
		Blob gas = Blob.seed( c, 500, ConfusionGas.class );
		GameScene.add( gas );
		turns( 3 );
		for (int i = 0; i < level.length(); i++) {
			// cur holds the amount per cell, so every solid cell must read 0 after three turns
			// while gas remains elsewhere.
			if (level.solid[i]) assertEquals( 0, gas.cur[i] );
		}
		assertTrue( gas.volume > 0 );
	}

	@Test
	public void fireMeetingFreezingMakesSteam() {
		int c = openCell();
		GameScene.add( Blob.seed( c, 50, Fire.class ) );
		// Both blobs start with 50 on the same cell. One turn must clear the fire there and leave
		// a Steam blob with volume on the level.
		GameScene.add( Blob.seed( c, 50, Freezing.class ) );
		turns( 1 );
		assertEquals( 0, Blob.volumeAt( c, Fire.class ) );
		Blob steam = level.blobs.get( Steam.class );
		assertNotNull( steam );
		assertTrue( steam.volume > 0 );
	}

	@Test
	public void glueStaysPutAndSticks() {
		GameScene.add( Blob.seed( hero.pos, 5, Glue.class ) );
		turns( 1 );
		// Glue does not spread. Of the 5 seeded, 4 remain after one turn, none reaches any of the
		// eight neighbours, and the hero standing in it gains StickyBuff.
		assertEquals( 4, Blob.volumeAt( hero.pos, Glue.class ) );
		for (int n : PathFinder.NEIGHBOURS8) {
			assertEquals( 0, Blob.volumeAt( hero.pos + n, Glue.class ) );
		}
		assertNotNull( hero.buff( StickyBuff.class ) );
	}

	@Test
	public void gravityFieldPullsTheHero() {
		int w = level.width();
		int field = -1;
		// The offsets are the four orthogonal steps in the flat cell index. The first direction
		// with three free cells in a row gets the field 3 cells out, and -1 marks that no
		// direction fits.
		for (int d : new int[]{ 1, -1, w, -w }) {
			if (isFree( hero.pos + d ) && isFree( hero.pos + 2 * d ) && isFree( hero.pos + 3 * d )) {
				field = hero.pos + 3 * d;
				break;
			}
		}
		assertTrue( field != -1 );
		GameScene.add( Blob.seed( field, 20, MagneticField.Gravity.class ) );
		int before = level.distance( hero.pos, field );
		turns( 2 );
		assertTrue( level.distance( hero.pos, field ) < before );
	}

	@Test
	public void everyFieldFadesAwayButRootsBurn() {
		Class<?>[] all = { VisionGas.class, AerialRoots.class, IcebreakingStorm.class, MagneticField.Repulse.class,
				Steam.class, PrismaticCrystalBlob.class, VectorInversionBlob.class };
		int c = openCell();
		for (Class<?> cls : all) {
			Blob b = Blob.seed( c, 10, (Class<? extends Blob>) cls );
			GameScene.add( b );
		}
		// Seed 5 fixes the random draws of these 30 turns, so whether each field has faded by the
		// end is the same on every run.
		Random.pushGenerator( 5 );
		turns( 30 );
		Random.popGenerator();
		for (Class<?> cls : all) {
			if (cls != AerialRoots.class) assertEquals( cls.getSimpleName(), 0, level.blobs.get( cls ).volume );
		}
		// roots stay until fire burns them away
		assertEquals( 10, Blob.volumeAt( c, AerialRoots.class ) );
		// 5 units of fire on the roots' cell must remove all 10 roots within one turn.
		GameScene.add( Blob.seed( c, 5, Fire.class ) );
		turns( 1 );
		assertEquals( 0, Blob.volumeAt( c, AerialRoots.class ) );
	}

	@Test
	public void wellOfHealthHealsOnceAndDriesUp() {
		Level.set( hero.pos, Terrain.WELL );
		Blob.seed( hero.pos, 1, WaterOfHealth.class );
		hero.HP = 1;
		Buff.affect( hero, Poison.class ).set( 5f );
		// occupyCell is called directly instead of moving the hero, and the test expects it to set
		// off the well: full HP, no poison, EMPTY_WELL terrain and no water left.
		level.occupyCell( hero );
		assertEquals( hero.HT, hero.HP );
		assertNull( hero.buff( Poison.class ) );
		assertEquals( Terrain.EMPTY_WELL, level.map[hero.pos] );
		assertEquals( 0, Blob.volumeAt( hero.pos, WaterOfHealth.class ) );
	}

	@Test
	public void blobRoundTripsThroughTheLevelSave() throws Exception {
		int c = openCell();
		Blob gas = Blob.seed( c, 30, ToxicGas.class );
		// The instance seed adds 7 on the next cell, so the total is 30 + 7 = 37. The read-back
		// blob must keep both cell amounts and an array as long as the level.
		gas.seed( level, c + 1, 7 );
		Bundle bundle = new Bundle();
		bundle.put( "gas", gas );
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		Bundle.write( bundle, out );
		Blob loaded = (Blob) Bundle.read( new java.io.ByteArrayInputStream( out.toByteArray() ) ).get( "gas" );
		assertTrue( loaded instanceof ToxicGas );
		assertEquals( 37, loaded.volume );
		assertEquals( 30, loaded.cur[c] );
		assertEquals( 7, loaded.cur[c + 1] );
		assertEquals( level.length(), loaded.cur.length );
	}
}
