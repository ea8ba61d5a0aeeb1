package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Fist;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Weighted gloves: light blows, twice as fast.
 */
public class Gloves extends MeleeWeapon {

	{
		image = ItemSpriteSheet.GLOVES;
		hitSound = "sounds/hit.mp3";
		hitSoundPitch = 1.3f;

		tier = 1;
		DLY = 0.5f; //2x speed

		addWeaponType(new Fist());

		setDamageTypeId("BLUNT_TYPE");
	}

	//twice as fast, half the damage
	@Override
	public int max( int lvl ) {
		return Math.round( 2.5f * (tier + 1) ) + lvl * Math.round( 0.5f * (tier + 1) );
	}
}
