/*
 * Drinking it identifies the kind, gives the drinker Invisibility for Invisibility.DURATION
 * through Buff.affect, logs a message and plays the meld sound; thrown, it keeps Potion's plain
 * shatter.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/**
 * Makes the drinker invisible until it attacks or the effect runs out.
 */
public class PotionOfInvisibility extends Potion {

	{
		icon = ItemSpriteSheet.Icons.POTION_INVIS;
	}

	@Override
	public void apply( Hero hero ) {
		identify();
		Buff.affect( hero, Invisibility.class, Invisibility.DURATION );
		GLog.i( Messages.get( this, "invisible" ) );
		Sample.INSTANCE.play( Assets.Sounds.MELD );
	}

	@Override
	public int value() {
		// Known, a stack of 2 is worth 80; unknown, it falls back to Potion's 30 each, so 60.
		return isKnown() ? 40 * quantity : super.value();
	}
}
