/*
 * Builds the jungle alchemist's animations from 16x20 frames and starts it idle. run is built from
 * idle with Interpolation.framesAndNext, then set to frame 0 alone, and attack is a clone of that
 * run.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

import Easing2.Interpolation;

public class JungleAlchemistSprite extends MobSprite {

    public JungleAlchemistSprite() {
        texture( "fpd/png/npc_jungle_alchemist.png");

        TextureFilm frames = new TextureFilm( texture, 16, 20);

        idle = new Animation( 4, true );
        run = Interpolation.framesAndNext( idle, frames,
                new Object[]{ 0, 0, 0, 1, 0, 0,
                2, 2, 3, 0, 0, 0, 0, 1, 0 }, 20, true );
        run.frames( frames, 0 );

        attack = run.clone();
        die = new Animation(20, false);
        die.frames(frames, 0);

        play(idle);
    }
}
