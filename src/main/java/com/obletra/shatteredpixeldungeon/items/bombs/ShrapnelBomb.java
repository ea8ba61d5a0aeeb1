/*
 * Adds shrapnel to the base blast. After the parent explosion it gathers each living character two
 * to four cells from the blast whose projectile path from the blast cell first collides on that
 * character's cell. Each one is hit with depth-scaled damage reduced by its armour roll, and if
 * the hero dies this way the run fails with this bomb as the cause. It sells for 40 per bomb.
 */
package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.BlastParticle;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * A bomb packed with metal shards: besides the blast, shrapnel flies up to four cells and hits
 * every creature the blast can reach in a straight line.
 */
public class ShrapnelBomb extends Bomb {

	private static final int RANGE = 4;

	{
		image = ItemSpriteSheet.SHRAPNEL_BOMB;
	}

	@Override
	public void explode( int cell ) {
		super.explode( cell );

		// Targets are collected first and damaged in a second pass, so the character collection is
		// not changed while it is being iterated.
		ArrayList<Char> affected = new ArrayList<>();
		for (Char ch : Actor.chars()) {
			// The blast cell itself and adjacent cells are excluded, which leaves only distances 2
			// to RANGE.
			if (ch.isAlive() && ch.pos != cell
					&& Dungeon.level.distance( cell, ch.pos ) <= RANGE
					&& !Dungeon.level.adjacent( cell, ch.pos )) {
				Ballistica line = new Ballistica( cell, ch.pos, Ballistica.PROJECTILE );
				// A character counts as hit only when the path's collision point is its own cell,
				// meaning nothing stopped the path sooner.
				if (line.collisionPos == ch.pos) {
					affected.add( ch );
				}
			}
		}

		for (Char ch : affected) {
			if (Dungeon.level.heroFOV[ch.pos]) {
				CellEmitter.center( ch.pos ).burst( BlastParticle.FACTORY, 5 );
			}

			int dmg = Random.NormalIntRange( 4 + Dungeon.scalingDepth(), 12 + 3 * Dungeon.scalingDepth() );
			// Armour is taken off each target's roll. A roll of 15 against a drRoll of 6 deals 9,
			// and a roll at or below the armour deals nothing.
			dmg -= ch.drRoll();
			if (dmg > 0) {
				ch.damage( dmg, this );
			}

			if (ch == Dungeon.hero && !ch.isAlive()) {
				Dungeon.fail( this );
				GLog.n( Messages.get( Bomb.class, "ondeath" ) );
			}
		}
	}

	@Override
	public int value() {
		return 40 * quantity;
	}
}
