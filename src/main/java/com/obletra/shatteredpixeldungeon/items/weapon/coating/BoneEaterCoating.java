/*
 * Weapon coating that stacks Corrosion on each live defender it hits and returns the hit's damage
 * unchanged. One melee application lasts 30 hits, and one missile application coats up to 3 items
 * with 10 uses each.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.coating;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

/**
 * Bone Eater Coating: each hit adds one Corrosion layer to the defender.
 */
public class BoneEaterCoating extends WeaponCoating {

	@Override
	public int meleeUses() {
		return 30;
	}

	@Override
	public int missileCountPerApply() {
		return 3;
	}

	@Override
	public int missileUsesPerItem() {
		// Same value the base formula gives: 30 melee uses / 3 missiles = 10.
		return 10;
	}

	@Override
	public int onHit( Weapon weapon, Char attacker, Char defender, int damage ) {
		if (defender != null && defender.isAlive()) {
			Class<?> sourceClass = attacker != null ? attacker.getClass() : null;
			Corrosion corrosion = defender.buff(Corrosion.class);
			// Existing Corrosion grows: intensity 2 becomes 3, layers rise by one and duration by
			// one turn.
			if (corrosion != null) {
				corrosion.intensity += 1f;
				corrosion.layers += 1;
				corrosion.set(corrosion.getLeft() + 1f, (int) corrosion.intensity, sourceClass);
			} else {
				corrosion = new Corrosion();
				corrosion.intensity = 1f;
				corrosion.layers = 1;
				// Duration, source and delay are set only if the buff actually attached.
				if (corrosion.attachTo( defender )) {
					corrosion.set(1f, 1, sourceClass);
					corrosion.spend( 1f );
				}
			}
			CharSprite sprite = defender.sprite;
			if (sprite != null) {
				sprite.burst(0xFF886622, 4);
			}
		}
		return damage;
	}
}
