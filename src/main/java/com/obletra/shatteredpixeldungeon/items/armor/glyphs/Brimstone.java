package com.obletra.shatteredpixeldungeon.items.armor.glyphs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;

/**
 * Fireproof armor: its wearer is immune to burning (checked by the wearer's immunities), and a
 * burning that reignites on the wearer turns into a small barrier (see Burning.reignite).
 */
public class Brimstone extends Armor.Glyph {

	private static ItemSprite.Glowing ORANGE = new ItemSprite.Glowing( 0xFF4400 );

	@Override
	public int proc( Armor armor, Char attacker, Char defender, int damage ) {
		//no effect on hits
		return damage;
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return ORANGE;
	}
}
