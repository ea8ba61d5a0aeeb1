/*
 * Animates a small star sprite that moves at a fixed velocity, faces its heading and flickers.
 * While moving and inside a group, the star asks its parent to recycle another instance of this
 * class and calls `resetGhost` on it, leaving a still trail copy. `isGhost` decides whether
 * `update` flickers and spawns trails, or just shrinks and fades over 0.35 s.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.Random;

public class DanmakuStarParticle extends Image {

	public float left;
	public float lifespan;
	public boolean isGhost = false;
	private int myColor;

	public DanmakuStarParticle() {
		super();
		originToCenter();
	}

	public void reset(float x, float y, float vx, float vy, int color) {
		revive();
		this.isGhost = false;

		texture("fpd/png/basic_danmaku_projectiles.png");
		// This takes the 16x16 region at (0, 16) of the projectile texture.
		frame(0, 16, 16, 16);
		originToCenter();

		this.x = x - this.origin.x;
		this.y = y - this.origin.y;
		this.speed.set(vx, vy);
		this.acc.set(0f);

		this.myColor = color;
		tint(color, 0.9f);
		hardlight(color);

		// Speed stays constant because acceleration and spin are zero, so this angle from `atan2`
		// keeps the sprite pointed along its velocity.
		this.angle = (float) Math.toDegrees(Math.atan2(vy, vx));
		this.angularSpeed = 0f;

		this.scale.set(0.4f);
		this.lifespan = Random.Float(0.4f, 0.8f);
		this.left = lifespan;
	}

	public void resetGhost(float x, float y, int color, float angle, float alpha) {
		revive();
		this.isGhost = true;

		texture("fpd/png/basic_danmaku_projectiles.png");
		frame(0, 16, 16, 16);
		originToCenter();

		this.x = x - this.origin.x;
		this.y = y - this.origin.y;
		this.speed.set(0f, 0f);
		this.acc.set(0f);

		this.myColor = color;
		tint(color, alpha);
		hardlight(color);

		this.angle = angle;
		this.angularSpeed = 0f;

		this.scale.set(0.4f);
		this.lifespan = 0.35f;
		this.left = lifespan;
	}

	@Override
	public void update() {
		super.update();

		if (!isGhost) {
			// `|sin|` keeps the flicker strength between 0.5 and 1.
			float a = (float) Math.abs(Math.sin(left * 20f)) * 0.5f + 0.5f;
			tint(myColor, a);
			if (parent != null && (speed.x != 0 || speed.y != 0)) {
				// On average one frame in six adds a ghost at the star's centre, copying its angle
				// and current flicker strength.
				if (Random.Int(6) == 0) {
					((DanmakuStarParticle)parent.recycle(DanmakuStarParticle.class)).resetGhost(x + origin.x, y + origin.y, myColor, angle, a);
				}
			}
		}

		left -= Game.elapsed;
		if (left <= 0f) {
			kill();
		} else {
			float p = left / lifespan;
			if (isGhost) {
				// Ghosts shrink from 0.4 scale and fade from half alpha together; stars only fade.
				scale.set(0.4f * p);
				alpha(p * 0.5f);
			} else {
				alpha(p);
			}
		}
	}
}
