// Stand-in for the engine's Image: a Visual that shows a rectangle (frame, in
// texture coordinates) of a texture. Its size is the frame's size in pixels. The quad's vertices
// (x, y, u, v for each corner) are kept up to date; nothing is drawn.
package com.watabou.noosa;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Quad;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.utils.RectF;

import java.nio.FloatBuffer;

public class Image extends Visual {

	public SmartTexture texture;
	protected RectF frame;

	public boolean flipHorizontal;
	public boolean flipVertical;

	protected float[] vertices;
	protected FloatBuffer verticesBuffer;
	protected Vertexbuffer buffer;

	protected boolean dirty;

	public Image() {
		super( 0, 0, 0, 0 );

		vertices = new float[16];
		verticesBuffer = Quad.create();
	}

	public Image( Object tx ) {
		this();
		texture( tx );
	}

	public Image( Object tx, int left, int top, int width, int height ) {
		this( tx );
		frame( left, top, width, height );
	}

	public void texture( Object tx ) {
		texture = tx instanceof SmartTexture ? (SmartTexture)tx : TextureCache.get( tx );
		frame( new RectF( 0, 0, 1, 1 ) );
	}

	public void frame( RectF frame ) {
		this.frame = frame;

		if (texture != null) {
			width = frame.width() * texture.width;
			height = frame.height() * texture.height;
		}

		updateFrame();
		updateVertices();
	}

	// a frame given in pixels of the texture
	public void frame( int left, int top, int width, int height ) {
		frame( new RectF(
			(float)left / texture.width,
			(float)top / texture.height,
			(float)(left + width) / texture.width,
			(float)(top + height) / texture.height ) );
	}

	public RectF frame() {
		return new RectF( frame );
	}

	public void copy( Image other ) {
		texture = other.texture;
		frame = new RectF( other.frame );

		width = other.width;
		height = other.height;

		updateFrame();
		updateVertices();
	}

	protected void updateFrame() {

		float left = frame.left;
		float right = frame.right;
		float top = frame.top;
		float bottom = frame.bottom;

		if (flipHorizontal) {
			left = frame.right;
			right = frame.left;
		}
		if (flipVertical) {
			top = frame.bottom;
			bottom = frame.top;
		}

		vertices[2]  = left;
		vertices[3]  = top;

		vertices[6]  = right;
		vertices[7]  = top;

		vertices[10] = right;
		vertices[11] = bottom;

		vertices[14] = left;
		vertices[15] = bottom;

		dirty = true;
	}

	protected void updateVertices() {

		vertices[0]  = 0;
		vertices[1]  = 0;

		vertices[4]  = width;
		vertices[5]  = 0;

		vertices[8]  = width;
		vertices[9]  = height;

		vertices[12] = 0;
		vertices[13] = height;

		dirty = true;
	}

	protected NoosaScript script() {
		return NoosaScript.get();
	}

	@Override
	public void draw() {
		super.draw();
	}
}
