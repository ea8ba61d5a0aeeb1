package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Pole;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A long spear: reaches two cells, slower.
 */
public class Spear extends MeleeWeapon {

	{
		image = ItemSpriteSheet.SPEAR;
		hitSound = "sounds/hit_stab.mp3";
		hitSoundPitch = 0.9f;

		tier = 2;
		DLY = 1.5f; //0.67x speed
		RCH = 2;    //extra reach

		addWeaponType(new Pole());

		setDamageTypeId("PIERCE_TYPE");
	}

	//slower, so each hit does more
	@Override
	public int max( int lvl ) {
		return Math.round( 6.67f * (tier + 1) ) + lvl * Math.round( 1.33f * (tier + 1) );
	}
}
