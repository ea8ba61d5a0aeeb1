/*
 * Sets an undead mob's fixed stats in an instance initializer and overrides the three combat rolls
 * the base mob calls; its loot is a Gold at a 0.2 chance.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.Gold;
import com.obletra.shatteredpixeldungeon.sprites.GhoulSprite;
import com.watabou.utils.Random;

/**
 * An undead scavenger of the deep city; carries some gold.
 */
public class Ghoul extends Mob {

	{
		spriteClass = GhoulSprite.class;

		HP = HT = 45;
		defenseSkill = 20;

		EXP = 5;
		// Past hero level 20 a kill gives no experience, and past 22 there is no loot roll at all.
		maxLvl = 20;

		loot = Gold.class;
		lootChance = 0.2f;

		properties.add( Property.UNDEAD );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 16, 22 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 24;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, 4 );
	}
}
