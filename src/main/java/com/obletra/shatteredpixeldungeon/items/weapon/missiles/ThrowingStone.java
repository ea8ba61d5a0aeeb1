/*
 * Tier 1 blunt throwing weapon with 5 base uses, not sticky, bones off, and worth half the base
 * value.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class ThrowingStone extends MissileWeapon {

	{
		image = ItemSpriteSheet.THROWING_STONE;

		setDamageTypeId("BLUNT_TYPE");
		hitSound = "sounds/hit.mp3";
		hitSoundPitch = 1.1f;

		bones = false;

		tier = 1;
		baseUses = 5f;
		
		sticky = false;
	}
	
	@Override
	public int value() {
		return super.value() / 2;
	}

}
