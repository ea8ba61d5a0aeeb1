/*
 * A quick, sturdy fighter with fixed stats: 70 HP, an attack and defense skill of 30, and strikes
 * that come twice as often as those of a mob with the inherited delay.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.food.Food;
import com.obletra.shatteredpixeldungeon.sprites.MonkSprite;
import com.watabou.utils.Random;

/**
 * A quick martial artist: strikes twice as often as others and is hard to hit.
 */
public class Monk extends Mob {

	{
		spriteClass = MonkSprite.class;

		HP = HT = 70;
		defenseSkill = 30;

		EXP = 11;
		maxLvl = 21;

		loot = Food.class;
		lootChance = 0.083f;
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 12, 25 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 30;
	}

	@Override
	public float attackDelay() {
		// Halving the inherited delay gives two strikes in the time others take one, so a delay of
		// 1 becomes 0.5.
		return super.attackDelay() * 0.5f;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, 2 );
	}

	@Override
	public String defenseVerb() {
		// Random.Int( 2 ) is 0 half the time, so the parry line and the inherited defense word
		// each show about half the time.
		return Random.Int( 2 ) == 0 ? super.defenseVerb() : com.obletra.shatteredpixeldungeon.messages.Messages.get( this, "parried" );
	}
}
