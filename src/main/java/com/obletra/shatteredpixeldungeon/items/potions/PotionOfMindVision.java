/*
 * Drinking it identifies the kind, gives the hero MindVision for MindVision.DURATION, refreshes
 * what the hero sees, and logs which of two messages fits the floor; thrown, it keeps Potion's
 * plain shatter.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.MindVision;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * Lets the drinker sense every creature on the floor for a while.
 */
public class PotionOfMindVision extends Potion {

	{
		icon = ItemSpriteSheet.Icons.POTION_MINDVIS;
	}

	@Override
	public void apply( Hero hero ) {
		identify();
		Buff.affect( hero, MindVision.class, MindVision.DURATION );
		// Runs after the buff is attached, so the refresh already counts the new buff.
		Dungeon.observe();

		// Any mob on the level, even one, picks the see_mobs message; an empty list picks
		// see_none.
		if (Dungeon.level.mobs.size() > 0) {
			GLog.i( Messages.get( this, "see_mobs" ) );
		} else {
			GLog.i( Messages.get( this, "see_none" ) );
		}
	}

	@Override
	public int value() {
		return isKnown() ? 30 * quantity : super.value();
	}
}
