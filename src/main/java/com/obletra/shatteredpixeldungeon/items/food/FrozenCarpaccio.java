package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.actors.buffs.Barkskin;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;

/**
 * Thin slices of frozen raw meat. The cold keeps it good: instead of making the eater ill it
 * often gives a small boon.
 */
public class FrozenCarpaccio extends Food {

	{
		image = ItemSpriteSheet.CARPACCIO;
		energy = Hunger.HUNGRY / 2f;
	}

	@Override
	public void satisfy( Hero hero ) {
		super.satisfy( hero );
		effect( hero );
	}

	@Override
	public int value() {
		return 10 * quantity;
	}

	//one of four small boons, or none in one case out of five
	public static void effect( Hero hero ) {
		switch (Random.Int( 5 )) {
			case 0:
				GLog.i( Messages.get( FrozenCarpaccio.class, "invis" ) );
				Buff.affect( hero, Invisibility.class, Invisibility.DURATION );
				break;
			case 1:
				GLog.i( Messages.get( FrozenCarpaccio.class, "hard" ) );
				Buff.affect( hero, Barkskin.class ).set( hero.HT / 4, 1 );
				break;
			case 2:
				GLog.i( Messages.get( FrozenCarpaccio.class, "refresh" ) );
				PotionOfHealing.cure( hero );
				break;
			case 3:
				GLog.i( Messages.get( FrozenCarpaccio.class, "better" ) );
				if (hero.HP < hero.HT) {
					hero.HP = Math.min( hero.HP + hero.HT / 4, hero.HT );
					hero.sprite.emitter().burst( Speck.factory( Speck.HEALING ), 1 );
				}
				break;
		}
	}
}
