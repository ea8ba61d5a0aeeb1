/*
 * Holds the ground point and glint position for one Dried Snake play and, for each time t, draws a
 * crack, a one-pixel glint and dust. It also offers the static helpers ghost and riseRows, which
 * DriedSnakeFX uses to tint its sprite clip and reveal it row by row. Everything draw places comes
 * from reset, so reset must run before the effect starts.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/** Draws the Dried Snake effect: a crack at the sprite's feet, a glint, and dust thrown to the sides. */
public final class DriedSnakeRaster extends TrinketFxRaster {

    private int cx;
    private int gy;
    private int glintX;
    private int glintY;

    public void reset(int cx, int spriteX, int spriteY, int frameW, int frameH, boolean flip) {
        this.cx = cx;
        // gy is the first row below the sprite frame; the crack and the dust are placed against
        // it.
        this.gy = spriteY + frameH;
        // The glint is mirrored when the sprite is flipped: with frameW 12 it sits at column 8
        // unflipped and at column 3 flipped, 8 columns in from the other edge.
        this.glintX = spriteX + (flip ? frameW - 9 : 8);
        this.glintY = spriteY + 1;
        this.count = 0;
    }

    /**
     * One width per 0.03 s step, capped at the last entry, so from t = 0.09 the crack is 9 pixels
     * wide.
     */
    private static final int[] CRACK_W = {1, 5, 9, 9};

    private static final int[] DUST_V = {-40, -24, 24, 40};

    @Override
    public double duration() {
        return 0.6;
    }

    @Override
    public boolean hasGround() {
        return true;
    }

    @Override
    public void draw(double t) {
        // Crack at the feet, widening over the first frames.
        if (on(1) && t < 0.50) {
            int w = CRACK_W[Math.min(3, (int) (t / 0.03))];
            double sub = fade3(t, 0.22, 0.20);
            for (int k = -(w / 2); k <= (w / 2); k++) {
                // Pixels at |k| 1 and 3 sit one row higher, which makes the crack jagged.
                int rise = (Math.abs(k) == 1 || Math.abs(k) == 3) ? 1 : 0;
                int cx = gy - rise;
                px(this.cx + k, cx, 0x0C0806, sub);
                px(this.cx + k, cx + 1, 0x8A7A5A, sub * 0.66);
            }
        }

        if (!on(2)) return;
        double r = t - 0.06;
        // Single-pixel glint on the sprite.
        if (0.15 <= r && r < 0.21) px(glintX, glintY, 0xFFFFFF, 1.0);

        // Dust thrown up to both sides, falling back to the ground line.
        if (0.06 <= t && t < 0.60) {
            // Because r2 is capped at 0.25, each mote stops at cx + base/4 (±6 or ±10 pixels) from
            // then on.
            double r2 = Math.min(r, 0.25);
            double sub = fade3(t, 0.36, 0.24);
            for (int base : DUST_V) {
                double x = cx + base * r2;
                // The path is a parabola that starts at gy - 1 and returns there at r2 = 0.25,
                // peaking about 3 pixels higher at r2 = 0.125.
                double y = r2 * 200.0 * r2 + (gy - 1 - 50 * r2);
                if (y > gy) y = gy;
                rect(x, y, 2, 1, 0xB4A078, sub);
            }
        }
    }

    /**
     * Stepped tint strength keyed by r = t - 0.06; for example, t = 0.25 gives r = 0.19 and
     * returns 0.66.
     */
    public static double ghost(double t) {
        double r = t - 0.06;
        if (r < 0.15) return 1.0;
        if (r < 0.21) return 0.66;
        if (r < 0.27) return 0.33;
        return 0.18;
    }

    /**
     * For frameH 16: r in [0, 0.05) gives round(64/11) = 6 rows, [0.05, 0.10) gives 12, and from
     * then on all 16.
     */
    public static int riseRows(double t, int frameH) {
        double r = t - 0.06;
        if (r < 0.0) return 0;
        int s = Math.min(2, (int) (r / 0.05));
        if (s == 2) return frameH;
        return Math.round(frameH * (s == 0 ? 4 : 8) / 11f);
    }
}
