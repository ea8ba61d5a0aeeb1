package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.mobs.BossesTest;
import com.obletra.shatteredpixeldungeon.actors.mobs.Yuhuaqi;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Gizmo;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.*;
import static org.junit.Assert.*;

public class BossHealthBarTest {

	// On the forest boss's floor the bar is hidden until the hero walks into the arena and the
	// fight starts; then it shows the boss's health, and a blow of the hero lowers it.
	@Test
	public void barFollowsTheForestBoss() {
		BossesTest.descendTo( 5 );
		// a hero of level 7, who lives through the vines on his way to the boss
		Dungeon.hero.earnExp( 135, null );
		Yuhuaqi boss = BossesTest.find( Yuhuaqi.class );
		int w = Dungeon.level.width();
		BossHealthBar bar = null;
		for (Gizmo g : GameScene.scene.membersSnapshot()) if (g instanceof BossHealthBar) bar = (BossHealthBar) g;
		HealthBar health = (HealthBar) bar.membersSnapshot().get( 0 );
		TestGame.step( 1 );
		assertFalse( bar.visible );

		walkTo( 14 * w + 8 );
		assertTrue( bar.visible );
		assertEquals( 1f, health.health, 0.001f );

		walkTo( 2 * w + 8 );
		for (int i = 0; i < 10 && boss.HP == boss.HT && Dungeon.hero.isAlive(); i++) tapCell( boss.pos );
		assertTrue( boss.HP < boss.HT );
		assertEquals( boss.HP / (float) boss.HT, health.health, 0.001f );
	}
}
