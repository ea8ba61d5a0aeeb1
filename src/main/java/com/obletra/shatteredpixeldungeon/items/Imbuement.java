package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base of the armor glyphs and weapon enchantments; curses are among them, with curse() true.
 * Kept in the item's bundle by class with nothing of its own, so every kind has a no-argument
 * constructor. A random one is chosen by tier (common, uncommon, rare), then a kind of the tier.
 */
public abstract class Imbuement implements Bundlable {

	public String desc() {
		return Messages.get( this, "desc" );
	}

	public boolean curse() {
		return false;
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
	}

	public abstract ItemSprite.Glowing glowing();

	//one kind of the tier the chances pick; the first tier where the roll falls outside them
	protected static Object pick( float[] tierChances, Class<?>[][] tiers, Class<?>[] toIgnore ) {
		int tier = Random.chances( tierChances );
		return pick( tier >= 0 && tier < tiers.length ? tiers[tier] : tiers[0], toIgnore );
	}

	//a new one of the given kinds, skipping the ignored ones unless nothing else is left
	protected static Object pick( Class<?>[] kinds, Class<?>[] toIgnore ) {
		ArrayList<Class<?>> choices = new ArrayList<>( Arrays.asList( kinds ) );
		if (toIgnore != null) {
			choices.removeAll( Arrays.asList( toIgnore ) );
		}
		if (choices.isEmpty()) {
			choices.addAll( Arrays.asList( kinds ) );
		}
		return Reflection.newInstance( Random.element( choices ) );
	}
}
