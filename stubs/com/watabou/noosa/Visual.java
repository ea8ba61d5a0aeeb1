// Stand-in for the engine's Visual: a Gizmo with a place, a size, a transform
// (scale, origin, angle), motion (speed, acc, angularSpeed, applied every update with Game.elapsed)
// and colour factors (rm..am multiply, ra..aa add). Nothing is drawn.
package com.watabou.noosa;

import com.watabou.utils.PointF;

/**
 * Each update moves the visual with half of that step's speed change added before the move and the
 * other half after it, so a constant acc gives x += speed·t + acc·t²/2 per step; draw() only
 * rebuilds the matrix. width() and height() include scale, and the centring and hit tests go by
 * the scaled size, so a visual 10 wide at scale 2 covers 20 pixels.
 */
public class Visual extends Gizmo {

	public float x;
	public float y;
	public float width;
	public float height;

	public PointF scale;
	public PointF origin;

	protected float[] matrix;

	public float rm;
	public float gm;
	public float bm;
	public float am;
	public float ra;
	public float ga;
	public float ba;
	public float aa;

	public PointF speed;
	public PointF acc;

	public float angle;
	public float angularSpeed;

	public Visual( float x, float y, float width, float height ) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		scale = new PointF( 1, 1 );
		origin = new PointF();

		matrix = new float[16];

		resetColor();

		speed = new PointF();
		acc = new PointF();
	}

	@Override
	public void update() {
		updateMotion();
	}

	@Override
	public void draw() {
		updateMatrix();
	}

	// column-major: translate to (x, y), then rotate and scale about the origin
	protected void updateMatrix() {
		float rad = angle * (float)Math.PI / 180f;
		float cos = (float)Math.cos( rad );
		float sin = (float)Math.sin( rad );

		float a = cos * scale.x;
		float b = sin * scale.x;
		float c = -sin * scale.y;
		float d = cos * scale.y;

		for (int i = 0; i < 16; i++) {
			matrix[i] = 0;
		}
		matrix[0] = a;
		matrix[1] = b;
		matrix[4] = c;
		matrix[5] = d;
		matrix[10] = 1;
		matrix[12] = x + origin.x - (a * origin.x + c * origin.y);
		matrix[13] = y + origin.y - (b * origin.x + d * origin.y);
		matrix[15] = 1;
	}

	public PointF point() {
		return new PointF( x, y );
	}

	public PointF point( PointF p ) {
		x = p.x;
		y = p.y;
		return p;
	}

	public PointF center() {
		return new PointF( x + width() / 2, y + height() / 2 );
	}

	public PointF center( PointF p ) {
		x = p.x - width() / 2;
		y = p.y - height() / 2;
		return p;
	}

	// centres the given visual on this one and returns its new position
	public PointF center( Visual v ) {
		v.x = x + (width() - v.width()) / 2;
		v.y = y + (height() - v.height()) / 2;
		return new PointF( v.x, v.y );
	}

	public void originToCenter() {
		origin.set( width / 2, height / 2 );
	}

	public float width() {
		return width * scale.x;
	}

	public float height() {
		return height * scale.y;
	}

	protected void updateMotion() {

		float elapsed = Game.elapsed;

		float d = (acc.x == 0 ? 0 : acc.x * elapsed) / 2;
		speed.x += d;
		x += speed.x * elapsed;
		speed.x += d;

		d = (acc.y == 0 ? 0 : acc.y * elapsed) / 2;
		speed.y += d;
		y += speed.y * elapsed;
		speed.y += d;

		angle += angularSpeed * elapsed;
	}

	public void alpha( float value ) {
		am = value;
		aa = 0;
	}

	public float alpha() {
		return am + aa;
	}

	public void brightness( float value ) {
		rm = gm = bm = value;
	}

	public void tint( float r, float g, float b, float strength ) {
		rm = gm = bm = 1f - strength;
		ra = r * strength;
		ga = g * strength;
		ba = b * strength;
	}

	public void tint( int color, float strength ) {
		rm = gm = bm = 1f - strength;
		ra = ((color >> 16) & 0xFF) / 255f * strength;
		ga = ((color >> 8) & 0xFF) / 255f * strength;
		ba = (color & 0xFF) / 255f * strength;
	}

	public void color( float r, float g, float b ) {
		rm = gm = bm = 0;
		ra = r;
		ga = g;
		ba = b;
	}

	public void color( int color ) {
		color( ((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f );
	}

	public void hardlight( float r, float g, float b ) {
		ra = ga = ba = 0;
		rm = r;
		gm = g;
		bm = b;
	}

	public void hardlight( int color ) {
		hardlight( ((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f );
	}

	public void resetColor() {
		rm = gm = bm = am = 1;
		ra = ga = ba = aa = 0;
	}

	public boolean overlapsPoint( float x, float y ) {
		return x >= this.x && x < this.x + width * scale.x && y >= this.y && y < this.y + height * scale.y;
	}

	// a point in screen pixels, through this visual's camera
	public boolean overlapsScreenPoint( int x, int y ) {
		Camera c = camera();

		if (c == null) return false;

		PointF p = c.screenToCamera( x, y );
		return overlapsPoint( p.x, p.y );
	}
}
