/*
 * Builds a non-player character sprite from one sheet of 16×20 frames. Idle loops at 4 frames per
 * second over frames 0 to 3 with long holds on frame 0, run and die both show only frame 0, and
 * the sprite is drawn at three-quarter size.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;

public class GunMerchantSprite extends MobSprite {

    {
        texture( "fpd/png/npc_dwarf_gun_merchant.png" );
        TextureFilm frames = new TextureFilm( texture, 16, 20 );

        idle = new MovieClip.Animation( 4, true );
        idle.frames( frames, 0, 0, 0, 1, 0, 0, 2, 2, 3, 0, 0, 0, 0, 1, 0);

        run = new MovieClip.Animation( 5, true );
        run.frames( frames, 0 );
        die = new com.watabou.noosa.MovieClip.Animation( 5, false );
        die.frames( frames, 0 );
        play( idle );
        scale.x = 0.75f;
        scale.y = 0.75f;
    }

}
