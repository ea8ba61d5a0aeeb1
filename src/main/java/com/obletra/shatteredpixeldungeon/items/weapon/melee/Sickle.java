/*
 * Sets up a tier 2 melee weapon that uses MeleeWeapon's base formulas.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SickleType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A harvesting blade.
 */
public class Sickle extends MeleeWeapon {

	{
		image = ItemSpriteSheet.SICKLE;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1f;

		tier = 2;

		// SickleType makes skillBuff return Harvest, which doEquip adds to the hero.
		addWeaponType(new SickleType());

		setDamageTypeId("SLASH_TYPE");
	}
}
