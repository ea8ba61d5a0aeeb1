/*
 * Builds the evil eye's animations from 16x18 frames and, when its zap animation finishes, returns
 * to idle and tells an Eye mob that its zap is done.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.mobs.Eye;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;

/**
 * Sprite of the evil eye; when its gaze animation ends, the gaze strikes.
 */
public class EyeSprite extends MobSprite {

	public EyeSprite() {
		super();

		texture( "sprites/eye.png" );

		TextureFilm frames = new TextureFilm( texture, 16, 18 );

		idle = new Animation( 8, true );
		idle.frames( frames, 0, 1, 2 );

		run = new Animation( 12, true );
		run.frames( frames, 5, 6 );

		attack = new Animation( 8, false );
		attack.frames( frames, 4, 3 );

		zap = attack.clone();

		die = new Animation( 8, false );
		die.frames( frames, 7, 8, 9 );

		play( idle );
	}

	@Override
	public void zap( int cell ) {
		super.zap( cell );
		Sample.INSTANCE.play( "sounds/ray.mp3" );
	}

	@Override
	public void onComplete( Animation anim ) {
		if (anim == zap) {
			idle();
			// Only an Eye is told; for any other character the sprite just goes back to idle.
			if (ch instanceof Eye) {
				((Eye)ch).onZapComplete();
			}
		} else {
			super.onComplete( anim );
		}
	}
}
