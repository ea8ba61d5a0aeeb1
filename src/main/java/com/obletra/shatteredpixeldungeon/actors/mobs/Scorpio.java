/*
 * A ranged demon that only attacks along a clear projectile line from a cell that is not adjacent
 * to its target, and half its landed stings cripple. canAttack and getCloser work together to keep
 * it at range: an adjacent enemy cannot be attacked, so it steps away to regain a cell it can
 * shoot from.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.sprites.ScorpioSprite;
import com.watabou.utils.Random;

/**
 * Shoots its stinger from afar and keeps its distance; a sting may cripple.
 */
public class Scorpio extends Mob {

	{
		spriteClass = ScorpioSprite.class;

		HP = HT = 95;
		defenseSkill = 24;
		viewDistance = 8;

		EXP = 14;
		maxLvl = 27;

		loot = Generator.Category.POTION;
		lootChance = 0.5f;

		properties.add( Property.DEMONIC );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 26, 36 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 36;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, 16 );
	}

	@Override
	public boolean canAttack( Char enemy ) {
		// A farther enemy counts as attackable only when the projectile path from here stops
		// exactly on its cell, so a wall or another creature in between blocks the shot.
		return !Dungeon.level.adjacent( pos, enemy.pos )
				&& new Ballistica( pos, enemy.pos, Ballistica.PROJECTILE ).collisionPos == enemy.pos;
	}

	@Override
	public int attackProc( Char enemy, int damage ) {
		damage = super.attackProc( enemy, damage );
		// Half of the landed hits apply Cripple to the target with a duration of 2, after the
		// inherited attackProc has adjusted the damage.
		if (Random.Int( 2 ) == 0) {
			Buff.prolong( enemy, Cripple.class, 2f );
		}

		return damage;
	}

	@Override
	public boolean getCloser( int target ) {
		// with its enemy in sight it backs away instead of closing in
		if (state == HUNTING && enemy != null && enemySeen && Dungeon.level.adjacent( pos, enemy.pos )) {
			// getFurther gets the target cell passed to getCloser, not enemy.pos; when the enemy
			// is not adjacent or not seen, it moves as usual.
			return getFurther( target );
		} else {
			return super.getCloser( target );
		}
	}
}
