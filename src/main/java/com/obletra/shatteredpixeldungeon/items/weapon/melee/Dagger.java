/*
 * Sets up a tier 1 stabbing weapon in its instance initializer, with the same Hidden weapon type
 * and PIERCE_TYPE damage id as Dirk and AssassinsBlade.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Hidden;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A short blade for surprise attacks.
 */
public class Dagger extends MeleeWeapon {

	{
		image = ItemSpriteSheet.DAGGER;
		hitSound = "sounds/hit_stab.mp3";
		hitSoundPitch = 1.1f;

		tier = 1;

		addWeaponType(new Hidden());

		setDamageTypeId("PIERCE_TYPE");
	}
}
