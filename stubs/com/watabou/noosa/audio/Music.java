// Stand-in for the engine's Music: background music. There is no sound:
// playing does nothing, and a fade-out is over at once, so its callback runs right away.
package com.watabou.noosa.audio;

import com.watabou.utils.Callback;

public enum Music {

	INSTANCE;

	public void play( String assetName, boolean looping ) {
	}

	public void playTracks( String[] tracks, float[] chances, boolean shuffle ) {
	}

	public void fadeOut( float duration, Callback onComplete ) {
		if (onComplete != null) {
			onComplete.call();
		}
	}

	public void end() {
	}
}
