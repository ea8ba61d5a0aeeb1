// Stand-in for the engine's PointF: a float x/y pair used as point and as vector (positions,
// speeds, scales). Angles are in radians; the setters return this for chaining.
package com.watabou.utils;

public class PointF {

	public static final float PI = 3.1415926f;
	public static final float PI2 = PI * 2;
	public static final float G2R = PI / 180;

	public float x;
	public float y;

	public PointF() {
	}

	public PointF( float x, float y ) {
		this.x = x;
		this.y = y;
	}

	public PointF( PointF p ) {
		this.x = p.x;
		this.y = p.y;
	}

	public PointF( Point p ) {
		this.x = p.x;
		this.y = p.y;
	}

	public PointF clone() {
		return new PointF( this );
	}

	public PointF scale( float f ) {
		this.x *= f;
		this.y *= f;
		return this;
	}

	public PointF invScale( float f ) {
		this.x /= f;
		this.y /= f;
		return this;
	}

	public PointF polar( float a, float l ) {
		this.x = l * (float)Math.cos( a );
		this.y = l * (float)Math.sin( a );
		return this;
	}

	public PointF set( float x, float y ) {
		this.x = x;
		this.y = y;
		return this;
	}

	public PointF set( PointF p ) {
		this.x = p.x;
		this.y = p.y;
		return this;
	}

	public PointF set( float v ) {
		this.x = v;
		this.y = v;
		return this;
	}

	public PointF offset( float dx, float dy ) {
		x += dx;
		y += dy;
		return this;
	}

	public PointF offset( PointF p ) {
		x += p.x;
		y += p.y;
		return this;
	}

	public PointF normalize() {
		float l = length();
		if (l != 0) {
			x /= l;
			y /= l;
		}
		return this;
	}

	public float length() {
		return (float)Math.sqrt( x * x + y * y );
	}

	public static PointF diff( PointF a, PointF b ) {
		return new PointF( a.x - b.x, a.y - b.y );
	}

	public static float distance( PointF a, PointF b ) {
		float dx = a.x - b.x;
		float dy = a.y - b.y;
		return (float)Math.sqrt( dx * dx + dy * dy );
	}

	//direction from start to end, in radians
	public static float angle( PointF start, PointF end ) {
		return (float)Math.atan2( end.y - start.y, end.x - start.x );
	}

	@Override
	public boolean equals( Object obj ) {
		if (obj instanceof PointF) {
			PointF p = (PointF)obj;
			return p.x == x && p.y == y;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits( x ) * 31 + Float.floatToIntBits( y );
	}

	@Override
	public String toString() {
		return "" + x + ", " + y;
	}
}
