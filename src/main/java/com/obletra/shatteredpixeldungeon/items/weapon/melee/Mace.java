/*
 * Sets up a tier 3 melee weapon that uses every inherited MeleeWeapon rule unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Blunt;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A heavy club of iron.
 */
public class Mace extends MeleeWeapon {

	{
		image = ItemSpriteSheet.MACE;
		hitSound = "sounds/hit_crush.mp3";
		hitSoundPitch = 1f;

		// With the base formulas, this gives 3-20 damage at level 0, and each upgrade adds 1 and
		// 4.
		tier = 3;

		addWeaponType(new Blunt());

		setDamageTypeId("BLUNT_TYPE");
	}
}
