/*
 * Mob sprite cut into 16x16 frames from the shared forest sheet: idle holds frame 16 for three
 * ticks, then one frame of 17; attack ends back on the idle frame.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;

public class MoleSprite extends MobSprite {

    public MoleSprite() {
        super();

        texture( "fpd/png/forest_mobs.png" );
        TextureFilm frames = new TextureFilm( texture, 16, 16 );

        idle = new MovieClip.Animation( 2, true );
        idle.frames( frames, 16, 16, 16, 17 );

        run = new MovieClip.Animation( 10, true );
        run.frames( frames, 22, 23, 24, 25, 26 );

        attack = new MovieClip.Animation( 15, false );
        attack.frames( frames, 18, 19, 20, 21, 16 );

        die = new MovieClip.Animation( 10, false );
        die.frames( frames, 27, 28, 29, 30 );

        play( idle );
    }
}
