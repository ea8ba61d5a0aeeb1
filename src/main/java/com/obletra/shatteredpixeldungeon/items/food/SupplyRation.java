package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A hearty stew that is quick to eat and heals a little.
 */
public class SupplyRation extends Food {

	{
		image = ItemSpriteSheet.SUPPLY_RATION;
		energy = 2 * Hunger.HUNGRY / 3f;
	}

	@Override
	public float eatingTime() {
		return 1f;
	}

	@Override
	public void satisfy( Hero hero ) {
		super.satisfy( hero );

		//heals 5, without going over the maximum
		if (hero.HP < hero.HT) {
			hero.HP = Math.min( hero.HT, hero.HP + 5 );
			hero.sprite.emitter().burst( Speck.factory( Speck.HEALING ), 1 );
		}
	}

	@Override
	public int value() {
		return 15 * quantity;
	}
}
