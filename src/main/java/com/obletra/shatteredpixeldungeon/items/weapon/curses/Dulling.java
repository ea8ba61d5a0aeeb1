package com.obletra.shatteredpixeldungeon.items.weapon.curses;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.utils.Random;

/**
 * The curse that Weapon.Enchantment.randomCurse() gives (cursing traps, cursed weapons found in
 * the dungeon): now and then the cursed edge turns and the hit does only half its damage.
 */
public class Dulling extends Weapon.Enchantment {

	private static ItemSprite.Glowing BLACK = new ItemSprite.Glowing( 0x000000 );

	@Override
	public int proc( Weapon weapon, Char attacker, Char defender, int damage ) {
		if (Random.Int( 3 ) == 0) {
			return damage / 2;
		}
		return damage;
	}

	@Override
	public boolean curse() {
		return true;
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return BLACK;
	}
}
