package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * The heaviest thrown spear, flying point first (it does not spin).
 */
public class Trident extends MissileWeapon {

	{
		image = ItemSpriteSheet.TRIDENT;
		setDamageTypeId("PIERCE_TYPE");

		hitSound = Assets.Sounds.HIT_SLASH;
		hitSoundPitch = 0.9f;

		tier = 5;
	}
}
