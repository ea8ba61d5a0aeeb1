package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudBoar;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.jungle.MudBoarSprite;
import com.watabou.utils.RectF;

import org.junit.Test;

import static org.junit.Assert.*;

public class SpriteSheetsTest {

	// a mob of the new chapters gets its sprite, whose frames are cut from its sheet
	// (fpd/png/jungle_mobs/boar.png, 52x30 frames, 9 to a row); its idle animation plays, and
	// the mud coat switches the idle to the frames of row 6
	@Test
	public void jungleSpriteCutsItsSheetAndAnimates() {
		TestGame.newGame( HeroClass.WARRIOR );
		int cell = -1;
		for (int c = 0; c < Dungeon.level.length() && cell < 0; c++) {
			if (Dungeon.level.passable[c] && Actor.findChar( c ) == null && Dungeon.level.heroFOV[c]
					&& Dungeon.level.distance( c, Dungeon.hero.pos ) == 3) cell = c;
		}
		MudBoar boar = new MudBoar();
		boar.pos = cell;
		GameScene.add( boar );
		assertTrue( boar.sprite instanceof MudBoarSprite );
		MudBoarSprite s = (MudBoarSprite) boar.sprite;
		assertEquals( 52, s.width, 0.01f );
		assertEquals( 30, s.height, 0.01f );

		RectF first = new RectF( s.frame() );
		TestGame.step( 30 );
		assertNotEquals( first.left, s.frame().left, 0.0001f );

		s.setMud( 2 );
		TestGame.step( 1 );
		float cellW = 52f / 468f, cellH = 30f / 240f;
		assertEquals( 6 * cellH, s.frame().top, 0.001f );
		int col = Math.round( s.frame().left / cellW );
		assertTrue( col >= 6 && col <= 8 );
	}
}
