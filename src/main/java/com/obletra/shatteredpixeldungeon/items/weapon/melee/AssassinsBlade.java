/*
 * Sets up a tier 4 melee weapon in its instance initializer: a stab sound at lowered pitch, the
 * Hidden weapon type and the PIERCE_TYPE damage id.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Hidden;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A curved blade for surprise attacks.
 */
public class AssassinsBlade extends MeleeWeapon {

	{
		image = ItemSpriteSheet.ASSASSINS_BLADE;
		hitSound = "sounds/hit_stab.mp3";
		hitSoundPitch = 0.9f;

		tier = 4;

		addWeaponType(new Hidden());

		setDamageTypeId("PIERCE_TYPE");
	}
}
