/*
 * Sets up a tier 4 sword with SwordType and SLASH_TYPE. It differs from Longsword, at the same
 * tier, only in its sprite and a higher hit-sound pitch.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SwordType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A curved single-edged sword.
 */
public class Katana extends MeleeWeapon {

	{
		image = ItemSpriteSheet.KATANA;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1.1f;

		tier = 4;

		addWeaponType(new SwordType());

		setDamageTypeId("SLASH_TYPE");
	}
}
