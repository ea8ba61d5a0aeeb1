// Stand-in for the engine's NinePatch: a frame cut from a texture whose corners
// keep their size while the middle stretches to the given size. Only the size and margins are kept.
package com.watabou.noosa;

public class NinePatch extends Visual {

	protected int marginLeft;
	protected int marginRight;
	protected int marginTop;
	protected int marginBottom;

	public NinePatch( Object tx, int x, int y, int w, int h, int margin ) {
		this( tx, x, y, w, h, margin, margin, margin, margin );
	}

	public NinePatch( Object tx, int x, int y, int w, int h, int left, int top, int right, int bottom ) {
		super( 0, 0, w, h );

		marginLeft = left;
		marginRight = right;
		marginTop = top;
		marginBottom = bottom;
	}

	public int marginLeft() {
		return marginLeft;
	}

	public int marginRight() {
		return marginRight;
	}

	public int marginTop() {
		return marginTop;
	}

	public int marginBottom() {
		return marginBottom;
	}

	public int marginHor() {
		return marginLeft + marginRight;
	}

	public int marginVer() {
		return marginTop + marginBottom;
	}

	public void size( float width, float height ) {
		this.width = width;
		this.height = height;
	}
}
