/*
 * Checks, through real taps, that the Predator's sixth hit on a foe hurts it but takes no more
 * than twice the weapon's top damage. A warrior equips it from the backpack and finds a free line;
 * a rat then stands on the next cell.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.scenes.StartPathTest;
import com.obletra.shatteredpixeldungeon.ui.ToolbarTest;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.items.traits.InnateTraitsTest.ratAt;
import static org.junit.Assert.*;

public class PredatorTest {

	// Five hits build the stacks; the sixth is the bonus hit, which deals twice a damage roll once
	@Test
	public void theBonusHitDealsItsDamageOnce() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		Predator predator = new Predator();
		predator.identify().collect();
		ToolbarTest.useFromBackpack( predator, EquipableItem.AC_EQUIP );
		int d = StartPathTest.walkToFreeLine( 1 );
		// ratAt puts the rat on the cell one step along the free line, so each tap on it is a
		// melee hit.
		Rat rat = ratAt( hero.pos + d );
		for (int hit = 1; hit <= 5; hit++) {
			StartPathTest.tapCell( rat.pos );
		}
		int hp = rat.HP;
		StartPathTest.tapCell( rat.pos );
		assertTrue( rat.HP < hp );
		// The sixth hit's loss must stay within 2 * max(): e.g. with max 10, a loss of 25 fails.
		assertTrue( hp - rat.HP <= 2 * predator.max() );
	}
}
