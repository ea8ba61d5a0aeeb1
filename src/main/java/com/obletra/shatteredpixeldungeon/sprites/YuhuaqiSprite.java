/*
 * Animates a 32x32-frame mob with two looks. It uses frames 0–3 for idle and frame 0 for death,
 * and setPhase2 switches these to frames 4–7 and frame 4, rebuilding both animations and
 * restarting idle.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;

public class YuhuaqiSprite extends MobSprite {

	private boolean phase2 = false;

	public YuhuaqiSprite() {
		super();

		texture( "fpd/png/yuhuaqi.png" );

		TextureFilm frames = new TextureFilm( texture, 32, 32 );

		idle = new MovieClip.Animation( 2, true );
		idle.frames( frames, 0, 1, 2, 3 );

		die = new MovieClip.Animation( 2, false );
		die.frames( frames, 0 );

		play( idle );
	}

	public void setPhase2( boolean phase2 ) {
		// Rebuilds only on a real change, so calling with the current value leaves the running
		// animation alone.
		if (this.phase2 != phase2) {
			this.phase2 = phase2;
			TextureFilm frames = new TextureFilm( texture, 32, 32 );
			idle = new MovieClip.Animation( 2, true );
			die = new MovieClip.Animation( 2, false );
			if (phase2) {
				idle.frames( frames, 4, 5, 6, 7 );
				die.frames( frames, 4 );
			} else {
				idle.frames( frames, 0, 1, 2, 3 );
				die.frames( frames, 0 );
			}
			play( idle );
		}
	}
}
