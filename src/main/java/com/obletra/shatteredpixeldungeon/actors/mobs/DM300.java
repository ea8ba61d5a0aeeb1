/*
 * Boss stats for a mining machine: health, defense, accuracy, damage and armour rolls, and
 * properties, with all other behaviour inherited from Mob.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.DM300Sprite;
import com.watabou.utils.Random;

/**
 * A giant mining machine that guards the caves as their boss.
 */
public class DM300 extends Mob {

	{
		spriteClass = DM300Sprite.class;

		HP = HT = 300;
		defenseSkill = 15;

		EXP = 30;

		properties.add( Property.BOSS );
		properties.add( Property.INORGANIC );
		properties.add( Property.LARGE );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 15, 25 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 20;
	}

	@Override
	public int drRoll() {
		// Armour adds 0 to 10 on top of Mob's base roll.
		return super.drRoll() + Random.NormalIntRange( 0, 10 );
	}
}
