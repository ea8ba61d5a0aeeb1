/*
 * A JungleSprite built from 24x24 frames with an extra howl animation wrapped by oneShot, which
 * howl() hands to playOnce.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.watabou.noosa.MovieClip;

/** 24x24 frames from howler.png: idle, run, howl, attack and die rows. */
public class HowlerMonkeySprite extends JungleSprite {

    private MovieClip.Animation howl;

    public HowlerMonkeySprite() {
        super();
        sheet("howler.png", 24, 24);
        idle = row(6, true, 0, 8);
        run = row(10, true, 1, 4);
        howl = oneShot(row(10, false, 2, 9));
        attack = row(14, false, 3, 7);
        die = row(10, false, 4, 12);
        play(idle);
    }

    /**
     * Passes the target cell on to playOnce along with the howl animation.
     */
    public void howl(int cell) {
        playOnce(howl, cell);
    }
}
