package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.watabou.noosa.tweeners.AlphaTweener;

/**
 * The sprite of a mob: shows the sleep icon while its mob sleeps, and after the death animation
 * fades out and takes itself off the level.
 */
public class MobSprite extends CharSprite {

	// Seconds the corpse takes to fade out
	private static final float FADE_TIME	= 3f;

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
