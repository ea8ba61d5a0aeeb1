/*
 * Checks the forest ranger's and jungle alchemist's quests, the two merchants and the library
 * keepers. Quest state lives in static Quest classes, which the tests set directly before building
 * a floor and sometimes store and restore through a Bundle. Window checks go through shown, and
 * placeNextToHero puts a new NPC on the first free passable cell beside the hero.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.BossesTest;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.GiantMushroom;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.MoleMiner;
import com.obletra.shatteredpixeldungeon.items.traits.JungleRecipeTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.StartPathTest;
import com.obletra.shatteredpixeldungeon.windows.WndDanmakuMerchant;
import com.obletra.shatteredpixeldungeon.windows.WndForestRanger;
import com.obletra.shatteredpixeldungeon.windows.WndForestRangerReward;
import com.obletra.shatteredpixeldungeon.windows.WndGunMerchant;
import com.obletra.shatteredpixeldungeon.windows.WndTitledMessage;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.utils.Bundle;

import org.junit.Test;

import static org.junit.Assert.*;

public class QuestsAndShopsTest {

	/**
	 * Steps two frames first, so a window opened by the last call is in the scene. A window counts
	 * only while exists is true, which the keeper test relies on after hide.
	 */
	static boolean shown( Class<?> wnd ) {
		TestGame.step( 2 );
		for (Gizmo g : Game.scene().membersSnapshot()) {
			if (wnd.isInstance( g ) && g.exists) return true;
		}
		return false;
	}

	static <T extends Mob> T placeNextToHero( T npc ) {
		// Tries the eight neighbours in PathFinder.NEIGHBOURS8 order and uses the first passable
		// one with no char on it.
		for (int c : com.watabou.utils.PathFinder.NEIGHBOURS8) {
			int cell = Dungeon.hero.pos + c;
			if (Dungeon.level.passable[cell] && com.obletra.shatteredpixeldungeon.actors.Actor.findChar( cell ) == null) {
				npc.pos = cell;
				GameScene.add( npc );
				return npc;
			}
		}
		throw new AssertionError( "no room next to the hero" );
	}

	@Test
	public void rangerGivesTheMushroomQuestAndLeavesAfterTheReward() {
		TestGame.newGame( HeroClass.WARRIOR );
		// The quest type is set before the descent, so depth 4 is built with the mushroom quest.
		ForestRanger.Quest.type = 1;
		// newGame is false, so the game just started, with the quest type set on it, is kept.
		BossesTest.descendTo( 4, false );
		ForestRanger ranger = BossesTest.find( ForestRanger.class );
		assertNotNull( ranger );
		assertTrue( Dungeon.level.adjacent( ranger.pos, Dungeon.level.entrance() ) );

		ranger.interact( Dungeon.hero );
		assertTrue( shown( WndForestRanger.class ) );

		GiantMushroom target = BossesTest.find( GiantMushroom.class );
		assertNotNull( target );
		assertFalse( ForestRanger.Quest.rewardPending() );
		// Killing the target GiantMushroom sets the reward pending and fills the offer list.
		target.die( Dungeon.hero );
		assertTrue( ForestRanger.Quest.rewardPending() );
		assertFalse( ForestRanger.Quest.offer().isEmpty() );

		// Granting the first offer must mark the quest rewarded and remove the ranger from the
		// level.
		WndForestRangerReward.grant( Dungeon.hero, ranger, ForestRanger.Quest.offer().get( 0 ) );
		assertTrue( ForestRanger.Quest.rewarded );
		assertFalse( Dungeon.level.mobs.contains( ranger ) );
	}

	// no item lies under a char: down the stairs to the mole arena's floor of seed 54 (the
	// second), no mob stands on a heap; the ranger stood on the floor's iron key
	@Test
	public void noItemLiesUnderTheRangerOrAMob() {
		TestGame.newGame( HeroClass.WARRIOR );
		// The seed is set after the new game, so the floors reached by stairs are built from it.
		// Each floor's mobs are checked as soon as it is entered.
		Dungeon.seed = 54;
		while (Dungeon.depth < 2) {
			StartPathTest.takeStairs( Dungeon.level.exit() );
			for (Mob m : Dungeon.level.mobs) assertNull( m.name(), Dungeon.level.heaps.get( m.pos ) );
		}
		assertEquals( 2, ForestRanger.Quest.type );
		assertNotNull( BossesTest.find( ForestRanger.class ) );
	}

	@Test
	public void moleQuestNeedsThreeMinersAndIsSaved() {
		TestGame.newGame( HeroClass.WARRIOR );
		ForestRanger.Quest.type = 2;
		ForestRanger.Quest.spawned = true;
		// Two of the three kills leave the quest unprocessed. The count must survive a store,
		// reset and restore through a Bundle before the third kill completes it.
		for (int i = 0; i < 2; i++) new MoleMiner().die( Dungeon.hero );
		assertFalse( ForestRanger.Quest.processed );

		Bundle b = new Bundle();
		ForestRanger.Quest.storeInBundle( b );
		ForestRanger.Quest.reset();
		ForestRanger.Quest.restoreFromBundle( b );
		assertEquals( 2, ForestRanger.Quest.molesKilled );

		new MoleMiner().die( Dungeon.hero );
		assertTrue( ForestRanger.Quest.processed );
	}

	@Test
	public void alchemistBrewCompletesAfterThirtyTurns() {
		BossesTest.descendTo( 9 );
		JungleAlchemist npc = JungleAlchemist.find();
		assertNotNull( npc );
		npc.startBrewing();
		AlchemistCauldron cauldron = AlchemistCauldron.find();
		assertNotNull( cauldron );
		assertTrue( Dungeon.level.adjacent( npc.pos, cauldron.pos ) );
		assertNotNull( Dungeon.hero.buff( JungleAlchemist.BrewGuard.class ) );

		// 29 acts leave the brew running; the thirtieth finishes it.
		for (int i = 0; i < 29; i++) cauldron.act();
		assertTrue( JungleAlchemist.Quest.active() );
		int before = Dungeon.level.mobs.size();
		// With HP set to 37 before the last act, the brew completes but is not perfect, leaving
		// one pick.
		cauldron.HP = 37;
		cauldron.act();
		assertTrue( JungleAlchemist.Quest.completed );
		assertFalse( JungleAlchemist.Quest.perfect );
		assertEquals( 1, JungleAlchemist.Quest.picksLeft );
		assertTrue( Trait.hasTrait( Dungeon.hero, JungleRecipeTrait.class ) );
		assertNull( Dungeon.hero.buff( JungleAlchemist.BrewGuard.class ) );
		// Completion also removes mobs, so the count falls below the one taken before the final
		// act.
		assertTrue( Dungeon.level.mobs.size() < before );
	}

	@Test
	public void brokenCauldronFailsTheQuest() {
		BossesTest.descendTo( 9 );
		JungleAlchemist npc = JungleAlchemist.find();
		npc.startBrewing();
		// Killing the cauldron must fail the quest and remove the alchemist from the level.
		AlchemistCauldron.find().die( Dungeon.hero );
		assertTrue( JungleAlchemist.Quest.failed );
		assertFalse( Dungeon.level.mobs.contains( npc ) );
	}

	@Test
	public void gunMerchantStockIsPricedByDepthAndKept() {
		TestGame.newGame( HeroClass.WARRIOR );
		// At depth 12 the first ware must cost 750 and the sixth 360.
		Dungeon.depth = 12;
		GunMerchant gm = placeNextToHero( new GunMerchant() );
		gm.interact( Dungeon.hero );
		assertTrue( shown( WndGunMerchant.class ) );
		assertEquals( 6, gm.wares.size() );
		assertEquals( 750, (int) gm.prices.get( 0 ) );
		assertEquals( 360, (int) gm.prices.get( 5 ) );

		Bundle b = new Bundle();
		// A round trip through a Bundle keeps the same wares and prices. A second interact must
		// not add to the six wares.
		b.put( "m", gm );
		GunMerchant back = (GunMerchant) b.get( "m" );
		assertEquals( gm.wares.size(), back.wares.size() );
		assertEquals( gm.prices, back.prices );
		back.interact( Dungeon.hero );
		assertEquals( 6, back.wares.size() );
	}

	@Test
	public void danmakuMerchantPricesStayInRange() {
		TestGame.newGame( HeroClass.WARRIOR );
		Dungeon.depth = 3;
		DanmakuMerchant dm = placeNextToHero( new DanmakuMerchant() );
		dm.interact( Dungeon.hero );
		assertTrue( shown( WndDanmakuMerchant.class ) );
		assertTrue( dm.wares.size() >= 6 && dm.wares.size() <= 9 );
		for (int p : dm.prices) {
			// Each price must lie between 6 and 180 * 5 / 2 = 450.
			assertTrue( String.valueOf( p ), p >= 6 && p <= 180 * 5 / 2 );
		}
	}

	@Test
	public void libraryKeepersGreetTheHero() {
		TestGame.newGame( HeroClass.WARRIOR );
		Norden norden = BossesTest.find( Norden.class );
		assertTrue( norden.interact( Dungeon.hero ) );
		assertTrue( shown( WndTitledMessage.class ) );
		// Hides every open titled message, so the next check finds none before Rika is tried.
		for (Gizmo g : Game.scene().membersSnapshot()) if (g instanceof WndTitledMessage) ((WndTitledMessage) g).hide();
		assertFalse( shown( WndTitledMessage.class ) );
		Rika rika = BossesTest.find( Rika.class );
		assertTrue( rika.interact( Dungeon.hero ) );
		assertTrue( shown( WndTitledMessage.class ) );
		// Rika takes no damage: 10 damage leaves her HP at HT.
		rika.damage( 10, Dungeon.hero );
		assertEquals( rika.HT, rika.HP );
	}
}
