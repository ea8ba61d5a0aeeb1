package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.tweeners.AlphaTweener;

/**
 * The sprite of a mob: shows the sleep icon while its mob sleeps, and after the death animation
 * fades out and takes itself off the level.
 */
public class MobSprite extends CharSprite {

	// Seconds the corpse takes to fade out
	private static final float FADE_TIME	= 3f;

	// Loads sheet, cut into frames of width x height, with the usual layout of a mob's frames:
	// idle 0-1, run 2-7, attack 8-10, die 11-14.
	protected void usualFrames( String sheet, int width, int height ) {
		texture( sheet );

		TextureFilm frames = new TextureFilm( texture, width, height );

		idle = new Animation( 2, true );
		idle.frames( frames, 0, 0, 0, 1 );

		run = new Animation( 10, true );
		run.frames( frames, 2, 3, 4, 5, 6, 7 );

		attack = new Animation( 15, false );
		attack.frames( frames, 8, 9, 10, 0 );

		die = new Animation( 10, false );
		die.frames( frames, 11, 12, 13, 14 );
	}

	@Override
	public void update() {
		sleeping = ch != null && ch.isAlive() && ch instanceof Mob && ((Mob)ch).state == ((Mob)ch).SLEEPING;
		super.update();
	}

	@Override
	public void onComplete( Animation anim ) {

		super.onComplete( anim );

		if (anim == die && parent != null) {
			parent.add( new AlphaTweener( this, 0, FADE_TIME ) {
				@Override
				protected void onComplete() {
					MobSprite.this.killAndErase();
				}
			} );
		}
	}
}
