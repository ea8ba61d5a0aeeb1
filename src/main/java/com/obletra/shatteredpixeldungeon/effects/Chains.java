/*
 * Draws a line of link images from one point toward another, sliding them outward over a time that
 * grows with distance, then erases itself and runs the callback.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import Easing2.Interpolation;

public class Chains extends Group {

	private PointF from;
	private PointF to;
	private float distance;

	private float duration;

	private float spent = 0;
	private float rotation = 0;

	private int numChains;
	private Image chains[];

	private Callback callback;

	public Chains(PointF from, PointF to, Effects.Type type, Callback callback) {
		super();

		this.callback = callback;

		this.from = from;
		this.to = to;
		float dx = to.x - from.x;
		float dy = to.y - from.y;
		this.distance = (float) Math.hypot(dx, dy);

		// Example: 160 units gives 0.2 + 0.5 = 0.7 seconds.
		this.duration = 0.2f + this.distance / 320f;

		rotation = (float) (Math.atan2(dy, dx) * 57.29577951308232) + 90;

		// One link per 6 units plus one, e.g. 30 units gives 6 links.
		numChains = Math.round(distance / 6f) + 1;
		chains = new Image[numChains];
		for (int i = 0; i < chains.length; i++) {
			chains[i] = new Image(Effects.get(type));
			chains[i].angle = rotation;
			chains[i].origin.set(chains[i].width() / 2f, chains[i].height());
			add(chains[i]);
		}

	}

	@Override
	public void update() {

		if ((spent += Game.elapsed) > duration) {
			killAndErase();
			if (callback != null) callback.call();
		} else {

			// from and to are kept by reference, so offsets are re-read each frame and follow any
			// change to those points.
			float dx = to.x - from.x;
			float dy = to.y - from.y;

			for (int i = 0; i < chains.length; i++) {
				chains[i].center(new PointF(
						Interpolation.divMulAdd(spent, duration, i / (float) chains.length * dx, from.x),
						Interpolation.divMulAdd(spent, duration, i / (float) chains.length * dy, from.y)));
			}
		}

	}
}
