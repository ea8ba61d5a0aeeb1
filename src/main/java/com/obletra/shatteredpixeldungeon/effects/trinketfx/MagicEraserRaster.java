package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * Pixel-raster overlay for the Magic Eraser effect: the eraser glyph sweeping across the
 * sprite and the crumbs that fall from it. The darkening of the sprite is handled by
 * {@link MagicEraserFX}; this layer only draws on top of it.
 */
public final class MagicEraserRaster extends TrinketFxRaster {
	/**
	 * Six by three glyph: a blue sleeve on the left and a pink eraser on the right.
	 */
	static final Glyph ERASER = Glyph.of(new String[] {
			"bbpppp",
			"bbpppp",
			"BBPPPP",
	}, 'b', 0x3C64C8, 'B', 0x24408A, 'p', 0xFF9AB4, 'P', 0xC86A84);
	/**
	 * The wipe runs from 0.08 s to 0.18 s.
	 */
	private static final double WIPE_START = 0.08;
	private static final double WIPE_DUR = 0.10;
	/**
	 * Alpha for each 3 px rising step of the fade-out.
	 */
	private static final double[] STEP_A = {1.0, 0.66, 0.33, 0.15};

	private int anchorX, anchorY, width;

	/**
	 * Crumb x offsets from the anchor and their start delays after the wipe begins.
	 */
	private static final int[] CRUMB_X = {2, 6, 10, 5};
	private static final double[] CRUMB_T = {0.03, 0.06, 0.09, 0.15};

	public void reset( int x, int y, int frameW ) {
		anchor(x, y);
		this.width = frameW;
		count = 0;
	}

	public void anchor( int x, int y ) {
		anchorX = x;
		anchorY = y;
	}

	/** Alpha multiplier for the darkening clip: half strength shortly before the wipe starts. */
	public static double darkAlpha( double t ) {
		// Half strength until 0.04 s, full strength after.
		return t - WIPE_START < -0.04 ? 0.5 : 1.0;
	}

	@Override
	public double duration() {
		return 0.6799999999999999;
	}

	/** X of the wipe edge: {@link Double#NEGATIVE_INFINITY} before the wipe starts,
	 *  {@link Double#POSITIVE_INFINITY} once it has finished. */
	public double wipeX(double t) {
		double u = t - WIPE_START;
		if (u < 0) return Double.NEGATIVE_INFINITY;
		if (u < WIPE_DUR) {
			// Eraser sweeps left to right from anchorX - 3 to anchorX + width + 1.
			double eraserX = (anchorX - 3) + (anchorX + width + 1 - (anchorX - 3)) * u / WIPE_DUR;
			return eraserX;
		}
		return Double.POSITIVE_INFINITY;
	}

	@Override
	public void draw( double t ) {
		double u = t - WIPE_START;

		// The eraser is drawn until 0.4 s after the wipe starts.
		if (u < 0.4) {
			double eraserX = anchorX - 3;
			double eraserY = anchorY + 6;
			double alpha = 1;
			if (u < 0) {
				// drops in towards the sprite before the wipe starts
				eraserY -= u < -0.04 ? 6 : 3;
			} else if (u < WIPE_DUR) {
				eraserX = anchorX - 3 + (anchorX + width + 1 - (anchorX - 3)) * u / WIPE_DUR;
			} else if (u < 0.2) {
				// sweeps back, a little lower
				eraserX = anchorX + width + 1 - (u - WIPE_DUR) * (width + 4) / WIPE_DUR;
				eraserY = anchorY + 9;
			} else {
				// rises and fades out in steps
				int step = Math.min(3, (int) ((u - 0.1 - 0.1) / 0.05));
				alpha = STEP_A[step];
				eraserY = anchorY + 9 - step * 3;
			}
			// The offset of -3 centers the glyph on the eraser point.
			glyph(ERASER, eraserX - 3, eraserY - 3, alpha);
		}

		if (0 <= u && u < 0.6) {
			for (int i = 0; i < CRUMB_X.length; i++) {
				double cu = u - CRUMB_T[i];
				if (cu < 0) continue;
				// Crumbs fall 1 px every 0.04 s, 4 px at most.
				int fall = anchorY + 7 + Math.min(4, (int) (cu / 0.04));
				double a = fade3(cu, 0.25, 0.15);
				px(anchorX + CRUMB_X[i], fall, 0xFF9AB4, a);
				px(anchorX + CRUMB_X[i] + 1, fall, 0xC86A84, a);
			}
		}
	}
}
