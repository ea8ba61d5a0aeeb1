/*
 * Each test starts a warrior game, sets a cloudy sky and dries the hero's cell. It then puts buffs
 * on the hero directly and checks them at once or after resting through turns. turns is public and
 * static, and BlobsTest imports it. It reads Dungeon.hero and renders frames, so it needs a game
 * that TestGame has started. Two tests write the hero into a Bundle and read it back to see which
 * buffs and values a save keeps.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Steam;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.*;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

// Status buffs on the hero of a new game, as items, weather and mobs put them there.
public class StatusBuffsTest {

	private Hero hero;

	@Before
	public void start() {
		TestGame.newGame( HeroClass.WARRIOR );
		hero = Dungeon.hero;
		// a clear sky: no rain wets the hero, no weather scales the elements
		WeatherManager.setWeather( WeatherType.CLOUDY );
		// Marks the hero's cell as not water, so the Wet test's drying runs out of water.
		Dungeon.level.water[hero.pos] = false;
	}

	// the hero waits n turns through the game's own turn loop
	public static void turns( int n ) {
		for (int i = 0; i < n; i++) {
			// Each pass makes the hero rest and then renders one frame, so n passes give the n
			// hero turns the tests count.
			Dungeon.hero.rest( false );
			TestGame.step( 1 );
		}
	}

	@Test
	public void wetCostsAccuracyAndDriesOff() {
		int dry = hero.attackSkill( null );
		Wet wet = Buff.affect( hero, Wet.class );
		wet.addLayer();
		wet.addLayer();
		wet.addLayer();
		assertEquals( 3, wet.layers );
		assertTrue( hero.attackSkill( null ) < dry );
		// a layer dries off after 20 turns out of water
		wet.left = 1f;
		turns( 1 );
		assertSame( wet, hero.buff( Wet.class ) );
		assertEquals( 2, wet.layers );
		assertEquals( 20f, wet.left, 0.01f );
		// With one layer and one turn left, the next turn removes the buff, and accuracy returns
		// to its dry value.
		wet.layers = 1;
		wet.left = 1f;
		turns( 1 );
		assertNull( hero.buff( Wet.class ) );
		assertEquals( dry, hero.attackSkill( null ) );
	}

	@Test
	public void wetPutsOutBurningAndLeavesSteam() {
		Buff.affect( hero, Wet.class ).addLayer();
		Buff.affect( hero, Burning.class ).reignite( hero, 2f );
		// Burning on a wet hero does not stay. Both buffs are gone with no turn passing, and steam
		// appears on his cell.
		assertNull( hero.buff( Burning.class ) );
		assertNull( hero.buff( Wet.class ) );
		assertTrue( Blob.volumeAt( hero.pos, Steam.class ) > 0 );
	}

	@Test
	public void flavourBuffCountsDownAndDetaches() {
		Buff.affect( hero, Cripple.class, 3f );
		// A 3-turn Cripple is still there after 2 turns and gone after 4.
		turns( 2 );
		assertNotNull( hero.buff( Cripple.class ) );
		turns( 2 );
		assertNull( hero.buff( Cripple.class ) );
	}

	@Test
	public void affectAddsTimeButProlongOnlyLengthens() {
		Buff.affect( hero, Slow.class, 5f );
		Buff.affect( hero, Slow.class, 3f );
		// affect stacks durations, 5 + 3 = 8. prolong with a shorter time leaves the 5 as it was.
		assertEquals( 8f, hero.buff( Slow.class ).cooldown(), 0.01f );
		Buff.prolong( hero, Haste.class, 5f );
		Buff.prolong( hero, Haste.class, 3f );
		assertEquals( 5f, hero.buff( Haste.class ).cooldown(), 0.01f );
	}

	@Test
	public void resistBlocksOneNegativeBuff() {
		// One charge of resist takes the first negative buff and is used up by it, so the second
		// Poison lands.
		ResistBuff.gain( hero, 1 );
		Buff.affect( hero, Poison.class ).set( 5f );
		assertNull( hero.buff( Poison.class ) );
		assertNull( hero.buff( ResistBuff.class ) );
		Buff.affect( hero, Poison.class ).set( 5f );
		assertNotNull( hero.buff( Poison.class ) );
	}

	@Test
	public void invisibilityCountsAndDispels() {
		Buff.affect( hero, Invisibility.class, 5f );
		assertEquals( 1, hero.invisible );
		Invisibility.dispel();
		assertEquals( 0, hero.invisible );
		assertNull( hero.buff( Invisibility.class ) );
	}

	@Test
	public void paralysisSkipsTheHerosTurns() {
		Buff.affect( hero, Paralysis.class, 3f );
		assertTrue( hero.paralysed > 0 );
		// 5 resting turns outlast the 3 of paralysis, after which the counter is back at 0 and the
		// buff is gone.
		turns( 5 );
		assertEquals( 0, hero.paralysed );
		assertNull( hero.buff( Paralysis.class ) );
	}

	@Test
	public void starvingHurts() {
		hero.HP = hero.HT;
		Hunger hunger = hero.buff( Hunger.class );
		// Hunger is pushed by the full STARVING amount, so the hero starves. Ten turns must cost
		// HP, and satisfying the same amount leaves him not hungry.
		hunger.affectHunger( -Hunger.STARVING );
		assertTrue( hero.isStarving() );
		turns( 10 );
		assertTrue( hero.HP < hero.HT );
		hunger.satisfy( Hunger.STARVING );
		assertFalse( hunger.isHungry() );
	}

	@Test
	public void coldExposureChangesState() {
		Temperature t = Temperature.get( hero );
		t.modifyExposure( -30f );
		assertEquals( Temperature.State.COLD, t.getState() );
		assertEquals( Buff.buffType.NEGATIVE, t.type );
		// -30 reads COLD and counts as a negative buff. Adding 25 leaves a net -5, which reads
		// COMFORTABLE.
		t.modifyExposure( 25f );
		assertEquals( Temperature.State.COMFORTABLE, t.getState() );
	}

	@Test
	public void everyStatusBuffActsAndIsSaved() throws Exception {
		Class<?>[] all = { TimeStasis.class, WarmBelly.class, BindBuff.class, BloomBleed.class,
				DisplacementImmunity.class, FrostBarrier.class, HappyBuff.class, IceResistBuff.class,
				LunarVision.class, Madness.class, MovementPenalty.class, Overheating.class, Parasite.class,
				RebirthBuff.class, ShadowWalk.class, SpiritForm.class, StarShelter.class, StickyBuff.class,
				StrengthBuff.class, StrengthDown.class, ThreadEntangle.class, ThreadRailBuff.class,
				TimeEntangle.class, VectorField.class, VitalRegeneration.class, Weightlessness.class,
				MirrorCoatingBuff.class };
		for (Class<?> cls : all) {
			Buff b = Buff.affect( hero, (Class<? extends Buff>) cls );
			assertSame( cls.getSimpleName(), hero, b.target );
		}
		Random.pushGenerator( 3 );
		turns( 3 );
		Random.popGenerator();
		java.util.HashSet<Class<?>> held = new java.util.HashSet<>();
		// The set is taken after 3 seeded turns, so buffs that ended in those turns are left out.
		// The check only asks that the save keeps exactly the classes still held.
		for (Buff b : hero.buffs()) held.add( b.getClass() );

		Bundle bundle = new Bundle();
		bundle.put( "hero", hero );
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		Bundle.write( bundle, out );
		Hero loaded = (Hero) Bundle.read( new java.io.ByteArrayInputStream( out.toByteArray() ) ).get( "hero" );
		java.util.HashSet<Class<?>> back = new java.util.HashSet<>();
		for (Buff b : loaded.buffs()) back.add( b.getClass() );
		assertEquals( held, back );
	}

	@Test
	public void buffsRoundTripThroughTheSave() throws Exception {
		Buff.affect( hero, Wet.class ).addLayer();
		Buff.affect( hero, Barrier.class ).setShield( 7 );
		Buff.affect( hero, Cripple.class, 4f );
		Temperature.get( hero ).modifyExposure( -70f );
		hero.buff( Hunger.class ).affectHunger( -320f );

		Bundle bundle = new Bundle();
		bundle.put( "hero", hero );
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		Bundle.write( bundle, out );
		Hero loaded = (Hero) Bundle.read( new java.io.ByteArrayInputStream( out.toByteArray() ) ).get( "hero" );

		assertEquals( 2, loaded.buff( Wet.class ).layers );
		assertEquals( 7, loaded.buff( Barrier.class ).shielding() );
		assertEquals( 4f, loaded.buff( Cripple.class ).cooldown(), 0.01f );
		assertEquals( Temperature.State.FREEZING, loaded.buff( Temperature.class ).getState() );
		assertTrue( loaded.buff( Hunger.class ).isHungry() );
		// The loaded Wet buff must point at the loaded hero, not at the one that was saved.
		assertSame( loaded, loaded.buff( Wet.class ).target );
	}
}
