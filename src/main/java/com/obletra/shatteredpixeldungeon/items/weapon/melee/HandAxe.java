/*
 * Sets up a tier 2 axe, with the Impact weapon type and the CHOP_TYPE damage id that BattleAxe and
 * Greataxe also use.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Impact;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A light axe.
 */
public class HandAxe extends MeleeWeapon {

	{
		image = ItemSpriteSheet.HAND_AXE;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1f;

		tier = 2;

		addWeaponType(new Impact());

		setDamageTypeId("CHOP_TYPE");
	}
}
