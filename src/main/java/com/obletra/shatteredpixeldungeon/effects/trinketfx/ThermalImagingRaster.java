/*
 * Draws an animated thermal-imaging targeting reticle as pixel and rectangle calls, all timed in
 * beats. A fresh reticle plays an intro: a scan line sweeps up over 0.15 beats revealing the
 * sprite, then an acquire flash runs to 0.27, then a sonar band loops every 0.9 beats;
 * `sustainedOnly` skips the intro and starts the loop at beat 0. `glideTo`, `triggerPulse` and
 * `dismiss` stamp beat times that `draw` reads to layer a glide with trail, a half-sine pulse and
 * a 0.27-beat fade-out. `shiftTimestamps` rebases those stamps when the caller's beat origin
 * moves.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

public final class ThermalImagingRaster extends TrinketFxRaster {

	/**
	 * Four fade steps, one per quarter of the fade's life.
	 */
	private static final double[] FADE4 = {0.86, 0.66, 0.44, 0.22};

	private static int coreColor(double beat, int gridY, int gridH, int val, int sy,
	                             Integer blockTopSy, Double disp, double alert, double sonarPos, boolean sustainedOnly) {
		final int WHITE_HOT      = 0xE2202E;
		final int BRIGHT_HOT_RED = 0xFF6E1A;
		final int MID_RED        = 0xA21646;
		final int FOOT_MID       = 0x620A22;
		if (disp != null) {
			double u = disp;
			if (u < 0.07) return (val == 2) ? BRIGHT_HOT_RED : WHITE_HOT;
			if (u < 0.14) return (val == 2) ? WHITE_HOT : MID_RED;
			if (u < 0.21) return (val == 2) ? MID_RED : FOOT_MID;
			return FOOT_MID;
		}
		if (blockTopSy != null) {
			int tp = blockTopSy;
			if (sy == tp)     return (val == 2) ? 0xFFF5CC : 0xFFD238;
			if (sy == tp + 1) return (val == 2) ? 0xFFD238 : BRIGHT_HOT_RED;
			return (val == 2) ? BRIGHT_HOT_RED : WHITE_HOT;
		}
		if (!sustainedOnly && 0.15 <= beat && beat < 0.18) return (val == 2) ? 0xFFF5CC : 0xFFD238;
		if (!sustainedOnly && 0.18 <= beat && beat < 0.24) return (val == 2) ? 0xFFD238 : BRIGHT_HOT_RED;
		if (!sustainedOnly && beat  < 0.27)                return (val == 2) ? BRIGHT_HOT_RED : WHITE_HOT;
		if (sonarPos < 0) {
			if (alert > 0.65) return (val == 2) ? 0xFFD238 : BRIGHT_HOT_RED;
			return (val == 2) ? BRIGHT_HOT_RED : WHITE_HOT;
		}
		// `1 - frac` makes row 0 the top, so a rising `sonarPos` sweeps bottom to top; with gh =
		// 9, row 8 lights when `sonarPos` is near 0.
		double frac = (double) gridY / Math.max(1, gridH - 1);
		double d = Math.abs((1 - frac) - sonarPos);
		if (val == 2) {
			if (d < 0.18 && alert > 0.72) return 0xFFF5CC;
			if (d < 0.30 && alert > 0.35) return 0xFFD238;
			return BRIGHT_HOT_RED;
		}
		if (d < 0.22 && alert > 0.55) return BRIGHT_HOT_RED;
		return WHITE_HOT;
	}
	private static final String[] CORE_REST = {
			"121",
			"121",
			"121",
			".2.",
			".1.",
			"...",
			".2.",
	};

	private static final String[] CORE_STRETCH = {
			"121",
			"121",
			"121",
			"121",
			".2.",
			".1.",
			"...",
			".2.",
	};

	private static final int[][] GRID_REST    = buildOutlinedGrid(CORE_REST);
	private static final int[][] GRID_STRETCH = buildOutlinedGrid(CORE_STRETCH);
	private static final int W_REST    = GRID_REST[0].length,    H_REST    = GRID_REST.length;
	private static final int W_STRETCH = GRID_STRETCH[0].length, H_STRETCH = GRID_STRETCH.length;

	// Core digits become cell values; -1 marks the outline ring around every non-'.' cell.
	private static int[][] buildOutlinedGrid(String[] core) {
		// The grid is padded by one cell on each side, so the outline neighbours of edge cells
		// stay in bounds.
		int ch = core.length, cw = core[0].length();
		int[][] g = new int[ch + 2][cw + 2];
		int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
		for (int y = 0; y < ch; y++)
			for (int x = 0; x < cw; x++) {
				if (core[y].charAt(x) == '.') continue;
				for (int[] d : dirs) g[y + 1 + d[1]][x + 1 + d[0]] = -1;
			}
		// Core values are written in a second pass so that they overwrite any -1 a neighbouring
		// cell left on them; merged into one pass, the ring would punch holes in the sprite.
		for (int y = 0; y < ch; y++)
			for (int x = 0; x < cw; x++) {
				char c = core[y].charAt(x);
				if (c != '.') g[y + 1][x + 1] = c - '0';
			}
		return g;
	}

	/**
	 * Beat stamps, with -1 meaning the event has not happened.
	 */
	private double moveT = -1, pulseT = -1, dismissT = -1;
	private int fromX, fromY, targetX, targetY;
	private boolean sustainedOnly;

	/**
	 * Steps from 1 to 0 over `life` beats after `t0`; for example t = 0.3, t0 = 0, life = 1 gives
	 * u = 0.3, index 1, value 0.66.
	 */
	public static double fadeCool(double t, double t0, double life) {
		if (t < t0) return 1.0;
		double u = (t - t0) / life;
		if (u >= 1) return 0;
		return FADE4[Math.min(3, (int)(u * 4))];
	}

	/**
	 * Four L-shaped corners at (cx ± dx, cy ± dy); each has a bright pixel with two arms pointing
	 * inward and dark pixels just outside.
	 */
	private void drawBrackets(int cx, int cy, int dx, int dy, int col, double al) {
		int OUT = 0x16040A;
		for (int sx = -1; sx <= 1; sx += 2)
			for (int sy = -1; sy <= 1; sy += 2) {
				int x = cx + sx * dx, y = cy + sy * dy;
				px(x + sx, y, OUT, al * 0.65);
				px(x, y + sy, OUT, al * 0.65);

				px(x,      y,      col, al);
				px(x - sx, y,      col, al * 0.85);
				px(x,      y - sy, col, al * 0.85);
			}
	}

	/**
	 * Uses the same ease-out glide as `draw`, so `glideTo` can restart from exactly where the
	 * reticle is shown.
	 */
	public int[] currentCenter(double beat) {
		if (moveT < 0 || beat < moveT) return new int[]{fromX, fromY};
		if (beat - moveT < 0.18) {
			double u = (beat - moveT) / 0.18;
			double ease = 1 - (1 - u) * (1 - u);
			return new int[]{
					(int) Math.rint(fromX + (targetX - fromX) * ease),
					(int) Math.rint(fromY + (targetY - fromY) * ease)
			};
		}
		return new int[]{targetX, targetY};
	}

	@Override
	public void draw(double beat) {
		// After the 0.27-beat dismissal nothing is drawn.
		if (dismissT >= 0 && beat >= dismissT + 0.27) return;

		int cx = fromX, cy = fromY;
		if (moveT >= 0 && beat >= moveT) {
			double dt = beat - moveT;
			if (dt < 0.18) {
				double u = dt / 0.18;
				double ease = 1 - (1 - u) * (1 - u);
				cx = (int) Math.rint(fromX + (targetX - fromX) * ease);
				cy = (int) Math.rint(fromY + (targetY - fromY) * ease);
			} else { cx = targetX; cy = targetY; }
			// A fading smear stays at the old position for 0.21 beats, a little longer than the
			// 0.18-beat glide.
			if (dt < 0.21) {
				double tA = fadeCool(dt, 0, 0.21) * 0.65;
				int tC = dt < 0.09 ? 0xE2202E : 0x620A22;
				rect(fromX - 2, fromY + 4, 5, 1, tC, tA);
				if (dt < 0.12) rect(fromX - 1, fromY + 3, 3, 3, 0x620A22, tA * 0.65);
			}
		}

		double mech = 0;
		// `mech` rises and falls as a half sine over 0.30 beats after a pulse.
		if (pulseT >= 0 && beat >= pulseT && beat < pulseT + 0.30)
			mech = Math.sin((beat - pulseT) / 0.30 * Math.PI);

		Integer blockTopSy = null;
		// The scan line's row eases from cy + 6 up toward cy - 9; at beat 0.075, u = 0.5, ease =
		// 0.75, and the row is rint(cy - 5.25) = cy - 5.
		if (!sustainedOnly && beat < 0.15) {
			double u = beat / 0.15;
			double ease = 1 - (1 - u) * (1 - u);
			blockTopSy = (int) Math.rint((cy + 6) - 15 * ease);
		}

		double sonarPos = -1, sonar = 0;
		if (sustainedOnly || beat >= 0.27) {
			// Sonar is active only for phases 0.12 to 0.62 of each 0.9-beat cycle; at phase 0.5, u
			// = 0.76 and the strength is about 0.68.
			double ph = (beat - (sustainedOnly ? 0 : 0.27)) % 0.9 / 0.9;
			// Java's `%` keeps the sign of the dividend, so a negative beat would give a negative
			// phase without this wrap.
			if (ph < 0) ph += 1;
			if (0.12 <= ph && ph < 0.62) {
				double u = (ph - 0.12) / 0.5;
				sonarPos = u;
				sonar = Math.sin(Math.PI * u);
			}
		}

		double alert = Math.max(sonar, 0.85 * mech);

		Double disp = (dismissT >= 0 && beat >= dismissT) ? beat - dismissT : null;

		int fpY = cy + 4;
		if (disp != null) {
			double a = fadeCool(disp, 0, 0.27);
			if (disp < 0.07)      drawFootprint(cx, fpY, 2, 0xFF6E1A, a * 0.88, null);
			else if (disp < 0.14) drawFootprint(cx, fpY, 1, 0xE2202E, a * 0.92, null);
			else if (disp < 0.21) {
				rect(cx - 2, fpY, 5, 1, 0xA21646, a * 0.92);
				px(cx, fpY, 0xE2202E, a);
			} else rect(cx - 1, fpY, 3, 1, 0xA21646, a);
		} else if (blockTopSy != null) {
			// The footprint shows only once the scan line reaches cy + 5: first as a flat line,
			// then, once the line is above cy + 4, as a clipped full footprint.
			if (blockTopSy <= cy + 5) {
				if (blockTopSy > cy + 3) {
					rect(cx - 2, fpY, 5, 1, 0xE2202E, 0.72);
					px(cx, fpY, 0xFF6E1A, 0.9);
				} else drawFootprint(cx, fpY, 2, 0xFF6E1A, 0.85, blockTopSy);
			}
		} else if (!sustainedOnly && beat < 0.27) {
			drawFootprint(cx, fpY, 2, beat < 0.21 ? 0xFFD238 : 0xFF6E1A, 0.84, null);
		} else {
			// The track runs hot on a strong alert during the lower half of the sweep, or during a
			// strong pulse.
			boolean trackHot = alert > 0.7 && (sonarPos < 0.5 || mech > 0.4);
			int foot = trackHot ? 0xFFD238 : 0xFF6E1A;
			drawFootprint(cx, fpY, 2, foot, trackHot ? 0.88 : (alert > 0.2 ? 0.8 : 0.72), null);
		}

		int bracketAnchorY = cy - 1;
		double bracketAlpha;
		int bracketCol;
		int bracketDX, bracketDY;
		if (disp != null) {
			bracketDX = disp >= 0.14 ? 7 : 6;
			bracketDY = disp >= 0.14 ? 8 : 7;
			bracketCol = disp >= 0.14 ? 0xA21646 : 0xE2202E;
			bracketAlpha = fadeCool(disp, 0, 0.27);
		} else if (blockTopSy != null) {
			bracketDX = beat < 0.05 ? 8 : (beat < 0.1 ? 7 : 6);
			bracketDY = beat < 0.05 ? 9 : (beat < 0.1 ? 8 : 7);
			bracketCol = beat < 0.05 ? 0xA21646 : 0xE2202E;
			bracketAlpha = beat < 0.05 ? 0.7 : (beat < 0.1 ? 0.88 : 0.96);
		} else if (!sustainedOnly && beat < 0.21) {
			bracketDX = 5; bracketDY = 7;
			bracketCol = 0xFF6E1A;
			bracketAlpha = 1.0;
		} else if (sustainedOnly || beat >= 0.27) {
			bracketDX = 6; bracketDY = 7;
			bracketCol = mech > 0.65 ? 0xFF6E1A : 0xE2202E;
			bracketAlpha = 0.62 + 0.26 * alert;
		} else {
			bracketDX = 6; bracketDY = 7;
			bracketCol = 0xE2202E;
			bracketAlpha = 0.86;
		}
		drawBrackets(cx, bracketAnchorY, bracketDX, bracketDY, bracketCol, bracketAlpha);

		// During the acquire flash the taller grid is used and raised one row, so it appears to
		// stretch upward.
		boolean acquire = !sustainedOnly && disp == null && 0.15 <= beat && beat < 0.21;
		int[][] G = acquire ? GRID_STRETCH : GRID_REST;
		int gw = acquire ? W_STRETCH : W_REST;
		int gh = acquire ? H_STRETCH : H_REST;
		int gridShiftY = acquire ? -1 : 0;
		int gx0 = cx - gw / 2;
		int gy0 = (cy - 5) - gh / 2 + gridShiftY;
		double a = disp != null ? fadeCool(disp, 0, 0.27) : 1;

		if (a > 0) {
			for (int y = 0; y < gh; y++) {
				int sy = gy0 + y;
				// Rows above the scan line stay hidden, so the sprite is revealed bottom to top.
				if (blockTopSy != null && sy < blockTopSy) continue;
				for (int x = 0; x < gw; x++) {
					int v = G[y][x];
					if (v == 0) continue;
					int sx = gx0 + x;
					if (v == -1) px(sx, sy, 0x16040A, 0.94 * a);
					else px(sx, sy, coreColor(beat, y, gh, v, sy, blockTopSy, disp, alert, sonarPos, sustainedOnly), a);
				}
			}
		}

		// The scan line is drawn last in nested bands that narrow and brighten toward the centre.
		if (blockTopSy != null) {
			rect(cx - 5, blockTopSy, 11, 1, 0xA21646, 0.42);
			rect(cx - 3, blockTopSy, 7,  1, 0xFF6E1A, 0.85);
			rect(cx - 1, blockTopSy, 3,  1, 0xFFD238,             1.0);
			px(cx,       blockTopSy, 0xFFF5CC,                  1.0);
		}

		// Side glints flank the sprite only during the first part of the acquire flash.
		if (!sustainedOnly && disp == null && 0.15 <= beat && beat < 0.18) {
			px(cx - 3, gy0 + 2, 0xFFD238, 0.9);
			px(cx + 3, gy0 + 2, 0xFFD238, 0.9);
		}

		// A tip pixel at the top of the grid answers when the sonar band nears the top, dimming
		// past 0.86.
		if (disp == null && (sustainedOnly || beat >= 0.27) && sonarPos >= 0.72)
			px(cx, gy0, sonarPos < 0.86 ? 0xFF6E1A : 0xA21646, sonarPos < 0.86 ? 0.75 : 0.38);
	}

	/**
	 * Draws up to three rows around `cy`; with `blockTopSy` set, rows above the scan line are
	 * skipped. `h` of 2 or more gives a wider, brighter centre.
	 */
	private void drawFootprint(int cx, int cy, int h, int head, double al, Integer blockTopSy) {
		if (blockTopSy == null || cy - 1 >= blockTopSy) rect(cx - 2, cy - 1, 5, 1, 0x620A22, al * 0.50);
		if (blockTopSy == null || cy     >= blockTopSy) rect(cx - 3, cy,     7, 1, 0x620A22, al * 0.60);
		if (blockTopSy == null || cy + 1 >= blockTopSy) rect(cx - 2, cy + 1, 5, 1, 0x620A22, al * 0.45);
		if (h >= 2) {
			if (blockTopSy == null || cy - 1 >= blockTopSy) rect(cx - 1, cy - 1, 3, 1, 0xE2202E, al * 0.72);
			if (blockTopSy == null || cy     >= blockTopSy) {
				rect(cx - 2, cy, 5, 1, 0xE2202E, al * 0.85);
				rect(cx - 1, cy, 3, 1, head,      al * 0.95);
			}
			if (blockTopSy == null || cy + 1 >= blockTopSy) rect(cx - 1, cy + 1, 3, 1, 0xE2202E, al * 0.65);
		} else {
			if (blockTopSy == null || cy     >= blockTopSy) {
				rect(cx - 2, cy, 5, 1, 0xE2202E, al * 0.75);
				px(cx, cy, head, al * 0.9);
			}
		}
	}

	public void glideTo(double beat, int ax, int ay) {
		// Retargeting to the current target does nothing, so repeated calls don't restart the
		// glide.
		if (ax == targetX && ay == targetY) return;
		int[] c = currentCenter(beat);
		fromX = c[0]; fromY = c[1]; targetX = ax; targetY = ay; moveT = beat;
	}

	public boolean isDismissing() { return dismissT >= 0; }

	/**
	 * Only the first call counts, keeping the fade-out anchored.
	 */
	public void dismiss(double beat) { if (dismissT < 0) dismissT = beat; }

	/**
	 * A new pulse replaces any pulse still running.
	 */
	public void triggerPulse(double beat) { pulseT = beat; }

	public void reset(int ptX, int ptY) {
		fromX = targetX = ptX;
		fromY = targetY = ptY;
		moveT = -1;
		pulseT = -1;
		dismissT = -1;
		sustainedOnly = false;
		count = 0;
	}

	public void shiftTimestamps(double delta) {
		if (moveT >= 0) {
			// 0.21 is the longer of the glide and the trail; a move whose whole effect ended
			// before the new origin is cleared rather than shifted below zero.
			if (moveT + Math.max(0.18, 0.21) <= delta) moveT = -1;
			else moveT -= delta;
		}
		if (pulseT >= 0) {
			if (pulseT + 0.30 <= delta) pulseT = -1;
			else pulseT -= delta;
		}
		if (dismissT >= 0) dismissT -= delta;
	}

	@Override
	public double duration() {
		// The effect ends when the dismissal fade finishes and runs without end until `dismiss` is
		// called.
		return (dismissT >= 0) ? dismissT + 0.27 : Double.POSITIVE_INFINITY;
	}
}
