package com.obletra.shatteredpixeldungeon.effects.skillfx;

import app.render.tasks.EivFlightRunner;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.utils.PointF;

import java.util.ArrayList;

/**
 * Ei-V's flight: dust wings that beat at the hero's back while it flies, a marker on each cell it
 * may land on, a wake along each glide, and a ring of dust where it touches down, after which the
 * effect ends. The changes asked for from game code are queued and carried out on the render
 * thread, in order, at the next update.
 */
public class EivFlightFx extends SmoothSkillFx {

	private static final int SIZE = 160;			// the canvas, centred on the hero
	private static final float WAKE_TIME = 0.45f;
	private static final float TOUCHDOWN_TIME = 0.5f;
	private static final float BEGIN_TIME = 0.25f;

	private static final int WING_COLOR = 0xD6CCB4;
	private static final int MARK_COLOR = 0xFDE68A;
	private static final int WAKE_COLOR = 0xC2BAAA;

	private final Hero hero;

	private boolean flying = false;
	private float flightStart = 0;

	private final ArrayList<Integer> landingCells = new ArrayList<>();

	// glides still shown: x1, y1, x2, y2, start time
	private final ArrayList<float[]> wakes = new ArrayList<>();

	// set when touching down: where, and when
	private PointF touchdown = null;
	private float touchdownStart = 0;

	// what game code asked for, to be done at the next update
	private final ArrayList<Runnable> queue = new ArrayList<>();

	private float cx;
	private float cy;

	private EivFlightFx( Hero hero ) {
		super( SIZE, SIZE, true, 3.0f, 1.5f );
		this.hero = hero;
		follow();
	}

	public static EivFlightFx attachToHero( Hero hero ) {
		EivFlightFx fx = new EivFlightFx( hero );
		fx.enqueue( new EivFlightRunner( fx, 0 ) );
		fx.play();
		return fx;
	}

	// the wings start to beat
	public static void beginFlight( EivFlightFx fx ) {
		fx.flying = true;
		fx.flightStart = fx.time;
	}

	// the wings fold; the effect ends once its last wake and ring are gone
	public static void endFlight( EivFlightFx fx ) {
		fx.flying = false;
		fx.landingCells.clear();
	}

	public static void processQueue( EivFlightFx fx, ArrayList<Runnable> queue ) {
		ArrayList<Runnable> todo;
		synchronized (queue) {
			todo = new ArrayList<>( queue );
			queue.clear();
		}
		for (Runnable r : todo) {
			r.run();
		}
	}

	private void enqueue( Runnable r ) {
		synchronized (queue) {
			queue.add( r );
		}
	}

	public void setLandingCells( ArrayList<Integer> cells ) {
		final ArrayList<Integer> copy = new ArrayList<>( cells );
		enqueue( () -> {
			landingCells.clear();
			landingCells.addAll( copy );
		} );
	}

	public void clearLandingCells() {
		enqueue( landingCells::clear );
	}

	public void triggerGlideWake( final float x1, final float y1, final float x2, final float y2 ) {
		enqueue( () -> wakes.add( new float[]{ x1, y1, x2, y2, time } ) );
	}

	public void triggerTouchdownAt( final float x, final float y ) {
		enqueue( () -> {
			touchdown = new PointF( x, y );
			touchdownStart = time;
		} );
		enqueue( new EivFlightRunner( this, 1 ) );
	}

	public void triggerTouchdown() {
		PointF at = hero.sprite != null ? hero.sprite.center() : DungeonTilemap.tileCenterToWorld( hero.pos );
		triggerTouchdownAt( at.x, at.y + 2f );
	}

	private void follow() {
		PointF c = hero.sprite != null ? hero.sprite.center() : DungeonTilemap.tileCenterToWorld( hero.pos );
		cx = c.x;
		cy = c.y;
		originAll( cx - SIZE / 2f, cy - SIZE / 2f );
	}

	@Override
	public void step( float prevTime, float t ) {
		processQueue( this, queue );

		if (touchdown == null) {
			follow();
		}

		for (int i = wakes.size() - 1; i >= 0; i--) {
			if (t - wakes.get( i )[4] > WAKE_TIME) {
				wakes.remove( i );
			}
		}
	}

	@Override
	public boolean finished( float t ) {
		if (!hero.isAlive()) {
			return true;
		}
		// after touching down, once the ring has spread
		return touchdown != null && !flying && wakes.isEmpty() && t - touchdownStart >= TOUCHDOWN_TIME;
	}

	@Override
	public void render( float t ) {

		// the wings
		if (flying && touchdown == null) {
			float open = SmoothCanvas.easeOut( SmoothCanvas.clamp( (t - flightStart) / BEGIN_TIME ) );
			float beat = (float)Math.sin( t * 9f ) * 0.35f;
			for (int side = -1; side <= 1; side += 2) {
				float a0 = side < 0 ? (float)Math.PI - 0.3f : -0.3f;
				float a1 = a0 + side * (-1.3f - beat);
				front.taperedArc( cx, cy - 2f, 9f * open, 6f * open, Math.min( a0, a1 ), Math.max( a0, a1 ),
						1.6f, WING_COLOR, 0.8f * open, 10 );
				frontGlow.taperedArc( cx, cy - 2f, 10f * open, 7f * open, Math.min( a0, a1 ), Math.max( a0, a1 ),
						2.5f, WING_COLOR, 0.3f * open, 10 );
			}
		}

		// the cells it may land on
		for (int cell : landingCells) {
			PointF p = DungeonTilemap.tileCenterToWorld( cell );
			float pulse = 0.5f + 0.5f * (float)Math.sin( t * 4f + cell );
			back.ellipseOutline( p.x, p.y + 4f, 4f + pulse, 2f + pulse * 0.5f, MARK_COLOR, 0.4f + 0.3f * pulse, 0.8f, 16 );
		}

		// the wakes of the glides
		for (float[] w : wakes) {
			float a = 1f - SmoothCanvas.clamp( (t - w[4]) / WAKE_TIME );
			front.taperedStreak( w[0], w[1], w[2], w[3], WAKE_COLOR, 0.6f * a, 2f );
		}

		// the ring of dust where it touched down
		if (touchdown != null) {
			float p = SmoothCanvas.clamp( (t - touchdownStart) / TOUCHDOWN_TIME );
			float r = 4f + 10f * SmoothCanvas.easeOut( p );
			back.ellipseOutline( touchdown.x, touchdown.y, r, r * 0.45f, WAKE_COLOR, 0.7f * (1f - p), 1.2f, 24 );
		}
	}
}
