/*
 * Animates the gnoll geomancer from 12x16 frames. A zap first records its target cell and plays
 * the zap animation. When that animation ends, the sprite goes idle and launches a boulder missile
 * from itself to that cell. The GnollGeomancer is told its zap is complete only in the missile's
 * landing callback.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.mobs.GnollGeomancer;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Callback;

/**
 * Sprite of the gnoll geomancer; its zap hurls a boulder whose landing lands the throw.
 */
public class GnollGeomancerSprite extends MobSprite {

	private int boulderCell;

	public GnollGeomancerSprite() {
		super();

		texture( "sprites/gnoll_geomancer.png" );

		TextureFilm frames = new TextureFilm( texture, 12, 16 );

		idle = new Animation( 2, true );
		idle.frames( frames, 0, 0, 0, 1, 0, 0, 1, 1 );

		run = new Animation( 12, true );
		run.frames( frames, 4, 5, 6, 7 );

		attack = new Animation( 12, false );
		attack.frames( frames, 2, 3, 0 );

		zap = attack.clone();

		die = new Animation( 12, false );
		die.frames( frames, 8, 9, 10 );

		play( idle );
	}

	@Override
	public void zap( int cell ) {
		// Kept in a field because onComplete, which runs when the animation ends, is given no
		// cell.
		boulderCell = cell;
		super.zap( cell );
	}

	@Override
	public void onComplete( Animation anim ) {
		if (anim == zap) {
			idle();

			((MissileSprite)parent.recycle( MissileSprite.class )).
					reset( this, boulderCell, new GnollGeomancer.Boulder(), new Callback() {
						@Override
						public void call() {
							((GnollGeomancer)ch).onZapComplete();
						}
					} );
		} else {
			super.onComplete( anim );
		}
	}
}
