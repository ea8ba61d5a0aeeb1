/*
 * Tests ring effects on the hero. A +1 haste ring speeds him up, magic immunity drops its bonus to
 * 0, and removing it restores his base speed. A cursed -2 ring of might lowers max HP and cannot
 * be removed.
 */
package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class RingTest {

	@Test
	public void hasteSpeedsTheWearerByItsBonusUntilRemoved() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		float base = hero.speed();
		RingOfHaste ring = new RingOfHaste();
		ring.level( 1 );
		ring.collect();
		ring.execute( hero, "EQUIP" );
		assertTrue( ring.isEquipped( hero ) );
		// The expected speed is base times 1.175 squared, about 1.381 times base, checked within
		// 0.001.
		assertEquals( base * Math.pow( 1.175, 2 ), hero.speed(), 1e-3 );

		Buff.affect( hero, MagicImmune.class, 5f );
		// While MagicImmune is on, getBonus reports 0; the buff is detached before the remaining
		// checks.
		assertEquals( 0, Ring.getBonus( hero, RingOfHaste.Haste.class ) );
		Buff.detach( hero, MagicImmune.class );

		TestGame.step( 4 );
		// doUnequip returns true, the speed returns to base and the ring goes back to the
		// backpack.
		assertTrue( ring.doUnequip( hero, true, false ) );
		assertEquals( base, hero.speed(), 1e-3 );
		assertTrue( hero.belongings.backpack.contains( ring ) );
	}

	@Test
	public void aCursedRingWorksAgainstTheWearerAndStaysOn() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		int ht = hero.HT;
		RingOfMight ring = new RingOfMight();
		ring.level( -2 );
		ring.cursed = true;
		ring.collect();
		ring.execute( hero, "EQUIP" );
		// Level -2 gives a bonus of -2 and brings HT below its starting value.
		assertEquals( -2, Ring.getBonus( hero, RingOfMight.Might.class ) );
		assertTrue( hero.HT < ht );
		TestGame.step( 4 );
		// Being cursed, the ring refuses doUnequip and stays equipped.
		assertFalse( ring.doUnequip( hero, true, false ) );
		assertTrue( ring.isEquipped( hero ) );
	}
}
