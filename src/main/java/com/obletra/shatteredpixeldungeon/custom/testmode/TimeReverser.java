/*
 * Gives a test item a reverse_time action, also its default, that reloads the current slot's saved
 * game. Running it first checks that the slot has a save, then asks for confirmation. Only on
 * confirming does it set the interlevel scene to CONTINUE mode and switch to it, so the game is
 * loaded from that save.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.GamesInProgress;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;

import java.util.ArrayList;

/**
 * Test-mode tool that turns time back: after a confirmation, "reverse_time" loads the game as it
 * was last saved (when the hero last changed floors), undoing everything since.
 */
public class TimeReverser extends TestItem {

	private static final String AC_REVERSE = "reverse_time";

	{
		image = ItemSpriteSheet.SUNDIAL;
		defaultAction = AC_REVERSE;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_REVERSE );
		return actions;
	}

	@Override
	public String actionName( String action, Hero hero ) {
		if (action.equals( AC_REVERSE )) return Messages.get( this, "ac_reverse" );
		return super.actionName( action, hero );
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_REVERSE )) {
			// With no save there is nothing to reload, so the tester is warned and no confirmation
			// is shown.
			if (!GamesInProgress.gameExists( GamesInProgress.curSlot )) {
				GLog.w( Messages.get( this, "no_save" ) );
				return;
			}
			confirm( () -> {
				InterlevelScene.mode = InterlevelScene.Mode.CONTINUE;
				InterlevelScene.curTransition = null;
				Game.switchScene( InterlevelScene.class );
			} );
		}
	}
}
