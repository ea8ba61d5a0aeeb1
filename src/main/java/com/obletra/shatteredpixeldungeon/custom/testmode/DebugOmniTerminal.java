package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

import java.util.ArrayList;

/**
 * Test item · debug terminal: its one action opens the test hub on its debug page (page 3:
 * traits, buffs, enemy changes, immortality, the pack cleaner, time reversal, ranger rewards).
 */
public class DebugOmniTerminal extends TestItem implements TestHub {

	private static final String AC_OPEN = "OPEN";

	{
		image = ItemSpriteSheet.SCROLL_HOLDER;

		defaultAction = AC_OPEN;

		unique = true;
		bones = false;
	}

	@Override
	public String actionName( String action, Hero hero ) {
		return action.equals( AC_OPEN ) ? Messages.get( this, "ac_open" ) : super.actionName( action, hero );
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_OPEN );
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_OPEN )) {
			GameScene.show( new WndTestHub( 3 ) );
		}
	}

	@Override
	public String name() {
		return Messages.get( this, "name" );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc" );
	}

	@Override
	public void openHub( Hero hero ) {
		GameScene.show( new WndTestHub( 3 ) );
	}
}
