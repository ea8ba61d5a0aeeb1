/*
 * Sets up a tier 4 melee weapon on MeleeWeapon's base formulas.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SwordType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A blade carved with runes.
 */
public class RunicBlade extends MeleeWeapon {

	{
		image = ItemSpriteSheet.RUNIC_BLADE;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1f;

		// Tier 4 gives 4-25 damage at level 0 and a base price of 80 gold before other factors.
		tier = 4;

		addWeaponType(new SwordType());

		setDamageTypeId("SLASH_TYPE");
	}
}
