package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.gltextures.TextureCache;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.*;
import static org.junit.Assert.*;

// The settings window, opened from the game menu.
public class WndSettingsTest {

	// the Ei-V's smoother movement, switched on and off, changes his sprite's sheet at once
	@Test
	public void theEivMovementSwitchChangesHisSheet() {
		TestGame.newGame( HeroClass.EI_V );
		pressBack();
		tap( Messages.get( WndGame.class, "settings" ) );
		String label = Messages.get( WndSettings.class, "eiv_move_opt" );

		tap( label );
		assertSame( TextureCache.get( "sprites/ei_v_opt.png" ), Dungeon.hero.sprite.texture );
		tap( label );
		assertSame( TextureCache.get( "sprites/ei_v.png" ), Dungeon.hero.sprite.texture );
	}
}
