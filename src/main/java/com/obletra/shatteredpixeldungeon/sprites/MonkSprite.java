/*
 * Monk sprite with 15x14 frames whose attack is replaced by a three-frame kick half the time,
 * chosen per attack by Random.Float. onComplete reports a finished kick as the attack animation,
 * so completion handling in the parent class treats both alike.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Random;

public class MonkSprite extends MobSprite {

	private MovieClip.Animation kick;

	public MonkSprite() {
		super();

		texture( "sprites/monk.png" );

		TextureFilm frames = new TextureFilm( texture, 15, 14 );

		idle = new MovieClip.Animation( 6, true );
		idle.frames( frames, 1, 0, 1, 2 );

		run = new MovieClip.Animation( 15, true );
		run.frames( frames, 11, 12, 13, 14, 15, 16 );

		attack = new MovieClip.Animation( 12, false );
		attack.frames( frames, 3, 4, 3, 4 );

		kick = new MovieClip.Animation( 10, false );
		kick.frames( frames, 5, 6, 5 );

		die = new MovieClip.Animation( 15, false );
		die.frames( frames, 1, 7, 8, 8, 9, 10 );
		
		play( idle );		
	}

	@Override
	public void attack( int cell ) {
		super.attack( cell );

		if (Random.Float() < 0.5f){
			play( kick );
		}
	}

	@Override
	public void onComplete( MovieClip.Animation anim ) {
		super.onComplete(anim == kick ? attack : anim);
	}
}
