/*
 * Tier-2 piercing throwing spear that hits piranhas harder. Against a Piranha, `proc` raises
 * damage to at least half the target's current HP before passing it on.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Piranha;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class FishingSpear extends MissileWeapon {
	
	{
		image = ItemSpriteSheet.FISHING_SPEAR;
		setDamageTypeId("PIERCE_TYPE");
		
		hitSound = Assets.Sounds.HIT_STAB;
		hitSoundPitch = 1.1f;
		
		tier = 2;
	}
	
	@Override
	public int proc( Char attacker, Char defender, int damage ) {
		if (defender instanceof Piranha) {
			// Example: a piranha at 20 HP hit for 6 takes 10 instead; a hit of 12 stays 12.
			damage = Math.max(damage, defender.HP/2);
		}
		
		return super.proc(attacker, defender, damage);
	}
}
