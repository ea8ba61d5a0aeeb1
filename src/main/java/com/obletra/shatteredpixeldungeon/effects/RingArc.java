/*
 * Draws a flat ring, or a partial arc of one, centred on the Visual's origin. The constructor
 * fills a fixed index buffer once and builds the vertices. setSweep only marks the vertices dirty,
 * and draw rebuilds them just before sending them to the shader with the Visual's matrix and tint.
 */
package com.obletra.shatteredpixeldungeon.effects;

import app.util.random.LevelEffectCallback;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class RingArc extends Visual {

	private float sweep = 1f;
	private boolean dirty = true;

	private SmartTexture texture;

	private int nTris;

	//the radius of the ring at its closest and farthest points
	private float innerRad;
	private float outerRad;

	//vertices as a float array, for use in the native float buffer
	protected float[] vertices;
	private FloatBuffer verticesBuffer;
	private ShortBuffer indices;

	private boolean lightMode = true;

	public RingArc(int nTris, float innerRad, float outerRad){
		super(0, 0, 0, 0);

		texture = TextureCache.createSolid(0xFFFFFFFF);

		this.nTris = nTris;

		this.innerRad = innerRad;
		this.outerRad = outerRad;

		vertices = new float[4];

		// Holds nTris+1 angle steps, each with an inner and an outer vertex of four floats (x, y,
		// u, v): (nTris+1)*2*4*4 bytes.
		verticesBuffer = LevelEffectCallback.toFloatBuffer(ByteBuffer.allocateDirect((nTris+1) * 4 * 8));

		indices = ByteBuffer.allocateDirect(nTris * 3 * 4)
				.order(ByteOrder.nativeOrder())
				.asShortBuffer();

		//two triangles per segment, joining the inner and outer vertices
		for (int i = 0; i < nTris; i++) {
			// Vertices 2i and 2i+1 are the inner and outer points at step i, so each segment is
			// the quad 2i, 2i+1, 2i+3, 2i+2 split into two triangles; i=0 gives 0,1,3 and 0,3,2.
			indices.put((short) (i*2));
			indices.put((short) (i*2 + 1));
			indices.put((short) (i*2 + 3));

			indices.put((short) (i*2));
			indices.put((short) (i*2 + 3));
			indices.put((short) (i*2 + 2));
		}

		indices.position(0);

		sweep = 1f;
		updateTriangles();
	}

	private void updateTriangles(){

		dirty = false;

		verticesBuffer.position(0);

		// The texture coordinates point at the middle of the solid white texture, so every vertex
		// samples the same colour.
		vertices[2] = 0.5f;
		vertices[3] = 0.5f;

		// The arc always ends at 3π/2 and shrinks back toward that end. With sweep 0.25 it starts
		// at π and spans π/2; with sweep 1 it starts at -π/2 and closes the circle.
		double startAngle = Math.PI * ((1-sweep)) * 2 - Math.PI/2;

		for (int i = 0; i <= nTris; i++){

			double angle = startAngle + Math.PI * 2 * i / nTris * sweep;

			float cos = (float)Math.cos(angle);
			float sin = (float)Math.sin(angle);

			vertices[0] = innerRad*cos;
			vertices[1] = innerRad*sin;
			verticesBuffer.put(vertices);

			vertices[0] = outerRad*cos;
			vertices[1] = outerRad*sin;
			verticesBuffer.put(vertices);
		}

	}

	public RingArc color(int color, boolean light){
		this.lightMode = light;
		hardlight(color);
		return this;
	}

	@Override
	public void draw() {
		super.draw();

		if (dirty) updateTriangles();

		if (lightMode) Blending.setLightMode();

		NoosaScript script = NoosaScript.get();

		texture.bind();

		script.uModel.valueM4(matrix);
		// Alpha is scaled to 45% of the Visual's alpha.
		script.lighting(
				rm, gm, bm, am * .45f,
				ra, ga, ba, aa);
		script.camera(camera());

		script.drawElements( verticesBuffer, indices, nTris * 6 );

		if (lightMode) Blending.setNormalMode();

	}

	public void setSweep( float sweep ){
		// Changes under 0.0005 are ignored, so the vertices are not rebuilt every frame. A move to
		// exactly 0 or 1 always applies, so the arc can end fully empty or fully closed.
		if (Math.abs(sweep - this.sweep) >= .0005f || ((sweep == 0 || sweep == 1) && sweep != this.sweep)){
			this.sweep = sweep;
			dirty = true;
		}
	}



}
