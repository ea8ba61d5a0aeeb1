/*
 * Hurts every living char on the trap's cell and on its non-solid neighbours, then paralyses
 * survivors for 2 turns. The screen shakes and the sound plays only if the hero sees at least one
 * of those cells.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

/**
 * Brings the ceiling down on the trap and the cells around it: everyone there is hurt and
 * stunned for a moment.
 */
public class RockfallTrap extends Trap {

	{
		color = GREY;
		shape = WAVES;

		canBeHidden = false;
		avoidsHallways = true;
	}

	@Override
	public void activate() {

		// Set if the hero sees any cell of the fall, so the effect shows even when the trap's own
		// cell is out of view.
		boolean seen = false;

		for (int cell : openCellsAround()) {

			if (Dungeon.level.heroFOV[cell]) {
				seen = true;
			}

			Char ch = Actor.findChar( cell );
			if (ch != null && ch.isAlive()) {
				// At scaling depth 4 the damage ranges from 9 to 18.
				int damage = Random.NormalIntRange( 5 + scalingDepth(), 10 + scalingDepth() * 2 );
				ch.damage( damage, this );

				if (ch.isAlive()) {
					Buff.prolong( ch, Paralysis.class, 2f );
				} else if (ch == Dungeon.hero) {
					// A hero killed here records this trap as the cause of failure.
					Dungeon.fail( this );
					GLog.n( Messages.get( this, "ondeath" ) );
				}
				// Only a hero who is still alive is interrupted.
				if (ch == Dungeon.hero && ch.isAlive()) {
					((Hero) ch).interrupt();
				}
			}
		}

		if (seen) {
			PixelScene.shake( 3, 0.7f );
			Sample.INSTANCE.play( "sounds/rocks.mp3" );
		}
	}
}
