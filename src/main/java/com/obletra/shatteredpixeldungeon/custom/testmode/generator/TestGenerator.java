package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestItem;
import com.obletra.shatteredpixeldungeon.messages.Messages;

import java.util.ArrayList;

/**
 * Base of the test-mode item generators: each has a GIVE action, its default, that opens the
 * generator's window where the item is chosen and made for the hero.
 */
public class TestGenerator extends TestItem {

	public static final String AC_GIVE = "GIVE";

	{
		defaultAction = AC_GIVE;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_GIVE );
		return actions;
	}

	@Override
	public String actionName( String action, Hero hero ) {
		if (action.equals( AC_GIVE )) {
			return Messages.get( TestGenerator.class, "ac_give" );
		}
		return super.actionName( action, hero );
	}
}
