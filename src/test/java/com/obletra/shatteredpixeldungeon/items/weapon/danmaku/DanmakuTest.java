/*
 * Tests the danmaku pact. The tests put the pact buff on the hero directly, place cards by writing
 * into its slots array, and drive the preview, fire and removal calls and the contract's actions.
 * After firing they step frames and read the rat's HP and position and the card's cooldown.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.LineSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuPreviewTrace;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuContract;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import org.junit.Test;

import static org.junit.Assert.*;

/** The danmaku firing engine (preview and fire of a slotted card) and the pact's contract actions. */
public class DanmakuTest {

	/**
	 * Starts a new warrior game and puts the pact on the hero; the buff is returned so tests can
	 * fill its slots.
	 */
	private static DanmakuPactBuff signedPact() {
		TestGame.newGame( HeroClass.WARRIOR );
		//signing the contract at the merchant puts the pact on the hero
		return Buff.affect( Dungeon.hero, DanmakuPactBuff.class );
	}

	/**
	 * Finds the first cell in index order that is passable, empty, in the hero's view, at distance
	 * 3 and reached exactly by a projectile path from the hero. It places a 1000-HP rat there so
	 * repeated hits leave it alive, and throws if no cell fits.
	 */
	private static Rat ratThreeCellsAway() {
		Hero hero = Dungeon.hero;
		for (int c = 0; c < Dungeon.level.length(); c++) {
			if (Dungeon.level.passable[c] && Actor.findChar( c ) == null
					&& Dungeon.level.distance( hero.pos, c ) == 3 && Dungeon.level.heroFOV[c]
					&& new Ballistica( hero.pos, c, Ballistica.PROJECTILE ).collisionPos == c) {
				Rat rat = new Rat();
				rat.HP = rat.HT = 1000;
				rat.pos = c;
				GameScene.add( rat );
				return rat;
			}
		}
		throw new AssertionError( "no open cell three steps away" );
	}

	@Test
	public void slottedCardPreviewsItsPathAndFiresAtTheTarget() {
		DanmakuPactBuff pact = signedPact();
		Hero hero = Dungeon.hero;
		Rat rat = ratThreeCellsAway();
		// A new pact holds no card; filling slot 0 alone is enough for hasAnyDanmaku.
		assertFalse( pact.hasAnyDanmaku() );

		LineSpellCard card = new LineSpellCard();
		pact.slots[0] = card;
		assertTrue( pact.hasAnyDanmaku() );

		// The preview runs toward the rat's cell, and its first segment starts at the hero's cell.
		DanmakuPreviewTrace trace = pact.engine().simulate( rat.pos );
		assertFalse( trace.isEmpty() );
		assertEquals( hero.pos, trace.segs.get( 0 ).from );
		//a preview spends nothing
		assertEquals( 0, card.cooldown );

		pact.fire( rat.pos );
		// 120 frames let the shot cover the three cells and the hero's turn end before HP,
		// cooldown and readiness are read.
		TestGame.step( 120 );
		assertTrue( rat.HP < rat.HT );
		assertTrue( card.cooldown > 0 );
		assertTrue( hero.ready );
	}

	//an impact-mutated shot knocks the struck foe away from the hero, not toward him
	@Test
	public void impactShotPushesTheTargetAway() {
		DanmakuPactBuff pact = signedPact();
		Rat rat = ratThreeCellsAway();
		pact.slots[0] = new LineSpellCard();
		// The mutation is keyed by slot index, so key 0 applies it to the card in slot 0.
		pact.mutatedSlots.put( 0, DanmakuPactBuff.MutationType.IMPACT );

		pact.fire( rat.pos );
		TestGame.step( 120 );
		// The rat started at distance 3, so any larger distance means it was pushed away from the
		// hero.
		assertTrue( Dungeon.level.distance( Dungeon.hero.pos, rat.pos ) > 3 );
	}

	@Test
	public void contractOffersPactAndJournalOnlyOnceSigned() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		DanmakuContract contract = new DanmakuContract();
		contract.collect();
		// Without the pact, the contract does not offer PACT.
		assertFalse( contract.actions( hero ).contains( "PACT" ) );

		DanmakuPactBuff pact = Buff.affect( hero, DanmakuPactBuff.class );
		assertTrue( contract.actions( hero ).contains( "PACT" ) );
		assertTrue( contract.actions( hero ).contains( "JOURNAL" ) );

		contract.execute( hero, "PACT" );
		TestGame.step( 2 );
		// Two frames after PACT runs, a window is showing.
		assertTrue( GameScene.showingWindow() );
	}

	@Test
	public void removingASlottedCardReturnsItToThePack() {
		DanmakuPactBuff pact = signedPact();
		LineSpellCard card = new LineSpellCard();
		pact.slots[1] = card;
		// The prepared index points at empty slot 0, and validation moves it to slot 1, the only
		// filled slot.
		pact.preparedIndex = 0;
		pact.validatePreparedIndex();
		assertEquals( 1, pact.preparedIndex );

		// Removal reports true, empties the slot and puts the card back in the backpack. With no
		// card left, the prepared index returns to 0.
		assertTrue( pact.removeSlotCard( 1 ) );
		assertNull( pact.slots[1] );
		assertTrue( Dungeon.hero.belongings.backpack.contains( card ) );
		assertFalse( pact.hasAnyDanmaku() );
		assertEquals( 0, pact.preparedIndex );
	}
}
