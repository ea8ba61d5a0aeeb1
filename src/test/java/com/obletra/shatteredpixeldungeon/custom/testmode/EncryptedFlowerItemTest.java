/*
 * Checks the flower item that a test-mode mage run carries: each refresh shows a glyph index
 * different from the last, in the range 0 to 14, and its name never contains glyph 5. A second
 * test draws 2000 weighted glyph indices from a seeded generator.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.watabou.utils.Random;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class EncryptedFlowerItemTest {

	/**
	 * Resets the test-items setting written in the first test.
	 */
	@After
	public void off() {
		TestHubTest.testItems( false );
	}

	@Test
	public void refreshAlwaysShowsAnotherGlyphAndWritesOnlyActiveGlyphs() {
		TestHubTest.testItems( true );
		TestGame.newGame( HeroClass.MAGE );
		EncryptedFlowerItem flower = Dungeon.hero.belongings.getItem( EncryptedFlowerItem.class );
		assertNotNull( flower );
		assertTrue( flower.actions( Dungeon.hero ).contains( "REFRESH" ) );
		for (int i = 0; i < 30; i++) {
			int before = flower.glyphIndex();
			flower.execute( Dungeon.hero, "REFRESH" );
			// Each of 30 refreshes must change the index, so two equal glyphs in a row fail the
			// test.
			assertNotEquals( before, flower.glyphIndex() );
			// The item's image is set to the glyph index itself.
			assertEquals( flower.glyphIndex(), flower.image );
			assertTrue( flower.glyphIndex() >= 0 && flower.glyphIndex() < 15 );
			// glyph 5 is never written; glyphs are single characters between spaces
			assertTrue( flower.name().matches( "[0-46-9A-E]( [0-46-9A-E])+" ) );
		}
	}

	@Test
	public void weightedGlyphsNeverPickFive() {
		int[] seen = new int[15];
		// A fixed seed makes the 2000 draws repeatable; the generator is popped again so the
		// global random state is restored.
		Random.pushGenerator( 11 );
		for (int i = 0; i < 2000; i++) seen[EncryptedFlowerItem.randomWeightedGlyphIndex()]++;
		Random.popGenerator();
		assertEquals( 0, seen[5] );
		// More than half of the draws must land on the three highest indices, 12 to 14.
		assertTrue( seen[12] + seen[13] + seen[14] > 1000 );
	}
}
