// Stand-in for the engine's RectF: a float rectangle (texture frames, screen areas).
package com.watabou.utils;

public class RectF {

	public float left;
	public float top;
	public float right;
	public float bottom;

	public RectF() {
		this( 0, 0, 0, 0 );
	}

	public RectF( RectF rect ) {
		this( rect.left, rect.top, rect.right, rect.bottom );
	}

	public RectF( float left, float top, float right, float bottom ) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public float width() {
		return right - left;
	}

	public float height() {
		return bottom - top;
	}

	public RectF set( float left, float top, float right, float bottom ) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		return this;
	}

	public RectF set( RectF rect ) {
		return set( rect.left, rect.top, rect.right, rect.bottom );
	}

	public RectF setPos( float x, float y ) {
		return set( x, y, x + (right - left), y + (bottom - top) );
	}

	public RectF shift( float x, float y ) {
		return set( left + x, top + y, right + x, bottom + y );
	}

	public RectF resize( float w, float h ) {
		return set( left, top, left + w, top + h );
	}

	public boolean isEmpty() {
		return right <= left || bottom <= top;
	}

	public RectF intersect( RectF other ) {
		RectF result = new RectF();
		result.left = Math.max( left, other.left );
		result.right = Math.min( right, other.right );
		result.top = Math.max( top, other.top );
		result.bottom = Math.min( bottom, other.bottom );
		return result;
	}

	public boolean inside( PointF p ) {
		return p.x >= left && p.x < right && p.y >= top && p.y < bottom;
	}

	public PointF center() {
		return new PointF( (left + right) / 2f, (top + bottom) / 2f );
	}

}
