package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.windows.WndGame;
import com.obletra.shatteredpixeldungeon.windows.WndSupportPrompt;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.*;
import static org.junit.Assert.*;

public class SupportPromptTest {

	// Once the introduction is over, the title asks for support once; its thanks button shows the
	// supporters' page, whose back leads to the title, from which the run goes on where it was.
	@Test
	public void titleAsksOnceAfterTheIntroductionAndTheRunGoesOn() {
		TestGame.newGame( HeroClass.MAGE );
		TestGame.settings().putBoolean( SPDSettings.KEY_SUPPORT_NAGGED, false );
		takeStairs( Dungeon.level.exit() );
		int pos = Dungeon.hero.pos;

		pressBack();
		tap( Messages.get( WndGame.class, "menu" ) );
		TestGame.stepUntil( TitleScene.class, 2 );
		assertTrue( shown( WndSupportPrompt.class ) );
		// only its buttons close it
		pressBack();
		assertTrue( shown( WndSupportPrompt.class ) );

		tap( Messages.get( WndSupportPrompt.class, "open_thanks" ) );
		TestGame.stepUntil( SupporterScene.class, 2 );
		pressBack();
		TestGame.stepUntil( TitleScene.class, 2 );
		assertFalse( shown( WndSupportPrompt.class ) );

		tap( Messages.get( TitleScene.class, "continue" ) );
		TestGame.stepUntil( GameScene.class, 20 );
		assertEquals( HeroClass.MAGE, Dungeon.hero.heroClass );
		assertEquals( 1, Dungeon.depth );
		assertEquals( pos, Dungeon.hero.pos );
	}
}
