package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.WellFed;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A pie of meat, bread and fruit: it fills the eater for twice as long as a ration and leaves it
 * well fed, slowly healing for a while.
 */
public class MeatPie extends Food {

	{
		image = ItemSpriteSheet.MEAT_PIE;
		energy = Hunger.HUNGRY * 2f;
	}

	@Override
	public void satisfy( Hero hero ) {
		super.satisfy( hero );
		Buff.affect( hero, WellFed.class );
	}

	@Override
	public int value() {
		return 40 * quantity;
	}
}
