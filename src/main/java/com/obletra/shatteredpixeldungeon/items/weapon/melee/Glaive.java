package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Pole;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A blade on a pole: reaches two cells, slower.
 */
public class Glaive extends MeleeWeapon {

	{
		image = ItemSpriteSheet.GLAIVE;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 0.8f;

		tier = 5;
		DLY = 1.5f; //0.67x speed
		RCH = 2;    //extra reach

		addWeaponType(new Pole());

		setDamageTypeId("CHOP_TYPE");
	}

	//slower, so each hit does more
	@Override
	public int max( int lvl ) {
		return Math.round( 6.67f * (tier + 1) ) + lvl * Math.round( 1.33f * (tier + 1) );
	}
}
