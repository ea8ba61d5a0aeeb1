// Stand-in for the engine's com.watabou.noosa.NoosaScript: the standard textured-quad shader.
// Drawing is a no-op; the uniforms and attributes exist so subclasses and callers can set them.
package com.watabou.noosa;

import com.watabou.glscripts.Script;
import com.watabou.glwrap.Attribute;
import com.watabou.glwrap.Uniform;
import com.watabou.glwrap.Vertexbuffer;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class NoosaScript extends Script {

	// global desaturation, and a per-visual override that wins while it is 0 or more
	public static float desaturation = 0f;
	public static float visualDesaturation = -1f;

	public Uniform uCamera;
	public Uniform uModel;
	public Uniform uDesaturate;
	public Attribute aXY;
	public Attribute aUV;

	public NoosaScript() {
		super();

		uCamera     = uniform( "uCamera" );
		uModel      = uniform( "uModel" );
		uDesaturate = uniform( "uDesaturate" );
		aXY         = attribute( "aXYZW" );
		aUV         = attribute( "aUV" );
	}

	public static NoosaScript get() {
		return Script.use( NoosaScript.class );
	}

	public static float getCameraDesaturation( Camera camera ) {
		return visualDesaturation >= 0 ? visualDesaturation : desaturation;
	}

	@Override
	public void use() {
		super.use();
	}

	public void drawElements( FloatBuffer vertices, ShortBuffer indices, int size ) {
	}

	public void drawQuad( FloatBuffer vertices ) {
	}

	public void drawQuad( Vertexbuffer buffer ) {
	}

	public void drawQuadSet( FloatBuffer vertices, int size ) {
	}

	public void drawQuadSet( Vertexbuffer buffer, int length, int offset ) {
	}

	public void lighting( float rm, float gm, float bm, float am, float ra, float ga, float ba, float aa ) {
	}

	public void resetCamera() {
	}

	public void camera( Camera camera ) {
	}

	public String shader() {
		return "";
	}
}
