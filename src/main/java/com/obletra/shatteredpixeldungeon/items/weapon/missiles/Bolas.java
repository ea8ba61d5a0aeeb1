/*
 * Throwable weapon that cripples whatever it hits. The instance block sets its sprite, blunt
 * damage type, hit sound, tier 3 and five base uses, `max` scales damage from the tier, and `proc`
 * adds the debuff before the shared hit handling.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Bolas extends MissileWeapon {
	
	{
		image = ItemSpriteSheet.BOLAS;
		setDamageTypeId("BLUNT_TYPE");
		
		hitSound = Assets.Sounds.HIT;
		hitSoundPitch = 1f;
		
		tier = 3;
		baseUses = 5f;
	}

	@Override
	public int max(int lvl) {
		// With tier 3 the non-tier-1 branch applies, so level 0 gives 9 and level 2 gives 9 + 6 =
		// 15.
		return  3*tier +
				(tier == 1 ? 2*lvl :
						tier*lvl);
	}

	@Override
	public int proc( Char attacker, Char defender, int damage ) {
		// Cripple lasts 10 turns and is applied before `super.proc`, so it lands even if the
		// parent changes the returned damage.
		Buff.prolong( defender, Cripple.class, 10f );
		return super.proc( attacker, defender, damage );
	}
}
