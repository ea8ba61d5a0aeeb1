/*
 * Lets the wearer spend every stored charge to root all adjacent enemies, each for as many turns
 * as charges held. Execute scans the eight neighbouring cells, roots the enemies there and sparks
 * light on open cells, then clears the charge and spends a turn only if at least one enemy was
 * hit.
 */
package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.PathFinder;

import java.util.ArrayList;

/**
 * Sandals that call on the plants: rooting spends all their charge to root every enemy next to
 * the wearer for a turn per charge spent. They hold 3 charges plus one every two levels.
 */
public class SandalsOfNature extends Artifact {

	public static final String AC_ROOT = "ROOT";

	{
		levelCap = 10;

		charge = 0;
		chargeCap = 3;

		defaultAction = AC_ROOT;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		if (chargedActionShown( hero )) {
			actions.add( AC_ROOT );
		}
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_ROOT )) {
			if (chargedActionReady( hero )) {
				int rooted = 0;
				for (int i : PathFinder.NEIGHBOURS8) {
					Char ch = Actor.findChar( hero.pos + i );
					if (ch != null && ch.alignment == Char.Alignment.ENEMY) {
						// The full charge is the duration: at 5 charges each enemy is rooted for 5
						// turns.
						Buff.prolong( ch, Roots.class, charge );
						rooted++;
					}
					// The light plays on every open neighbour, whether or not an enemy stands
					// there.
					if (Dungeon.level.insideMap( hero.pos + i ) && !Dungeon.level.solid[hero.pos + i]) {
						CellEmitter.get( hero.pos + i ).burst( Speck.factory( Speck.LIGHT ), 1 );
					}
				}
				// With nobody rooted, the charge and the turn are kept, though the light has
				// already played.
				if (rooted == 0) {
					GLog.i( Messages.get( this, "no_target" ) );
					return;
				}
				charge = 0;
				updateQuickslot();
				hero.sprite.operate( hero.pos );
				hero.spendAndNext( 1f );
			}
		}
	}

	@Override
	protected int chargeCapAt( int lvl ) {
		// Level 10 gives 3 + 5 = 8 charges.
		return 3 + lvl / 2;
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new Naturalism();
	}

	//a charge every 30 turns at +0, faster with each level
	public class Naturalism extends ArtifactBuff {
		@Override
		protected float chargePerTurn() {
			// At +10 this is 1/20, a charge every 20 turns.
			return 1f / (30f - level());
		}
	}
}
