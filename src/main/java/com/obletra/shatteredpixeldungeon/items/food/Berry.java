/*
 * A food item that restores 100 energy and uses a counter buff on the hero to drop a random seed
 * at the hero's position on every second berry eaten. How long eating takes depends on the hero's
 * talents.
 */
package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.CounterBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Berry extends Food {
	{
		image = ItemSpriteSheet.BERRY;
		energy = 100f;

		bones = false;
	}

	@Override
	public float eatingTime() {
        // Any one of these six talents makes eating instant. Otherwise it takes one turn.
        if (Dungeon.hero.hasTalent(Talent.IRON_STOMACH) ||
                Dungeon.hero.hasTalent(Talent.ENERGIZING_MEAL) ||
                Dungeon.hero.hasTalent(Talent.MYSTICAL_MEAL) ||
                Dungeon.hero.hasTalent(Talent.INVIGORATING_MEAL) ||
                Dungeon.hero.hasTalent(Talent.FOCUSED_MEAL) ||
                Dungeon.hero.hasTalent(Talent.FEAST_CONDENSATION)) {
            return 0;
        } else {
            return 1;
        }
            
	}
	
	@Override
	public void satisfy( Hero hero ){
		super.satisfy(hero);
		//every second berry eaten drops a seed
		SeedCounter counter = Buff.count( hero, SeedCounter.class, 1 );
		// The counter reaches 2 on the second berry. Detaching it then means counting restarts
		// with the next berry.
		if (counter.count() >= 2){
			Dungeon.level.drop(Generator.randomUsingDefaults(Generator.Category.SEED), hero.pos).sprite.drop();
			counter.detach();
		}
		
	}

	public static class SeedCounter extends CounterBuff {
		{
			//the count is kept through an ankh revive
			revivePersists = true;
		}
	}

	@Override
	public int value() {
		// The price scales with the stack, so 3 berries are worth 15.
		return 5 * quantity;
	}
}
