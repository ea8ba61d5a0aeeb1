package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A ring of force. A hero fighting without a weapon hits for 1 to STR - 8 (at least 1); each
 * point of the ring's bonus raises that to at least the bonus at the bottom and three more at the
 * top. An armed hero's melee hits deal one more damage per point. While the hero fights unarmed
 * with a weapon still in the weapon slot, a worn ring passes that weapon's augment and
 * enchantment on to the blows.
 */
public class RingOfForce extends Ring {

	@Override
	protected String statsInfo() {
		if (isIdentified()) {
			return Messages.get( this, "stats", soloBuffedBonus() );
		} else {
			return Messages.get( this, "typical_stats", 1 );
		}
	}

	//whether the hero attacks without a weapon now
	public static boolean fightingUnarmed( Hero hero ){
		return hero.belongings == null || hero.belongings.attackingWeapon() == null;
	}

	//whether unarmed blows take the augment of the weapon in the weapon slot
	public static boolean unarmedGetsWeaponAugment( Hero hero ){
		return fightingUnarmed( hero )
				&& getBuffedBonus( hero, Force.class ) > 0
				&& hero.belongings != null
				&& hero.belongings.weapon instanceof Weapon;
	}

	//whether unarmed blows take the enchantment of the weapon in the weapon slot
	public static boolean unarmedGetsWeaponEnchantment( Hero hero ){
		return unarmedGetsWeaponAugment( hero );
	}

	//the extra damage of an armed melee hit
	public static int armedDamageBonus( Char ch ){
		return Math.max( 0, getBuffedBonus( ch, Force.class ) );
	}

	public static int minDamage( Hero hero ){
		return Math.max( 1, getBuffedBonus( hero, Force.class ) );
	}

	public static int maxDamage( Hero hero ){
		int bonus = Math.max( 0, getBuffedBonus( hero, Force.class ) );
		return Math.max( minDamage( hero ), Math.max( hero.STR() - 8, 1 ) + 3 * bonus );
	}

	//an unarmed blow
	public static int damageRoll( Hero hero ){
		return Hero.heroDamageIntRange( minDamage( hero ), maxDamage( hero ) );
	}

	@Override
	protected RingBuff buff() {
		return new Force();
	}

	public class Force extends RingBuff {
	}
}
