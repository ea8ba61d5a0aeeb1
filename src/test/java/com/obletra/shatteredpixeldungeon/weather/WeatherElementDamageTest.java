/*
 * Sets the floor's weather, deals a fixed fire hit to the hero and compares the HP lost with the
 * weather term the stat collector reports. Cloudy sky is the baseline and has no weather term;
 * clear sky must raise the loss and rain lower it.
 */
package com.obletra.shatteredpixeldungeon.weather;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary;
import com.obletra.shatteredpixeldungeon.windows.stats.ElementAndWeatherStatCollector;
import org.junit.Test;

import static org.junit.Assert.*;

// The floor's weather scales an element's damage by the change the hero stat window shows.
public class WeatherElementDamageTest {

	/**
	 * HP and HT go back to 100 before each hit, so the return value is the damage taken from one
	 * nominal 20-point fire hit under the given sky.
	 */
	private static int fireHit( Hero hero, WeatherType sky ) {
		WeatherManager.setWeather( sky );
		hero.HT = hero.HP = 100;
		hero.damage( 20, (Elements) () -> "FIRE_ELEMENT" );
		return 100 - hero.HP;
	}

	@Test
	public void sunStrengthensAndRainDampsFireAsTheStatWindowSays() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		int calm = fireHit( hero, WeatherType.CLOUDY );
		assertTrue( ElementAndWeatherStatCollector.collectElement( hero, "FIRE_ELEMENT" ).weatherTerms.isEmpty() );

		for (WeatherType sky : new WeatherType[]{ WeatherType.CLEAR, WeatherType.RAIN }) {
			int lost = fireHit( hero, sky );
			HeroStatSummary.SourceTerm term =
					ElementAndWeatherStatCollector.collectElement( hero, "FIRE_ELEMENT" ).weatherTerms.get( 0 );
			// The term's text is an unsigned percentage and its sign comes from positive, so "20%"
			// with positive false gives -20.
			int pct = Integer.parseInt( term.amountText.replace( "%", "" ) ) * (term.positive ? 1 : -1);
			assertEquals( sky == WeatherType.CLEAR, pct > 0 );
			// With a calm loss of 20 and a term of -20, the expected loss is 20 × 0.8 = 16; a
			// tolerance of one HP absorbs rounding.
			assertEquals( calm * (1 + pct / 100f), lost, 1f );
		}
	}
}
