/*
 * Defines a bare pistol-class firearm that sets only its sprite and hit sound. It needs no
 * strength, deals a flat 2 to 10 at every level, and keeps the other Firearm defaults.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class MiaowMiaowGun extends Firearm {
	{
		image = ItemSpriteSheet.MOB_HOLDER;
		hitSound = Assets.Sounds.HIT_CRUSH;
		hitSoundPitch = 1.1f;
	}

	@Override
	public FirearmType getFirearmType() {
		return FirearmType.PISTOL;
	}

	@Override
	public int STRReq(int lvl) {
		return 0;
	}

	@Override
	public int min(int lvl) {
		return 2;
	}

	@Override
	public int max(int lvl) {
		return 10;
	}


}
