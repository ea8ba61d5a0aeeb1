/*
 * Sets up a tier 2 melee weapon on MeleeWeapon's base formulas.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SwordType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A plain tier 2 melee weapon.
 */
public class Shortsword extends MeleeWeapon {

	{
		image = ItemSpriteSheet.SHORTSWORD;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1.1f;

		tier = 2;

		// SwordType is not among the types skillBuff checks, so equipping this weapon grants no
		// skill buff.
		addWeaponType(new SwordType());

		setDamageTypeId("SLASH_TYPE");
	}
}
