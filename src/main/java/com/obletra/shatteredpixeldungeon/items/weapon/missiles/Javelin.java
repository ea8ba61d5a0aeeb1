/*
 * Tier-4 piercing throwing weapon that sets only its sprite, damage type, hit sound and tier,
 * keeping all other behaviour from `MissileWeapon`.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Javelin extends MissileWeapon {
	
	{
		image = ItemSpriteSheet.JAVELIN;
		setDamageTypeId("PIERCE_TYPE");
		
		hitSound = Assets.Sounds.HIT_STAB;
		hitSoundPitch = 1f;
		
		tier = 4;
	}

}
