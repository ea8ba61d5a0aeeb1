/*
 * Drinking identifies the elixir, gives the hero a FrostImbue buff for FrostImbue.DURATION turns
 * and logs a message; the chilling itself is done by FrostImbue. At 50 gold a bottle, it gives 10
 * energy through Elixir's fifth.
 */
package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FrostImbue;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * Makes the drinker's touch freezing: its attacks chill for a while.
 */
public class ElixirOfIcyTouch extends Elixir {

	{
		image = ItemSpriteSheet.ELIXIR_ICY;
	}

	@Override
	public void apply( Hero hero ) {
		identify();
		Buff.affect( hero, FrostImbue.class, FrostImbue.DURATION );
		GLog.p( Messages.get( this, "msg" ) );
	}

	@Override
	public int value() {
		return 50 * quantity;
	}
}
