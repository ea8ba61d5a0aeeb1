package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;

import Easing2.Interpolation;

/**
 * CPU model of the {@link CameraFX} overlay: a list of alpha-blended colour quads
 * laid down in screen space. {@link CameraFX} uploads them as vertices.
 */
public final class CameraRaster {

	/** Filled quad stream, 8 values per quad: {@code x, y, w, h, r, g, b, a}. */
	public double[] out = new double[2048];
	/**
	 * Number of quads in out; only the first count * 8 values are valid.
	 */
	public int count;

	/** flash opacity per frame */
	private static final double[] FLASH_A  = { 1.0, 1.0, 0.66, 0.33 };
	/** ghost silhouette opacity per frame */
	private static final double[] GHOST_A  = { 0.90, 0.60, 0.30 };

	public int x0() { return this.x0; }
	public int y0() { return this.y0; }

	public static double smoothstep(double t) { return t*t*(3 - 2*t); }
	/**
	 * Two 0.04s steps of horizontal shake: +1 over [0.30, 0.34), -1 over [0.34, 0.38), 0
	 * elsewhere. At t = 0.35, u is 1.25, giving -1.
	 */
	public static int    shakeX(double t) {
		if (t < 0.30 || t >= 0.38) return 0;
		double u = (t - 0.30) / 0.04;
		return ((int) u == 0) ? 1 : -1;
	}

	// horizontal shake offset applied to every quad of the current frame
	private int offsetX;

	// ghost runs: x, y, length triples
	private int ghostN;
	private int[] ghostRuns = new int[0];

	/** Draws four L-shaped corner brackets, optionally with a dark outline under them. */
	private void bracket(int cornerX, int cornerY, int finishX, int finishY, int arm, boolean outline) {
		// Each leg is a corner and the direction its two arms run, always toward the inside of the
		// box.
		int[][] legs = {
                {cornerX, cornerY, 1, 1},
                {finishX, cornerY, -1, 1},
                {cornerX, finishY, 1, -1},
                {finishX, finishY, -1, -1},
        };
		for (int[] leg : legs) {
			int joinX = leg[0], joinY = leg[1], dx = leg[2], dy = leg[3];
			if (outline) {
				// The outline runs one pixel outside both arms, from one before the corner to one
				// past the arm's end. It is laid first so the white arms blend over it.
				for (int i = -1; i <= arm; i++) {
					px(joinX + dx * i, joinY - dy,    0x101018, 0.70);
					px(joinX - dx,    joinY + dy * i, 0x101018, 0.70);
				}
			}
			for (int i = 0; i < arm; i++) {
				px(joinX + dx * i, joinY,     0xFFFFFF, 1.0);
				px(joinX,    joinY + dy * i, 0xFFFFFF, 1.0);
			}
		}
	}

	/**
	 * Brackets start 12px outside the area, close in, overshoot 1px inward during [0.22, 0.26),
	 * then settle.
	 */
	public static int bracketOffset(double t) {
		if (t < 0.04)  return 12;
		if (t < 0.08)   return 4;
		if (t < 0.12)  return 1;
		if (t < 0.22) return 0;
		if (t < 0.26) return -1;
		return 0;
	}

	/** ScreenDim opacity at time t. */
	public static double dimAlpha(double t) {
		// 0 until 0.08, eases up to 0.38 by 0.20, holds until 0.30, then eases back to 0 by 0.60.
		// At t = 0.14 this is 0.38 * 0.5 = 0.19.
		if (t < 0.08)           return 0;
		if (t < 0.20)           return 0.38 * smoothstep((t - 0.08) / 0.12);
		if (t < 0.30)           return 0.38;
		return 0.38 * (1 - smoothstep(Math.min(1, (t - 0.30) / 0.30)));
	}

	/** Ghost silhouette active window. */
	public static boolean ghostActive(double t) {
		return ghostAlpha(t) > 0;
	}

	/** Ghost silhouette opacity at time t, stepping down over three frames. */
	public static double ghostAlpha(double t) {
		// One GHOST_A step per 0.07s from 0.38: 0.90, then 0.60 from 0.45, then 0.30 from 0.52.
		// The min keeps the index in range.
		if (t < 0.38 || t >= 0.5800000000000001) return 0;
		return GHOST_A[Math.min(2, (int) ((t - 0.30 - 0.08) / 0.07))];
	}

	/** Single pixel quad. */
	private void px(int x, int y, int color, double a) { quad(x, y, 1, 1, color, a); }

	private void quad(int x, int y, int w, int h, int color, double a) {
		// Invisible or empty quads are dropped and do not add to count.
		if (a <= 0 || w <= 0 || h <= 0) return;
		int base = count * 8;
		// One doubling always fits the next 8 values.
		if (base + 8 > out.length) out = Arrays.copyOf(out, out.length * 2);
		// The shake is applied to x as quads are written, so offsetX must be set before the first
		// quad of a frame.
		out[base] = x + offsetX; out[base + 1] = y; out[base + 2] = w; out[base + 3] = h;
		out[base + 4] = (color >> 16) & 0xFF;
		out[base + 5] = (color >> 8) & 0xFF;
		out[base + 6] = color & 0xFF;
		out[base + 7] = a;
		count++;
	}

	/**
	 * Scales a sprite's solid mask to its on-screen size and records every
	 * horizontal run of solid pixels as a ghost run.
	 */
	public void addGhost(boolean[] solid, int w, int h, float left, float top, float sx, float sy) {
		// Mirrored sprites use the scale's magnitude; near-zero scales are skipped.
		sx = Math.abs(sx); sy = Math.abs(sy);
		if (sx <= 0.01f || sy <= 0.01f || solid == null) return;
		int W = Interpolation.scaledSize(w, sx, 1), H = Interpolation.scaledSize(h, sy, 1);
		int x0 = Math.round(left), y0 = Math.round(top);
		for (int dy = 0; dy < H; dy++) {
			// Nearest sampling at pixel centres: with sy = 2, screen rows 0 and 1 read mask row 0.
			int sy2 = Math.min(h - 1, (int) ((dy + .5f) / sy));
			int run = -1;
			// dx reaches W with on forced false, so a run touching the right edge is still closed.
			for (int dx = 0; dx <= W; dx++) {
				boolean on = dx < W && solid[sy2 * w + Math.min(w - 1, (int) ((dx + .5f) / sx))];
				if (on && run < 0) run = dx;
				else if (!on && run >= 0) {
					if (ghostN * 3 + 3 > ghostRuns.length) {
						ghostRuns = Arrays.copyOf(ghostRuns, Math.max(48, ghostRuns.length * 2));
					}
					ghostRuns[ghostN * 3]     = x0 + run;
					ghostRuns[ghostN * 3 + 1] = y0 + dy;
					ghostRuns[ghostN * 3 + 2] = dx - run;
					ghostN++; run = -1;
				}
			}
		}
	}

	public void clearGhosts() { ghostN = 0; }

	public void frame(double t) {
		// out is rebuilt from nothing every frame.
		count = 0;
		offsetX = shakeX(t);
		if (t < 0.30) {
			int bro = bracketOffset(t);
			bracket(x0 - bro, y0 - bro, x1 + bro, y1 + bro, 7, true);
			if (0.22 <= t && t < 0.26) {
				// During the overshoot, a second bracket without outline sits 1px inside the
				// first.
				bracket(x0 - bro + 1, y0 - bro + 1, x1 + bro - 1, y1 + bro - 1, 6, false);
			}
		} else if (t < 0.45999999999999996) {
			// The flash steps every 0.04s; f = 3 covers [0.42, 0.46).
			int f = Math.min(3, (int) ((t - 0.30) / 0.04));
			if (f < 2) {
				// The first two steps add a 56px halo 4px beyond the area, plus diagonal rays
				// starting 4px out.
				quad(x0 - 4, y0 - 4, 56, 56, 0xFFFFFF, f == 0 ? 0.5 : 0.25);
				// Short diagonal rays out of each corner.
				int beamLen = f == 0 ? 12 : 8;
				int[][] legs2 = {
                        {x0, y0, -1, -1},
                        {x1, y0, 1, -1},
                        {x0, y1, -1, 1},
                        {x1, y1, 1, 1},
                };
				for (int[] leg : legs2) {
					for (int i = 4; i < beamLen; i++) {
						px(leg[0] + leg[2] * i, leg[1] + leg[3] * i, 0xFFFFFF, 1.0);
					}
				}
			}
			quad(x0, y0, 48, 48, 0xFFFFFF, FLASH_A[f]);
		}

		// Ghosts are written after the flash so they blend over it.
		double ga = ghostAlpha(t);
		if (ga > 0) for (int i = 0; i < ghostN; i++) {
			quad(ghostRuns[i * 3], ghostRuns[i * 3 + 1], ghostRuns[i * 3 + 2], 1, 0xFFFFFF, ga);
		}

		if (0.38 <= t && t < 0.6599999999999999) {
			// Expanding white frame with a fainter bar along its bottom edge.
			int f = Math.min(3, (int) ((t - 0.30 - 0.08) / 0.07));
			double alpha = FRAME_A[f];
			int left = x0 - f - 1;
			int top = y0 - f - 1;
			int right = x1 + f + 1;
			int bottom = y1 + f + 1;
			quad(left, top, right - left + 1, 1, 0xFFFFFF, alpha);
			quad(left, bottom, right - left + 1, 1, 0xFFFFFF, alpha);
			quad(left, top, 1, bottom - top + 1, 0xFFFFFF, alpha);
			quad(right, top, 1, bottom - top + 1, 0xFFFFFF, alpha);
			quad(left + 1, bottom - 3, right - left - 1, 3, 0xFFFFFF, alpha * 0.60);
		}
	}

	/** frame opacity per frame */
	private static final double[] FRAME_A  = { 1.0,  1.0,  0.66, 0.33 };

	private int x0;
	private int y0;
	private int x1;
	private int y1;

	/** Sets the 48px footprint and clears queued quads and ghost runs. */
	public void reset(int px, int py) {
		// x1 and y1 are inclusive: px to px + 47 is 48 pixels.
		x0 = px; y0 = py; x1 = px + 47; y1 = py + 47;
		ghostN = 0; count = 0;
	}
}
