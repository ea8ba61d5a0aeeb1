/*
 * Draws a short-lived still copy of another image, reusing its texture, frame, angle, flips and
 * optional colour, which shrinks and fades to nothing over 0.25 seconds.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.RectF;

public class DanmakuAfterimageParticle extends Image {

	public float left;
	public float lifespan;
	public float baseAlpha;

	public DanmakuAfterimageParticle() {
		super();
		baseAlpha = 1f;
		originToCenter();
	}

	public void reset(float x, float y, Object tex, RectF frame, float angle, int color, boolean flipH, boolean flipV) {
		revive();

		texture(tex);
		frame(frame);
		// Keep image center aligned with particle spawn center.
		originToCenter();
		this.x = x - this.origin.x;
		this.y = y - this.origin.y;
		this.speed.set(0f, 0f);
		this.acc.set(0f);
		// A colour of 0 means no tint. The `else` branch sets the multipliers to 1 and the offsets
		// to 0, so a recycled instance drops any earlier tint.
		if (color != 0) {
			tint(color, 0.9f);
			hardlight(color);
		} else {
			bm = 1f; gm = 1f; rm = 1f;
			ba = 0f; ga = 0f; ra = 0f;
			am = 1f; aa = 0f;
		}
		this.angle = angle;
		this.angularSpeed = 0f;

		this.flipHorizontal = flipH;
		this.flipVertical = flipV;

		scale.set(1f, 1f);
		lifespan = 0.25f;
		left = lifespan;
	}

	/**
	 * `reset` does not change `baseAlpha`, so the value set here persists across recycling and
	 * caps the fade in `update`.
	 */
	public void setBaseAlpha(float alpha) {
		baseAlpha = alpha;
		alpha(baseAlpha);
	}

	@Override
	public void update() {
		super.update();
		left -= Game.elapsed;

		if (left <= 0f) {
			kill();
		} else {
			float p = left / lifespan;
			// Shrink and fade out over the lifespan.
			scale.set(1f * p, 1f * p);
			alpha(p * baseAlpha);
		}
	}
}
