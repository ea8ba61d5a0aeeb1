/*
 * Sets up the rain newt's animations from one sheet, newt.png by default, plus a tail-drop clip
 * played through tailDrop.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

public class RainNewtSprite extends JungleSprite {

	private Animation tailDrop;

	public RainNewtSprite() { this("newt.png"); }

	public void tailDrop() { playOnce(tailDrop, -1); }

	public RainNewtSprite(String tex) {
		sheet(tex, 24, 24);
		idle = row(5f, true, 0, 4);
		run = row(12f, true, 1, 4);
		attack = row(12f, false, 2, 5);
		// Unlike the looping idle and run, tailDrop is wrapped in oneShot.
		tailDrop = oneShot(row(9f, false, 4, 5));
		die = row(6f, false, 7, 5);
		play(idle);
	}
}
