/*
 * Sets up the danmaku merchant NPC's sprite from 16×20 frames, drawn at three-quarter scale.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;

public class DanmakuMerchantSprite extends MobSprite {

    public DanmakuMerchantSprite() {
        super();

        texture("fpd/png/npc_spirit_danmaku_merchant.png");
        TextureFilm frames = new TextureFilm( texture, 16, 20);

        idle = new MovieClip.Animation(4, true);
        // Twenty frames at 4 fps make a five-second idle loop that mostly holds frame 0, with
        // short switches to frames 1, 2 and 3.
        idle.frames(frames, 0, 0, 2, 2, 0, 0, 3, 3, 0, 0, 1, 0, 2, 2, 0, 0, 3, 3, 0, 0);

        run = new MovieClip.Animation(5, true);
        // Running and dying both just show frame 0.
        run.frames( frames, 0 );

        die = new MovieClip.Animation(5, false);
        die.frames( frames, 0 );

        play( idle );

        scale.set( 0.75f );
    }

}
