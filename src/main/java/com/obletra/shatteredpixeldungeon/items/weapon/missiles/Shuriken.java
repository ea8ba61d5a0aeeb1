package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A small spinning star that is thrown in half the usual time.
 */
public class Shuriken extends MissileWeapon {

	{
		image = ItemSpriteSheet.SHURIKEN;
		setDamageTypeId("SLASH_TYPE");

		hitSound = Assets.Sounds.HIT_STAB;
		hitSoundPitch = 1.2f;

		tier = 2;
		baseUses = 5f;

		DLY = 0.5f;
	}

	@Override
	public int max( int lvl ) {
		return  4 * tier +
				(tier == 1 ? 2*lvl : tier*lvl);
	}
}
