/*
 * Eats a cloud grape from the backpack to gain FlightBuff, then taps the hero's own cell until the
 * buff enters its gliding phase. It takes a valid landing next to the hero, sets a rat there with
 * ratAt and taps that cell. The hero must end on a cell other than the rat's.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.food.Food;
import com.obletra.shatteredpixeldungeon.items.food.newfood.CloudGrape;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.items.traits.InnateTraitsTest.ratAt;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.tapCell;
import static com.obletra.shatteredpixeldungeon.ui.ToolbarTest.useFromBackpack;
import static org.junit.Assert.*;

public class FlightBuffTest {

	// a cloud grape's flight ends with a glide to a marked cell; a foe on that cell keeps him off it
	@Test
	public void theGlideDoesNotLandOnAFoe() {
		TestGame.newGame( HeroClass.WARRIOR );
		CloudGrape grape = new CloudGrape();
		grape.collect();
		useFromBackpack( grape, Food.AC_EAT );
		FlightBuff flight = Dungeon.hero.buff( FlightBuff.class );
		// No more than 20 taps keep the loop bounded.
		for (int i = 0; i < 20 && !flight.glidingPhase; i++) tapCell( Dungeon.hero.pos );
		int cell = -1;
		// The loop keeps overwriting cell, so the last adjacent landing in validLandings is the
		// one chosen.
		for (int c : flight.validLandings) if (Dungeon.level.adjacent( c, Dungeon.hero.pos )) cell = c;
		Rat rat = ratAt( cell );

		tapCell( cell );
		assertNotEquals( rat.pos, Dungeon.hero.pos );
	}
}
