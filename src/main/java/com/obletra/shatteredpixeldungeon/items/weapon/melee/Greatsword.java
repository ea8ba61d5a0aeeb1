/*
 * Sets up the tier 5 sword, with the SwordType weapon type and the SLASH_TYPE damage id that
 * Katana and Longsword use at tier 4.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SwordType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A huge two-handed sword.
 */
public class Greatsword extends MeleeWeapon {

	{
		image = ItemSpriteSheet.GREATSWORD;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1f;

		tier = 5;

		addWeaponType(new SwordType());

		setDamageTypeId("SLASH_TYPE");
	}
}
