/*
 * Test-mode item that opens the test hub window on page 1. It does so either through its own open
 * action, which is also its default action, or through the TestHub interface that
 * TestModeBridge.tryOpenTestHub calls.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

import java.util.ArrayList;

/**
 * Test Item · Supply Omni-Generator.
 *
 * A plain item whose one action opens WndTestHub(1).
 */
public class SupplyOmniGenerator extends TestItem implements TestHub {

	{
		image = ItemSpriteSheet.POTION_HOLDER;

		defaultAction = AC_OPEN;

		// Never left behind in bones.
		unique = true;
		bones = false;
	}

	private static final String AC_OPEN = "OPEN";

	@Override
	public String actionName( String action, Hero hero ) {
		return action.equals( AC_OPEN ) ? Messages.get(this, "ac_open") : super.actionName( action, hero );
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_OPEN );
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		// Inherited actions are handled first. Both this path and openHub open the same page-1
		// window.
		super.execute( hero, action );

		if ( action.equals( AC_OPEN ) ) {
			GameScene.show( new WndTestHub( 1 ) );
		}
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc");
	}

	// Opens the test hub window on page 1.
	@Override
	public void openHub( Hero hero ) {
		GameScene.show( new WndTestHub( 1 ) );
	}
}
