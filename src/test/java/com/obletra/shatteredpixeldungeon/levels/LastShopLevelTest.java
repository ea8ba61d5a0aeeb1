package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.BossesTest;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.DanmakuMerchant;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.GunMerchant;
import com.obletra.shatteredpixeldungeon.windows.WndDanmakuMerchant;
import com.obletra.shatteredpixeldungeon.windows.WndGunMerchant;
import com.watabou.utils.PathFinder;
import org.junit.Test;

import java.util.ArrayList;

import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.*;
import static org.junit.Assert.*;

public class LastShopLevelTest {

	// Walks next to the seller by taps and taps him.
	public static void talkTo( Mob seller ) {
		for (int n : PathFinder.NEIGHBOURS8) {
			int cell = seller.pos + n;
			if (Dungeon.level.passable[cell] && Actor.findChar( cell ) == null) {
				walkTo( cell );
				break;
			}
		}
		tapCell( seller.pos );
		TestGame.step( 2 );
	}

	// The shop level at depth 21 holds the gun and the danmaku merchant: each opens his shop when
	// the hero taps him, and both are there with the stock of the first talk after a save.
	@Test
	public void merchantsOfTheShopLevelTradeAndAreSaved() {
		TestGame.newGame( HeroClass.WARRIOR );
		takeStairs( Dungeon.level.exit() );
		// the long way down is left out: the stairs of depth 20 lead on
		BossesTest.descendTo( 21, false );
		assertTrue( Dungeon.level instanceof LastShopLevel );

		GunMerchant gun = BossesTest.find( GunMerchant.class );
		talkTo( gun );
		assertTrue( shown( WndGunMerchant.class ) );
		pressBack();
		assertFalse( shown( WndGunMerchant.class ) );
		DanmakuMerchant danmaku = BossesTest.find( DanmakuMerchant.class );
		talkTo( danmaku );
		assertTrue( shown( WndDanmakuMerchant.class ) );
		pressBack();
		ArrayList<Integer> prices = new ArrayList<>( gun.prices );
		assertEquals( 6, prices.size() );

		toTitleAndContinue();

		GunMerchant gunBack = BossesTest.find( GunMerchant.class );
		assertNotSame( gun, gunBack );
		assertEquals( gun.pos, gunBack.pos );
		assertEquals( danmaku.pos, BossesTest.find( DanmakuMerchant.class ).pos );
		talkTo( gunBack );
		assertTrue( shown( WndGunMerchant.class ) );
		assertEquals( prices, gunBack.prices );
	}

	// Hooks, effectors and the infusion stone take no upgrade, so the danmaku merchant asks no
	// upgrade price for them: none costs more than the top of the floor's plain range, 60 a floor.
	@Test
	public void danmakuMerchantAsksNoUpgradePriceForWaresThatTakeNone() {
		TestGame.newGame( HeroClass.WARRIOR );
		takeStairs( Dungeon.level.exit() );
		BossesTest.descendTo( 21, false );
		DanmakuMerchant danmaku = BossesTest.find( DanmakuMerchant.class );
		talkTo( danmaku );
		assertTrue( shown( WndDanmakuMerchant.class ) );
		for (int i = 0; i < danmaku.wares.size(); i++) {
			if (!danmaku.wares.get( i ).isUpgradable()) {
				assertTrue( danmaku.wares.get( i ).name(), danmaku.prices.get( i ) <= 60 * 21 );
			}
		}
	}
}
