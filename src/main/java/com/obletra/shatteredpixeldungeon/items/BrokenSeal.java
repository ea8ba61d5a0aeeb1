package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.Bundle;

/**
 * A seal affixed to armor. It can carry a glyph from one armor to the next; a curse stays with
 * the armor it was on. While its armor is worn, the hero keeps a WarriorShield buff that points at
 * that armor.
 */
public class BrokenSeal extends Item {

	private Armor.Glyph glyph;

	{
		image = ItemSpriteSheet.SEAL;

		cursedKnown = levelKnown = true;
		unique = true;
		bones = false;
	}

	public Armor.Glyph getGlyph() {
		return glyph;
	}

	public void setGlyph( Armor.Glyph glyph ) {
		this.glyph = glyph;
		updateQuickslot();
	}

	//a curse never moves with the seal
	public boolean canTransferGlyph() {
		return glyph == null || !glyph.curse();
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	private static final String GLYPH = "glyph";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( GLYPH, glyph );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		glyph = (Armor.Glyph)bundle.get( GLYPH );
	}

	/**
	 * The buff the seal keeps on the hero while its armor is worn; it knows that armor.
	 */
	public static class WarriorShield extends Buff {

		private Armor armor;

		public synchronized void setArmor( Armor arm ) {
			armor = arm;
		}

		public synchronized Armor armor() {
			return armor;
		}
	}
}
