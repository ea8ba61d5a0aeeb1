/*
 * Exercises the anvil on a new warrior game: the level's anvil tile, one armor recipe and the
 * decompose action. Each test starts its own game and then reads the hero's backpack through
 * count. The decompose test also writes the static AnvilRecipes.decomposeSuccessRate. Because that
 * field is shared, the test first sets it to a known value and checks at the end that a success
 * has put it back there.
 */
package com.obletra.shatteredpixeldungeon.crafting;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.MailArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.RivetChainmail;
import com.obletra.shatteredpixeldungeon.items.materials.IronChunk;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Mace;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.AnvilTile;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.StartPathTest;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;

/** The Library's anvil opens its window; recipes forge from ingredients; decompose yields materials. */
public class AnvilTest {

	/**
	 * Sums quantity, not entries, over the backpack's own item list, so a stack of two iron chunks
	 * counts as 2, and any subclass of cls counts too; nothing nested inside those entries is
	 * visited.
	 */
	private static int count( Hero hero, Class<? extends Item> cls ) {
		int n = 0;
		for (Item i : hero.belongings.backpack.items) if (cls.isInstance( i )) n += i.quantity();
		return n;
	}

	@Test
	public void libraryAnvilOpensTheAnvilWindowOnceTheHeroReachesIt() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		AnvilTile anvil = null;
		// If several anvil tiles exist the last one found is kept; with none, anvil stays null and
		// the next assertion fails.
		for (CustomTilemap t : Dungeon.level.customTiles) if (t instanceof AnvilTile) anvil = (AnvilTile) t;
		assertNotNull( anvil );
		// The anvil cell cannot be walked on, so the hero can at best end next to it, which is why
		// the later check allows a distance of 1.
		assertFalse( Dungeon.level.passable[anvil.cell] );

		//the player walks toward the anvil by taps and taps it once it is seen: the hero walks up to
		//it, then the window opens
		for (int i = 0; i < 50 && !GameScene.showingWindow(); i++) {
			// At most 50 taps are made; the loop stops as soon as any window is showing.
			StartPathTest.tapToward( anvil.cell );
		}
		assertTrue( Dungeon.level.distance( hero.pos, anvil.cell ) <= 1 );
		assertTrue( GameScene.showingWindow() );
	}

	@Test
	public void rivetRecipeNeedsBothIngredientsAndConsumesThem() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		// Takes the first armor recipe as the rivet recipe, so this depends on the order of
		// getArmorRecipes.
		CraftingRecipe rivet = AnvilRecipes.getArmorRecipes().get( 0 );

		new MailArmor().collect();
		assertFalse( rivet.canCraft( hero ) );
		// A failed craft returns false and leaves the mail armor in place, as the next count
		// shows.
		assertFalse( rivet.craft( hero ) );
		assertEquals( 1, count( hero, MailArmor.class ) );

		new IronChunk().collect();
		assertTrue( rivet.canCraft( hero ) );
		assertTrue( rivet.craft( hero ) );
		assertEquals( 0, count( hero, MailArmor.class ) );
		assertEquals( 0, count( hero, IronChunk.class ) );
		assertEquals( 1, count( hero, RivetChainmail.class ) );
		// Both ingredients were used up, so the same recipe cannot be crafted a second time.
		assertFalse( rivet.canCraft( hero ) );
	}

	@Test
	public void decomposeUsesUpTheItemAndFailuresRaiseTheOdds() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		// With a 0.15 rise per failure capped at 0.95, the odds go 0.60, 0.75, 0.90, 0.95.
		AnvilRecipes.decomposeSuccessRate = 0.60f;
		for (int i = 0; i < 4; i++) new Mace().collect();

		int tries = 0;
		while (count( hero, IronChunk.class ) == 0) {
			// Four maces allow at most four attempts; a fifth pass through the loop fails here.
			assertTrue( tries++ < 4 );
			float before = AnvilRecipes.decomposeSuccessRate;
			List<AnvilRecipes.DecomposeItemOption> options = AnvilRecipes.getDecomposableItems( hero );
			AnvilRecipes.DecomposeItemOption mace = null;
			for (AnvilRecipes.DecomposeItemOption o : options) if (o.targetItem instanceof Mace) mace = o;
			assertNotNull( mace );
			assertTrue( AnvilRecipes.decompose( hero, mace, false ) );
			// Every decompose uses up one mace, whether or not it yields chunks: after the first
			// try 3 remain.
			assertEquals( 4 - tries, count( hero, Mace.class ) );
			if (count( hero, IronChunk.class ) == 0) {
				// On a failure the rate must rise by 0.15 from its value before the call, e.g.
				// 0.75 to 0.90, and never past 0.95.
				assertEquals( Math.min( 0.95f, before + 0.15f ), AnvilRecipes.decomposeSuccessRate, 0.001f );
			}
		}
		//a mace breaks into two iron chunks, and success resets the odds
		assertEquals( 2, count( hero, IronChunk.class ) );
		assertEquals( 0.60f, AnvilRecipes.decomposeSuccessRate, 0.001f );
	}
}
