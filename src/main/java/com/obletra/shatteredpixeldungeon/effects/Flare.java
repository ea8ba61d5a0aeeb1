package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;

/**
 * A star of rays around a point, radius long. Shown for a duration, it turns slowly and fades out,
 * then removes itself; shown for no duration it stays.
 */
public class Flare extends Visual {

	private float duration = 0;
	private float lifespan;

	private int nRays;
	private float radius;

	private boolean lightMode = true;

	public Flare( int nRays, float radius ) {

		super( 0, 0, 0, 0 );

		this.nRays = nRays;
		this.radius = radius;

		angle = 45;
		angularSpeed = 180;
	}

	public Flare color( int color, boolean lightMode ) {
		this.lightMode = lightMode;
		hardlight( color );

		return this;
	}

	public Flare show( Visual visual, float duration ) {
		point( visual.center() );
		visual.parent.addToBack( this );

		lifespan = this.duration = duration;
		if (lifespan > 0) scale.set( 0 );

		return this;
	}

	public Flare show( Group parent, PointF pos, float duration ) {
		point( pos );
		parent.add( this );

		lifespan = this.duration = duration;
		if (lifespan > 0) scale.set( 0 );

		return this;
	}

	@Override
	public void update() {
		super.update();

		if (duration > 0) {
			if ((lifespan -= Game.elapsed) > 0) {

				// grows quickly, then fades
				float p = 1 - lifespan / duration;	// 0 -> 1
				p = p < 0.25f ? p * 4 : (1 - p) * 4 / 3;
				scale.set( p );
				alpha( p );

			} else {
				killAndErase();
			}
		}
	}
}
