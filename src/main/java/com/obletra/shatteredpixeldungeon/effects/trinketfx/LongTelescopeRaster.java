/*
 * Draws a long-telescope scan as single pixels, as a function of the time t passed to draw. Up to
 * 0.18 the spyglass extends through three poses. Until 0.54 two cone-edge rays, wave arcs, tick
 * marks and target reticles are drawn, and after 0.18 the full spyglass is drawn with periodic
 * glare and a pulse at its tip. reset or anchor set the anchor and the unit direction, and the
 * optional passable test clips rays, arcs and ticks at blocked pixels. duration stays infinite
 * until beginClose records a close time; draw then plays a 0.30 s closing animation and afterwards
 * draws nothing.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import app.effects.TelescopePassableTest;

import PathUtils.BufferUtils2;

import Easing2.Interpolation;

import app.util.random.LevelEffectCallback;

/**
 * Pixel-raster Long Telescope effect: a spyglass icon, a scan cone with wave arcs,
 * and reticles over the target cells.
 */
public final class LongTelescopeRaster extends TrinketFxRaster {

	/** Half-angle of the scan cone, 10 degrees. */
	public static final double HALF_RAD = Math.toRadians(10);

	/**
	 * Anchor (hx, hy) and unit view direction (ux, uy), which starts as (1, 0) until a valid
	 * direction is set.
	 */
	private double hx, hy, ux = 1, uy = 0;
	/**
	 * Full ray length in pixels; reset never lets it drop below 24.
	 */
	private double maxRayPx = 148;
	private PassableTest passable;
	/**
	 * Flat list of target x, y pairs; an odd trailing value is ignored by the reticle loop.
	 */
	private int[] targetXYs = new int[0];
	/**
	 * Negative means not closing; any value of zero or more is the time the close began.
	 */
	private double closeStartT = -1;

	/** Whether the pixel at (x, y) lets the view through. */
	public interface PassableTest {
		boolean isPassable(int x, int y);
	}

	public void anchor( double x, double y, double dx, double dy ) {
		hx = x;
		hy = y;
		setDirection(dx, dy);
	}

	/**
	 * Targets are cloned, so later changes to the caller's array do not move the reticles; null
	 * becomes an empty list. Also cancels any pending close.
	 */
	public void reset( double hx, double hy, double dx, double dy, double maxRayPx, PassableTest passable, int[] targets ) {
		this.hx = hx;
		this.hy = hy;
		setDirection(dx, dy);
		this.maxRayPx = Math.max(24, maxRayPx);
		this.passable = passable;
		this.targetXYs = targets == null ? new int[0] : targets.clone();
		closeStartT = -1;
		count = 0;
	}

	/**
	 * Normalises the vector, e.g. (3, 4) becomes (0.6, 0.8); a length of 1e-6 or less keeps the
	 * previous direction instead of dividing by near zero.
	 */
	public void setDirection( double dx, double dy ) {
		double len = Math.hypot(dx, dy);
		if (len > 1e-6) {
			ux = dx / len;
			uy = dy / len;
		}
	}

	/**
	 * Only the first call counts, so repeated calls cannot restart or extend the close.
	 */
	public void beginClose( double t ) {
		if (closeStartT < 0) closeStartT = t;
	}

	public boolean isClosing() {
		return closeStartT >= 0;
	}

	@Override
	public double duration() {
		return closeStartT >= 0 ? closeStartT + 0.30 : Double.POSITIVE_INFINITY;
	}

	@Override
	public void draw( double t ) {
		// Nothing is drawn before time zero or after the close has finished.
		if (t < 0) return;
		if (closeStartT >= 0 && t >= closeStartT + 0.30) return;

		double angle = Math.atan2(uy, ux);
		// Spyglass base sits 2 px along the view and 6 px above the anchor; (px, py) is the view
		// direction turned 90 degrees.
		double ex = hx + ux * 2, ey = hy - 6 + uy * 2;
		double px = -uy, py = ux;

		// closing: the spyglass shrinks back while sparks pull in around the anchor
		if (closeStartT >= 0 && t >= closeStartT) {
			// Time since the close began; the spyglass runs its poses backwards, 3 then 2 then 1,
			// at 0.06 s steps and is gone after 0.21.
			double ct = t - closeStartT;
			if (ct < 0.21) {
				int pose = ct < 0.06 ? 3 : ct < 0.12 ? 2 : 1;
				double a = fade3(ct, 0.06, 0.15);
				drawSpyglass(ex, ey, ux, uy, pose, a, false);
			}
			if (ct < 0.27) {
				// pull eases as 1 - (1 - ct/0.27)^2, e.g. ct = 0.135 gives 0.75. Six sparks, two
				// sides by three rows, use a side angle of 0.25 + 1.55 * pull radians and a radius
				// of 7 + 5 * pull, from 0.25 rad at 7 px to 1.80 rad at 12 px.
				double pull = 1 - ct / 0.27;
				pull = 1 - pull * pull;
				double a = 0.85 * fade3(ct, 0.09, 0.18);
				int col = ct < 0.12 ? 0x8AD8FF : 0xAAB4C8;
				for (int side = -1; side <= 1; side += 2) {
					for (int row = -1; row <= 1; row++) {
						double ang = angle + side * (0.25 + 1.55 * pull) + row * 0.14;
						double r = 7.0 + 5.0 * pull;
						double x = hx + Math.cos(ang) * r;
						double y = BufferUtils2.polarY(ang, r, hy - 2);
						px(x, y, col, a * (row == 0 ? 1.0 : 0.55));
					}
				}
			}
			// Returning here keeps the scan and idle spyglass from drawing during the close.
			return;
		}

		// opening: the spyglass extends in three poses
		if (t < 0.18) {
			// Poses advance every 0.06 s; the side glint offset a shrinks 10, 6, 3 px as the tube
			// extends.
			int pose = t < 0.06 ? 1 : t < 0.12 ? 2 : 3;
			double a = pose == 1 ? 10 : pose == 2 ? 6 : 3;
			double glint = pose >= 3 ? 0.9 : 0.7;
			int col = pose == 3 ? 0x8AD8FF : 0xAAB4C8;
			for (int side = -1; side <= 1; side += 2) {
				double ox = ex + ux * 4 + px * side * a;
				double oy = ey + uy * 4 + py * side * a;
				px(ox, oy, col, glint);
				px(ox - ux, oy - uy, pose < 3 ? 0x535C6E : 0x3878FF, glint * 0.75);
			}
			// The returned point is the lens pixel, used for the extra pose 3 highlights.
			double[] eye = drawSpyglass(ex, ey, ux, uy, pose, 1, pose == 3);
			if (pose == 3) {
				px(eye[0] + ux, eye[1] + uy, 0xFFFFFF, 0.9);
				px(eye[0] + px, eye[1] + py, 0x8AD8FF, 0.7);
				px(eye[0] - px, eye[1] - py, 0x8AD8FF, 0.7);
			}
			return;
		}

		// Scan origin is 8 px along the view from the spyglass base, the front cap of the fully
		// extended tube.
		double sx = ex + ux * 8;
		double sy = ey + uy * 8;
		if (t < 0.54) {
			// scanT runs 0 to 0.36. launch falls from 1 to 0 over 0.18 s, so the rays grow as
			// maxRayPx * (1 - launch^2), never below 12 px: at scanT 0.09 with maxRayPx 148,
			// launch is 0.5 and rays are 111 px.
			double scanT = t - 0.18;
			double launch = 1 - Math.min(1, scanT / 0.18);
			double rayLen = Math.max(12, maxRayPx * (1 - launch * launch));
			double a = fade3(scanT, 0.16, 0.20000000000000004);
			for (int side = -1; side <= 1; side += 2) {
				double rayAngle = angle + side * HALF_RAD;
				double dx = Math.cos(rayAngle), dy = Math.sin(rayAngle);
				drawClippedRay(sx, sy, dx, dy, rayLen, a);
			}

			if (scanT < 0.27) {
				// Wave radius grows from 10 px to maxRayPx over the first 0.20 s; once past 24 px
				// a fainter arc trails 12 px inside it.
				double waveR = 10 + (maxRayPx - 10) * Math.min(1, scanT / 0.20);
				double waveA = fade3(scanT, 0.14, 0.13);
				drawClippedWaveArc(sx, sy, angle, HALF_RAD, waveR, waveA);
				if (waveR > 24) drawClippedWaveArc(sx, sy, angle, HALF_RAD, waveR - 12, waveA * 0.45);
			}

			// tick marks every 16px along the center line, up to the first wall
			int teeth = (int) Math.floor(rayLen / 16);
			// Ticks stop at the first blocked point, so none appear beyond a wall; the first four
			// are brighter.
			for (int i = 1; i <= teeth; i++) {
				double dist = i * 16.0;
				double rx = sx + ux * dist;
				double ry = sy + uy * dist;
				if (!isPassable(rx, ry)) break;
				double ta = a * (i <= 4 ? 0.78 : 0.62);
				px(rx, ry, 0x8AD8FF, ta);
				px(rx + px, ry + py, 0x3878FF, ta * 0.55);
				px(rx - px, ry - py, 0x3878FF, ta * 0.55);
			}

			// corner reticles over each target (x, y) pair
			if (0.16 <= scanT && scanT < 0.36 && targetXYs.length >= 2) {
				// Reticles show for scanT 0.16 to 0.36, at radius 7 until 0.21 and 8 after. Each
				// target gets four corners of three pixels, centred 1 px above its y.
				double ra = fade3(scanT, 0.22, 0.14);
				int rad = scanT < 0.21 ? 7 : 8;
				int col = scanT < 0.21 ? 0xFFFFFF : 0x8AD8FF;
				for (int i = 0; i +1 < targetXYs.length; i += 2) {
					double cx = targetXYs[i], cy = targetXYs[i+1] - 1;
					for (int dx = -1; dx <= 1; dx += 2) {
						for (int dy = -1; dy <= 1; dy += 2) {
							px(cx + dx*rad, cy + dy*rad, col, ra);
							px(cx + dx*rad - dx, cy + dy*rad, 0x8AD8FF, ra * 0.85);
							px(cx + dx*rad, cy + dy*rad - dy, 0x8AD8FF, ra * 0.85);
						}
					}
				}
			}
		}

		// the lens glares at first and then briefly every 1.2s
		boolean glare = t < 0.26 || t >= 0.72 && (t - 0.72) % 1.2 < 0.12;
		// After the opening the full spyglass always draws. Glare is on until 0.26, then for 0.12
		// s of each 1.2 s from 0.72: at t = 2.0, (1.28 % 1.2) = 0.08, so it glares.
		drawSpyglass(ex, ey, ux, uy, 3, 1, glare);

		// Pulse period is 0.96 s with alpha between 0.42 and 0.72, lighting pixels 2 and 3 px past
		// the scan origin only where passable.
		if (t >= 0.48) {
			double phase = (t - 0.48) * 2 * Math.PI / 0.96;
			double pulse = 0.42 + 0.30 * (0.5 + 0.5 * Math.sin(phase));
			for (int ring = 2; ring <= 3; ring++) {
				double rx = sx + ux * ring;
				double ry = sy + uy * ring;
				if (isPassable(rx, ry)) {
					int col = ring == 2 ? 0x8AD8FF : 0x3878FF;
					px(rx, ry, col, pulse * (ring == 2 ? 1 : 0.7));
				}
			}
		}
	}

	/**
	 * Steps one pixel at a time along a unit vector. The first blocked pixel is drawn dimly and
	 * ends the ray. Alpha fades from 0.9 to 0.4 of the input along the length, and past 65% every
	 * third pixel is skipped.
	 */
	private void drawClippedRay( double sx, double sy, double dx, double dy, double len, double alpha ) {
		int teeth = Math.max(1, (int) Math.ceil(len));
		for (int i = 0; i <= teeth; i++) {
			double x = sx + dx*i;
			double y = sy + dy*i;
			if (!isPassable(x, y)) {
				px(x, y, 0x3878FF, alpha * 0.45);
				break;
			}
			double frac = i / Math.max(1.0, len);
			double a = (0.9 - frac*0.5) * alpha;
			int col = i <= 2 ? 0xFFFFFF : frac < 0.5 ? 0x8AD8FF : 0x3878FF;
			// the far part of the ray is dashed
			if (frac > 0.65 && i % 3 == 2) continue;
			px(x, y, col, a);
		}
	}

	private void drawClippedWaveArc( double x, double y, double facing, double halfRad, double r, double alpha ) {
		// About 2.5 samples per radian-pixel, at least 7: r = 100 with a 10 degree half-angle
		// gives 44 steps. Blocked samples are skipped rather than ending the arc, so it resumes
		// past walls; the middle third is highlighted and the ends fade to 0.6.
		int steps = Math.max(7, (int) Math.rint(r * halfRad * 2.5));
		for (int i = 0; i <= steps; i++) {
			double f = i / (double) steps;
			double a = Interpolation.mulAdd(halfRad, 2.0, f, facing - halfRad);
			double px = LevelEffectCallback.polarX(a, r, x);
			double py = BufferUtils2.polarY(a, r, y);
			if (!isPassable(px, py)) continue;
			double fade = 1 - Math.abs(2 * f - 1) * 0.4;
			px(px, py, Math.abs(f - 0.5) < 0.16 ? 0xFFFFFF : 0x8AD8FF, alpha * fade);
		}
	}

	/**
	 * With no test set every pixel counts as passable; coordinates round to the nearest pixel.
	 */
	private boolean isPassable( double x, double y ) {
		return passable == null
				|| passable.isPassable((int) Math.rint(x), (int) Math.rint(y));
	}

	/**
	 * Tube length is 4, 6 or 8 by pose. The first loop draws the outline, with three-pixel caps at
	 * -1 and len. The second fills the body with the lens at len - 1 and a ring at len - 2, and
	 * the lens position is returned.
	 */
	private double[] drawSpyglass( double x, double y, double dx, double dy, int pose, double alpha, boolean glare ) {
		int len = pose == 1 ? 4 : pose == 2 ? 6 : 8;
		int outline = 0x101424;
		double px = -dy, py = dx;
		for (int i = -1; i <= len; i++) {
			double x2 = x + dx*i;
			double y2 = y + dy*i;
			if (i == -1 || i == len) {
				px(x2, y2, outline, alpha * 0.90);
				px(x2 + px, y2 + py, outline, alpha * 0.72);
				px(x2 - px, y2 - py, outline, alpha * 0.72);
			} else {
				px(x2 + px, y2 + py, outline, alpha * 0.88);
				px(x2 - px, y2 - py, outline, alpha * 0.88);
			}
		}
		for (int i = 0; i < len; i++) {
			double x2 = x + dx*i;
			double y2 = y + dy*i;
			if (i == len-1) {
				px(x2, y2, glare ? 0xFFFFFF : 0x8AD8FF, alpha);
				px(x2 + px, y2 + py, 0x3878FF, alpha * 0.95);
				px(x2 - px, y2 - py, 0x1638B8, alpha * 0.95);
			} else if (i == len-2) {
				px(x2, y2, 0xE6EDF8, alpha);
				px(x2 + px, y2 + py, 0xAAB4C8, alpha * 0.90);
				px(x2 - px, y2 - py, 0x535C6E, alpha * 0.90);
			} else if (i >= len/2) {
				px(x2, y2, (i % 2 == 0) ? 0xE6EDF8 : 0xAAB4C8, alpha);
			} else {
				px(x2, y2, i == 1 ? 0xAAB4C8 : 0x535C6E, alpha);
			}
		}
		return new double[] {x + dx*(len-1), y + dy*(len-1)};
	}

}
