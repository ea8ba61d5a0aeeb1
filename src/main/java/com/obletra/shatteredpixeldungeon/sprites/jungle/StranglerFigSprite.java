/*
 * Animates a strangler fig that holds a dormant pose until its StranglerFig is awake. For a
 * non-adjacent target, it also spawns a vine clip on that cell. isDormant reads the linked
 * character's awake flag, so idle, showSleep and reelIn all defer to it, while wake plays the
 * one-shot wake clip. GrabFx borrows the body's texture and grab animation and removes itself when
 * that animation completes.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.StranglerFig;
import com.watabou.noosa.MovieClip;

public class StranglerFigSprite extends JungleSprite {

	private Animation dormant, wake, grab, reel;

	public StranglerFigSprite() {
		sheet("fig.png", 24, 24, 2);

		dormant = row(1f, true, 0, 1);
		wake = oneShot(row(10f, false, 1, 10));
		idle = row(7f, true, 2, 14);
		run = idle.clone();
		attack = row(15f, false, 3, 10);
		die = row(9f, false, 5, 14);
		grab = row(16f, false, 6, 13);
		reel = oneShot(row(18f, false, 3, 10));

		play(idle);
	}

	private boolean isDormant() {
		return ch instanceof StranglerFig && !((StranglerFig) ch).awake;
	}

	@Override public void attack(int loc) {
		super.attack(loc);
		// A sprite that is not yet linked or not on stage skips the effect, and an adjacent target
		// gets only the normal attack animation.
		if (ch != null && !Dungeon.level.adjacent(ch.pos, loc) && parent != null) {
			parent.add(new GrabFx(this, loc));
		}
	}

	public void wake() { play(wake, true); }

	public void reelIn() { if (!isDormant()) play(reel, true); }

	@Override public void showSleep() {
		if (isDormant()) { hideSleep(); idle(); }
		else super.showSleep();
	}

	@Override public void idle() { if (isDormant()) play(dormant); else super.idle(); }

	@Override public void linkVisuals(Char ch) {
		super.linkVisuals(ch);
		// show the dormant pose right away while the fig is not yet awake
		if (ch instanceof StranglerFig && !((StranglerFig) ch).awake) play(dormant);
		else play(idle);
	}

	/** Vine grab effect played on the target cell when the fig attacks from range. */
	public static class GrabFx extends MovieClip implements Listener {
		public GrabFx(StranglerFigSprite body, int cell) {
			super(body.texture);
			frame(body.film.get(body.cols*6)); // vine-grab pose
			// Cells map to 16-pixel tiles: on a level 32 wide, cell 70 is column 6 and row 2, so
			// fx is 96.
			float fx = (cell % Dungeon.level.width()) * 16;
			// centred horizontally on the cell, bottom aligned slightly below it
			x = fx + (16f - width) / 2f;
			y = (cell / Dungeon.level.width()) * 16 + 16 - height + 2f;
			listener = this;
			play(body.grab.clone());
		}

		@Override public void onComplete(Animation animation) { killAndErase(); }
	}
}
