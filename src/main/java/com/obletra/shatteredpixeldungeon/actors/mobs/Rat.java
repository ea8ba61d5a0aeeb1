/*
 * A weak, fixed-strength beast: 8 HP, defense 2, accuracy 8 and a bite of 1 to 4, none of it
 * scaled by depth.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.RatSprite;
import com.watabou.utils.Random;

/**
 * The weakest beast of the sewers: a plain biter.
 */
public class Rat extends Mob {

	{
		spriteClass = RatSprite.class;

		HP = HT = 8;
		defenseSkill = 2;

		maxLvl = 5;

		properties.add( Property.BEAST );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 1, 4 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 8;
	}

	@Override
	public int drRoll() {
		// Adds 0 to 1 extra damage reduction on top of the inherited roll.
		return super.drRoll() + Random.NormalIntRange( 0, 1 );
	}
}
