/*
 * Builds, for a given time, a flat list of coloured rectangles in pixel coordinates, stored as
 * eight doubles each (x, y, w, h, r, g, b, alpha) in out, with count entries. reset sets the lens
 * and target points and must come before frame. Each frame call clears the list; before FOCUS_BASE
 * it draws three lines, a shrinking disc and blinking highlights, and after it a fading laser plus
 * a cross shaped by crossLen and crossAlpha. out grows by doubling and is never shrunk.
 */
package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;

// CPU quad list for focus lens: lock-on crosshair + laser sweep + explosion + expand + dissipate
public final class MagnifierRaster {

	private static final int[][] N4 = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
	private static final int[][] PLUS = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};

	public int count;
	public double[] out = new double[64 * 64];

	private int lx, ly, tx, ty;

	public void reset(int lx, int ly, int tx, int ty) {
		this.lx = lx;
		this.ly = ly;
		this.tx = tx;
		this.ty = ty;
		count = 0;
	}

	private void quad(int x, int y, int w, int h, int c, double a) {
		// Fully transparent or negative-alpha quads are skipped, so they never count toward count.
		if (a <= 0) return;
		int i = count * 8;
		// Each call adds 8 values, so a single doubling always makes enough room.
		if (i + 8 > out.length) out = Arrays.copyOf(out, out.length * 2);
		out[i] = x;
		out[i + 1] = y;
		out[i + 2] = w;
		out[i + 3] = h;
		out[i + 4] = (c >> 16) & 0xFF;
		out[i + 5] = (c >> 8) & 0xFF;
		out[i + 6] = c & 0xFF;
		out[i + 7] = a;
		count++;
	}

	/**
	 * Bresenham line that includes both endpoints and emits one 1x1 quad per pixel.
	 */
	private void line(int x0, int y0, int x1, int y1, int c, double a) {
		int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
		int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
		int err = dx + dy;
		while (true) {
			quad(x0, y0, 1, 1, c, a);
			if (x0 == x1 && y0 == y1) break;
			int e2 = 2 * err;
			if (e2 >= dy) {
				err += dy;
				x0 += sx;
			}
			if (e2 <= dx) {
				err += dx;
				y0 += sy;
			}
		}
	}

	private static final double FOCUS_BASE = 0.80;
	private static final double EXPLODE_PRE_EXPAND = 0.05;
	private static final double EXPLODE_GROW_UNIT = 0.1;
	private static final double DISSIPATE_SEC = 0.08;

	public static int crossLen(double t) {
		// grow, hold at full length, shrink, then gone
		if (t < 0) return 0;
		// Arm length grows from 1 to 4 (t=0.025 gives 3), is 5 from 0.05 to 0.15, 2 until 0.23,
		// then 0.
		if (t < EXPLODE_PRE_EXPAND) return (int) (t / EXPLODE_PRE_EXPAND * 4) + 1;
		if (t < EXPLODE_PRE_EXPAND + EXPLODE_GROW_UNIT) return 5;
		if (t < EXPLODE_PRE_EXPAND + EXPLODE_GROW_UNIT + DISSIPATE_SEC) return 2;
		return 0;
	}

	public static double crossAlpha(double t) {
		// full alpha until fully formed, then fades in steps
		if (t < EXPLODE_PRE_EXPAND + EXPLODE_GROW_UNIT) return 1.0;
		double d = t - EXPLODE_PRE_EXPAND - EXPLODE_GROW_UNIT;
		final double[] A = {0.66, 0.33};
		// Splits the 0.08 s fade into two equal steps, clamped to the last; d=0.05 gives 1.25, so
		// step 1 and alpha 0.33.
		int step = Math.min(A.length - 1, (int) (d / (DISSIPATE_SEC / A.length)));
		return A[step];
	}

	public static double duration() {
		double tl = 0.15;
		double fl = EXPLODE_PRE_EXPAND + EXPLODE_GROW_UNIT + DISSIPATE_SEC;
		// max(0.15, 0.23) + 0.80 + 0.01 = 1.04 s, which covers both the laser and the cross.
		return Math.max(tl, fl) + FOCUS_BASE + 0.01;
	}

	public void frame(double t) {
		count = 0;
		if (t < 0) return;
		double focusEnd = FOCUS_BASE;
		if (t < focusEnd) {
			double p = t / focusEnd; // 0..1
			// The ring radius shrinks from 5 to 0 over the focus phase; at p=0.5, rint rounds 2.5
			// to 2.
			int ringR = (int) Math.rint(5 * (1 - p));
			double volReach = 1 - p;
			int volR = Math.max(0, (int) Math.rint(volReach * 4));
			// 上下两条收缩的光线
			line(lx, ly - volR, tx, ty, 0xFFF0AA, 0.45);
			line(lx, ly + volR, tx, ty, 0xFFF0AA, 0.45);
			// The centre line switches between 0.8 and 0.55 alpha every 0.08 s.
			line(lx, ly, tx, ty, 0xFFFFFF, (((int) (t / 0.08)) % 2 != 0) ? 0.8 : 0.55);
			// Peak alpha is 0.35 for the first half of focus and 0.50 for the second.
			double peak = 0.35 + ((int) (p * 2)) * 0.15;
			for (int dy = -ringR; dy <= ringR; dy++) {
				int dx = -1;
				// Finds the widest half-span inside the circle for this row, then draws the row as
				// one quad.
				for (int ax = 0; ax <= ringR; ax++) {
					if (ax * ax + dy * dy <= ringR * ringR) dx = ax;
				}
				if (dx >= 0) quad(tx - dx, ty + dy, dx * 2 + 1, 1, 0xFFE066, peak);
			}
			quad(tx, ty, 1, 1, 0xFFFFFF, 1.0);
			if (ringR >= 2) for (int[] n4 : N4) quad(tx + n4[0], ty + n4[1], 1, 1, 0xFFFFFF, 0.8);
			// The plus at the lens shows during the first quarter of each half of the focus phase.
			if ((p * 2) % 1 < 0.25) for (int[] po : PLUS) quad(lx + po[0], ly + po[1], 1, 1, 0xFFFFFF, 1.0);
			return;
		}
		double ft = t - focusEnd;
		// 0-0.15 锁定点白色激光
		if (ft < 0.15) {
			final double[] PULSE_SEG = {0.80, 0.50, 0.25};
			// Laser alpha drops every 0.05 s: ft=0.07 gives step 1 (0.50), and from 0.10 to 0.15
			// it is 0.25.
			int step = Math.min(PULSE_SEG.length - 1, (int) (ft / EXPLODE_PRE_EXPAND));
			line(lx, ly, tx, ty, 0xFFFFFF, PULSE_SEG[step]);
		}
		int len = crossLen(ft);
		if (len > 0) {
			double ea = crossAlpha(ft);
			for (int i = -len; i <= len; i++) {
				quad(tx + i, ty, 1, 1, 0xFFFFFF, ea);
				quad(tx, ty + i, 1, 1, 0xFFFFFF, ea);
			}
			// while the cross is at full length: four diagonal points around the center
			if (ft >= EXPLODE_PRE_EXPAND && ft < EXPLODE_PRE_EXPAND + EXPLODE_GROW_UNIT) {
				// r takes only the values -2 and 2, which gives the four diagonal corners.
				for (int r = -2; r <= 2; r += 4) {
					quad(tx + r, ty + r, 1, 1, 0xFFE066, 1.0);
					quad(tx + r, ty - r, 1, 1, 0xFFE066, 1.0);
				}
			}
		}
	}
}
