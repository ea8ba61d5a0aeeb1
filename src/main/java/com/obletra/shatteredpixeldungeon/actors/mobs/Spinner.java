/*
 * A cave spider with 50 HP, accuracy 22 and a 10 to 20 bite, half of whose landed bites poison the
 * target; a kill may leave mystery meat.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.sprites.SpinnerSprite;
import com.watabou.utils.Random;

/**
 * A cave spider whose bite poisons.
 */
public class Spinner extends Mob {

	{
		spriteClass = SpinnerSprite.class;

		HP = HT = 50;
		defenseSkill = 17;

		EXP = 9;
		maxLvl = 17;

		loot = MysteryMeat.class;
		lootChance = 0.125f;

		properties.add( Property.BEAST );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 10, 20 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 22;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, 6 );
	}

	@Override
	public int attackProc( Char enemy, int damage ) {
		// The inherited attackProc runs first, so any damage change it makes is kept whether or
		// not the poison lands.
		damage = super.attackProc( enemy, damage );
		if (Random.Int( 2 ) == 0) {
			// The poison amount comes from Random.IntRange( 7, 9 ) and is set on the Poison buff
			// that Buff.affect returns for the target.
			Buff.affect( enemy, Poison.class ).set( Random.IntRange( 7, 9 ) );
		}
		return damage;
	}
}
