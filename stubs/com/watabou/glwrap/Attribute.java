// Stand-in for the engine's com.watabou.glwrap.Attribute: a shader vertex attribute. No GL calls.
package com.watabou.glwrap;

import java.nio.FloatBuffer;

public class Attribute {

	private int location;

	public Attribute( int location ) {
		this.location = location;
	}

	public int location() {
		return location;
	}

	public void enable() {
	}

	public void disable() {
	}

	public void vertexPointer( int size, int stride, FloatBuffer ptr ) {
	}

	public void vertexBuffer( int size, int stride, int offset ) {
	}
}
