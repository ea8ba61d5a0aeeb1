/*
 * Tier 3 pierce throwing weapon with the stab hit sound; everything else comes from MissileWeapon.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class ThrowingSpear extends MissileWeapon {
	
	{
		image = ItemSpriteSheet.THROWING_SPEAR;

		setDamageTypeId("PIERCE_TYPE");
		hitSound = "sounds/hit_stab.mp3";
		hitSoundPitch = 1f;

		tier = 3;
	}
	
}
