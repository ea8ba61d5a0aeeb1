/*
 * Draws a dust puff and three feathers around the position given by reset. Each feather rises,
 * sways between two mirrored glyphs, falls and fades. Each row of FEATHERS sets one feather's
 * timing and shape.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * Draws the Feathered Hat effect: a small dust puff at the feet and 3x3 feather glyphs that rise,
 * sway and fall back down.
 */
public final class FeatherHatRaster extends TrinketFxRaster {

    static final TrinketFxRaster.Glyph[] FEATHER = {
            TrinketFxRaster.Glyph.of(new String[]{
                    "w..",
                    ".wg",
                    "..w"
            }, 'w', 0xF4F4F0, 'g', 0xC8B4FF),
            TrinketFxRaster.Glyph.of(new String[]{
                    "..w",
                    "gw.",
                    "w.."
            }, 'w', 0xF4F4F0, 'g', 0xC8B4FF)
    };
    /**
     * Each row is {x offset from cx, rise height in pixels, seconds held before fading}.
     */
    private static final double[][] FEATHERS = {{-6, 8, 0.70}, {4, 11, 0.80}, {9, 6, 0.65}};
    /**
     * Horizontal sway in pixels, advanced one entry every 0.09 s.
     */
    private static final int[] SWAY = {0, 1, 2, 1, 0, -1, -2, -1};
    private static final int[] PUFF = {2, 4, 5};
    private static final double[] FADE = {0.66, 0.33, 0.15};

    private int hx;
    private int hy;

    public FeatherHatRaster() {
    }

    @Override
    public double duration() {
        // The feather that ends last is feather 1: it starts at 0.02, holds for 0.80 and fades for
        // 0.15, ending at 0.97.
        return 0.9700000000000001;
    }

    @Override
    public void draw(double t) {
        int cx = hx + 6;
        int cy = hy;
        if (t < 0.30) {
            // Dust puff spreading to both sides at the feet.
            int row = PUFF[Math.min(2, (int) (t / 0.04))];
            double sub = fade3(t, 0.12, 0.18);
            for (int s = -1; s <= 1; s += 2) {
                px((row + 5) * s + cx, cy + 14, 0x8A7A5A, sub);
                px((row + 3) * s + cx, cy + 13, 0x8A7A5A, sub * 0.66);
            }
        }

        for (int i = 0; i < FEATHERS.length; i++) {
            double base = FEATHERS[i][0];
            double rise = FEATHERS[i][1];
            double dur = FEATHERS[i][2];
            // Each feather starts slightly after the previous one.
            double r = t - i * 0.02;
            if (r < 0.0 || r >= dur + 0.15) continue;

            int y;
            // Rises linearly over 0.10 s; for example, feather 1 at r = 0.05 is (int)5.5 = 5
            // pixels up.
            if (r < 0.10) y = cy - (int)(r * rise / 0.10);
            else y = Math.min(cy + 12, cy - (int)rise + (int)((r - 0.10) * 40.0));
            int sw = SWAY[(int)(r / 0.09) % SWAY.length];
            // Sway to the right or at rest uses the first glyph, and sway to the left uses the
            // mirrored one.
            TrinketFxRaster.Glyph glyph = sw >= 0 ? FEATHER[0] : FEATHER[1];
            // After the hold, alpha steps through 0.66, 0.33 and 0.15 every 0.05 s, and the skip
            // test above drops the feather at dur + 0.15.
            double a = r < dur ? 1.0 : FADE[Math.min(2, (int)((r - dur) / 0.05))];
            glyph(glyph, cx + base + sw - 1.0, y, a);
        }
    }

    public void reset(int headX, int headY) {
        this.hx = headX;
        this.hy = headY;
        count = 0;
    }

}
