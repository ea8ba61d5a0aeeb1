package com.obletra.shatteredpixeldungeon.items.trinket_u;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.CloverFX;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.LiquidBag;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.LuckyFourLeafClover;
import com.obletra.shatteredpixeldungeon.ui.MultiMethodButton;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinketTest.ratNextToHero;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.pressCell;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.takeStairs;
import static com.obletra.shatteredpixeldungeon.ui.ToolbarTest.useFromBackpack;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.find;
import static org.junit.Assert.*;

// The active trinkets' button and the four-leaf clover's effect, reached by taps.
public class TrinketButtonAndCloverTest {

	// whether the trinkets' button is on the scene with the text in one of its corners
	static boolean buttonShows( String text ) {
		TestGame.step( 1 );
		MultiMethodButton b = EquipTrinket.globalTrinketButton;
		if (b == null || b.parent != Game.scene()) return false;
		for (Gizmo g : b.membersSnapshot()) {
			if (g instanceof BitmapText && g.visible && text.equals( ((BitmapText) g).text() )) return true;
		}
		return false;
	}

	// a trinket with an active ability, put on from the backpack: its button shows the trinket's
	// status, and it is there again on the next floor
	@Test
	public void theTrinketButtonShowsItsStatusOnEveryFloor() {
		TestGame.newGame( HeroClass.WARRIOR );
		LiquidBag bag = new LiquidBag();
		bag.collect();
		useFromBackpack( bag, EquipableItem.AC_EQUIP );
		assertTrue( buttonShows( bag.status() ) );

		takeStairs( Dungeon.level.exit() );
		assertEquals( 1, Dungeon.depth );
		assertTrue( buttonShows( bag.status() ) );
	}

	// rats with a loot chance killed by taps: when the clover's second roll wins the loot, the
	// clover pops over it
	@Test
	public void theCloverShowsOverTheLootItWins() {
		TestGame.newGame( HeroClass.WARRIOR );
		LuckyFourLeafClover clover = new LuckyFourLeafClover();
		clover.collect();
		useFromBackpack( clover, EquipableItem.AC_EQUIP );
		boolean shown = false;
		for (int i = 0; i < 20 && !shown; i++) {
			Rat rat = ratNextToHero();
			rat.loot = Generator.Category.WEAPON;
			rat.lootChance = 0.5f;
			rat.HP = 1;
			// a tap on the rat, then frames until the hero is ready again; the effect is short
			for (int taps = 0; taps < 10 && rat.isAlive(); taps++) {
				pressCell( rat.pos );
				for (int f = 0; f < 600 && (f < 60 || !Dungeon.hero.ready); f++) {
					TestGame.step( 1 );
					shown |= find( Game.scene(), CloverFX.class ) != null;
				}
			}
			assertFalse( rat.isAlive() );
		}
		assertTrue( shown );
	}
}
