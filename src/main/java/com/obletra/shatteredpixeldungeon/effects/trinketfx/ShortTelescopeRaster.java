/*
 * For each x, y target pair, draws a leading arc and a narrower trailing arc centred on the hero.
 * Both sweep outward to just past the target and narrow as they fade, and their colours change
 * over time. Pixels where the passable test fails are skipped.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

public final class ShortTelescopeRaster extends TrinketFxRaster {

	private double hx;
	private double hy;
	private double rBasePx = 28;
	private int[] targetXYs = new int[0];
	/**
	 * When null, every pixel counts as passable.
	 */
	private PassableTest passable;

	@FunctionalInterface
	public interface PassableTest {
		boolean test(int x, int y);
	}

	@Override
	public double duration() {
		// Zero when there is not even one x, y pair, so nothing plays.
		return targetXYs.length >= 2 ? 0.54 : 0;
	}

	public void reset(double hx, double hy, double rBasePx, int[] targetXYs, PassableTest passable) {
		this.hx = hx;
		this.hy = hy;
		this.rBasePx = Math.max(16, rBasePx);
		// Copied, so later changes to the caller's array don't reach the drawing.
		this.targetXYs = targetXYs != null ? targetXYs.clone() : new int[0];
		this.passable = passable;
		count = 0;
	}

	/** Half angle (radians) of a wave's arc at the given distance. */
	public static double halfSpanRad(double dist) {
		// Clamped to 0.15–0.34: distance 53 gives 0.34, 80 gives 0.225, and 200 gives 0.15.
		return Math.max(0.15, Math.min(0.34, 18 / Math.max(16, dist)));
	}

	private boolean isPassable(double x, double y) {
        if (passable != null) {
            int xi = (int) Math.rint(x);
            int yi = (int) Math.rint(y);
            return passable.test(xi, yi);
        }
        return true;
	}

	private void drawOneWave(double tx, double ty, double t) {
		double tw = t - 0.03;
		double th = Math.atan2(ty - hy, tx - hx);
		double tLen = Math.hypot(tx - hx, ty - hy);
		// Targets within 8 px of the hero get no wave.
		if (tLen < 8.0) return;
		// The start radius is rBasePx, but no more than 14 px short of the target and at least 16.
		double r0 = Math.max(16.0, Math.min(rBasePx, tLen - 14.0));
		// Ease-out over 0.30 from t 0.03: with tLen 64 and r0 28, R goes from 28 to 69. At tw
		// 0.15, frac 0.5 gives easeR 0.75 and R about 58.8, and R holds at 69 after t 0.33.
		double frac = 1.0 - Math.min(1.0, tw / 0.30);
        double easeR = 1.0 - frac * frac;
		double radRange = tLen + 5.0;
		double R = (radRange - r0) * easeR + r0;
		double alpha = t < 0.09 ? 0.56 : (t < 0.15 ? 0.84 : (t < 0.30 ? 0.94 : 0.94 * fade3(t, 0.30, 0.24)));
		// After 0.30 the arc narrows linearly to 45% of its width by 0.54.
		double spreadDamp = t < 0.30 ? 1.0 : Math.max(0.45, 1.0 - (t - 0.30) / 0.24 * 0.55);
		double spread = halfSpanRad(tLen) * spreadDamp;
		// About 1.1 pixels per pixel of arc length (2·R·spread), with at least 9.
		int arcN = Math.max(9, (int) Math.rint(R * spread * 2.2));
		double rFoam = R - (t < 0.36 ? 1.8 : 1.2);
		// Shown only once it has moved out past the start radius.
		if (rFoam >= r0 - 1.0) { //inner trailing arc
			for (int k = 0; k < arcN; k++) {
				double p = (double) k / Math.max(1, arcN - 1);
				double rel = p * 2 - 1;
				if (Math.abs(rel) > 0.78) continue; //inner arc is narrower
				// Envelope falls from 1 at the middle to 0 at |rel| 0.78.
				double env = Math.cos(rel / 0.78 * (Math.PI / 2));//fade toward the ends
				double ang = th + rel * spread;
				double npx = hx + Math.cos(ang) * rFoam;
				double npy = hy + Math.sin(ang) * rFoam;
				if (!isPassable(npx, npy)) continue;
				int c;
				if (t >= 0.42) c = 0x9C5A18;
				else if (Math.abs(rel) < 0.32 && 0.12 <= t && t < 0.36) c = 0xF2B848;
				else c = 0xD2862A;
				px(npx, npy, c, 0.7 * alpha * env);
			}
		}

		for (int k = 0; k < arcN; k++) { //leading arc
			double p = (double) k / Math.max(1, arcN - 1);
			double rel = p * 2 - 1;
			double env = Math.cos(rel * (Math.PI / 2));
			double ang = th + rel * spread;
			double npx = hx + Math.cos(ang) * R;
			double npy = hy + Math.sin(ang) * R;
			if (!isPassable(npx, npy)) continue; //not drawn over sight-blocking cells
			int c;
			// After 0.42 the whole arc is dark; before that, the middle is brightest from 0.15 to
			// 0.33, with a mid band and darker tips.
			if (t >= 0.42) c = 0x166868;
			else if (Math.abs(rel) < 0.36 && 0.15 <= t && t < 0.33) c = 0x8CEAE2;
			else if (Math.abs(rel) < 0.72) c = 0x2EA8A4;
			else c = 0x166868;
			px(npx, npy, c, 0.92 * alpha * env);
		}
	}

	@Override
	public void draw(double t) {
		if (t < 0.03 || t >= 0.54 || targetXYs.length < 2) return;
		// A trailing odd value is ignored.
		for (int i = 0; i + 1 < targetXYs.length; i += 2) {
			drawOneWave(targetXYs[i], targetXYs[i + 1], t);
		}
	}
}
