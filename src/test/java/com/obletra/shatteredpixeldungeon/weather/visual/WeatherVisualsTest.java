/*
 * Drives the weather visuals through a live game scene. Each test starts on the first floor below
 * the hub with its mobs removed, sets the weather through WeatherManager, then steps the game so
 * the scene can build the matching visuals before it checks them. card searches the controller
 * window's tree of members for a weather card, and free picks empty snow-floor cells for the
 * footprint walk.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.obletra.shatteredpixeldungeon.ui.OptionSlider;
import com.obletra.shatteredpixeldungeon.weather.WeatherController;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.weather.ui.WndWeatherController;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.utils.PathFinder;

import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.find;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static org.junit.Assert.*;

public class WeatherVisualsTest {

	// a new game on the first floor below the hub, where the weather of its region runs
	static void firstFloor() {
		TestGame.newGame( HeroClass.WARRIOR );
		InterlevelScene.mode = InterlevelScene.Mode.DESCEND;
		InterlevelScene.curTransition = null;
		Game.switchScene( InterlevelScene.class );
		TestGame.step( 1 );
		// Steps the game, for at most 20 steps, until the interlevel load has ended in a
		// GameScene.
		TestGame.stepUntil( GameScene.class, 20 );
		// The mobs are copied to an array first, so destroying them does not change the collection
		// while it is being walked.
		for (Mob m : Dungeon.level.mobs.toArray( new Mob[0] )) m.destroy();
	}

	/**
	 * Depth-first search through nested groups; it returns the first card of the type, or null
	 * when the window holds none.
	 */
	static WndWeatherController.WeatherCard card( Group g, WeatherType type ) {
		for (Gizmo gz : g.membersSnapshot()) {
			if (gz instanceof WndWeatherController.WeatherCard && ((WndWeatherController.WeatherCard) gz).type == type) {
				return (WndWeatherController.WeatherCard) gz;
			}
			if (gz instanceof Group) {
				WndWeatherController.WeatherCard c = card( (Group) gz, type );
				if (c != null) return c;
			}
		}
		return null;
	}

	// snow on the floor lays its ground cover in the scene, and the cover follows the
	// floor's snow as it builds up
	@Test
	public void snowCoverIsDrawnAndBuildsUp() {
		firstFloor();
		WeatherManager.setWeather( WeatherType.SNOW );
		// The scene needs these steps after the weather change to add its snow visuals.
		TestGame.step( 2 );
		SnowGroundVisual ground = find( Game.scene(), SnowGroundVisual.class );
		assertNotNull( ground );
		assertNotNull( find( Game.scene(), SnowWallVisual.class ) );
		assertNotNull( find( Game.scene(), SnowParticleVisual.class ) );

		// Cover is set directly on the floor's state; within three steps the ground visual's
		// target must follow it to within 0.05.
		WeatherManager.floor().snowCover = 0.6f;
		TestGame.step( 3 );
		assertEquals( 0.6f, ground.targetAccumulation, 0.05f );
	}

	static boolean free( int c ) {
		return Dungeon.level.passable[c] && SnowFootprintManager.isSnowFloor( Dungeon.level, c )
				&& Actor.findChar( c ) == null;
	}

	// a hero walking over snow leaves footprints
	@Test
	public void walkingOnSnowLeavesFootprints() {
		firstFloor();
		WeatherManager.setWeather( WeatherType.SNOW );
		// With full cover, any snow-floor cell found by free can take a footprint.
		WeatherManager.floor().snowCover = 1f;
		TestGame.step( 2 );
		// two free neighbouring cells of snow floor, wherever the level has them
		int from = -1, to = -1;
		// The scan ends at the first pair found; the bounds check keeps each neighbour inside the
		// map array.
		for (int c = 0; c < Dungeon.level.length() && to < 0; c++) {
			if (!free( c )) continue;
			for (int n : PathFinder.NEIGHBOURS4) {
				if (c + n >= 0 && c + n < Dungeon.level.length() && free( c + n )) {
					from = c;
					to = c + n;
					break;
				}
			}
		}
		assertTrue( to >= 0 );
		// The hero is placed on from first, so the next move is a single step onto snow.
		Dungeon.hero.move( from, false );
		int before = SnowFootprintManager.getFootprints( Dungeon.level ).size();
		Dungeon.hero.move( to );
		// Only growth in the count is checked, because earlier footprints may already be on the
		// level.
		assertTrue( SnowFootprintManager.getFootprints( Dungeon.level ).size() > before );
	}

	// the weather controller's panel turns a weather type on and off at once, and its
	// slider sets the intensity of the chosen type
	@Test
	public void debugPanelTogglesWeather() {
		firstFloor();
		WeatherManager.setWeather( WeatherType.CLOUDY );
		TestGame.step( 2 );
		WeatherController controller = new WeatherController();
		controller.collect();
		controller.execute( Dungeon.hero, "USE" );
		TestGame.step( 1 );
		WndWeatherController wnd = find( Game.scene(), WndWeatherController.class );
		assertNotNull( wnd );

		// A tap on a card turns its weather on at once, and a second tap on the same card turns it
		// off.
		tap( card( wnd, WeatherType.RAIN ) );
		assertTrue( WeatherManager.has( WeatherType.RAIN ) );
		TestGame.step( 2 );
		assertNotNull( find( Game.scene(), RainParticleVisual.class ) );

		OptionSlider slider = find( wnd, OptionSlider.class );
		// Setting the slider to 1 must give rain an intensity of 0.25.
		slider.setSelectedValue( 1 );
		assertEquals( 0.25f, WeatherManager.floor().intensityOf( WeatherType.RAIN ), 0.01f );

		tap( card( wnd, WeatherType.RAIN ) );
		assertFalse( WeatherManager.has( WeatherType.RAIN ) );
	}
}
