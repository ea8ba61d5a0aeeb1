/*
 * Drinking identifies the elixir, gives the hero a ToxicImbue buff for ToxicImbue.DURATION turns
 * and logs a message; giving off the gas is left to ToxicImbue. At 50 gold a bottle, it gives 10
 * energy through Elixir's fifth.
 */
package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.ToxicImbue;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * Fills the drinker with toxic essence: it gives off poison gas for a while.
 */
public class ElixirOfToxicEssence extends Elixir {

	{
		image = ItemSpriteSheet.ELIXIR_TOXIC;
	}

	@Override
	public void apply( Hero hero ) {
		identify();
		Buff.affect( hero, ToxicImbue.class, ToxicImbue.DURATION );
		GLog.p( Messages.get( this, "msg" ) );
	}

	@Override
	public int value() {
		return 50 * quantity;
	}
}
