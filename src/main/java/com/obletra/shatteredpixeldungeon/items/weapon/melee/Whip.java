package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.WhipType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A lash that reaches three cells; weaker for its tier.
 */
public class Whip extends MeleeWeapon {

	{
		image = ItemSpriteSheet.WHIP;
		hitSound = "sounds/hit.mp3";
		hitSoundPitch = 1.1f;

		tier = 3;
		RCH = 3;    //lots of extra reach

		addWeaponType(new WhipType());

		setDamageTypeId("SLASH_TYPE");
	}

	//a long reach costs damage
	@Override
	public int max( int lvl ) {
		return 5 * tier + lvl * (tier - 1);
	}
}
