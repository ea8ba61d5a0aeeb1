// Stand-in for the engine's Sample: sound effects. There is no sound:
// playing does nothing.
package com.watabou.noosa.audio;

public enum Sample {

	INSTANCE;

	public void play( Object id ) {
	}

	public void play( Object id, float volume ) {
	}

	public void play( Object id, float volume, float pitch ) {
	}

	public void play( Object id, float leftVolume, float rightVolume, float pitch ) {
	}

	public void playDelayed( Object id, float delay, float volume ) {
	}
}
