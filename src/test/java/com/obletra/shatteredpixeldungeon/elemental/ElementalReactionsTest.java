/*
 * Puts element layers on a new warrior game's hero and checks the reactions between them: fire
 * with ice gives steam, fire with corrosion runs away, dark with light annihilates, and ice with
 * electricity gives Fragile. Before each test the weather is cloudy, the hero's cell is dry and
 * his HP is full, so every HP and adhesion value starts from a known state. The last test saves
 * the hero into a Bundle with an extra Chill in its buff list and loads him again, to show that
 * restored buffs do not react.
 */
package com.obletra.shatteredpixeldungeon.elemental;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Steam;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DarkAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ex.RunawayCombustion;
import com.obletra.shatteredpixeldungeon.elemental.reactions.Fragile;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;

import static com.obletra.shatteredpixeldungeon.actors.buffs.StatusBuffsTest.turns;
import static org.junit.Assert.*;

// Element layers on the hero of a new game and the reactions between them.
public class ElementalReactionsTest {

	/**
	 * Set again before every test from that test's own new game.
	 */
	private Hero hero;

	@Before
	public void start() {
		TestGame.newGame( HeroClass.WARRIOR );
		hero = Dungeon.hero;
		// a clear sky: no rain wets the hero, no weather scales the elements
		WeatherManager.setWeather( WeatherType.CLOUDY );
		Dungeon.level.water[hero.pos] = false;
		// Full HP, so damage can be checked as HT minus a number.
		hero.HP = hero.HT;
	}

	@Test
	public void fireHitThenIceHitMakeSteam() {
		// Elements is used as a lambda giving an element key; passed to damage, it acts as the
		// source of an elemental hit.
		Elements fire = () -> "FIRE_ELEMENT";
		Elements ice = () -> "ICE_ELEMENT";
		hero.damage( 3, fire );
		assertNotNull( hero.buff( Burning.class ) );
		// One fire hit gives a fire adhesion of exactly 1.
		assertEquals( 1f, hero.getElementAhesion( "FIRE_ELEMENT" ), 0f );
		hero.damage( 3, ice );
		// The ice hit uses up both sides: no Burning, no Chill, steam on the hero's cell, and the
		// fire adhesion back at 0.
		assertNull( hero.buff( Burning.class ) );
		assertNull( hero.buff( Chill.class ) );
		assertTrue( Blob.volumeAt( hero.pos, Steam.class ) > 0 );
		assertEquals( 0f, hero.getElementAhesion( "FIRE_ELEMENT" ), 0f );
	}

	@Test
	public void layersStackAndWearOff() {
		Chill chill = Buff.affect( hero, Chill.class );
		Buff.affect( hero, Chill.class );
		// The second affect stacks onto the first instance, so the first reference sees 2 layers,
		// while the adhesion stays at 1.
		assertEquals( 2, chill.layers );
		assertEquals( 1f, hero.getElementAhesion( "ICE_ELEMENT" ), 0f );
		turns( 3 );
		// Three turns are enough to wear off both layers.
		assertNull( hero.buff( Chill.class ) );
		assertEquals( 0f, hero.getElementAhesion( "ICE_ELEMENT" ), 0f );
	}

	@Test
	public void fireAndCorrosionRunAway() {
		Buff.affect( hero, Burning.class ).reignite( hero );
		Buff.affect( hero, Corrosion.class ).set( 5f, 2 );
		// Both inputs are removed once RunawayCombustion is applied.
		assertNotNull( hero.buff( RunawayCombustion.class ) );
		assertNull( hero.buff( Burning.class ) );
		assertNull( hero.buff( Corrosion.class ) );
	}

	@Test
	public void darkAndLightAnnihilate() {
		Buff.affect( hero, LightAdhesion.class );
		Buff.affect( hero, DarkAdhesion.class );
		// The annihilation costs exactly 6 HP and removes the light layer.
		assertEquals( hero.HT - 6, hero.HP );
		assertNull( hero.buff( LightAdhesion.class ) );
	}

	@Test
	public void iceAndElectricitySuperconduct() {
		Buff.affect( hero, Chill.class );
		Buff.affect( hero, ElectricalAdhesion.class );
		// The reaction both applies Fragile and does some damage.
		assertNotNull( hero.buff( Fragile.class ) );
		assertTrue( hero.HP < hero.HT );
	}

	@Test
	public void corrosionHurtsEachTurnUntilItRunsOut() {
		Corrosion corrosion = Buff.affect( hero, Corrosion.class ).set( 3f, 2 );
		// set(3f, 2) adds up to 6: 2 damage a turn for 3 turns, as the HP checks after 1 and after
		// 4 turns show.
		assertEquals( 6, corrosion.totalIncomingDMG() );
		turns( 1 );
		assertEquals( hero.HT - 2, hero.HP );
		turns( 3 );
		assertNull( hero.buff( Corrosion.class ) );
		assertEquals( hero.HT - 6, hero.HP );
	}

	@Test
	public void noReactionWhileBuffsAreRestored() {
		Buff.affect( hero, Burning.class ).reignite( hero );
		Bundle save = new Bundle();
		// The hero is written into the bundle, then a Chill is added to the saved buff list before
		// loading.
		save.put( "hero", hero );
		Bundle heroBundle = save.getBundle( "hero" );
		ArrayList<Bundlable> buffs = new ArrayList<>( heroBundle.getCollection( "buffs" ) );
		buffs.add( new Chill() );
		heroBundle.put( "buffs", buffs );

		Hero loaded = (Hero) save.get( "hero" );
		assertNotNull( loaded.buff( Burning.class ) );
		assertNotNull( loaded.buff( Chill.class ) );
		// Loading restores Burning and Chill together and leaves no steam on the hero's cell.
		assertEquals( 0, Blob.volumeAt( hero.pos, Steam.class ) );
	}
}
