package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.BossesTest;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.DanmakuMerchant;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestHubTest;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.custom.testmode.WndTestHub;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.DanmakuTestTool;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.LazyTest;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.LineSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.TailHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.UTurnEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.ItemButton;
import com.obletra.shatteredpixeldungeon.ui.ToolbarTest;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.obletra.shatteredpixeldungeon.windows.WndDanmakuMerchant;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;

import org.junit.Test;

import java.util.ArrayList;

import static com.obletra.shatteredpixeldungeon.custom.testmode.TestHubTest.testItems;
import static com.obletra.shatteredpixeldungeon.custom.testmode.TestToolWindowsTest.tapLabel;
import static com.obletra.shatteredpixeldungeon.items.traits.InnateTraitsTest.ratAt;
import static com.obletra.shatteredpixeldungeon.levels.LastShopLevelTest.talkTo;
import static com.obletra.shatteredpixeldungeon.scenes.ExamineCellTest.shows;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.pressBack;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.takeStairs;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.tapCell;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.walkToStraightWay;
import static com.obletra.shatteredpixeldungeon.windows.WndBagTest.openTestHub;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.find;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static com.obletra.shatteredpixeldungeon.windows.WndUseItemTest.slotOf;
import static org.junit.Assert.*;

public class DanmakuDeckUITest {

	static <T> T onScene( Class<T> cls ) {
		for (Gizmo g : Game.scene().membersSnapshot()) {
			if (cls.isInstance( g )) return cls.cast( g );
		}
		return null;
	}

	static DanmakuDeckUI tag() {
		return onScene( DanmakuDeckUI.class );
	}

	static boolean previewDrawn() {
		for (Gizmo g : onScene( DanmakuCircuitPreview.class ).membersSnapshot()) {
			if (g.visible) return true;
		}
		return false;
	}

	// the pact's tag is on the game screen: hidden without a pact, shown once the hero signs one
	// (as the danmaku merchant grants it)
	@Test
	public void deckTagFollowsThePact() {
		TestGame.newGame( HeroClass.WARRIOR );
		TestGame.step( 1 );
		assertFalse( tag().visible );

		Buff.affect( Dungeon.hero, DanmakuPactBuff.class );
		TestGame.step( 1 );
		assertTrue( tag().visible );
	}

	// with a card slotted and the hero standing still, the path of the next card is drawn on the
	// level; the eye button beside the pact's tag turns that preview off
	@Test
	public void previewButtonHidesTheCardPath() {
		TestGame.newGame( HeroClass.WARRIOR );
		SPDSettings.danmakuPreview( true );
		DanmakuPactBuff pact = Buff.affect( Dungeon.hero, DanmakuPactBuff.class );
		pact.slots[0] = new LineSpellCard();
		TestGame.step( 60 );
		assertTrue( previewDrawn() );

		DanmakuPreviewToggle eye = onScene( DanmakuPreviewToggle.class );
		assertTrue( eye.visible );
		eye.onClick();
		TestGame.step( 2 );
		assertFalse( SPDSettings.danmakuPreview() );
		assertFalse( previewDrawn() );
	}

	// the pact window's sockets as laid out: the bullets', then each junction's hook and effector
	static ArrayList<ItemButton> sockets() {
		return TestHubTest.find( find( Game.scene(), WndDanmakuPact.class ).circuitGroup, ItemButton.class, new ArrayList<>() );
	}

	// a tap on the merchant window's button that shows the label
	static void tapMerchant( String label ) {
		for (Gizmo g : find( Game.scene(), WndDanmakuMerchant.class ).membersSnapshot()) {
			if (g instanceof Button && shows( (Button) g, label )) {
				tap( (Button) g );
				return;
			}
		}
		fail( "no button " + label );
	}

	// a Line card, a Tail hook and the U-turn put in the first sockets by the pact window (a long
	// press on the deck button) and the bag; aimed at a rat ahead, the tap on the deck button hits
	// it and the turned shot flies back past the hero to the rat behind him
	@Test
	public void uTurnedShotFliesPastTheHero() {
		testItems( true );
		try {
			TestGame.newGame( HeroClass.WARRIOR );
			// the lazy tester's 1000 gold pays the pact
			openTestHub();
			tapLabel( Messages.get( WndTestHub.class, "tab_1" ) );
			tapLabel( Messages.get( WndTestHub.class, "e_lazy" ) );
			tapLabel( Messages.get( LazyTest.class, "opt_gold" ) );
			openTestHub();
			tapLabel( Messages.get( WndTestHub.class, "e_danmaku" ) );
			// the tool's kinds come first, then their cards: a Line (4), a Tail (0), the U-turn (3)
			ArrayList<TestUi.SlotBtn> btns = TestHubTest.find( find( Game.scene(), DanmakuTestTool.SettingsWindow.class ),
					TestUi.SlotBtn.class, new ArrayList<>() );
			int[][] picks = { {0, 4}, {1, 0}, {2, 3} };
			for (int[] pick : picks) {
				tap( btns.get( pick[0] ) );
				tap( btns.get( 4 + pick[1] ) );
				tapLabel( Messages.get( DanmakuTestTool.SettingsWindow.class, "create_button" ) );
			}
			pressBack();
			// signed at the danmaku merchant of the shop level, on his window's pact tab
			takeStairs( Dungeon.level.exit() );
			BossesTest.descendTo( 21, false );
			talkTo( BossesTest.find( DanmakuMerchant.class ) );
			tapMerchant( DanmakuText.get( "m_tab_pact" ) );
			tapMerchant( DanmakuText.get( "m_sign_btn" ) );
			pressBack();
			Item[] cards = { Dungeon.hero.belongings.getItem( LineSpellCard.class ),
					Dungeon.hero.belongings.getItem( TailHookCard.class ),
					Dungeon.hero.belongings.getItem( UTurnEffectorCard.class ) };
			int[] socket = { 0, 3, 4 };
			for (int i = 0; i < 3; i++) {
				ToolbarTest.longPress( tag() );
				tap( sockets().get( socket[i] ) );
				tap( slotOf( find( Game.scene(), WndBag.class ), cards[i] ) );
				pressBack();
			}
			int step = walkToStraightWay( 2, 3 );
			Rat ahead = ratAt( Dungeon.hero.pos + 3 * step );
			Rat behind = ratAt( Dungeon.hero.pos - 2 * step );
			// a double tap on the deck button aims at the tapped cell, a single tap fires
			tap( tag() );
			tap( tag() );
			tapCell( ahead.pos );
			tap( tag() );
			TestGame.step( 200 );
			assertTrue( ahead.HP < ahead.HT );
			assertTrue( behind.HP < behind.HT );
		} finally {
			testItems( false );
		}
	}
}
