package com.obletra.shatteredpixeldungeon.items;

/**
 * Base of the items whose kinds each run labels at random (a potion's colour, a scroll's rune):
 * a kind stays unknown, shown by its label, until it is identified, and then every item of that
 * kind is known. Such an item is never upgraded.
 */
public abstract class LabelledItem extends Item {

	//an anonymous item (e.g. a prize) is known as what it is and does not count as a use
	public boolean anonymous = false;

	//the run's labels of the item's family; null before a run has given them
	protected abstract ItemStatusHandler<?> labels();

	public boolean isKnown() {
		//kinds without a label in the run are always known
		return anonymous || ItemStatusHandler.kindKnown( labels(), this );
	}

	public void setKnown() {
		if (!anonymous && ItemStatusHandler.learn( labels(), this )) {
			updateQuickslot();
		}
	}

	@Override
	public Item identify( boolean byHero ) {
		super.identify( byHero );

		if (!isKnown()) {
			setKnown();
		}
		return this;
	}

	@Override
	public boolean isIdentified() {
		return isKnown();
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}
}
