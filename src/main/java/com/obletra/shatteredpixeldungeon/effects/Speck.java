package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;
import com.watabou.utils.SparseArray;

/**
 * A small particle image from the speck sheet (cells of SIZE x SIZE, 16 to a row, numbered by
 * type). Each type has its own motion, life and fading; a speck kills itself when its life is over.
 * Callers name a few types and pass the others by number.
 */
public class Speck extends Image {

	public static final int HEALING = 0;
	public static final int STAR    = 1;
	public static final int LIGHT   = 2;
	public static final int STEAM   = 13;
	public static final int WOOL    = 15;

	private static final String SPECKS = "effects/specks.png";

	private static final int SIZE = 7;
	private static final int COLUMNS = 16;

	private int type;
	private float lifespan;
	private float left;

	private static final SparseArray<Emitter.Factory> factories = new SparseArray<>();
	private static final SparseArray<Emitter.Factory> lightFactories = new SparseArray<>();

	public Speck() {
		super();

		texture( SPECKS );
		origin.set( SIZE / 2f );
	}

	// shows the frame of a type without starting any motion
	public Speck image( int type ) {
		frame( (type % COLUMNS) * SIZE, (type / COLUMNS) * SIZE, SIZE, SIZE );
		return this;
	}

	public void reset( int index, float x, float y, int type ) {
		revive();

		this.type = type;
		image( type );

		this.x = x - origin.x;
		this.y = y - origin.y;

		resetColor();
		scale.set( 1 );
		speed.set( 0 );
		acc.set( 0 );
		angle = 0;
		angularSpeed = 0;

		switch (type) {

			// rises gently: healing, steam, vision gas
			case HEALING:
			case STEAM:
			case 124:
			case 125:
				speed.set( Random.Float( -4, 4 ), -Random.Float( 10, 20 ) );
				lifespan = 1f;
				break;

			// flies out from the centre and spins: stars and sparks
			case STAR:
			case 121:
				speed.polar( Random.Float( PointF.PI2 ), Random.Float( 64 ) );
				angularSpeed = Random.Float( -360, 360 );
				lifespan = 0.5f;
				break;

			// flies out and fades: light, shards, paper, fire and heat
			case LIGHT:
			case 102:
			case 119:
			case 126:
			case 127:
				speed.polar( Random.Float( PointF.PI2 ), Random.Float( 24, 48 ) );
				lifespan = 0.6f;
				break;

			// a quick ring that grows from the centre
			case 101:
				scale.set( 0.5f );
				lifespan = 0.4f;
				break;

			// floats above the head: notes, questions, calls
			case 5:
			case 9:
			case 11:
			case 103:
				speed.set( Random.Float( -8, 8 ), -Random.Float( 16, 24 ) );
				lifespan = 1.2f;
				break;

			// puffs of smoke and dust that spread and slow down
			case 7:
			case 8:
			case 110:
			case 107:
			case 108:
				speed.polar( Random.Float( PointF.PI2 ), Random.Float( 16, 32 ) );
				acc.set( -speed.x / 2, -speed.y / 2 );
				angularSpeed = Random.Float( -180, 180 );
				lifespan = 1f;
				break;

			// drops and flakes that fall: water, wool, feathers
			case 14:
			case WOOL:
			case 106:
				speed.set( Random.Float( -16, 16 ), -Random.Float( 16, 32 ) );
				acc.set( 0, 64 );
				angularSpeed = Random.Float( -90, 90 );
				lifespan = 0.8f;
				break;

			default:
				speed.polar( Random.Float( PointF.PI2 ), Random.Float( 8, 24 ) );
				lifespan = 0.5f;
				break;
		}

		left = lifespan;
	}

	@Override
	public void update() {
		super.update();

		left -= Game.elapsed;
		if (left <= 0) {

			kill();

		} else {

			float p = 1 - left / lifespan;	// 0 -> 1

			switch (type) {

				case 101:
					scale.set( 0.5f + p * 2 );
					alpha( 1 - p );
					break;

				case STAR:
				case 121:
				case LIGHT:
				case 102:
				case 119:
				case 126:
				case 127:
					scale.set( 1 - p * 0.5f );
					alpha( 1 - p );
					break;

				default:
					// fades in during the first quarter and out afterwards
					alpha( p < 0.25f ? p * 4 : (1 - p) * 4 / 3 );
					break;
			}
		}
	}

	public static Emitter.Factory factory( final int type ) {
		return factory( type, false );
	}

	public static Emitter.Factory factory( final int type, final boolean lightMode ) {

		SparseArray<Emitter.Factory> cache = lightMode ? lightFactories : factories;

		Emitter.Factory factory = cache.get( type );

		if (factory == null) {
			factory = new Emitter.Factory() {
				@Override
				public void emit( Emitter emitter, int index, float x, float y ) {
					Speck p = (Speck)emitter.recycle( Speck.class );
					p.reset( index, x, y, type );
				}

				@Override
				public boolean lightMode() {
					return lightMode;
				}
			};
			cache.put( type, factory );
		}

		return factory;
	}
}
