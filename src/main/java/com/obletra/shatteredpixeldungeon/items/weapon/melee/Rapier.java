/*
 * Sets up a tier 1 melee weapon that uses the inherited damage, strength and price rules.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.RapierType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A thin thrusting blade.
 */
public class Rapier extends MeleeWeapon {

	{
		image = ItemSpriteSheet.RAPIER;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1.3f;

		tier = 1;

		// RapierType makes skillBuff return AimHeart, so equipping the weapon grants that skill.
		addWeaponType(new RapierType());

		setDamageTypeId("PIERCE_TYPE");
	}
}
