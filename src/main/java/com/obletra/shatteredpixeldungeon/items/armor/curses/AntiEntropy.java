/*
 * A cursed armor glyph that sometimes turns a hit on the wearer into frost around them and fire on
 * them, while passing the incoming damage through unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.armor.curses;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

public class AntiEntropy extends Armor.Glyph {

	private static ItemSprite.Glowing BLACK = new ItemSprite.Glowing( 0x000000 );

	@Override
	public boolean curse() {
		return true;
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return BLACK;
	}

	@Override
	public int proc(Armor armor, Char attacker, Char defender, int damage) {

		// The base 12.5% chance scales with the wearer's proc multiplier; a multiplier of 2 gives
		// 25%.
		float chance = 0.125f * procChanceMultiplier(defender);

		if (Random.Float() < chance){
			// The eight neighbouring cells are frozen, but the defender's own cell is not.
			for (int n : PathFinder.NEIGHBOURS8) {
				Freezing.affect(defender.pos + n);
			}
			// Burning is only applied when the defender is not standing on water.
			if (!Dungeon.level.water[defender.pos]) {
				Buff.affect(defender, Burning.class).reignite(defender, 4f);
			}

			defender.sprite.emitter().burst(FlameParticle.FACTORY, 5);

		}
		return damage;
	}
}
