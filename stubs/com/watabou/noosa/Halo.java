// Stand-in for the engine's Halo: a round glow of a colour, an image of radius
// RADIUS scaled to the wanted radius about its centre.
package com.watabou.noosa;

public class Halo extends Image {

	protected static final int RADIUS = 128;

	protected float radius = RADIUS;

	public Halo() {
		super();

		width = height = RADIUS * 2;
		origin.set( RADIUS );
	}

	public Halo( float radius, int color, float brightness ) {

		this();

		hardlight( color );
		alpha( brightness );
		radius( radius );
	}

	public Halo point( float x, float y ) {
		this.x = x - RADIUS;
		this.y = y - RADIUS;
		return this;
	}

	public void radius( float value ) {
		scale.set( (this.radius = value) / RADIUS );
	}
}
