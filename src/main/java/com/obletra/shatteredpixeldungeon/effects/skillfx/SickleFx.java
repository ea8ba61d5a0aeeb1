package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.utils.PointF;

/**
 * Sickle FX: a hooked slash that jerks the enemy towards the hero, or, when harvesting,
 * a hook followed by streaks drawn into the enemy and a popping ring with blood.
 */
public class SickleFx extends WeaponTypeFx {

	/**
	 * Blood stains around the body center (offsets, hand-tuned scatter).
	 */
	private static final float[][] STAINS = {{-4, 7}, {3, 8}, {-1, 9}, {6, 6}};
	/**
	 * NaN while no jerk is active.
	 */
	private float jerkBase = Float.NaN;
	/**
	 * When harvest is true, the enemy sprite is never moved and only the pop is shaken.
	 */
	private final boolean harvest;
	private final SpriteMask mask;
	private final float sx, sy;
	/**
	 * When the harvest pops.
	 */
	private final float popAt;

	public SickleFx(Char hero, Char enemy, boolean harvest) {
		super(hero, enemy, 72, true);
		this.harvest = harvest;
		// enemy.sprite is read without a null check, so it must be non-null when this effect is
		// built.
		mask = SpriteMask.of(enemy.sprite);
		// This is the home position that restore puts the sprite back to.
		sx = enemy.sprite.x;
		sy = enemy.sprite.y;
		popAt = 0.26500002f;
	}

	private void hook(PixelCanvas canvas, float c, float fade) {
		float bulge = 2.2f * (1f - PixelCanvas.easeOut(fade));
		if (bulge < 0.25f) return;
		float baseA = (float) Math.atan2(dy, dx);
		for (int i = 0; i <= 60; i++) {
			float t = i / 60f;
			if (t > c) break;
			float ang = baseA + (float) Math.toRadians(-110f + 250f * t);
			// The hook's radius shrinks as it curls.
			float r = 7.5f - 3f * t;
			float px = Easing2.Interpolation.mulMulAdd(r, (float) Math.cos(ang), 1.05f, ec.x + dx);
			float py = Easing2.Interpolation.mulMulAdd(r, (float) Math.sin(ang), 0.9f, ec.y - 1f);
			// Because t is scaled by 1.15, the envelope reaches zero at about t = 0.87. After that
			// the hook is drawn only as its white core.
			float env = (float) Math.pow(Math.sin(Math.PI * Math.min(1f, t * 1.15f)), 0.90) * bulge;
			canvas.plot(px, py, 0xFFF6F0);
			if (env > 0.7f) canvas.plot(px + (float) Math.cos(ang), py + (float) Math.sin(ang),
					0xEC343C, Math.min(1f, env));
			if (env > 1.5f) canvas.plot(px + 2 * (float) Math.cos(ang), py + 2 * (float) Math.sin(ang),
					0x961222, 0.8f);
		}
	}

	/**
	 * Scatter a few dark specks around the body center.
	 */
	private void stains(PixelCanvas canvas, float alpha) {
		if (canvas == null || alpha <= 0f) return;
		for (float[] st : STAINS) {
			canvas.plot(ec.x + st[0], ec.y + st[1], 0x961222, alpha);
			canvas.plot(ec.x + st[0] + 1, ec.y + st[1], 0x500814, 0.7f * alpha);
		}
	}

	/**
	 * Streaks drawn in from the stain points and a surrounding ring towards the enemy's center;
	 * {@code pull} 0 is fully spread, 1 fully converged.
	 */
	private void suck(PixelCanvas canvas, float pull) {
		// There are 4 stain points plus 8 ring points.
		for (int i = 0; i < STAINS.length + 8; i++) {
			float ox, oy;
			if (i < STAINS.length) {
				ox = STAINS[i][0];
				oy = STAINS[i][1];
			} else {
				// Ring points are 45 degrees apart on an 11 by 9 ellipse, rotated by 0.3 rad.
				double a = (i - STAINS.length) * Math.PI / 4.0 + 0.3;
				ox = 11f * (float) Math.cos(a);
				oy = 9f * (float) Math.sin(a);
			}
			float px = ec.x + ox * (1 - pull), py = ec.y + oy * (1 - pull);
			canvas.plot(px, py, 0xEC343C);
			canvas.plot(px + ox * 0.08f, py + oy * 0.08f, 0x961222, 0.7f);
		}
	}

	@Override
	public void step(float prev, float progress) {
		if (!harvest && SkillFx.crossed(prev, progress, 0.045f)) {
			PixelScene.shake(1f, 0.04f);
		}
		if (harvest && SkillFx.crossed(prev, progress, popAt)) {
			PixelScene.shake(2f, 0.08f);
		}
		// Jerk the enemy's sprite towards the hero while the hook is in, unless it died or moved.
		if (!harvest && enemy.sprite != null) {
			// A dead enemy, or one shifted more than 3 px from its start, is no longer jerked.
			boolean living = enemy.isAlive()
					&& !(Math.abs(enemy.sprite.x - sx) > 3f)
					&& !(Math.abs(enemy.sprite.y - sy) > 3f);
			if (!living) {
				// Clearing jerkBase without calling restore leaves a dead or moved sprite where it
				// is.
				jerkBase = Float.NaN;
			} else if (progress >= 0.085f && progress < 0.305f) {
				if (Float.isNaN(jerkBase)) jerkBase = 0f;
				float cut = progress - 0.085f;
				// The offset is 1.6 times the direction for the first 0.12, then 0.8. It falls
				// linearly to 0 at 0.305. At cut = 0.06, e ≈ 0.73, giving 1.6 × 0.73 ≈ 1.16 times
				// the direction before rounding.
				float amp = cut < 0.12f ? 1.6f : 0.8f;
				float e = 1f - cut / 0.22f;
				enemy.sprite.x = sx - Math.round(dx * amp * e);
				enemy.sprite.y = sy - Math.round(dy * amp * e);
			} else if (!Float.isNaN(jerkBase)) {
				restore();
			}
		}
	}

	/**
	 * Moves the victim back to where it stood when the effect started.
	 */
	private void restore() {
		// The sprite is moved back only if a jerk was actually applied.
		if (enemy.sprite != null && !Float.isNaN(jerkBase)) {
			enemy.sprite.x = sx;
			enemy.sprite.y = sy;
		}
		jerkBase = Float.NaN;
	}

	@Override
	public boolean finished(float progress) {
		// Harvest ends at 0.885, which is when its blood finishes. A plain hook ends at 0.65.
		return progress >= (harvest ? popAt + 0.62f : 0.65f);
	}

	@Override
	public void onEnd() {
		// This puts the sprite back if the effect ends in the middle of a jerk.
		restore();
	}

	@Override
	public void render(float progress) {
		PixelCanvas f = front;

		if (harvest) {
			// Stains fade out as they are drawn in.
			stains(back, 0.8f * (1f - PixelCanvas.clamp((progress - 0.085f) / 0.12f)));
			if (progress < 0.3f) {
				hook(f, PixelCanvas.clamp(progress / 0.045f),
						PixelCanvas.clamp((progress - 0.045f - 0.01f) / 0.13f));
			}
			if (progress >= 0.085f && progress < popAt) {
				// p reaches 1 at 0.265, which equals popAt, so the streaks fully converge just as
				// the pop starts.
				float p = (progress - 0.085f) / 0.18f;
				suck(f, PixelCanvas.easeIn(p) * PixelCanvas.clamp(p));
			}
			if (progress >= popAt && progress < popAt + 0.06f) {
				flash(f, mask, sx, sy, 0xFFF6F0, 1f);
			}
			// Expanding ring at the pop, with a small white cross at its center early on.
			if (progress >= popAt && progress < popAt + 0.26f) {
				float rt = (progress - popAt) / 0.26f;
				float reach = Coasting.Curve.coast(rt, 9f, 2f);
				for (int i = 0; i < 28; i++) {
					// The 28 points are spread evenly around the full circle.
					double a = (2 * i) * Math.PI / 28.0;
					f.plot(ec.x + reach * (float) Math.cos(a),
							ec.y + 0.85f * reach * (float) Math.sin(a),
							rt < 0.5f ? 0xEC343C : 0x961222, 1f - rt);
				}
				if (rt < 0.3f) {
					for (int i = -2; i <= 2; i++) {
						f.plot(ec.x + i, ec.y, 0xFFF6F0);
						f.plot(ec.x, ec.y + i, 0xFFF6F0);
					}
				}
			}
			// Blood starts 0.06 after the pop and runs 0.56, ending exactly when the effect
			// finishes.
			blood(f, ec.x, ec.y, (progress - popAt - 0.06f) / 0.56f,
					14, 5, 1.6f, 26f);
		} else {
			float inkP = WeaponTypeFx.frozen(progress, 0.045f, 0.04f);
			// Stains fade in from 0.345 over 0.2, then fade out from 0.5 and are gone at 0.65, the
			// end of the effect.
			stains(back, 0.8f * PixelCanvas.clamp((progress - 0.045f - 0.3f) / 0.2f)
					* (1f - PixelCanvas.clamp((progress - 0.5f) / 0.15f)));
			if (progress < 0.3f) {
				hook(f, PixelCanvas.clamp(inkP / 0.045f),
						PixelCanvas.clamp((inkP - 0.045f - 0.01f) / 0.13f));
			}
			// White flash at contact.
			if (progress >= 0.045f && progress < 0.085f) {
				flash(f, mask, sx, sy, 0xFFF6F0, 1f);
			}
			// Blood after the strike.
			blood(f, ec.x - dx * 2f, ec.y, (progress - 0.045f - 0.04f) / 0.5f,
					7, 3, 1f, 18f);
		}
	}
}
