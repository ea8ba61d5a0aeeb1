/*
 * Tests a wand's charge as game turns pass and a zap made with no charges, by reading the wand's
 * and the hero's fields afterwards. Each test starts a new mage game, puts a new wand in the pack
 * and sets curCharges by hand, so every count starts from a known value.
 */
package com.obletra.shatteredpixeldungeon.items.wands;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.WandOfGravity;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinketTest.passTurns;
import static org.junit.Assert.*;

public class WandTest {

	@Test
	public void aCarriedWandRegainsChargesOverTurnsButNotWhenMagicImmune() {
		TestGame.newGame( HeroClass.MAGE );
		Hero hero = Dungeon.hero;
		WandOfGravity wand = new WandOfGravity();
		wand.collect();
		// Setting the charges to zero after collect means the counts below start from an empty
		// wand, whatever charge it was made with.
		wand.curCharges = 0;
		passTurns( 6 );
		assertEquals( 0, wand.curCharges );
		// After 6 turns there is still no charge, and after 14 turns in all there is exactly one,
		// so one charge takes more than 6 turns and at most 14.
		passTurns( 8 );
		assertEquals( 1, wand.curCharges );

		wand.curCharges = 0;
		// The buff lasts 40 turns, longer than the 15 passed next. Those 15 turns are more than
		// the 14 that gave a charge above.
		Buff.affect( hero, MagicImmune.class, 40f );
		passTurns( 15 );
		assertEquals( 0, wand.curCharges );
	}

	@Test
	public void anEmptyWandFizzlesWithoutSpendingTime() {
		TestGame.newGame( HeroClass.MAGE );
		Hero hero = Dungeon.hero;
		WandOfGravity wand = new WandOfGravity();
		wand.collect();
		wand.curCharges = 0;
		// Keeps the last passable orthogonal neighbour of the hero, and stays -1 only if there is
		// none.
		int target = -1;
		for (int d : PathFinder.NEIGHBOURS4) {
			if (Dungeon.level.passable[hero.pos + d]) target = hero.pos + d;
		}
		// The cooldown is read before the zap, so an unchanged value shows the fizzle spent no
		// time.
		float now = hero.cooldown();
		wand.execute( hero, Wand.AC_ZAP );
		GameScene.cellSelector.select( target );
		assertTrue( hero.ready );
		assertEquals( now, hero.cooldown(), 0.001f );
		// No gravity field on the level shows the empty zap did not go off.
		assertNull( Dungeon.level.blobs.get( com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.MagneticField.Gravity.class ) );
	}
}
