package com.obletra.shatteredpixeldungeon.items.weapon.enchantments;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.particles.ShadowParticle;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.utils.Random;

/**
 * May kill the target outright; the lower its health, the likelier. Bosses are spared. The
 * enchantment is the damage source of the killing blow.
 */
public class Grim extends Weapon.Enchantment {

	private static ItemSprite.Glowing BLACK = new ItemSprite.Glowing( 0x000000 );

	@Override
	public int proc( Weapon weapon, Char attacker, Char defender, int damage ) {

		int enemyHealth = defender.HP - damage;
		if (enemyHealth <= 0 || defender.HT <= 0) return damage; //the hit kills anyway
		if (Char.hasProp( defender, Char.Property.BOSS )) return damage;

		//the missing share of health, squared, scales the usual chance
		float missing = 1f - enemyHealth / (float)defender.HT;
		float chance = procChance( weapon ) * missing * missing * 2f;

		if (Random.Float() < chance) {
			defender.damage( defender.HP, this );
			if (defender.sprite != null) {
				defender.sprite.emitter().burst( ShadowParticle.UP, 5 );
			}
		}

		return damage;
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return BLACK;
	}
}
