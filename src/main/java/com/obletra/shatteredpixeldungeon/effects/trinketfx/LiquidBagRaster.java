/*
 * Draws a drop that arcs from a source point to a landing point over the first 0.22 of progress,
 * then an expanding ring and four splash bits around the landing point until progress 0.72. reset
 * must run before draw, because draw reads the endpoints that reset stores. The static grass
 * helpers turn time since landing into a start offset, a row count and a tip-flash window; draw
 * itself does not call them.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * 液囊：液滴掉落、落地水花与青草生长，共 0.72s 动画。
 */
public final class LiquidBagRaster extends TrinketFxRaster {

    static final Glyph DROP = Glyph.of(
            new String[]{
                    ".b.",
                    "bwb",
                    "bbb",
            },
            'b', 0x4488ff,
            'w', 0xcfe8ff);

    private static final int[] RING_R = {2, 4, 6, 6, 6, 6};
    private static final int[][] SPLASH_V = {{-30, -60}, {30, -60}, {-16, -80}, {16, -80}};

    private double sx;
    private double sy;
    private double tx;
    private double ty;

    public LiquidBagRaster() {
    }

    @Override
    public double duration() {
        return 0.72;
    }

    public void reset(double sx, double sy, double tx, double targetY) {
        this.sx = sx;
        this.sy = sy;
        this.tx = tx;
        // The landing point sits 3 units below the given target y, and the ring and splashes are
        // centred on it.
        this.ty = targetY + 3.0;
        count = 0;
    }

    @Override
    public void draw(double progress) {
        if (progress < 0.22) {
            // The arc term (1 - t) * t * 88 is zero at both ends and peaks at 22 when t = 0.5,
            // lifting the drop above the straight line between the points.
            double t = progress / 0.22;
            double x = (tx - sx) * t + sx;
            double y = (ty - sy) * t + sy - (1 - t) * (t * 88);
            glyph(DROP, x - 1, y - 1, 1);
            for (int i = 1; i <= 2; i++) {
                // The trail points lag by 0.07 and 0.14 of t, clamped at 0 so early on they sit at
                // the source; their alpha is 0.66, then 0.33.
                double tt = Math.max(0.0, t - i * 0.07);
                double px = (tx - sx) * tt + sx;
                double py = (ty - sy) * tt + sy - (1 - tt) * (tt * 88);
                px(px, py, 0x6aa8ff, 0.66 / i);
            }
        }
        // wt is time since landing and is negative while the drop is still falling.
        double wt = progress - 0.22;
        if (0.0 <= wt && wt < 0.36) {
            // The ring radius steps every 0.06, so wt = 0.13 gives index 2 and radius 6; at wt =
            // 0.35 the quotient 5.8 truncates to index 5, the last entry.
            ellipse(RING_R[Math.min(5, (int) (wt / 0.06))], fade3(wt, 0.18, 0.18));
        }
        if (0.0 <= wt && wt < 0.50) {
            double alpha = fade3(wt, 0.30, 0.20);
            for (int i = 0; i < SPLASH_V.length; i++) {
                // Capping p at 0.30 freezes the bits in place while their alpha keeps fading until
                // wt reaches 0.50.
                double p = Math.min(wt, 0.30);
                int[] d = SPLASH_V[i];
                double px = tx + d[0] * p;
                // 水滴先上抛后下落
                double py = p * 130 * p + (d[1] * p + ty);
                // For the first entry at p = 0.3, py = 11.7 - 18 + ty = ty - 6.3; the clamp to ty
                // + 2 or ty + 3, alternating by index, keeps falling bits from going below the
                // ground line.
                rect(px, Math.min(py, ty + 2 + i % 2), 2, 1, 0x6aa8ff, alpha);
            }
        }
    }

    private void ellipse(int radius, double alpha) {
        if (alpha <= 0) {
            return;
        }
        int minx = (int) Math.floor(tx) - radius - 3;
        int maxx = (int) Math.ceil(tx) + radius + 3;
        int miny = (int) Math.floor(ty) - radius - 3;
        int maxy = (int) Math.ceil(ty) + radius + 3;
        double rx = radius;
        double ry = radius * 0.5;
        // The tolerance is scaled by 1 / rx so the ring stays about the same pixel thickness at
        // any radius; ry at half of rx flattens it, and the scan box is padded by 3 pixels.
        double eps = 1.6 / rx;
        for (int iy = miny; iy <= maxy; iy++) {
            for (int ix = minx; ix <= maxx; ix++) {
                double dx = (ix - tx) / rx;
                double dy = (iy - ty) / ry;
                if (Math.abs(dx * dx + dy * dy - 1) < eps) {
                    quad(ix, iy, 1, 1, 0x9ccfff, alpha);
                }
            }
        }
    }

    public static double grassStart(int index) {
        // Index 0 starts at 0.24 and every other index starts at 0.34.
        return 0.22 + (index == 0 ? 0.02 : 0.12);
    }

    public static int grassRows(double wt) {
        // The row count steps from 0 to 5, then 10, then 16 as wt passes 0, 0.05 and 0.10.
        return wt < 0.0 ? 0 : wt < 0.05 ? 5 : wt < 0.10 ? 10 : 16;
    }

    public static boolean grassTipFlash(double wt) {
        return 0.15 <= wt && wt < 0.23;
    }
}
