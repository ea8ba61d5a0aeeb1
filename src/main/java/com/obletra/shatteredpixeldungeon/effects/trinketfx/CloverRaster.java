/*
 * Draws a pixel clover that rises into place with a brief white flash, then four sparks that move
 * out diagonally and fade, over 0.68 s.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import app.util.random.LevelEffectCallback;

public final class CloverRaster extends TrinketFxRaster {
    static final Glyph CLOVER = Glyph.of(new String[]{
            ".gg.gg.",
            "gGggGgg",
            "ggggggg",
            ".gg.gg.",
            "gGggGgg",
            ".gg.gg.",
            "...s..."},
            'g', 0x3CAA3C, 'G', 0x8EE05A, 's', 0x2E6A1A)
            .outline(0x103A10);

    private static final int[][] DIAG = {{-1,-1},{1,-1},{-1,1},{1,1}};
    /**
     * Rise in pixels for each 0.02 s step of the first 0.06 s after the delay; after that the
     * clover holds 7 px up.
     */
    private static final int[] RISE = {3, 6, 7};
    private static final int[] POP = {3, 5, 6};

    private int originX;
    private int originY;

    public void reset(int x, int y) {
        originX   = x;
        originY   = y - 2;
        count     = 0;
    }

    @Override
    public double duration() { return 0.68; }

    @Override
    public void draw(double t) {
        // Shifts the clock so the first 0.2 s of the duration draws nothing.
        t -= 0.2;
        if (t < 0) return;

        double[] ghr = ghr(t, 0.06, 0.3, 0.12);
        if (ghr != null) {
            int rise = t < .06 ? RISE[Math.min(2, (int)(t / 0.02))] : 7;
            double gx = originX - CLOVER.w/2;
            double gy = originY - rise - CLOVER.h/2 + 2;
            glyph(CLOVER, gx, gy, ghr[1]);
            if (.06 <= t && t < .1) glyphSolid(CLOVER, gx, gy, 0xFFFFFF, .8);
        }

        if (.06 <= t && t < .42) {
            int[] d = POP;
            // The spark radius steps every 0.03 s: at t = 0.10, (0.04 / 0.03) truncates to 1,
            // giving 5; from t = 0.12 the index clamps to 2, giving 6.
            int rd = d[Math.min(2, (int)((t - .06) / 0.03))];
            double al = fade3(t - .06, 0.24, 0.12);
            for (int[] o : DIAG)
                px(LevelEffectCallback.scaledOffset(rd, 3, o[0], originX),
                        LevelEffectCallback.scaledOffset(rd, 2, o[1], originY - 7), 0x8EE05A, al);
        }
    }
}
