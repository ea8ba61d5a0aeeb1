package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Revolver;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.BasicBullet;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.windows.WndInfoBuff;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.StartPathTest;
import com.obletra.shatteredpixeldungeon.windows.WndUITheme;
import com.watabou.noosa.Game;
import com.watabou.noosa.Scene;

import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.find;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static org.junit.Assert.*;

public class HudTest {

	static class CountingAction implements ActionIndicator.Action {
		int done;
		final int priority;
		CountingAction( int priority ) { this.priority = priority; }
		@Override public String actionName() { return "act"; }
		@Override public int indicatorColor() { return 0x336699; }
		@Override public void doAction() { done++; }
		@Override public int actionPriority() { return priority; }
	}

	// an action set by the game shows a button in the HUD; a tap on it runs the action, a
	// lower priority action does not replace it, and clearing it takes the button away; the
	// button comes back in the scene made after a level change
	@Test
	public void actionButtonRunsTheAction() {
		TestGame.newGame( HeroClass.WARRIOR );
		CountingAction a = new CountingAction( 5 );
		ActionIndicator.setAction( a );
		ActionIndicator.setAction( new CountingAction( 1 ) );
		assertSame( a, ActionIndicator.action );
		TestGame.step( 1 );
		ActionIndicator button = find( Game.scene(), ActionIndicator.class );
		assertNotNull( button );
		tap( button );
		assertEquals( 1, a.done );

		Game.resetScene();
		TestGame.stepUntil( GameScene.class, 5 );
		TestGame.step( 1 );
		button = find( Game.scene(), ActionIndicator.class );
		assertNotNull( button );

		ActionIndicator.clearAction( a );
		assertNull( ActionIndicator.action );
		assertNull( find( Game.scene(), ActionIndicator.class ) );
	}

	// picking a theme card stores the theme, rebuilds the scene and recolours the titles
	@Test
	public void pickingAThemeRecolours() {
		TestGame.newGame( HeroClass.WARRIOR );
		SPDSettings.uiTheme( UITheme.MONOCHROME.id );
		UITheme.apply();
		GameScene.show( new WndUITheme() );
		TestGame.step( 1 );
		Scene before = Game.scene();
		WndUITheme.ThemeCard celestial = findCard( before, UITheme.CELESTIAL.id );
		tap( celestial );
		TestGame.step( 2 );
		assertEquals( UITheme.CELESTIAL.id, SPDSettings.uiTheme() );
		assertNotSame( before, Game.scene() );
		assertEquals( UITheme.CELESTIAL.titleColor, Window.TITLE_COLOR );
		SPDSettings.uiTheme( UITheme.MONOCHROME.id );
		UITheme.apply();
	}

	private static WndUITheme.ThemeCard findCard( com.watabou.noosa.Group g, int index ) {
		int[] n = {0};
		return findCard( g, index, n );
	}

	private static WndUITheme.ThemeCard findCard( com.watabou.noosa.Group g, int index, int[] n ) {
		for (com.watabou.noosa.Gizmo gz : g.membersSnapshot()) {
			if (gz instanceof WndUITheme.ThemeCard && n[0]++ == index) return (WndUITheme.ThemeCard) gz;
			if (gz instanceof com.watabou.noosa.Group) {
				WndUITheme.ThemeCard c = findCard( (com.watabou.noosa.Group) gz, index, n );
				if (c != null) return c;
			}
		}
		return null;
	}

	// a buff of the hero shows a button in the status pane's buff bar; a tap on it opens the
	// buff's info window, and the button goes when the buff does
	@Test
	public void buffButtonOpensItsInfo() {
		TestGame.newGame( HeroClass.WARRIOR );
		BuffIndicator bar = find( find( Game.scene(), StatusPane.class ), BuffIndicator.class );
		int shown = bar.membersSnapshot().size();
		Wet wet = Buff.affect( Dungeon.hero, Wet.class );
		TestGame.step( 2 );
		IconButton btn = find( bar, IconButton.class );
		assertNotNull( btn );
		tap( btn );
		assertNotNull( find( Game.scene(), WndInfoBuff.class ) );
		wet.detach();
		TestGame.step( 2 );
		assertEquals( shown, bar.membersSnapshot().size() );
	}

	// HUD: once the hero attacked a mob, the attack button shows it; a tap on the button makes
	// the hero attack it again, and the button goes when the mob dies
	@Test
	public void attackButtonAttacksTheLastTarget() {
		TestGame.newGame( HeroClass.WARRIOR );
		int cell = -1;
		for (int n : PathFinder.NEIGHBOURS8) {
			int c = Dungeon.hero.pos + n;
			if (Dungeon.level.passable[c] && Actor.findChar( c ) == null) { cell = c; break; }
		}
		Rat rat = new Rat();
		rat.pos = cell;
		GameScene.add( rat );
		rat.HP = rat.HT = 1000;
		rat.paralysed = 100;
		assertNull( find( Game.scene(), AttackIndicator.class ) );

		Random.pushGenerator( 3 );
		act( () -> GameScene.defaultCellListener.onSelect( rat.pos ) );
		AttackIndicator button = find( Game.scene(), AttackIndicator.class );
		assertNotNull( button );
		assertSame( rat, AttackIndicator.target() );

		int hp = rat.HP;
		act( () -> tap( button ) );
		Random.popGenerator();
		assertTrue( rat.HP < hp );

		rat.die( Dungeon.hero );
		TestGame.step( 2 );
		assertNull( find( Game.scene(), AttackIndicator.class ) );
	}

	// runs a hero action and the turns until the hero is ready again
	private static void act( Runnable start ) {
		for (int f = 0; f < 600 && !Dungeon.hero.ready; f++) TestGame.step( 1 );
		start.run();
		TestGame.step( 1 );
		for (int f = 0; f < 600 && !Dungeon.hero.ready; f++) TestGame.step( 1 );
	}

	// the firearm button of the game scene shows itself while a gun is equipped and an enemy
	// is in view; a tap with an empty magazine reloads the gun
	@Test
	public void firearmButtonShowsAndReloads() {
		TestGame.newGame( HeroClass.WARRIOR );
		Dungeon.hero.STR = 20;
		Revolver gun = new Revolver();
		gun.collect();
		gun.execute( Dungeon.hero, EquipableItem.AC_EQUIP );
		new BasicBullet().quantity( 20 ).collect();
		act( () -> {} );
		FirearmIndicator tag = find( Game.scene(), FirearmIndicator.class );
		assertFalse( tag.visible );

		Rat rat = new Rat();
		rat.pos = Dungeon.hero.pos + 2;
		for (int n : PathFinder.NEIGHBOURS8) {
			int c = Dungeon.hero.pos + 2 * n;
			if (c >= 0 && c < Dungeon.level.length() && Dungeon.level.passable[c] && Actor.findChar( c ) == null
					&& Dungeon.level.heroFOV[c]) { rat.pos = c; break; }
		}
		GameScene.add( rat );
		rat.paralysed = 100;
		// a turn passes (a tap on the hero's own cell): the hero sees the rat
		StartPathTest.tapCell( Dungeon.hero.pos );
		assertTrue( tag.visible );
		assertEquals( 0, gun.ammunition );
		act( () -> tap( tag ) );
		assertTrue( gun.ammunition > 0 );
	}
}
