/*
 * A sewer snake with only 4 HP but defense skill 25 against its own attack skill of 10, so it is
 * hard to hit and weak in return; a kill may yield a seed.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.sprites.SnakeSprite;
import com.watabou.utils.Random;

/**
 * A frail but very evasive sewer snake; sometimes leaves a seed.
 */
public class Snake extends Mob {

	{
		spriteClass = SnakeSprite.class;

		HP = HT = 4;
		defenseSkill = 25;

		EXP = 2;
		maxLvl = 7;

		loot = Generator.Category.SEED;
		lootChance = 0.25f;

		properties.add( Property.BEAST );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 1, 4 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 10;
	}
}
