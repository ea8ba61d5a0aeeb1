/*
 * Builds the shed-tail sprite from newt.png, and once linked to a NewtTail whose fire flag is set,
 * rebuilds it from firenewt.png.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.NewtTail;

public class NewtTailSprite extends JungleSprite {

	public NewtTailSprite() { build("newt.png"); }

	private void build(String tex) {
		sheet(tex, 24, 24, 5);
		idle = row(8f, true, 5, 5);
		run = idle.clone();
		attack = idle.clone();
		die = frames(4f, false, 5, 4, 0);
		play(idle);
	}

	@Override public void linkVisuals(Char ch) {
		super.linkVisuals(ch);
		// build replaces all four animations and replays idle, so a fire tail keeps none of the
		// plain frames.
		if (ch instanceof NewtTail && ((NewtTail) ch).fire) build("firenewt.png");
	}
}
