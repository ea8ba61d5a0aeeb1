package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import java.util.List;

/**
 * Bolts of lightning along a list of arcs, shown for DURATION seconds and fading out; then the
 * callback is called and the effect removes itself.
 */
public class Lightning extends Group {

	private static final float DURATION = 0.3f;

	private float life;

	private List<Arc> arcs;

	private Callback callback;

	public Lightning( List<Arc> arcs, Callback callback ) {

		super();

		this.arcs = arcs;
		for (Arc arc : this.arcs) {
			add( arc );
		}

		this.callback = callback;

		life = DURATION;
	}

	@Override
	public void update() {
		if ((life -= Game.elapsed) < 0) {

			killAndErase();
			if (callback != null) {
				callback.call();
			}

		} else {

			float alpha = life / DURATION;

			for (Arc arc : arcs) {
				arc.alpha( alpha );
			}

			super.update();
		}
	}

	// one bolt from start to end: the lightning image stretched and turned along the line
	public static class Arc extends Group {

		private Image bolt;

		public PointF start;
		public PointF end;

		public Arc( PointF start, PointF end ) {
			super();

			this.start = start;
			this.end = end;

			bolt = Effects.get( Effects.Type.LIGHTNING );
			bolt.origin.set( 0, bolt.height / 2 );
			bolt.x = start.x - bolt.origin.x;
			bolt.y = start.y - bolt.origin.y;
			bolt.angle = PointF.angle( start, end ) / PointF.G2R;
			bolt.scale.x = PointF.distance( start, end ) / bolt.width;
			add( bolt );
		}

		public void alpha( float value ) {
			bolt.am = value;
		}
	}
}
