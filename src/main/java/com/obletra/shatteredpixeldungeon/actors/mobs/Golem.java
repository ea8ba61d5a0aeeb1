/*
 * Sets a heavy construct's stats in an instance initializer and overrides the combat rolls; its
 * loot is a random item from the ARMOR generator category at a 0.2 chance.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.sprites.GolemSprite;
import com.watabou.utils.Random;

/**
 * A slow, heavily armoured construct that hits very hard.
 */
public class Golem extends Mob {

	{
		spriteClass = GolemSprite.class;

		HP = HT = 120;
		defenseSkill = 15;

		EXP = 12;
		maxLvl = 22;

		loot = Generator.Category.ARMOR;
		lootChance = 0.2f;

		properties.add( Property.INORGANIC );
		// LARGE limits its walking to openSpace cells, so it cannot path through narrow spots.
		properties.add( Property.LARGE );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 25, 30 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 28;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, 12 );
	}
}
