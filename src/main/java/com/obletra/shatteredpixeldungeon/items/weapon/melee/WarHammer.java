/*
 * Sets up a tier 5 melee weapon on MeleeWeapon's base formulas.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Blunt;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A massive hammer.
 */
public class WarHammer extends MeleeWeapon {

	{
		image = ItemSpriteSheet.WAR_HAMMER;
		hitSound = "sounds/hit_crush.mp3";
		hitSoundPitch = 1f;

		// Tier 5 gives 5-30 damage at level 0, and each upgrade adds 1 and 6.
		tier = 5;

		addWeaponType(new Blunt());

		setDamageTypeId("BLUNT_TYPE");
	}
}
