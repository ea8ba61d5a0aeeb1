// Stand-in for the engine's com.watabou.glwrap.Matrix: column-major 4x4 float matrices.
package com.watabou.glwrap;

public class Matrix {

	public static void setIdentity( float[] m ) {
		for (int i = 0; i < 16; i++) {
			m[i] = 0;
		}
		for (int i = 0; i < 16; i += 5) {
			m[i] = 1;
		}
	}

	public static void copy( float[] src, float[] dst ) {
		System.arraycopy( src, 0, dst, 0, 16 );
	}

	public static void translate( float[] m, float x, float y ) {
		m[12] += m[0] * x + m[4] * y;
		m[13] += m[1] * x + m[5] * y;
		m[14] += m[2] * x + m[6] * y;
		m[15] += m[3] * x + m[7] * y;
	}

	public static void scale( float[] m, float x, float y ) {
		m[0] *= x;
		m[1] *= x;
		m[2] *= x;
		m[3] *= x;
		m[4] *= y;
		m[5] *= y;
		m[6] *= y;
		m[7] *= y;
	}
}
