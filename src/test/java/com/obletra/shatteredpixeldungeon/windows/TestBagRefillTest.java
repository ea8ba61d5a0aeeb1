package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.custom.testmode.EncryptedFlowerItem;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestBag;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.StartPathTest;
import com.obletra.shatteredpixeldungeon.scenes.TitleScene;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.pressBack;
import static com.obletra.shatteredpixeldungeon.ui.ToolbarTest.openBackpack;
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
		TestGame.settings().putBoolean( SPDSettings.KEY_TEST_ITEMS, true ).flush();
		try {
			TestGame.newGame( HeroClass.WARRIOR );
			// the game menu's way to the title opens once the hero has left the first floor
			StartPathTest.takeStairs( Dungeon.level.exit() );
			Hero hero = Dungeon.hero;
			EncryptedFlowerItem flower = hero.belongings.getItem( EncryptedFlowerItem.class );
			int tab = hero.belongings.getBags().indexOf( hero.belongings.getItem( TestBag.class ) );
			for (Gizmo g : openBackpack().membersSnapshot()) {
				if (g instanceof BagModernLayout.BagTabButton && ((BagModernLayout.BagTabButton) g).index == tab) {
					tap( (BagModernLayout.BagTabButton) g );
				}
			}
			tap( slotOf( find( Game.scene(), WndBag.class ), flower ) );
			tap( WndUseItemTest.button( find( Game.scene(), WndUseItem.class ), flower.actionName( Item.AC_DROP, hero ) ) );
			TestGame.step( 5 );
			assertNull( hero.belongings.getItem( EncryptedFlowerItem.class ) );

			pressBack();
			StartPathTest.tap( Messages.get( WndGame.class, "menu" ) );
			TestGame.stepUntil( TitleScene.class, 2 );
			StartPathTest.tap( Messages.get( TitleScene.class, "continue" ) );
			TestGame.stepUntil( GameScene.class, 20 );
			TestBag bag = Dungeon.hero.belongings.getItem( TestBag.class );
			assertTrue( bag.items.contains( Dungeon.hero.belongings.getItem( EncryptedFlowerItem.class ) ) );
		} finally {
			TestGame.settings().putBoolean( SPDSettings.KEY_TEST_ITEMS, false ).flush();
		}
	}
}
