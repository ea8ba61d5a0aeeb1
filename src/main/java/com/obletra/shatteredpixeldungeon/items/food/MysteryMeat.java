package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;

/**
 * Raw meat of some creature. It feeds a little, and more often than not it disagrees with the
 * eater: it may set the eater's insides aflame, root it with cramps, poison it or slow it down.
 */
public class MysteryMeat extends Food {

	{
		image = ItemSpriteSheet.MEAT;
		energy = Hunger.HUNGRY / 2f;
	}

	@Override
	public void satisfy( Hero hero ) {
		super.satisfy( hero );
		effect( hero );
	}

	@Override
	public int value() {
		return 5 * quantity;
	}

	//the bad luck of eating raw meat: one of four ill effects, or none in one case out of five
	public static void effect( Hero hero ) {
		switch (Random.Int( 5 )) {
			case 0:
				GLog.w( Messages.get( MysteryMeat.class, "hot" ) );
				Buff.affect( hero, Burning.class ).reignite( hero );
				break;
			case 1:
				GLog.w( Messages.get( MysteryMeat.class, "legs" ) );
				Buff.prolong( hero, Roots.class, Roots.DURATION * 2f );
				break;
			case 2:
				GLog.w( Messages.get( MysteryMeat.class, "not_well" ) );
				Buff.affect( hero, Poison.class ).set( hero.HT / 5 );
				break;
			case 3:
				GLog.w( Messages.get( MysteryMeat.class, "stuffed" ) );
				Buff.prolong( hero, Slow.class, Slow.DURATION );
				break;
		}
	}
}
