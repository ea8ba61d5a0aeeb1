// Stand-in for the engine's Delayer: a tweener that only waits, so that
// its listener hears onComplete after the given time.
package com.watabou.noosa.tweeners;

public class Delayer extends Tweener {

	public Delayer( float time ) {
		super( null, time );
	}

	@Override
	protected void updateValues( float progress ) {
	}
}
