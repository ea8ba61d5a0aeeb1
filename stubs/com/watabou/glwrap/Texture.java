// Stand-in for the engine's com.watabou.glwrap.Texture: a GL texture handle. No GL calls are made;
// the filter and wrap modes are only kept.
package com.watabou.glwrap;

import com.badlogic.gdx.graphics.GL20;

public class Texture {

	public static final int NEAREST = GL20.GL_NEAREST;
	public static final int LINEAR  = GL20.GL_LINEAR;
	public static final int CLAMP   = GL20.GL_CLAMP_TO_EDGE;

	private static int nextId = 1;

	public int id;

	protected int minMode = LINEAR;
	protected int maxMode = LINEAR;
	protected int wModeH = CLAMP;
	protected int wModeV = CLAMP;

	public Texture() {
		synchronized (Texture.class) {
			id = nextId++;
		}
	}

	public static void clear() {
	}

	public static void bindId( int id ) {
	}

	public void bind() {
	}

	public void filter( int minMode, int maxMode ) {
		this.minMode = minMode;
		this.maxMode = maxMode;
	}

	public void wrap( int s, int t ) {
		this.wModeH = s;
		this.wModeV = t;
	}
}
