package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.items.TengusMask;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfEvasion;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.FeatherHat;
import com.obletra.shatteredpixeldungeon.windows.hero.TrinketSlot;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.TalentButton;
import com.obletra.shatteredpixeldungeon.ui.TalentsPane;
import com.obletra.shatteredpixeldungeon.ui.StatusPane;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Point;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.*;

public class WndHeroTest {

	// a finger taps the middle of the given component, as the player does
	public static void tap( Component c ) {
		Point p = c.camera().cameraToScreen( c.left() + c.width() / 2f, c.top() + c.height() / 2f );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.DOWN ) );
		TestGame.step( 1 );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.UP ) );
		TestGame.step( 1 );
	}

	// the button acts as if clicked, without a pointer
	public static void click( Button b ) {
		try {
			Method m = Button.class.getDeclaredMethod( "onClick" );
			m.setAccessible( true );
			m.invoke( b );
		} catch (ReflectiveOperationException e) {
			throw new AssertionError( e );
		}
	}

	// the first member of the given class below the group, depth first
	public static <T> T find( Group g, Class<T> cls ) {
		for (Gizmo gz : g.membersSnapshot()) {
			if (cls.isInstance( gz ) && gz.exists) return cls.cast( gz );
			if (gz instanceof Group) {
				T t = find( (Group) gz, cls );
				if (t != null) return t;
			}
		}
		return null;
	}

	static Button heroInfoButton() throws Exception {
		Field f = StatusPane.class.getDeclaredField( "heroInfo" );
		f.setAccessible( true );
		return (Button) f.get( find( Game.scene(), StatusPane.class ) );
	}

	// a tap on the hero portrait of the status pane opens the hero window with its five tabs;
	// a tap on a tab shows its page and hides the others
	@Test
	public void portraitOpensHeroWindowAndTabsSwitchPages() throws Exception {
		TestGame.newGame( HeroClass.WARRIOR );
		WndHero.lastIdx = 0;
		tap( heroInfoButton() );
		WndHero wnd = find( Game.scene(), WndHero.class );
		assertNotNull( wnd );
		assertEquals( 5, wnd.tabs.size() );
		assertTrue( WndHero.getStatsTab( wnd ).visible );

		tap( wnd.tabs.get( 2 ) );
		assertTrue( WndHero.getTalentsTab( wnd ).visible );
		assertFalse( WndHero.getStatsTab( wnd ).visible );
		assertEquals( 2, WndHero.lastIdx );

		// the window opens again on the last page
		wnd.hide();
		tap( heroInfoButton() );
		wnd = find( Game.scene(), WndHero.class );
		assertTrue( WndHero.getTalentsTab( wnd ).visible );
		WndHero.lastIdx = 0;
	}

	// each stat row of the paste tab starts at its base value and its signed steps add up to
	// the shown total; an equipped ring appears as a step of evasion
	@Test
	public void statRowsSumTheirSteps() {
		TestGame.newGame( HeroClass.WARRIOR );
		RingOfEvasion ring = new RingOfEvasion();
		ring.upgrade( 3 );
		ring.collect();
		assertTrue( ring.doEquip( Dungeon.hero ) );

		boolean ringSeen = false;
		for (HeroStatSummary.StatEntry e : HeroStatSummary.collectCore( Dungeon.hero )) {
			if (e.baseText == null || !e.totalText.matches( "-?\\d+" ) || !e.baseText.matches( "-?\\d+" )) continue;
			int sum = Integer.parseInt( e.baseText );
			for (HeroStatSummary.SourceTerm t : e.terms) {
				int amount = Integer.parseInt( t.amountText.replaceAll( "[^0-9]", "" ) );
				sum += t.positive ? amount : -amount;
				if (t.source.raw == ring) ringSeen = true;
			}
			assertEquals( e.label, Integer.parseInt( e.totalText ), sum );
		}
		assertTrue( ringSeen );
	}

	// with the points of a level-3 hero, a tap on a talent of the talents page and on the
	// upgrade button of its info window spends a point of tier 1; when the tier's points are
	// spent, the info window offers no upgrade
	@Test
	public void talentPointsAreSpentThroughTheTalentsPage() {
		TestGame.newGame( HeroClass.WARRIOR );
		Dungeon.hero.lvl = 3;
		assertEquals( 2, TalentsPane.pointsAvailable( Dungeon.hero, 1 ) );
		assertEquals( 0, TalentsPane.pointsAvailable( Dungeon.hero, 2 ) );
		WndHero.lastIdx = 2;
		GameScene.show( new WndHero() );
		TestGame.step( 1 );
		WndHero wnd = find( Game.scene(), WndHero.class );
		TalentButton btn = find( WndHero.getTalentsTab( wnd ), TalentButton.class );
		for (int i = 0; i < 3; i++) {
			tap( btn );
			WndInfoTalent info = find( Game.scene(), WndInfoTalent.class );
			RedButton upgrade = find( info, RedButton.class );
			if (i < 2) {
				assertNotNull( upgrade );
				tap( upgrade );
				assertNull( info.parent );
			} else {
				assertNull( upgrade );
				info.hide();
			}
		}
		int spent = 0;
		for (int p : Dungeon.hero.talents.get( 0 ).values()) spent += p;
		assertEquals( 2, spent );
		assertEquals( 0, TalentsPane.pointsAvailable( Dungeon.hero, 1 ) );
		WndHero.lastIdx = 0;
	}

	// the paste page shows the equipped trinkets in its trinket slots
	@Test
	public void pastePageShowsEquippedTrinkets() throws Exception {
		TestGame.newGame( HeroClass.WARRIOR );
		FeatherHat hat = new FeatherHat();
		hat.collect();
		assertTrue( hat.doEquip( Dungeon.hero ) );
		WndHero.lastIdx = 0;
		GameScene.show( new WndHero() );
		TestGame.step( 1 );
		WndHero wnd = find( Game.scene(), WndHero.class );
		tap( wnd.tabs.get( 1 ) );
		assertTrue( WndHero.getPasteTab( wnd ).visible );
		Field f = TrinketSlot.class.getDeclaredField( "trinket" );
		f.setAccessible( true );
		int shown = 0;
		for (Gizmo g : WndHero.getPasteTab( wnd ).membersSnapshot()) {
			if (g instanceof TrinketSlot && f.get( g ) == hat) shown++;
		}
		assertEquals( 1, shown );
		WndHero.lastIdx = 0;
	}

	// the mask's window: a tap on a subclass asks for confirmation, and "yes" makes the hero
	// that subclass and uses the mask up
	@Test
	public void maskWindowChoosesTheSubclassAfterConfirmation() {
		TestGame.newGame( HeroClass.WARRIOR );
		TengusMask mask = new TengusMask();
		mask.collect();
		mask.execute( Dungeon.hero, "WEAR" );
		TestGame.step( 1 );
		WndChooseSubclass wnd = find( Game.scene(), WndChooseSubclass.class );
		HeroSubClass sub = HeroClass.WARRIOR.subClasses()[0];
		RedButton btn = null;
		for (Gizmo g : wnd.membersSnapshot()) {
			if (g instanceof RedButton && sub.title().equals( ((RedButton) g).text() )) btn = (RedButton) g;
		}
		tap( btn );
		WndOptions confirm = find( Game.scene(), WndOptions.class );
		assertNotNull( confirm );
		assertEquals( HeroSubClass.NONE, Dungeon.hero.subClass );
		tap( find( confirm, RedButton.class ) );
		assertEquals( sub, Dungeon.hero.subClass );
		assertNull( wnd.parent );
		assertFalse( Dungeon.hero.belongings.contains( mask ) );
	}

	// the buffs page lists the hero's buffs that have an icon; a tap on a line opens that
	// buff's info
	@Test
	public void buffsPageOpensTheTappedBuff() {
		TestGame.newGame( HeroClass.WARRIOR );
		Buff.affect( Dungeon.hero, Wet.class );
		WndHero.lastIdx = 4;
		GameScene.show( new WndHero() );
		TestGame.step( 1 );
		WndHero wnd = find( Game.scene(), WndHero.class );
		assertTrue( WndHero.getBuffsTab( wnd ).visible );
		ScrollPane pane = find( WndHero.getBuffsTab( wnd ), ScrollPane.class );
		int lines = 0;
		for (Buff b : Dungeon.hero.buffs()) if (b.icon() != BuffIndicator.NONE) lines++;
		assertEquals( lines, pane.content().membersSnapshot().size() );
		Point p = wnd.camera.cameraToScreen( pane.left() + 5, pane.top() + 3 );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.DOWN ) );
		TestGame.step( 1 );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.UP ) );
		TestGame.step( 1 );
		assertNotNull( find( Game.scene(), WndInfoBuff.class ) );
		WndHero.lastIdx = 0;
	}
}
