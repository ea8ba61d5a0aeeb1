/*
 * Worker and Soldier each load their own rows of the shared sheet in the constructor. Only the
 * worker adds a looping chew clip, which chew toggles against idle. Its linkVisuals switches to
 * chew at once when the linked TermiteWorker is already chewing.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.TermiteWorker;

/** Termite sprites sharing termite.png: workers use rows 0-3, soldiers rows 4-7. */
public abstract class TermiteSprite extends JungleSprite {

	/** worker, with a looping chew animation it can switch to */
	public static class Worker extends TermiteSprite {

		private Animation chew;

		public Worker() {
			sheet("termite.png", 16, 16);
			idle = row(4f, true, 0, 4);
			run = row(12f, true, 1, 4);
			chew = row(7f, true, 2, 4);
			// attack is a clone of chew, so a worker attacks with its chewing frames.
			attack = chew.clone();
			die = row(7f, false, 3, 4);
			play(idle);
		}

		public void chew(boolean on) { play(on ? chew : idle); }

		@Override public void linkVisuals(Char ch) {
			super.linkVisuals(ch);
			if (ch instanceof TermiteWorker && ((TermiteWorker) ch).isChewing()) chew(true);
		}
	}

	public static class Soldier extends TermiteSprite {

		public Soldier() {
			sheet("termite.png", 16, 16, 4);
			idle = row(4f, true, 4, 4);
			run = row(12f, true, 5, 4);
			attack = row(9f, false, 6, 5);
			die = row(7f, false, 7, 4);
			play(idle);
		}
	}
}
