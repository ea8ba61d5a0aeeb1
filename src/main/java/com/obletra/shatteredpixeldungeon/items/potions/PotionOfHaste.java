/*
 * Drinking it identifies the kind, warns with a message, gives the drinker Haste for
 * Haste.DURATION through Buff.prolong and shows the haste spell sprite over them.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Haste;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.SpellSprite;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * Makes the drinker move much faster for a while.
 */
public class PotionOfHaste extends Potion {

	{
		icon = ItemSpriteSheet.Icons.POTION_HASTE;
	}

	@Override
	public void apply( Hero hero ) {
		identify();

		GLog.w( Messages.get( this, "energetic" ) );
		Buff.prolong( hero, Haste.class, Haste.DURATION );
		SpellSprite.show( hero, SpellSprite.HASTE );
	}

	@Override
	public int value() {
		// Known, a stack of 2 is worth 80; unknown, it falls back to Potion's 30 each, so 60.
		return isKnown() ? 40 * quantity : super.value();
	}
}
