package com.obletra.shatteredpixeldungeon.weather;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.DungeonTest;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.obletra.shatteredpixeldungeon.weather.model.BiomeWeatherTable;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.watabou.utils.Random;
import org.junit.Test;

import static org.junit.Assert.*;

public class WeatherTest {

	private static void changeLevel( InterlevelScene.Mode mode ) {
		DungeonTest.changeLevel( mode );
		// nothing on the floor disturbs the resting hero
		for (Mob m : Dungeon.level.mobs.toArray( new Mob[0] )) m.destroy();
	}

	// the hero rests for the given number of turns through the game's turn loop
	private static void rest( int turns ) {
		float end = Actor.now() + turns;
		Dungeon.hero.rest( true );
		for (int i = 0; i < 10 * turns && Actor.now() < end; i++) {
			if (Dungeon.hero.ready) Dungeon.hero.rest( true );
			TestGame.step( 1 );
		}
	}

	// a new floor gets the weather of its region; rain on the floor wets it and the hero as
	// turns pass, and a floor left alone catches up on the time it missed
	@Test
	public void rainWetsTheFloorAndCatchesUp() {
		TestGame.newGame( HeroClass.WARRIOR );
		changeLevel( InterlevelScene.Mode.DESCEND );
		assertNotNull( Dungeon.level.weather() );
		assertEquals( BiomeWeatherTable.Region.FOREST, Dungeon.level.weather().region );

		Random.pushGenerator( 7 );
		WeatherManager.setWeather( WeatherType.RAIN );
		assertTrue( WeatherManager.isRaining() );
		float wet0 = WeatherManager.wetness();
		rest( 20 );
		Random.popGenerator();
		assertTrue( WeatherManager.wetness() > wet0 );
		assertNotNull( Dungeon.hero.buff( Wet.class ) );

		// away for a while on the floor below, then back: the floor's clock has caught up
		float left = Dungeon.level.weather().lastTick;
		changeLevel( InterlevelScene.Mode.DESCEND );
		rest( 20 );
		changeLevel( InterlevelScene.Mode.ASCEND );
		assertEquals( 1, Dungeon.depth );
		assertTrue( Dungeon.level.weather().lastTick >= left + 20 );
		assertEquals( FloorWeather.clockNow(), Dungeon.level.weather().lastTick, 1f );
	}
}
