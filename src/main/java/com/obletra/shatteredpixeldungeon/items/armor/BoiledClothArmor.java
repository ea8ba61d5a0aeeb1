package com.obletra.shatteredpixeldungeon.items.armor;

/**
 * Cloth armor hardened by boiling: still tier 1, with one more point of defence at the top of its
 * roll. A base armor for the anvil's lamellar recipe.
 */
public class BoiledClothArmor extends ClothArmor {

	@Override
	public int DRMax( int lvl ) {
		return super.DRMax( lvl ) + 1;
	}
}
