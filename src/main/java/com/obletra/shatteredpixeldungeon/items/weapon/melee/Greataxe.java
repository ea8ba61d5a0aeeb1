/*
 * Sets up the tier 5 axe, with the same Impact type and CHOP_TYPE id as HandAxe and BattleAxe but
 * a full-pitch slash sound.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Impact;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A huge two-handed axe.
 */
public class Greataxe extends MeleeWeapon {

	{
		image = ItemSpriteSheet.GREATAXE;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1f;

		tier = 5;

		addWeaponType(new Impact());

		setDamageTypeId("CHOP_TYPE");
	}
}
