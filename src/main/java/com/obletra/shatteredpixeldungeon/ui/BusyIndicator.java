package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

/**
 * Shows that the hero is busy (not ready for a command): it turns while that lasts. The sweep is
 * the part of a turn it has made, 0 while the hero is ready.
 */
public class BusyIndicator extends Image {

	private static final float TURN = 1f;	// seconds for a whole turn

	private float sweep;

	public BusyIndicator() {
		super();
		copy( Icons.get( Icons.SLEEP ) );

		origin.set( width / 2, height / 2 );
		angularSpeed = 360f / TURN;
	}

	@Override
	public void update() {
		super.update();
		visible = Dungeon.hero != null && Dungeon.hero.isAlive() && !Dungeon.hero.ready;
		if (visible) {
			sweep = (sweep + Game.elapsed / TURN) % 1f;
		} else {
			sweep = 0;
		}
	}

	public float getSweep() {
		return sweep;
	}
}
