package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleBossLevel;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.obletra.shatteredpixeldungeon.scenes.StartPathTest;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;

import org.junit.Test;

import static org.junit.Assert.*;

public class AnacondaBodyVisualTest {

	static AnacondaBodyVisual body() {
		for (Gizmo g : Game.scene().membersSnapshot()) {
			if (g instanceof AnacondaBodyVisual) return (AnacondaBodyVisual) g;
		}
		return null;
	}

	// the serpent's parts draw nothing themselves: on the jungle boss floor the scene shows its
	// body while one of its parts is in the hero's view
	@Test
	public void bossFloorShowsSerpentBody() {
		TestGame.newGame( HeroClass.WARRIOR );
		Dungeon.depth = 9;
		Dungeon.branch = 2;
		InterlevelScene.mode = InterlevelScene.Mode.DESCEND;
		InterlevelScene.curTransition = null;
		Game.switchScene( InterlevelScene.class );
		TestGame.step( 1 );
		TestGame.stepUntil( GameScene.class, 20 );
		assertTrue( Dungeon.level instanceof JungleBossLevel );

		// out of sight, nothing is drawn
		TestGame.step( 3 );
		assertFalse( body().visible );

		// the hero comes in sight of the serpent
		MudAnaconda serpent = MudAnaconda.find();
		for (int i = 0; i < 50 && !Dungeon.level.heroFOV[serpent.pos]; i++) {
			StartPathTest.tapToward( serpent.pos );
		}
		assertTrue( body().visible );
	}
}
