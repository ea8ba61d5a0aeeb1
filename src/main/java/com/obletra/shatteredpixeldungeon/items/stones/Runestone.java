package com.obletra.shatteredpixeldungeon.items.stones;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.journal.Catalog;

/**
 * A stone inscribed with a rune. It is thrown, and its magic acts where it lands; a stone that
 * falls into a chasm is lost unused.
 */
public abstract class Runestone extends Item {

	{
		stackable = true;
		defaultAction = AC_THROW;
	}

	@Override
	public void onThrow( int cell ) {
		if (Dungeon.level.pit[cell]) {
			super.onThrow( cell );
		} else {
			Catalog.countUse( getClass() );
			activate( cell );
		}
	}

	//what the stone's magic does at cell
	protected abstract void activate( int cell );

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int value() {
		return 15 * quantity;
	}

	@Override
	public int energyVal() {
		return 3 * quantity;
	}
}
