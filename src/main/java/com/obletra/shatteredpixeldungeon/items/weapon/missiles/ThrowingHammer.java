package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A heavy hammer: it does not stick in what it hits and lasts long.
 */
public class ThrowingHammer extends MissileWeapon {

	{
		image = ItemSpriteSheet.THROWING_HAMMER;
		setDamageTypeId("BLUNT_TYPE");

		hitSound = Assets.Sounds.HIT_CRUSH;
		hitSoundPitch = 0.8f;

		tier = 5;
		baseUses = 15f;

		sticky = false;
	}

	@Override
	public int max( int lvl ) {
		return  4 * tier +
				(tier == 1 ? 2*lvl : tier*lvl);
	}
}
