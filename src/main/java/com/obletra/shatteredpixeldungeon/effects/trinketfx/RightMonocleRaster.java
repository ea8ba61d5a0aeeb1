/*
 * Draws the monocle: a glyph at the eye that grows from a 3×3 to a 5×5 ring while two white pixels
 * slide across it, then two circles spreading from the hero's centre. anchor moves only the eye
 * point, and reset fixes the circle centre.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

public final class RightMonocleRaster extends TrinketFxRaster {

	/** 5×5 monocle ring, outlined. */
	static final Glyph MONO = Glyph.of(new String[]{
			".ggg.", "g...g", "g...g", "g...g", ".ggg."}, 'g', 0xFFD23C).outline(0x3A2A08),
			/** 3×3 small monocle ring, outlined. */
			MONO_S = Glyph.of(new String[]{".g.", "g.g", ".g."}, 'g', 0xFFD23C)
					.outline(0x3A2A08);
	/**
	 * Circle alpha drops one step for each 0.12 of progress after 0.12.
	 */
	private static final double[] RING_A = {1.0, 0.66, 0.33};

	private int ex, ey;
	private double cx, cy;

	@Override
	public double duration() {
		return 0.48;
	}

	public void reset(int eyeX, int eyeY, double heroCx, double heroCy) {
		ex = eyeX;
		ey = eyeY;
		cx = heroCx;
		cy = heroCy;
		count = 0;
	}

	public void anchor(int eyeX, int eyeY) {
		ex = eyeX;
		ey = eyeY;
	}

	/**
	 * Scans a box 2 px wider than the radius and plots each pixel whose distance from the centre
	 * is within tk of r. The squared-distance tests drop pixels well outside or inside before the
	 * sqrt. When r - tk is negative the inner test is skipped, so pixels near the centre can still
	 * be drawn.
	 */
	private void ring(int r, double tk, int c, double a) {
		int x0 = (int) Math.floor(cx - r - 2), x1 = (int) Math.ceil(cx + r + 2),
		        y0 = (int) Math.floor(cy - r - 2), y1 = (int) Math.ceil(cy + r + 2);
		double rin = Math.max(0, r - tk);
		double rr = r + tk;
		double inn2 = rin * rin, out2 = rr * rr;
		for (int y = y0; y <= y1; y++) {
			double dy = y - cy;
			double dy2 = dy * dy;
			if (dy2 >= out2) continue;
			for (int x = x0; x <= x1; x++) {
				double dx = x - cx;
				double d2 = dx * dx + dy2;
				if (d2 >= out2 || (r - tk >= 0 && d2 <= inn2)) continue;
				if (Math.abs(Math.sqrt(d2) - r) < tk) quad(x, y, 1.0, 1.0, c, a);
			}
		}
	}

	/** ring radius at progress t. */
	public static int ringRadius(double t) {
		// Returns -1 outside [0.12, 0.48) and grows 240 px per unit of progress from 10, so t 0.12
		// gives 10, t 0.30 gives 53, and just under 0.48 gives about 96.
		return (t < 0.12 || t >= 0.48) ? -1 : (int) ((t - 0.12) * 240 + 10);
	}

	@Override
	public void draw(double t) {
		double[] g = ghr(t, 0.06, 0.14, 0.12);
		if (g != null) {
			// Uses the full ring once g[0] reaches 1.0 and the small one before that, centred on
			// the eye; 5 / 2 gives an offset of 2.
			Glyph m = g[0] >= 1.0 ? MONO : MONO_S;
			glyph(m, ex - m.w / 2, ey - m.h / 2, g[1]);
			if (0.06 <= t && t < 0.12) {
				// k goes 0, 1, 2 every 0.02 from 0.06, moving the sparkle one pixel right at each
				// step.
				int k = (int) ((t - 0.06) / 0.02);
				px(ex - 1 + k, ey - 1, 0xFFFFFF, 1.0);
				px(ex - 2 + k, ey, 0xFFFFFF, 0.66);
			}
		}
        int radius = ringRadius(t);
		if (radius >= 0) {
			// For example t 0.30 gives index 1 and alpha 0.66; min keeps the index inside the
			// table.
			double a = RING_A[Math.min(2, (int) ((t - 0.12) / 0.12))];
			ring(radius, 0.75, 0xFFF0AA, a);
			// A fainter circle 3 px inside; radius is at least 10 here, so this radius is at least
			// 7.
			ring(radius - 3, 0.6, 0xFFD23C, a * 0.4);
		}
	}
}
