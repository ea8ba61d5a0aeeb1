package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

/**
 * Sprite of an NPC that only stands and idles: 16x20 frames, the first two of which idle.
 */
public abstract class StandingNPCSprite extends MobSprite {

	public StandingNPCSprite( String sheet ) {
		super();

		texture( sheet );

		TextureFilm frames = new TextureFilm( texture, 16, 20 );

		idle = new Animation( 2, true );
		idle.frames( frames, 0, 0, 0, 1 );

		run = new Animation( 10, true );
		run.frames( frames, 0 );

		die = new Animation( 10, false );
		die.frames( frames, 0 );

		play( idle );
	}
}
