/*
 * Checks hero behaviour across whole games: an Ei-V's innate traits and belongings state across a
 * save and a CONTINUE reload, attacking and levelling through taps in the turn loop, and an armour
 * glyph's burning immunity. Each test starts a new game through TestGame. The reload test rebuilds
 * the hero through InterlevelScene and compares the result with values captured before the save.
 */
package com.obletra.shatteredpixeldungeon.actors.hero;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Brimstone;
import com.obletra.shatteredpixeldungeon.items.traits.DivinityTrait;
import com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.obletra.shatteredpixeldungeon.scenes.StartPathTest;
import com.watabou.noosa.Game;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.*;

public class HeroTest {

	/**
	 * Lists each trait's class in belongings order, so heroes before and after a reload can be
	 * compared by value even though their trait objects differ.
	 */
	private static ArrayList<Class<?>> traitClasses( Hero hero ) {
		ArrayList<Class<?>> out = new ArrayList<>();
		for (Trait t : hero.belongings.traits) out.add( t.getClass() );
		return out;
	}

	// an Ei-V starts with its two innate traits; traits, pending picks and trinket
	// slots come back unchanged from a saved game
	@Test
	public void eivTraitsAndComponentsSurviveSaveAndLoad() throws Exception {
		TestGame.newGame( HeroClass.EI_V );
		Hero hero = Dungeon.hero;
		assertEquals( HeroClass.EI_V, hero.heroClass );
		ArrayList<Class<?>> traits = traitClasses( hero );
		assertTrue( traits.contains( DivinityTrait.class ) );
		assertTrue( traits.contains( DustManipulationTrait.class ) );

		hero.belongings.pendingTraitPicks = 2;
		// Two unlocks succeed and a third returns false, after which the cap reads 5.
		assertTrue( hero.belongings.unlockTrinketSlot() );
		assertTrue( hero.belongings.unlockTrinketSlot() );
		assertFalse( hero.belongings.unlockTrinketSlot() );
		assertEquals( 5, hero.belongings.trinketSlotCap() );
		Dungeon.saveAll();

		// CONTINUE makes InterlevelScene load the save. One step starts the switch, then up to 20
		// steps wait for GameScene.
		InterlevelScene.mode = InterlevelScene.Mode.CONTINUE;
		Game.switchScene( InterlevelScene.class );
		TestGame.step( 1 );
		TestGame.stepUntil( GameScene.class, 20 );
		// A different Hero object shows the state came back from the save rather than from the old
		// instance.
		assertNotSame( hero, Dungeon.hero );
		assertEquals( traits, traitClasses( Dungeon.hero ) );
		assertEquals( 2, Dungeon.hero.belongings.pendingTraitPicks );
		assertEquals( 5, Dungeon.hero.belongings.trinketSlotCap() );
	}

	// walking the forest by taps, the hero comes to see a monster; taps on it make him attack
	// it through the turn loop until it dies, and the kill's experience raises the hero's level
	@Test
	public void tapOnEnemyThatComesIntoViewAttacksAndKillGivesExp() {
		TestGame.newGame( HeroClass.WARRIOR );
		StartPathTest.takeStairs( Dungeon.level.exit() );
		Hero hero = Dungeon.hero;
		// Taps toward the exit up to 100 times and stops as soon as any enemy is visible.
		for (int i = 0; i < 100 && hero.getVisibleEnemies().isEmpty(); i++) {
			StartPathTest.tapToward( Dungeon.level.exit() );
		}
		assertFalse( "no monster came into view", hero.getVisibleEnemies().isEmpty() );
		Mob mob = hero.getVisibleEnemies().get( 0 );
		assertTrue( mob.sprite.visible );
		int lvl = hero.lvl;
		// One experience point short of the next level, so a kill that gives experience raises him
		// one level and brings one pending trait pick.
		hero.exp = hero.maxExp() - 1;
		for (int i = 0; i < 100 && mob.isAlive() && hero.isAlive(); i++) {
			// Each tap on the mob's cell attacks it. The loop ends when either one dies or after
			// 100 taps.
			StartPathTest.tapCell( mob.pos );
		}
		assertFalse( mob.isAlive() );
		assertEquals( lvl + 1, hero.lvl );
		assertEquals( 1, hero.belongings.pendingTraitPicks );
	}

	@Test
	public void brimstoneArmourMakesImmuneToBurning() {
		TestGame.newGame( HeroClass.WARRIOR );
		assertFalse( Dungeon.hero.isImmune( Burning.class ) );
		// Inscribing Brimstone on the worn armour is enough; no turn passes between the two
		// checks.
		Dungeon.hero.belongings.armor.inscribe( new Brimstone() );
		assertTrue( Dungeon.hero.isImmune( Burning.class ) );
	}
}
