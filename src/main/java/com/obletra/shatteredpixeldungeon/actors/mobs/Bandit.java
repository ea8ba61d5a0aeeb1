/*
 * Defines a thief variant with a guaranteed drop. After a successful steal it blinds and cripples
 * the hero for 5 turns and sets poison to 5 or 6.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.BanditSprite;
import com.watabou.utils.Random;

/** 盗贼变种（Bandit）——偷窃成功时附带失明、中毒与残废，且必定掉落战利品。 */
public class Bandit extends Thief { {
	mobDamageType = "PIERCE_TYPE";
	spriteClass = BanditSprite.class;
	lootChance = 1f;
	}

	@Override
	public boolean steal(Hero hero){
		if (super.steal(hero)) {
			Buff.prolong(hero, Blindness.class, 5);
			Buff.affect(hero, Poison.class).set(Random.IntRange(5,6));
			Buff.prolong(hero, Cripple.class, 5);
			// Called after the debuffs, so observation runs with blindness already applied.
			Dungeon.observe();
			return true;
		} else {
			return false;
		}
	}

}
