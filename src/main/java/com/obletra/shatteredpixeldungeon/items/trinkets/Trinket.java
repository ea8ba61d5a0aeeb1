package com.obletra.shatteredpixeldungeon.items.trinkets;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A small carried item with a lasting effect on the run. It works while it is anywhere in the
 * hero's belongings, and its level (0 to 3) sets how strong the effect is. The effect of each
 * kind is read through its static multipliers, which take the level of the carried trinket, or -1
 * when the hero carries none (the multiplier is then neutral).
 */
public abstract class Trinket extends Item {

	{
		image = ItemSpriteSheet.TRINKET_HOLDER;

		levelKnown = true;
		cursedKnown = true;

		unique = true;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	//the level of the carried trinket of that kind, or -1 when the hero carries none
	protected static int trinketLevel( Class<? extends Trinket> trinketType ){
		if (Dungeon.hero == null || Dungeon.hero.belongings == null){
			return -1;
		}

		Trinket trinket = Dungeon.hero.belongings.getItem( trinketType );

		if (trinket != null){
			return trinket.buffedLvl();
		} else {
			return -1;
		}
	}

	@Override
	public String info() {
		String info = super.info();
		info += "\n\n" + statsDesc();
		return info;
	}

	//the numbers of the effect at the trinket's level
	public abstract String statsDesc();

	@Override
	public int value() {
		return 20;
	}
}
