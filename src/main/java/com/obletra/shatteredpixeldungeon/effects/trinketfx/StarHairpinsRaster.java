/*
 * Draws a one-shot star effect over 0.52 seconds. A gold comet with two trailing segments falls
 * from above onto the mark. A cross-shaped flash opens there, and four small stars jump outward
 * along the diagonals and fade. reset must run before draw, because it sets the start and end
 * points that every phase reads.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * Star hairpins: a <b>gold trail</b> (two-segment comet) travels to the target,
 * then a compact cross-shaped lock flash and four diagonal star glints.
 */
public final class StarHairpinsRaster extends TrinketFxRaster {

    static final Glyph STAR5 = Glyph.of(new String[]{
            "..#..",
            ".#o#.",
            "#ooo#",
            ".#o#.",
            "..#.."
    }, '#', 0xFFD23C, 'o', 0xFFFFFF);

    static final Glyph STAR3 = Glyph.of(new String[]{
            ".#.",
            "#o#",
            ".#."
    }, '#', 0xFFD23C, 'o', 0xFFFADC);

    /** Four diagonal offsets from the mark for the star glints. */
    private static final int[][] DIAG = { { -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 } };
    /**
     * Glint distance from the mark, stepped every 0.03 s of the lock phase and held at the last
     * entry: 3 px, then 6, then 7.
     */
    private static final int[] POP = { 3, 6, 7 };

    private double sx;
    private double sy;
    private double tx;
    private double ty;

    /**
     * The lock phase lasts 0.42 s and starts after the 0.10 s comet, so the effect ends at 0.52.
     */
    @Override
    public double duration() {
        return 0.52;
    }

    /**
     * The comet ends 1 px above oy and starts 34 px higher. Each shot index shifts the start 26 px
     * to the right, so shot 2 starts at tx + 52.
     */
    public void reset(double tx, double oy, int shotIndex) {
        this.tx = tx;
        this.ty = oy - 1.0;
        double lane = shotIndex * 26;
        this.sx = tx + lane;
        this.sy = this.ty - 34.0;
        count = 0;
    }

    @Override
    public void draw(double time) {
        // Comet phase: k runs from 0 to 1 along the straight path. Each trail tail lags the head
        // by 0.22 or 0.40 of the path and stays at the start until k passes that lag.
        if (time < 0.10) {
            double k = time / 0.10;
            double hx = (tx - sx) * k + sx;
            double hy = (ty - sy) * k + sy;
            double k2 = Math.max(0.0, k - 0.22);
            double t2x = (tx - sx) * k2 + sx;
            double t2y = (ty - sy) * k2 + sy;
            line(t2x, t2y, hx, hy, 0xFFD23C, 0.66);
            double k3 = Math.max(0.0, k - 0.40);
            double t3x = (tx - sx) * k3 + sx;
            double t3y = (ty - sy) * k3 + sy;
            line(t3x, t3y, hx, hy, 0xEE9922, 0.33);
            // The offset of 2 centres the 5×5 star on the head.
            glyph(STAR5, hx - 2.0, hy - 2.0, 1.0);
        }

        // The lock effects are timed from the comet's arrival, so lt is negative during the comet.
        double lt = time - 0.10;
        double[] plus = ghr(lt, 0.04, 0.08, 0.12);
        if (plus != null) {
            // The arm grows as 1 + plus[0]·4 during the first 0.04 s, holds at 5 px until 0.12,
            // and then shrinks to 2.
            int arm = lt < 0.04 ? 1 + (int) (plus[0] * 4) : (lt < 0.12 ? 5 : 2);
            for (int i = -arm; i <= arm; i++) {
                px(tx + i, ty, 0xFFFADC, plus[1]);
                px(tx, ty + i, 0xFFFADC, plus[1]);
            }
        }

        if (lt >= 0.0 && lt < 0.42) {
            int spread = POP[Math.min(POP.length - 1, (int) (lt / 0.03))];
            double w = fade3(lt, 0.24, 0.18);
            for (int[] dir : DIAG) {
                glyph(STAR3, tx + dir[0] * spread - 1.0, ty + dir[1] * spread - 1.0, w);
            }
        }
    }
}
