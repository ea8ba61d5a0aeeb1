package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.custom.testmode.EncryptedFlowerItem;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestBag;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.scenes.StartPathTest;
import com.watabou.noosa.Game;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.custom.testmode.TestHubTest.testItems;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.find;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static com.obletra.shatteredpixeldungeon.windows.WndUseItemTest.slotOf;
import static org.junit.Assert.*;

// A test run whose test bag lacks a tool gets it back when the run is continued.
public class TestBagRefillTest {

	// a test tool dropped from the test bag's tab in the forest: the run, saved to the title and
	// continued, has it in its test bag again
	@Test
	public void aContinuedRunGetsTheMissingTestToolsBack() {
		testItems( true );
		try {
			TestGame.newGame( HeroClass.WARRIOR );
			// the game menu's way to the title opens once the hero has left the first floor
			StartPathTest.takeStairs( Dungeon.level.exit() );
			Hero hero = Dungeon.hero;
			EncryptedFlowerItem flower = hero.belongings.getItem( EncryptedFlowerItem.class );
			tap( slotOf( WndBagTest.openTestBag(), flower ) );
			tap( WndUseItemTest.button( find( Game.scene(), WndUseItem.class ), flower.actionName( Item.AC_DROP, hero ) ) );
			TestGame.step( 5 );
			assertNull( hero.belongings.getItem( EncryptedFlowerItem.class ) );

			StartPathTest.toTitleAndContinue();
			TestBag bag = Dungeon.hero.belongings.getItem( TestBag.class );
			assertTrue( bag.items.contains( Dungeon.hero.belongings.getItem( EncryptedFlowerItem.class ) ) );
		} finally {
			testItems( false );
		}
	}
}
