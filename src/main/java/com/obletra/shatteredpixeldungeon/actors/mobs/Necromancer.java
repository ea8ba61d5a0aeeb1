package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.sprites.NecromancerSprite;
import com.watabou.utils.Random;

/**
 * A frail undead caster that never strikes and keeps three cells between itself and its enemy.
 */
public class Necromancer extends Mob {

	{
		spriteClass = NecromancerSprite.class;

		HP = HT = 40;
		defenseSkill = 14;

		EXP = 7;
		maxLvl = 14;

		loot = PotionOfHealing.class;
		lootChance = 0.2f;

		properties.add( Property.UNDEAD );
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, 5 );
	}

	@Override
	public boolean canAttack( Char enemy ) {
		return false;
	}

	@Override
	public boolean getCloser( int target ) {
		// the necromancer stays three cells away from its enemy
		if (state == HUNTING && enemy != null && enemySeen) {
			int distance = Dungeon.level.distance( pos, enemy.pos );
			if (distance < 3) {
				return getFurther( enemy.pos );
			} else if (distance == 3) {
				return false;
			}
		}
		return super.getCloser( target );
	}
}
