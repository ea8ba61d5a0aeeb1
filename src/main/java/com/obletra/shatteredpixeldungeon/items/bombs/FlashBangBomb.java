/*
 * Makes the bomb a stun that deals no damage. The parent explosion runs non-destructively, then a
 * white flash shows if the hero can see the blast cell. Each living character within two steps
 * through non-solid cells is paralysed and blinded, and the hero's view is recomputed at the end.
 */
package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;

/**
 * A bomb that harms no one: a blinding flash and a deafening bang stun and blind everything
 * within two cells.
 */
public class FlashBangBomb extends Bomb {

	{
		image = ItemSpriteSheet.FLASHBANG;
	}

	@Override
	public boolean explodesDestructively() {
		return false;
	}

	@Override
	public void explode( int cell ) {
		super.explode( cell );

		if (Dungeon.level.heroFOV[cell]) {
			GameScene.flash( 0xFFFFFF );
		}

		PathFinder.buildDistanceMap( cell, BArray.not( Dungeon.level.solid, null ), 2 );
		for (int i = 0; i < PathFinder.distance.length; i++) {
			if (PathFinder.distance[i] <= 2) {
				Char ch = Actor.findChar( i );
				if (ch != null && ch.isAlive()) {
					// Paralysis is given 3 and blindness 5, so a caught character stays blind for
					// 2 more after it can move again.
					Buff.prolong( ch, Paralysis.class, 3f );
					Buff.prolong( ch, Blindness.class, 5f );
				}
			}
		}
		// Runs after the loop because the hero may have been blinded just now, and what the hero
		// sees must reflect that.
		Dungeon.observe();
	}

	@Override
	public int value() {
		return 30 * quantity;
	}
}
