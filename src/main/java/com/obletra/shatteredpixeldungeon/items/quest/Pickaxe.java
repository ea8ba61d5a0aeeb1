package com.obletra.shatteredpixeldungeon.items.quest;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A miner's pickaxe; it can be wielded as a tier 2 melee weapon. Its blows show as the pickaxe's
 * own kind of damage.
 */
public class Pickaxe extends MeleeWeapon {

	{
		image = ItemSpriteSheet.SOMETHING;
		hitSound = "sounds/hit_stab.mp3";
		hitSoundPitch = 1.2f;

		tier = 2;

		unique = true;
		bones = false;

		setDamageTypeId( "PIERCE_TYPE" );
	}

	@Override
	public int value() {
		return 0;
	}
}
