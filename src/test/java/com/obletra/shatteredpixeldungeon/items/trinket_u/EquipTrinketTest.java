/*
 * Tests trinkets worn by a fresh warrior. The camera blinds a chosen target and then cools down,
 * the left monocle turns damage dealt into gold, and equipping past three slots asks which trinket
 * to replace. ratNextToHero places a rat on the first free passable cell around the hero.
 * passTurns moves time on by resting and stepping.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.Camera;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.DriedSnake;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.FeatherHat;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.LeftMonocle;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.OrigamiBoat;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.utils.PathFinder;
import org.junit.Test;

import static org.junit.Assert.*;

public class EquipTrinketTest {

	/**
	 * Checks the eight neighbours in PathFinder order and puts a new rat on the first passable,
	 * empty one; the test fails if all eight are blocked.
	 */
	static Rat ratNextToHero() {
		Hero hero = Dungeon.hero;
		for (int d : PathFinder.NEIGHBOURS8) {
			int c = hero.pos + d;
			if (Dungeon.level.passable[c] && Actor.findChar( c ) == null) {
				Rat rat = new Rat();
				rat.pos = c;
				GameScene.add( rat );
				return rat;
			}
		}
		throw new AssertionError( "no free cell next to the hero" );
	}

	/**
	 * Each of the n rounds rests the hero and then runs two game steps.
	 */
	public static void passTurns( int n ) {
		for (int i = 0; i < n; i++) {
			Dungeon.hero.rest( false );
			TestGame.step( 2 );
		}
	}

	@Test
	public void cameraBlindsTheAreaThenCoolsDown() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		Camera camera = new Camera();
		camera.collect();
		camera.execute( hero, "EQUIP" );
		assertTrue( hero.belongings.equippedTrinkets.contains( camera ) );

		Rat rat = ratNextToHero();
		// The active ability opens a cell target; selecting the rat's cell blinds it and sets the
		// cooldown to 10.
		camera.executeActiveAbility( hero );
		GameScene.cellSelector.select( rat.pos );
		assertNotNull( rat.buff( Blindness.class ) );
		assertEquals( 10, camera.cooldown );

		// on cooldown the ability does not open a target
		camera.executeActiveAbility( hero );
		// While the cooldown runs, the ability leaves the cell selector on its default listener,
		// so no target is asked for.
		assertSame( GameScene.defaultCellListener, GameScene.cellSelector.listener );
		passTurns( 4 );
		// After four rest rounds the cooldown has dropped below 10 but has not reached 0.
		assertTrue( "cooldown " + camera.cooldown, camera.cooldown < 10 && camera.cooldown > 0 );
	}

	@Test
	public void leftMonocleTurnsDamageIntoGold() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		LeftMonocle monocle = new LeftMonocle();
		monocle.collect();
		monocle.execute( hero, "EQUIP" );
		Rat rat = ratNextToHero();
		int gold = Dungeon.gold;
		int hp = rat.HP;
		// Attacks may miss, so the hero makes up to 20 attacks until the rat's HP drops.
		for (int i = 0; i < 20 && rat.HP == hp; i++) hero.attack( rat );
		assertTrue( rat.HP < hp );
		// Gold rises by the damage dealt, which is the starting HP minus the remaining HP floored
		// at 0; a rat taken from 8 HP down to 3 adds 5 gold.
		assertEquals( gold + hp - Math.max( 0, rat.HP ), Dungeon.gold );
	}

	@Test
	public void fullSlotsAskWhichTrinketToReplaceAndDuplicatesAreRefused() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		EquipTrinket[] worn = { new DriedSnake(), new FeatherHat(), new OrigamiBoat() };
		// The cap is 3 slots, filled by three different trinkets; a second DriedSnake is then
		// refused as a duplicate.
		assertEquals( 3, hero.belongings.trinketSlotCap() );
		for (EquipTrinket t : worn) {
			t.collect();
			assertTrue( t.doEquip( hero ) );
		}
		DriedSnake twin = new DriedSnake();
		twin.collect();
		assertFalse( twin.doEquip( hero ) );

		LeftMonocle monocle = new LeftMonocle();
		monocle.collect();
		// A fourth, different trinket is not equipped at once: doEquip returns false and a
		// WndOptions asks which worn trinket to replace.
		assertFalse( monocle.doEquip( hero ) );
		assertFalse( monocle.isEquipped( hero ) );
		WndOptions wnd = null;
		for (Gizmo g : Game.scene().membersSnapshot()) {
			if (g instanceof WndOptions) wnd = (WndOptions) g;
		}
		assertNotNull( wnd );
		TestGame.step( 2 );
		// Option 1 replaces worn[1], the FeatherHat, which goes back to the backpack while the
		// equipped count stays at 3.
		wnd.onSelect( 1 );
		assertTrue( monocle.isEquipped( hero ) );
		assertFalse( worn[1].isEquipped( hero ) );
		assertTrue( hero.belongings.backpack.contains( worn[1] ) );
		assertEquals( 3, hero.belongings.equippedTrinkets.size() );
	}
}
