package com.obletra.shatteredpixeldungeon.items.weapon.enchantments;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.utils.Random;

/**
 * Sets the target on fire; a target that already burns takes extra fire damage instead. The
 * enchantment is the damage source, so fire resistances and visuals recognise it.
 */
public class Blazing extends Weapon.Enchantment {

	private static ItemSprite.Glowing ORANGE = new ItemSprite.Glowing( 0xFF4400 );

	@Override
	public int proc( Weapon weapon, Char attacker, Char defender, int damage ) {

		if (Random.Float() < procChance( weapon )) {

			int level = Math.max( 0, weapon.buffedLvl() );

			if (defender.buff( Burning.class ) != null) {
				defender.damage( Random.IntRange( 1 + level / 2, 3 + level ), this );
			} else {
				Buff.affect( defender, Burning.class ).reignite( defender );
			}

			if (defender.sprite != null) {
				defender.sprite.emitter().burst( FlameParticle.FACTORY, level + 1 );
			}
		}

		return damage;
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return ORANGE;
	}
}
