/*
 * Tests scroll reading in a fresh warrior game. It covers upgrading and transmuting a chosen item,
 * blindness stopping a read, an exotic scroll identifying its regular kind, rage sparing mirror
 * images, and rune knowledge surviving a save. Scrolls that need a target open a WndBag;
 * openSelector steps the game once and returns the selector of the first bag window that still
 * exists. The tests then call onSelect on it as the player would.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.buffs.Amok;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfForesight;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import org.junit.Test;

import static org.junit.Assert.*;

public class ScrollTest {

	/**
	 * Runs one game step before searching, and skips any bag window whose exists flag is false;
	 * the test fails if none is found.
	 */
	static WndBag.ItemSelector openSelector() {
		TestGame.step( 1 );
		for (Gizmo g : Game.scene().membersSnapshot()) {
			if (g instanceof WndBag && g.exists) return ((WndBag) g).selector();
		}
		throw new AssertionError( "no bag window" );
	}

	@Test
	public void readingUpgradeRaisesTheChosenItemAndIdentifiesTheScroll() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		Item weapon = hero.belongings.weapon();
		int level = weapon.level();
		ScrollOfUpgrade scroll = new ScrollOfUpgrade();
		scroll.quantity( 2 ).collect();
		assertFalse( scroll.isKnown() );

		scroll.execute( hero, Scroll.AC_READ );
		WndBag.ItemSelector selector = openSelector();
		// itemSelectable confirms that the weapon passes the scroll's filter before it is chosen.
		assertTrue( selector.itemSelectable( weapon ) );
		selector.onSelect( weapon );

		// Upgrading raises the level by exactly one, identifies the scroll and spends one of the
		// 2.
		assertEquals( level + 1, weapon.level() );
		assertTrue( scroll.isKnown() );
		assertEquals( 1, scroll.quantity() );
	}

	//a +0 weapon and armor stay +0 and free of curses however the new kind was rolled
	@Test
	public void transmutationKeepsTheLevelAndLeavesNoCurse() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		// A fixed seed of 3 makes the 10 rounds of rolls repeatable; popGenerator in finally
		// restores the previous generator even when an assertion fails.
		Random.pushGenerator( 3 );
		try {
			// Each round reads two scrolls, one on the weapon and then one on the armor, and
			// fetches the equipped item afresh each time so the current one is chosen.
			for (int i = 0; i < 10; i++) {
				for (boolean armor : new boolean[]{ false, true }) {
					new ScrollOfTransmutation().collect();
					// The scroll is fetched from the pack with getItem rather than kept from its
					// constructor.
					hero.belongings.getItem( ScrollOfTransmutation.class ).execute( hero, Scroll.AC_READ );
					openSelector().onSelect( armor ? hero.belongings.armor() : hero.belongings.weapon() );
				}
				Weapon weapon = (Weapon) hero.belongings.weapon();
				Armor armor = hero.belongings.armor();
				assertEquals( 0, weapon.level() );
				assertFalse( weapon.hasCurseEnchant() );
				assertEquals( 0, armor.level() );
				assertFalse( armor.hasCurseGlyph() );
			}
		} finally {
			Random.popGenerator();
		}
	}

	@Test
	public void aBlindHeroCannotRead() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		ScrollOfUpgrade scroll = new ScrollOfUpgrade();
		scroll.collect();
		// Blindness lasts 5 turns; reading during it leaves the scroll in the pack and
		// unidentified.
		Buff.affect( hero, Blindness.class, 5f );

		scroll.execute( hero, Scroll.AC_READ );

		assertTrue( hero.belongings.backpack.contains( scroll ) );
		assertFalse( scroll.isKnown() );
	}

	@Test
	public void readingAnExoticScrollIdentifiesItsRegularKind() {
		TestGame.newGame( HeroClass.WARRIOR );
		ScrollOfForesight foresight = new ScrollOfForesight();
		foresight.collect();
		assertFalse( foresight.isKnown() );

		foresight.execute( Dungeon.hero, Scroll.AC_READ );

		// Reading foresight identifies ScrollOfMagicMapping, and the foresight scroll itself is
		// consumed.
		assertTrue( new ScrollOfMagicMapping().isKnown() );
		assertFalse( Dungeon.hero.belongings.backpack.contains( foresight ) );
	}

	//the reader's own mirror images are not driven amok by his roar of rage
	@Test
	public void rageLeavesTheReadersImagesCalm() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		ScrollOfMirrorImage images = new ScrollOfMirrorImage();
		images.collect();
		images.execute( hero, Scroll.AC_READ );
		// 60 steps pass after the mirror image scroll before rage is read.
		TestGame.step( 60 );
		ScrollOfRage rage = new ScrollOfRage();
		rage.collect();
		rage.execute( hero, Scroll.AC_READ );

		// Counting the images seen makes sure at least one exists, so the Amok check cannot pass
		// on an empty loop.
		int seen = 0;
		for (Mob mob : Dungeon.level.mobs) {
			if (mob instanceof ScrollOfMirrorImage.MirrorImage) {
				seen++;
				assertNull( mob.buff( Amok.class ) );
			}
		}
		assertTrue( seen > 0 );
	}

	@Test
	public void runeKnowledgeIsKeptInTheSave() {
		TestGame.newGame( HeroClass.WARRIOR );
		// The image is read before identifying; initLabels clears the knowledge, and restore must
		// bring back both the knowledge and this same image.
		int image = new ScrollOfUpgrade().image;
		new ScrollOfUpgrade().identify();
		Bundle bundle = new Bundle();
		Scroll.save( bundle );
		Scroll.initLabels();
		assertFalse( new ScrollOfUpgrade().isKnown() );
		Scroll.restore( bundle );
		assertTrue( new ScrollOfUpgrade().isKnown() );
		assertEquals( image, new ScrollOfUpgrade().image );
	}
}
