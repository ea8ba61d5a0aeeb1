/*
 * Drives the hero through real taps and backpack use on freshly started games, and checks where
 * his steps land or what they spend. Both tests rely on helpers from other test classes: walkTo,
 * tapCell and walkToFreeLine move him by taps, useFromBackpack uses an item with a named action,
 * and find and tap press buttons in the open windows. Each test starts its own game with
 * TestGame.newGame, so the two share no state.
 */
package com.obletra.shatteredpixeldungeon.actors.hero;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.PhaseVectorBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ShadowWalk;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.TengusMask;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotionOfInvisibility;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingPocketWatch;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.windows.WndChooseSubclass;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.utils.PathFinder;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.tapCell;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.walkTo;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.walkToFreeLine;
import static com.obletra.shatteredpixeldungeon.ui.ToolbarTest.useFromBackpack;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.find;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static org.junit.Assert.*;

/** The hero's steps that his buffs and his foes' marks change, taken by taps. */
public class HeroStepsTest {

	// a shadow walk drunk from the backpack takes the hero into a wall beside him
	@Test
	public void aShadowWalkStepsIntoAWall() {
		TestGame.newGame( HeroClass.WARRIOR );
		Level level = Dungeon.level;
		// The distance map from the hero over passable cells marks each reachable cell.
		// Unreachable cells keep Integer.MAX_VALUE and are skipped below.
		PathFinder.buildDistanceMap( Dungeon.hero.pos, level.passable );
		int floor = -1, wall = -1;
		for (int c = 0; c < level.length(); c++) {
			// Only cells strictly closer than the floor cell found so far are kept. The scan
			// therefore ends on the nearest reachable, unoccupied cell that has a solid,
			// impassable wall inside the map in one of the four straight directions.
			if (PathFinder.distance[c] == Integer.MAX_VALUE || Actor.findChar( c ) != null
					|| (floor != -1 && PathFinder.distance[c] >= PathFinder.distance[floor])) continue;
			for (int n : PathFinder.NEIGHBOURS4) {
				if (level.solid[c + n] && !level.passable[c + n] && level.insideMap( c + n )) {
					floor = c;
					wall = c + n;
				}
			}
		}
		walkTo( floor );
		EnhancedPotionOfInvisibility potion = new EnhancedPotionOfInvisibility();
		// The potion is put into the backpack so useFromBackpack can drink it from there.
		potion.collect();
		useFromBackpack( potion, Potion.AC_DRINK );
		assertNotNull( Dungeon.hero.buff( ShadowWalk.class ) );

		// With ShadowWalk on, a tap on the wall cell must move the hero onto it.
		tapCell( wall );
		assertEquals( wall, Dungeon.hero.pos );
	}

	// a dust wanderer's watch marks a rat; his next step toward it spends a mark
	@Test
	public void aStepTowardAPhaseVectorMarkSpendsIt() {
		TestGame.newGame( HeroClass.EI_V );
		Hero hero = Dungeon.hero;
		TengusMask mask = new TengusMask();
		mask.collect();
		useFromBackpack( mask, "WEAR" );
		// Wearing the mask opens the subclass choice. Only the RedButton whose text equals the
		// dust wanderer's title is tapped.
		for (Gizmo g : find( Game.scene(), WndChooseSubclass.class ).membersSnapshot()) {
			if (g instanceof RedButton && HeroSubClass.DUST_WANDERER.title().equals( ((RedButton) g).text() )) tap( (RedButton) g );
		}
		// Taps the first RedButton found in the options window that the choice opens, confirming
		// the subclass.
		tap( find( find( Game.scene(), WndOptions.class ), RedButton.class ) );
		assertEquals( HeroSubClass.DUST_WANDERER, hero.subClass );
		// Up to 100 frames let the hero become ready again before the fixture is built.
		for (int i = 0; i < 100 && !hero.ready; i++) TestGame.step( 1 );

		// fixture: a sturdy rat, held still, three cells along a free line
		int d = walkToFreeLine( 4 );
		Rat rat = new Rat();
		// 500 HP keeps the rat alive through the watch hit and the step.
		rat.HP = rat.HT = 500;
		rat.pos = hero.pos + 3 * d;
		GameScene.add( rat );
		// Paralysis keeps rat.pos at three cells along d, so the later step along d moves the hero
		// toward it.
		rat.paralysed = 100;
		useFromBackpack( hero.belongings.getItem( ThrowingPocketWatch.class ), Item.AC_THROW );
		tapCell( rat.pos );
		// The stack count right after the throw is the baseline for the step.
		int stacks = rat.buff( PhaseVectorBuff.class ).stacks();

		// One step along d brings the hero from distance 3 to distance 2 from the rat.
		tapCell( hero.pos + d );
		PhaseVectorBuff mark = rat.buff( PhaseVectorBuff.class );
		// A missing buff counts as zero stacks. For example, 1 stack before the step expects 0,
		// which passes whether the mark is gone or left empty.
		assertEquals( stacks - 1, mark == null ? 0 : mark.stacks() );
	}
}
