/*
 * Sets up a tier 4 axe in its instance initializer: a slash sound at 0.9 pitch, the Impact weapon
 * type and the CHOP_TYPE damage id.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Impact;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A heavy axe.
 */
public class BattleAxe extends MeleeWeapon {

	{
		image = ItemSpriteSheet.BATTLE_AXE;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 0.9f;

		tier = 4;

		addWeaponType(new Impact());

		setDamageTypeId("CHOP_TYPE");
	}
}
