package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.utils.PointF;

import java.util.ArrayList;

/**
 * The crochet strider's wire: the thread laid from one cell to another (it runs out in THREAD_TIME,
 * then stays), the needle that flies along it and lodges at its end (then stays), and the dash along
 * the wire that carries the hero to its landing cell. A laid thread or lodged needle stays until
 * fadeOut(). The listener hears each beat of the animation and onFinish() when the effect is gone.
 * Without a scene to show it on, the beats are all heard at once.
 */
public class CrochetNeedleFx extends SmoothSkillFx {

	// what the game waits for at each beat; every beat is optional
	public interface Listener {
		default void onThreadReady() {}
		default void onNeedleLodged() {}
		default void onNeedleSettled() {}
		default void onArrive() {}
		default void onFinish() {}
	}

	private enum Kind { THREAD, NEEDLE, DASH }

	private static final float THREAD_TIME	= 0.25f;
	private static final float NEEDLE_SPEED	= 320f;	// pixels per second
	private static final float SETTLE_TIME	= 0.12f;
	private static final float DASH_TIME	= 0.18f;
	private static final float TRAIL_TIME	= 0.3f;
	private static final float FADE_TIME	= 0.2f;

	private static final int MARGIN = 16;
	private static final int MAX_SIZE = 512;

	private static final int THREAD_COLOR	= 0xD0D6E4;
	private static final int NEEDLE_COLOR	= 0xF5F0E0;
	private static final int SLASH_COLOR	= 0xB84A7A;

	private final Kind kind;
	private final Char owner;
	private final PointF from;
	private final PointF to;
	private final ArrayList<Char> hits;
	private final boolean flag;		// needle: lodges at the end; dash: slashes the chars passed
	private final boolean moveSprite;	// dash: the hero's sprite travels along
	private final Listener listener;

	// when the main motion ends (the thread is out, the needle lodged, the hero arrived)
	private final float arriveTime;

	private boolean arrived = false;
	private boolean settled = false;
	private boolean finishHeard = false;

	// set by fadeOut(): the time the fading started
	private float fadeFrom = -1;

	private CrochetNeedleFx( Kind kind, Char owner, PointF from, PointF to, ArrayList<Char> hits,
							 boolean flag, boolean moveSprite, Listener listener ) {
		super( size( from.x, to.x ), size( from.y, to.y ), false, 3.0f, 1.5f );

		this.kind = kind;
		this.owner = owner;
		this.from = from;
		this.to = to;
		this.hits = hits != null ? hits : new ArrayList<>();
		this.flag = flag;
		this.moveSprite = moveSprite;
		this.listener = listener;

		switch (kind) {
			case THREAD: default:
				arriveTime = THREAD_TIME;
				break;
			case NEEDLE:
				arriveTime = PointF.distance( from, to ) / NEEDLE_SPEED;
				break;
			case DASH:
				arriveTime = DASH_TIME;
				break;
		}

		originAll( Math.min( from.x, to.x ) - MARGIN, Math.min( from.y, to.y ) - MARGIN );
	}

	private static int size( float a, float b ) {
		return Math.min( MAX_SIZE, (int)Math.ceil( Math.abs( a - b ) ) + 2 * MARGIN );
	}

	private static PointF cellCenter( int cell ) {
		return DungeonTilemap.raisedTileCenterToWorld( cell );
	}

	public static CrochetNeedleFx showThreadFrom( Char owner, int startCell, int endCell,
												  ArrayList<Char> targets, ArrayList<Integer> solids, Listener listener ) {
		return start( new CrochetNeedleFx( Kind.THREAD, owner, cellCenter( startCell ), cellCenter( endCell ),
				targets, false, false, listener ) );
	}

	public static CrochetNeedleFx showNeedleFrom( Char owner, int fromCell, int endCell,
												  ArrayList<Char> pathEnemies, ArrayList<Integer> solidHits,
												  boolean lodge, Listener listener ) {
		return start( new CrochetNeedleFx( Kind.NEEDLE, owner, cellCenter( fromCell ), cellCenter( endCell ),
				pathEnemies, lodge, false, listener ) );
	}

	public static CrochetNeedleFx showDashFrom( Char hero, int fromCell, int toCell, ArrayList<Char> slashed,
												int landCell, boolean slash, boolean moveSprite, Listener listener ) {
		int end = landCell >= 0 ? landCell : toCell;
		return start( new CrochetNeedleFx( Kind.DASH, hero, cellCenter( fromCell ), cellCenter( end ),
				slashed, slash, moveSprite, listener ) );
	}

	private static CrochetNeedleFx start( CrochetNeedleFx fx ) {
		fx.play();
		if (!fx.isVisualAlive()) {
			// nothing shows it: every beat happens now
			fx.arrive();
			fx.settle();
			fx.heardFinish();
		}
		return fx;
	}

	// the laid thread or lodged needle fades away and the effect ends
	public void fadeOut() {
		postToRender( () -> {
			if (fadeFrom < 0) {
				fadeFrom = time;
			}
		} );
	}

	// orders indices of an array by the values they point at
	public static int compareByValue( float[] values, Integer a, Integer b ) {
		return Float.compare( values[a], values[b] );
	}

	private void arrive() {
		if (arrived) return;
		arrived = true;
		if (listener == null) return;
		switch (kind) {
			case THREAD:
				listener.onThreadReady();
				break;
			case NEEDLE:
				if (flag) listener.onNeedleLodged();
				break;
			case DASH:
				listener.onArrive();
				break;
		}
	}

	private void settle() {
		if (settled) return;
		settled = true;
		if (listener != null && kind == Kind.NEEDLE) {
			listener.onNeedleSettled();
		}
	}

	private void heardFinish() {
		if (finishHeard) return;
		finishHeard = true;
		if (listener != null) {
			listener.onFinish();
		}
	}

	@Override
	public void step( float prevTime, float t ) {
		if (!arrived && t >= arriveTime) {
			arrive();
		}
		if (!settled && t >= arriveTime + SETTLE_TIME) {
			settle();
		}

		if (kind == Kind.DASH && moveSprite && owner != null && owner.sprite != null && !arrived) {
			CharSprite sprite = owner.sprite;
			float p = Math.min( 1f, t / arriveTime );
			sprite.x = from.x + (to.x - from.x) * p - sprite.width() / 2f;
			sprite.y = from.y + (to.y - from.y) * p - sprite.height() / 2f;
		}
	}

	@Override
	public boolean finished( float t ) {
		if (fadeFrom >= 0 && t >= fadeFrom + FADE_TIME) {
			return true;
		}
		if (kind == Kind.DASH) {
			return t >= arriveTime + TRAIL_TIME;
		}
		// a laid thread or lodged needle goes with its owner
		if (owner == null || !owner.isAlive()) {
			return true;
		}
		// a needle that does not lodge is gone once it has arrived
		return kind == Kind.NEEDLE && !flag && t >= arriveTime + SETTLE_TIME;
	}

	@Override
	public void onEnd() {
		// the beats not heard yet come now, so that nothing keeps waiting for them
		arrive();
		settle();
		heardFinish();
	}

	@Override
	public void render( float t ) {
		float alpha = 1f;
		if (fadeFrom >= 0) {
			alpha = 1f - SmoothCanvas.clamp( (t - fadeFrom) / FADE_TIME );
		}

		float p = SmoothCanvas.clamp( t / Math.max( 0.001f, arriveTime ) );

		switch (kind) {
			case THREAD: {
				float ex = from.x + (to.x - from.x) * SmoothCanvas.easeOut( p );
				float ey = from.y + (to.y - from.y) * SmoothCanvas.easeOut( p );
				front.line( from.x, from.y, ex, ey, THREAD_COLOR, 0.9f * alpha, 0.6f );
				frontGlow.line( from.x, from.y, ex, ey, THREAD_COLOR, 0.3f * alpha, 1.5f );
				break;
			}
			case NEEDLE: {
				float nx = from.x + (to.x - from.x) * p;
				float ny = from.y + (to.y - from.y) * p;
				// the thread it draws behind it, then the needle itself
				front.line( from.x, from.y, nx, ny, THREAD_COLOR, 0.8f * alpha, 0.5f );
				float len = Math.max( 1f, PointF.distance( from, to ) );
				float ux = (to.x - from.x) / len;
				float uy = (to.y - from.y) / len;
				front.taperedStreak( nx - ux * 6f, ny - uy * 6f, nx, ny, NEEDLE_COLOR, alpha, 1.2f );
				if (arrived && !settled) {
					frontGlow.ellipseFill( to.x, to.y, 3f, 3f, NEEDLE_COLOR, 0.5f * alpha );
				}
				break;
			}
			case DASH: {
				float trail = arrived ? 1f - SmoothCanvas.clamp( (t - arriveTime) / TRAIL_TIME ) : 1f;
				float hx = from.x + (to.x - from.x) * p;
				float hy = from.y + (to.y - from.y) * p;
				front.taperedStreak( from.x, from.y, hx, hy, THREAD_COLOR, 0.7f * trail * alpha, 2f );
				if (flag) {
					for (Char ch : hits) {
						if (ch.sprite == null) continue;
						PointF c = ch.sprite.center();
						frontGlow.taperedStreak( c.x - 6f, c.y + 4f, c.x + 6f, c.y - 4f, SLASH_COLOR, trail * alpha, 1.5f );
					}
				}
				break;
			}
		}
	}
}
