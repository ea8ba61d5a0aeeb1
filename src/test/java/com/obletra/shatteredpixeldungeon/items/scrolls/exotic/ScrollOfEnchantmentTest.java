/*
 * Tests reading a scroll of enchantment and choosing the warrior's starting weapon through the bag
 * window. The weapon must end up with an enchantment, and an Enchanting effect must appear among
 * the hero sprite parent's members.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.effects.Enchanting;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;

import org.junit.Test;

import static org.junit.Assert.*;

public class ScrollOfEnchantmentTest {

	// the hero reads the scroll and picks his weapon: it gets an enchantment, and the weapon's
	// image rises glowing over him
	@Test
	public void chosenWeaponIsEnchantedAndShownOverTheHero() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		Weapon weapon = (Weapon) hero.belongings.weapon;
		ScrollOfEnchantment scroll = new ScrollOfEnchantment();
		scroll.collect();
		scroll.execute( hero, Scroll.AC_READ );
		// Every WndBag in the scene receives the weapon, not just the first, and no game step runs
		// between reading and this search.
		for (Gizmo g : Game.scene().membersSnapshot()) {
			if (g instanceof WndBag) ((WndBag) g).selector().onSelect( weapon );
		}
		assertNotNull( weapon.enchantment );

		boolean shown = false;
		// Any Enchanting among the members of the sprite's parent counts as shown.
		for (Gizmo g : hero.sprite.parent.membersSnapshot()) shown |= g instanceof Enchanting;
		assertTrue( shown );
	}
}
