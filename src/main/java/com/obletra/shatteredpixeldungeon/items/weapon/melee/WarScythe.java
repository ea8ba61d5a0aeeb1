/*
 * Sets up a tier 5 melee weapon that uses MeleeWeapon's base formulas.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.ScytheType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A scythe made for war.
 */
public class WarScythe extends MeleeWeapon {

	{
		image = ItemSpriteSheet.WAR_SCYTHE;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 0.9f;

		tier = 5;

		// ScytheType is not among skillBuff's checks, so equipping grants no skill buff, though
		// its hit effects still run in proc.
		addWeaponType(new ScytheType());

		setDamageTypeId("SLASH_TYPE");
	}
}
