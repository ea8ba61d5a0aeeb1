package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.actors.buffs.Barkskin;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * The meat of a phantom creature: it fills like a ration and gives every boon frozen meat can
 * give at once (invisibility, hard skin, a cure and some healing).
 */
public class PhantomMeat extends Food {

	{
		image = ItemSpriteSheet.PHANTOM_MEAT;
		energy = Hunger.HUNGRY;
	}

	@Override
	public void satisfy( Hero hero ) {
		super.satisfy( hero );

		Buff.affect( hero, Invisibility.class, Invisibility.DURATION );
		Buff.affect( hero, Barkskin.class ).set( hero.HT / 4, 1 );
		PotionOfHealing.cure( hero );
		if (hero.HP < hero.HT) {
			hero.HP = Math.min( hero.HP + hero.HT / 4, hero.HT );
			hero.sprite.emitter().burst( Speck.factory( Speck.HEALING ), 1 );
		}
	}

	@Override
	public int value() {
		return 30 * quantity;
	}
}
