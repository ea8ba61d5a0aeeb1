// Stand-in for the engine's com.watabou.glwrap.Blending: GL blend modes. Drawing is a no-op here.
package com.watabou.glwrap;

public class Blending {

	public static void enable() {
	}

	public static void disable() {
	}

	public static void setNormalMode() {
	}

	public static void setLightMode() {
	}

	public static void setMultiplyMode() {
	}

	public static void setScreenMode() {
	}
}
