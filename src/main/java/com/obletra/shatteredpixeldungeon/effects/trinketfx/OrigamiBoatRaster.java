package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * Pixel-art effect where a paper boat glides from the hero to an ally, splashes there, then shows
 * a vulnerable mark over the ally.
 */
public final class OrigamiBoatRaster extends TrinketFxRaster {

    static final Glyph BOAT = Glyph.of(new String[]{
            "..w...",
            ".ww...",
            "wwwwww",
            ".gggg."},
            'w', 0xF4F4F0, 'g', 0xB8B8C0)
            .outline(0x404858);

    static final Glyph VULN = Glyph.of(new String[]{
            "sss",
            "s.s",
            ".s.",
            "s.s"},
            's', 0xFFD0A0)
            .outline(0x5A2010);

    private int hx, hy, rx, ry, headY;          //part origins in world pixels

    //splash X offsets
    private static final int   SPLASH_V[] = { -20, 0, 20 };

    @Override
    public double duration() {
        return 0.66;
    }

    @Override
    public void draw(double t) {
        // The boat starts 6 pixels below the hero's head origin. It then moves by ry - hy, so it
        // keeps that offset and lands at ry + 6.
        int footY = hy + 6;

        //boat glides from the hero towards the ally
        if (t < 0.22) {
            // k reaches 1 at t = 0.16; at t = 0.08, k = 0.5 and the boat is halfway. After that it
            // waits at the ally at half alpha until 0.22.
            double k = Math.min(1, t / 0.16);
            double x = hx - 2 + (rx - (hx - 2)) * k;
            double y = footY + (ry - hy) * k;
            for (int i = -3; i <= 3; i++)
                px(x + i - 2, y + 1, 0xCFE8FF, Math.abs(i) < 2 ? 0.8 : 0.4);
            glyph(BOAT, x - 5, y - 4, t < 0.16 ? 1 : 0.5);
        }

        //splash droplets rise and fall at the ally
        if (0.16 <= t && t < 0.50) {
            double tFall = t - 0.16;
            // Motion freezes once k reaches 0.20. Height is ry + 4 - 60k + 250k², so droplets peak
            // near k = 0.12 at about ry + 0.4 and settle at ry + 2.
            double k = Math.min(tFall, 0.20);
            double rise = 60 * k;
            double a = TrinketFxRaster.fade3(tFall, 0.18, 0.15);
            int tex = ry;
            for (int v : SPLASH_V)
                px(rx + v * k, k * 250 * k + (tex + 4 - rise),
                        0xCFE8FF, a);
        }

        //vulnerable mark over the ally
        double[] g = TrinketFxRaster.ghr(t - 0.18, 0.060, 0.30, 0.12);
        if (g != null) {
            int lift = (int) (g[0] * 3) + 1;
            glyph(VULN, rx - 2, headY - 4 - lift, g[1]);
        }
    }

    //hx, hy is the hero position, rx, ry the ally position, headY the
    //top of the ally used for the vulnerable mark
    public void reset(int heroHeadX, int heroHeadY,
                      int allyHeadX, int allyHeadY, int vulnTopY) {
        hx = heroHeadX;
        hy = heroHeadY;
        rx = allyHeadX;
        ry = allyHeadY;
        headY = vulnTopY;
        // Reset the count uploaded with each frame, so a reused raster starts with no pixels.
        count = 0;
    }

}
