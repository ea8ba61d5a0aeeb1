/*
 * Builds the imp sprite from 12×14 frames of demon.png: a long idle loop that alternates the cycle
 * of frames 0 to 3 with held frame 4, and a run fixed on frame 0. Linked to an Imp, the sprite is
 * drawn half transparent. When its die animation ends it bursts 15 wool specks and removes itself,
 * while other finished animations go to the base handling.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.Imp;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;

public class ImpSprite extends MobSprite {

    public ImpSprite() {
		super();

        texture( "sprites/demon.png" );

        TextureFilm frames = new TextureFilm( texture, 12, 14 );

        idle = new Animation( 10, true );
        idle.frames( frames,
                0,1,2,3,0,1,2,3,0,0,0,
                4,4,4,4,4,4,4,4,4,4,
                0,1,2,3,0,1,2,3,0,1,3,0,0,0,
                4,4,4,4,4,4,4,4,
                0,0,0,
                4,4,4,4,4,4,4,4 );

        run = new Animation( 20, true );
        run.frames( frames, 0 );

        die = new Animation( 10, false );
        die.frames( frames, 0, 3,2,1,0, 3,2,1,0);

        play( idle );
	}

    @Override
    public void link(Char ch) {
        super.link(ch);
        if (ch instanceof Imp) {
            alpha(0.5f);
        }
    }

    @Override
	public void onComplete( MovieClip.Animation anim ) {
		if (anim == die) {
			emitter().burst( Speck.factory( Speck.WOOL ), 15 );
			killAndErase();
		} else {
			super.onComplete( anim );
		}
	}
}
