/*
 * Tests rolling a relic offer and taking a relic from it. The spool is accepted and doubles the
 * starting armor's maximum DR. Once the offer is taken, nothing else can be taken from it. An
 * owned relic is refused and left out of later offers.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import org.junit.Test;

import static org.junit.Assert.*;

public class RelicOfferTest {

	@Test
	public void takingSpoolResolvesTheOfferAndDoublesArmorMax() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		Armor armor = hero.belongings.armor;
		int max = armor.DRMax();
		assertTrue( max > 0 );

		// Rolled for 12 choices, all 12 are available; the whistle is refused, the spool is
		// accepted and marks the offer taken, and after that the mortar is refused and not owned.
		RelicOffer offer = RelicOffer.roll( "attic", 12, hero );
		assertEquals( 12, offer.available( hero ).size() );
		assertFalse( offer.take( hero, new PlainWhistle() ) );
		assertTrue( offer.take( hero, new Spool() ) );
		assertTrue( offer.taken );
		assertFalse( offer.take( hero, new Mortar() ) );
		assertFalse( Relic.has( hero, Mortar.class ) );

		assertEquals( 2 * max, armor.DRMax() );
		// a second of the same kind is refused; new offers leave the owned one out
		assertFalse( new Spool().obtain( hero ) );
		// The new roll asks for 12 but yields 11, one fewer because the spool is already owned.
		assertEquals( 11, RelicOffer.roll( "attic", 12, hero ).choices.size() );
	}
}
