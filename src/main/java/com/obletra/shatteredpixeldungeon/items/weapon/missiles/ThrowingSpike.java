/*
 * Tier 1 pierce throwing weapon with a higher-pitched stab sound and bones set false.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class ThrowingSpike extends MissileWeapon {

	{
		image = ItemSpriteSheet.THROWING_SPIKE;

		setDamageTypeId("PIERCE_TYPE");
		hitSound = "sounds/hit_stab.mp3";
		hitSoundPitch = 1.2f;

		bones = false;

		tier = 1;
	}

}
