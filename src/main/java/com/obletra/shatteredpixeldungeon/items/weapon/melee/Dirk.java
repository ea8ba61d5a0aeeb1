/*
 * Sets up a tier 2 stabbing weapon, between Dagger at tier 1 and AssassinsBlade at tier 4, with
 * the same Hidden type and PIERCE_TYPE id.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Hidden;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A long dagger for surprise attacks.
 */
public class Dirk extends MeleeWeapon {

	{
		image = ItemSpriteSheet.DIRK;
		hitSound = "sounds/hit_stab.mp3";
		hitSoundPitch = 1f;

		tier = 2;

		addWeaponType(new Hidden());

		setDamageTypeId("PIERCE_TYPE");
	}
}
