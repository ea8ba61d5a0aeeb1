package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

/**
 * A burst of coloured drops (blood, water, sparks) from a point: in every direction, or in a cone
 * around a direction (radians). The drops fly out, fall and shrink away.
 */
public class Splash {

	public static void at( int cell, final int color, int n ) {
		at( DungeonTilemap.tileCenterToWorld( cell ), color, n );
	}

	public static void at( PointF p, final int color, int n ) {
		at( p, -PointF.PI / 2, PointF.PI2, color, n );
	}

	public static void at( PointF p, final float dir, final float cone, final int color, int n ) {

		if (n <= 0) {
			return;
		}

		Emitter emitter = GameScene.emitter();
		if (emitter == null) {
			return;
		}
		emitter.pos( p );

		emitter.burst( new Emitter.Factory() {
			@Override
			public void emit( Emitter emitter, int index, float x, float y ) {
				PixelParticle p = (PixelParticle)emitter.recycle( PixelParticle.Shrinking.class );

				p.reset( x, y, color, 4, Random.Float( 0.5f, 1.0f ) );
				p.speed.polar( Random.Float( dir - cone / 2, dir + cone / 2 ), Random.Float( 40, 80 ) );
				p.acc.set( 0, +100 );
			}
		}, n );
	}
}
