package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.noosa.Visual;

/**
 * A ring of the given radius around its point, drawn as a polygon of the given number of segments.
 * Callers grow it through scale and fade it through alpha.
 */
public class CircleArc extends Visual {

	private int nTris;
	private float rad;

	private boolean lightMode = true;

	public CircleArc( int triangles, float radius ) {

		super( 0, 0, 0, 0 );

		this.nTris = triangles;
		this.rad = radius;
	}

	public CircleArc color( int color, boolean lightMode ) {
		this.lightMode = lightMode;
		hardlight( color );

		return this;
	}
}
