package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

import java.util.ArrayList;

/**
 * Base of the spells: a stack of one-use casts, cast by default, known from the start and never
 * upgraded.
 */
public abstract class Spell extends Item {

	public static final String AC_CAST = "CAST";

	{
		stackable = true;
		defaultAction = AC_CAST;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_CAST );
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_CAST )) {
			onCast( hero );
		}
	}

	//what casting does; curUser and curItem are already the caster and this spell
	protected abstract void onCast( Hero hero );

	//one cast of the stack is used up, and the catalog counts it
	protected static void useOne() {
		curItem.detach( curUser.belongings.backpack );
		Catalog.countUse( curItem.getClass() );
	}

	/**
	 * The cell a spell is cast at, under the spell's "prompt"; nothing happens where the choice
	 * is cancelled.
	 */
	protected abstract class CellChoice extends CellSelector.Listener {

		@Override
		public void onSelect( Integer cell ) {
			if (cell == null) {
				return;
			}
			onChoose( cell );
		}

		protected abstract void onChoose( int cell );

		@Override
		public String prompt() {
			return Messages.get( Spell.this, "prompt" );
		}
	}

	/**
	 * The item of the backpack a spell is cast on, under the spell's "prompt"; nothing happens
	 * where the window is closed or the item does not fit.
	 */
	protected abstract class ItemChoice extends WndBag.ItemSelector {

		@Override
		public String textPrompt() {
			return Messages.get( Spell.this, "prompt" );
		}

		@Override
		public Class<? extends Bag> preferredBag() {
			return Belongings.Backpack.class;
		}

		@Override
		public void onSelect( Item item ) {
			if (item == null || !itemSelectable( item )) {
				return;
			}
			onChoose( item );
		}

		protected abstract void onChoose( Item item );
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}
}
