/*
 * Animates the mimic from 16x16 frames. It plays the hiding loop instead of idle whenever its
 * character is NEUTRAL, both on linking and whenever idle is asked for. Otherwise it acts as a
 * normal mob sprite.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.noosa.TextureFilm;

/**
 * Sprite of the mimic: a still chest while the mimic hides, a snapping monster once it fights.
 */
public class MimicSprite extends MobSprite {

	private Animation hiding;

	public MimicSprite() {
		super();

		texture( "sprites/mimic.png" );

		TextureFilm frames = new TextureFilm( texture, 16, 16 );

		hiding = new Animation( 1, true );
		// At 1 frame per second, this holds frame 0 for 20 s and then shows frame 1 for 1 s.
		hiding.frames( frames, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 );

		idle = new Animation( 5, true );
		idle.frames( frames, 2, 2, 2, 3, 3 );

		run = new Animation( 10, true );
		run.frames( frames, 2, 3, 4, 5, 5, 4, 3 );

		attack = new Animation( 10, false );
		attack.frames( frames, 2, 6, 7, 8 );

		die = new Animation( 5, false );
		die.frames( frames, 9, 10, 11 );

		play( idle );
	}

	@Override
	public void linkVisuals( Char ch ) {
		super.linkVisuals( ch );
		if (ch.alignment == Char.Alignment.NEUTRAL) {
			hideMimic();
		}
	}

	// Shows the closed chest.
	public void hideMimic() {
		play( hiding );
	}

	@Override
	public void idle() {
		// With no character linked, the sprite falls back to the normal idle.
		if (ch != null && ch.alignment == Char.Alignment.NEUTRAL) {
			hideMimic();
		} else {
			super.idle();
		}
	}

	@Override
	public int blood() {
		return 0xFFcb9700;
	}
}
