// Stand-in for the engine's com.watabou.glwrap.Quad: quad vertex buffers (4 vertices of x, y, u, v)
// and the shared index buffer (6 indices per quad).
package com.watabou.glwrap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Quad {

	// indices per quad
	public static final int SIZE = 6;

	public static FloatBuffer create() {
		return createSet( 1 );
	}

	public static FloatBuffer createSet( int size ) {
		return ByteBuffer.
			allocateDirect( size * 16 * Float.SIZE / 8 ).
			order( ByteOrder.nativeOrder() ).
			asFloatBuffer();
	}

	public static void bindIndices() {
	}
}
