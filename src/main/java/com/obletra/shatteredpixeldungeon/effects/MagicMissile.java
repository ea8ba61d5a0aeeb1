package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Visual;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;
import com.watabou.utils.SparseArray;

/**
 * A bolt that flies from a point to another at SPEED, leaving a trail of particles of its type.
 * When it arrives it calls back (the hit is dealt there), stops emitting and goes once its last
 * particles are gone. Types are passed by number; FIRE is named.
 */
public class MagicMissile extends Emitter {

	private static final float SPEED	= 200f;

	public static final int FIRE		= 8;

	// trail colours by type; the others are white
	private static final int[] COLORS = {
			0x88CCFF,	// 0
			0x66FFFF,	// 1
			0xFFFF88,	// 2
			0x88FF44,	// 3
			0x44CC44,	// 4
			0x8844CC,	// 5
			0xFFFFFF,	// 6
			0xCCCCFF,	// 7
			0xFF6600	// 8, FIRE
	};

	private Callback callback;

	private float sx;
	private float sy;
	private float time;

	private static final SparseArray<Emitter.Factory> factories = new SparseArray<>();

	public void reset( int type, Visual from, Visual to, Callback callback ) {
		reset( type, from.center(), to.center(), callback );
	}

	public void reset( int type, Visual from, PointF to, Callback callback ) {
		reset( type, from.center(), to, callback );
	}

	public void reset( int type, PointF from, PointF to, Callback callback ) {
		this.callback = callback;

		revive();

		x = from.x;
		y = from.y;
		width = 0;
		height = 0;

		PointF d = PointF.diff( to, from );
		float distance = d.length();
		PointF speed = distance > 0 ? new PointF( d ).normalize().scale( SPEED ) : new PointF();
		sx = speed.x;
		sy = speed.y;
		time = distance / SPEED;

		pour( factory( type ), 0.01f );
	}

	@Override
	public void update() {
		super.update();
		if (on) {
			float d = Game.elapsed;
			x += sx * d;
			y += sy * d;
			if ((time -= d) <= 0) {
				on = false;
				if (callback != null) {
					callback.call();
				}
			}
		}
	}

	// flies at this many pixels per second instead, over the same way
	public void setSpeed( float newSpeed ) {
		float speed = (float)Math.sqrt( sx * sx + sy * sy );
		if (speed > 0 && newSpeed > 0) {
			time *= speed / newSpeed;
			sx *= newSpeed / speed;
			sy *= newSpeed / speed;
		}
	}

	public static MagicMissile boltFromChar( Group group, int type, Visual sprite, int cell, Callback callback ) {
		MagicMissile missile = ((MagicMissile)group.recycle( MagicMissile.class ));
		missile.reset( type, sprite, DungeonTilemap.raisedTileCenterToWorld( cell ), callback );
		return missile;
	}

	private static Emitter.Factory factory( final int type ) {
		Emitter.Factory factory = factories.get( type );
		if (factory == null) {
			final int color = type >= 0 && type < COLORS.length ? COLORS[type] : 0xFFFFFF;
			factory = new Emitter.Factory() {
				@Override
				public void emit( Emitter emitter, int index, float x, float y ) {
					PixelParticle p = (PixelParticle)emitter.recycle( PixelParticle.Shrinking.class );
					p.reset( x, y, color, 2, Random.Float( 0.2f, 0.4f ) );
					p.speed.polar( Random.Float( PointF.PI2 ), Random.Float( 4, 8 ) );
				}

				@Override
				public boolean lightMode() {
					return true;
				}
			};
			factories.put( type, factory );
		}
		return factory;
	}

	// a white spark that drifts a little and fades
	public static class WhiteParticle extends PixelParticle {

		public static final Emitter.Factory FACTORY = new Factory() {
			@Override
			public void emit( Emitter emitter, int index, float x, float y ) {
				((WhiteParticle)emitter.recycle( WhiteParticle.class )).reset( x, y );
			}

			@Override
			public boolean lightMode() {
				return true;
			}
		};

		public WhiteParticle() {
			super();

			lifespan = 0.4f;

			am = 0.5f;
		}

		public void reset( float x, float y ) {
			revive();

			this.x = x;
			this.y = y;

			left = lifespan;

			speed.polar( Random.Float( PointF.PI2 ), Random.Float( 4, 8 ) );
		}

		@Override
		public void update() {
			super.update();
			// size goes from 3 to 0 over the life
			size( 3 * left / lifespan );
		}
	}
}
