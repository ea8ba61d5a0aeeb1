/*
 * Chain-mail armor, built by passing 3 to the Armor constructor, between scale's 4 and leather's
 * 2.
 */
package com.obletra.shatteredpixeldungeon.items.armor;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Chain mail, the middle tier.
 */
public class MailArmor extends Armor {

	{
		image = ItemSpriteSheet.ARMOR_HOLDER;
	}

	public MailArmor() {
		super( 3 );
	}
}
