// Stand-in for the engine's com.watabou.glwrap.Uniform: a shader uniform. Values are not sent to GL.
package com.watabou.glwrap;

public class Uniform {

	private int location;

	public Uniform( int location ) {
		this.location = location;
	}

	public int location() {
		return location;
	}

	public void value1f( float value ) {
	}

	public void value2f( float v1, float v2 ) {
	}

	public void value4f( float v1, float v2, float v3, float v4 ) {
	}

	public void valueM4( float[] value ) {
	}
}
