package com.obletra.shatteredpixeldungeon.items.weapon.enchantments;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.particles.SparkParticle;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

/**
 * Lightning jumps from the target to every char next to it (never back to the attacker). Each
 * takes a share of the hit's damage, with the enchantment as the source.
 */
public class Shocking extends Weapon.Enchantment {

	private static ItemSprite.Glowing WHITE = new ItemSprite.Glowing( 0xFFFFFF, 0.5f );

	@Override
	public int proc( Weapon weapon, Char attacker, Char defender, int damage ) {

		if (Random.Float() < procChance( weapon )) {

			int shock = Math.max( 1, Math.round( damage * 0.4f ) );

			for (int i : PathFinder.NEIGHBOURS8) {
				Char ch = Actor.findChar( defender.pos + i );
				if (ch != null && ch != attacker && ch.isAlive()) {
					ch.damage( shock, this );
					if (ch.sprite != null) {
						ch.sprite.centerEmitter().burst( SparkParticle.FACTORY, 3 );
					}
				}
			}

			if (defender.sprite != null) {
				defender.sprite.centerEmitter().burst( SparkParticle.FACTORY, 3 );
			}
		}

		return damage;
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return WHITE;
	}
}
