package com.obletra.shatteredpixeldungeon.levels.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.BossesTest;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.TitleScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.windows.WndGame;
import com.watabou.noosa.Gizmo;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.*;
import static org.junit.Assert.*;

public class JungleBakeTest {

	// On a jungle floor reached by the stairs the scene bakes the level and shows the bake's three
	// layers; once the player leaves the game for the title, the bake is let go.
	@Test
	public void jungleFloorIsBakedWhileShown() {
		TestGame.newGame( HeroClass.WARRIOR );
		takeStairs( Dungeon.level.exit() );
		BossesTest.descendTo( 6, false );
		assertTrue( Dungeon.level instanceof JungleLevel );
		JungleBake bake = JungleBake.current();
		assertNotNull( bake );
		assertEquals( Dungeon.level.width() * DungeonTilemap.SIZE, bake.raster().w );
		for (int i = 0; i < 3; i++) {
			Gizmo g = bake.layer( i );
			while (g.parent != null) g = g.parent;
			assertSame( GameScene.scene, g );
		}

		pressBack();
		tap( Messages.get( WndGame.class, "menu" ) );
		TestGame.stepUntil( TitleScene.class, 2 );
		assertNull( JungleBake.current() );
	}
}
