// Stand-in for the engine's com.watabou.glwrap.Vertexbuffer: a vertex buffer object. It keeps the
// client-side vertices; nothing is uploaded.
package com.watabou.glwrap;

import java.nio.FloatBuffer;

public class Vertexbuffer {

	private FloatBuffer vertices;

	public Vertexbuffer( FloatBuffer vertices ) {
		this.vertices = vertices;
	}

	public void updateVertices( FloatBuffer vertices ) {
		this.vertices = vertices;
	}

	public void updateGLData() {
	}

	public void bind() {
	}

	public void release() {
	}

	public void delete() {
		vertices = null;
	}
}
