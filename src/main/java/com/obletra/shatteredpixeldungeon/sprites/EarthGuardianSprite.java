/*
 * Sets up the earth guardian's animations from 12×15 frames of the guardian sheet in an instance
 * initializer, and gives it its own blood color.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

public class EarthGuardianSprite extends MobSprite {

    {
        texture( "sprites/guardian.png" );

        TextureFilm frames = new TextureFilm( texture, 12, 15 );

        idle = new Animation( 2, true );
        idle.frames( frames, 0, 0, 0, 0, 0, 1, 1 );

        run = new Animation( 15, true );
        run.frames( frames, 2, 3, 4, 5, 6, 7 );

        attack = new Animation( 12, false );
        attack.frames( frames, 8, 9, 10 );

        die = new Animation( 5, false );
        // Repeating frame 15 adds a fifth of a second at 5 fps before the death animation reports
        // completion.
        die.frames( frames, 11, 12, 13, 14, 15, 15 );

        play( idle );
    }

    @Override
    public int blood() {
        return 0xFF966400;
    }

}
