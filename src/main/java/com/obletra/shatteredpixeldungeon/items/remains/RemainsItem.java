package com.obletra.shatteredpixeldungeon.items.remains;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import java.util.ArrayList;

/**
 * A keepsake found in the remains of a fallen hero. Using it spends it for the effect its kind
 * gives (doEffect) and takes a turn.
 */
public abstract class RemainsItem extends Item {

	public static final String AC_USE = "USE";

	{
		bones = false;

		defaultAction = AC_USE;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_USE );
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_USE )) {
			hero.sprite.operate( hero.pos );

			doEffect( hero );

			hero.spendAndNext( 1f );
			detach( hero.belongings.backpack );
			GLog.i( Messages.get( this, "used" ) );
		}
	}

	//what using the keepsake does
	protected abstract void doEffect( Hero hero );

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}
}
