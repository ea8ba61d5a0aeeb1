/*
 * Draws small pixel-art effects on a PixelCanvas: static helpers plot stars, bitmap hearts,
 * petals, sparkles, blades and boomerangs pixel by pixel, and nested Particle subclasses animate
 * those shapes over time. Each particle stores its spawn time t0, a lifetime and an anchor point,
 * and the caller passes the current time to draw, which derives the age and progress p = age /
 * life to place, color and fade every pixel. dead(t) tells the caller when to drop a particle, and
 * bounds grows a shared box so the caller can cover it. Rest and Thread have a huge lifetime and
 * end only through release or through their body letting go. Several helpers index palettes up to
 * entry 4, so callers must pass arrays long enough for the helpers they reach.
 */
package com.obletra.shatteredpixeldungeon.effects.danmakufx;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.effects.skillfx.PixelCanvas;

import Easing2.Interpolation;

public final class Dfx
{
    /**
     * Four root-strand colors read by Bloom: entry 1 for the lower part of a strand, 0 for its
     * top, 2 for the feet and 3 for the side shading.
     */
    public static final int[] ROOT = {0x8CC460, 0x548C46, 0x305C38, 0x1E3828};
    public static final int[] DUST = {0xAADCFF, 0xFFAAD2};

    /**
     * Heart bitmaps read by heartMap: 'X' marks a filled pixel and any other character is empty,
     * and every row must be as long as the first, since the width is taken from row 0.
     */
    public static final String[] HEART_S = {
            ".XX.XX.",
            "XXXXXXX",
            "XXXXXXX",
            ".XXXXX.",
            "..XXX..",
            "...X..."
    };
    public static final String[] HEART_B = {
            ".XXX.XXX.",
            "XXXXXXXXX",
            "XXXXXXXXX",
            "XXXXXXXXX",
            ".XXXXXXX.",
            "..XXXXX..",
            "...XXX...",
            "....X...."
    };
    public static final String[] MINI = {
            ".X.X.",
            "XXXXX",
            ".XXX.",
            "..X.."
    };

    /**
     * Both helpers only forward to PixelCanvas, so particles can call Dfx.clamp and Dfx.easeOut
     * without naming the canvas class.
     */
    public static float clamp(float t)
    {
        return PixelCanvas.clamp(t);
    }

    public static float easeOut(float t)
    {
        return PixelCanvas.easeOut(t);
    }

    /**
     * Even-odd point-in-polygon test: a horizontal ray from (x, y) is checked against each edge (j
     * trails i by one, so the last vertex pairs with the first), and every crossing to the right
     * toggles the result. The tiny epsilon is added to the edge's vertical extent before dividing.
     */
    private static boolean inside(float[] px, float[] py, float x, float y)
    {
        boolean in = false;
        for (int i = 0, j = px.length - 1; i < px.length; j = i++)
            if (py[i] > y != py[j] > y && x < (px[j] - px[i]) * (y - py[i]) / (py[j] - py[i] + 1e-6f) + px[i])
                in = !in;
        return in;
    }

    /**
     * Rasterizes a five-pointed star by sampling pixel centers against a ten-vertex polygon, then
     * plots a dark outline ring, the shaded fill and a single highlight. pal must hold five
     * entries, because the fill index is clamped to 0..4.
     */
    public static void star(PixelCanvas c, float cx, float cy, float rot, int[] pal, float alpha, float scale)
    {
        // Points reach 4.6 * scale pixels from the center, and the notches reach 2 * scale. At
        // Flash's scale of 1.3 that is 5.98, inside the 7-pixel sampling window below; a larger
        // reach is cut at the window edge.
        final float outer = 4.6f * scale, inner = 2 * scale;
        final float[] px = new float[10], py = new float[10];
        for (int i = 0; i < 10; i++)
        {
            // Vertices step 36 degrees apart, starting straight up (minus pi/2) and rotated by
            // rot; even indices are tips and odd indices are notches.
            double a = rot + i * Math.PI / 5 - Math.PI / 2;
            float r = i % 2 == 0 ? outer : inner;
            px[i] = cx + (float) Math.cos(a) * r;
            py[i] = cy + (float) Math.sin(a) * r;
        }
        // A 15 by 15 window of pixels from floor(c) - 7 is sampled. For example, cx = 10.3 gives
        // x0 = 3, so the first column's center is tested at 3.5.
        int x0 = (int) Math.floor(cx) - 7, y0 = (int) Math.floor(cy) - 7;
        // The arrays are 17 wide so the sampled 15 by 15 block sits at index 1..15 with an
        // always-empty border, which lets the outline pass check neighbors without leaving the
        // filled area.
        boolean[][] in = new boolean[17][17];
        int[][] col = new int[17][17];
        for (int j = 0; j < 15; j++)
            for (int i = 0; i < 15; i++)
            {
                float ux = x0 + i + 0.5f, uy = y0 + j + 0.5f;
                if (inside(px, py, ux, uy))
                {
                    float d = (float) Math.hypot(ux - cx, uy - cy);
                    // g is smaller toward the up-left. A pixel 3 left and 3 up gives -(-3) - (-3)
                    // = 6, so g = 2 - 6 / 6 * 1.6 = 0.4, which pulls that corner toward the low
                    // palette entries.
                    float g = 2f - (-(ux - cx) - (uy - cy)) / 6f * 1.6f;
                    float v = Interpolation.divMulAdd(d, outer, 1.2f, g);
                    in[i + 1][j + 1] = true;
                    // The shade is rounded and clamped to 0..4 before indexing, so a shade outside
                    // that range never overruns a five-entry palette.
                    col[i + 1][j + 1] = pal[Math.max(0, Math.min(4, Math.round(v)))];
                }
            }
        // Outline pass: every empty cell with a filled 4-neighbor gets the dark edge color at 55%
        // of alpha. It runs before the fill so it lies underneath; index i maps back to screen x0
        // + i - 1.
        for (int j = 0; j < 17; j++)
            for (int i = 0; i < 17; i++)
                if (!in[i][j] && ((i > 0 && in[i - 1][j]) || (i < 16 && in[i + 1][j]) || (j > 0 && in[i][j - 1]) || (j < 16 && in[i][j + 1])))
                    c.plot(x0 + i - 1, y0 + j - 1, 0x3C1A22, 0.55f * alpha);
        for (int j = 0; j < 17; j++)
            for (int i = 0; i < 17; i++)
                if (in[i][j]) c.plot(x0 + i - 1, y0 + j - 1, col[i][j], alpha);
        // The highlight uses pal[0] one pixel up and left of the rounded center, plotted last so
        // it stays on top.
        c.plot(Math.round(cx - 1), Math.round(cy - 1), pal[0], alpha);
    }

    /**
     * Draws a bitmap centered on (cx, cy). With outline set, it first plots pal[4] on the empty
     * cells around each filled one, then shades the fill in three bands from pal[1..3], and
     * finally adds a pal[0] shine at the top-left. Without outline, only pal[0..3] are read.
     */
    public static void heartMap(PixelCanvas c, String[] map, float cx, float cy, int[] pal, boolean outline, float alpha)
    {
        // For example, HEART_B has w = 9 and h = 8, so cx = cy = 20 gives x0 = round(15.5) = 16
        // and y0 = 16.
        int h = map.length, w = map[0].length();
        int x0 = Math.round(cx - w / 2f), y0 = Math.round(cy - h / 2f);
        if (outline)
        {
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if (map[y].charAt(x) == 'X')
                    {
                        // The neighbors checked are right, left, down, up and down-right. The
                        // extra diagonal thickens the lower-right edge. Cells outside the map
                        // count as empty, so the outline can extend one pixel beyond the bitmap,
                        // and a shared neighbor may be plotted more than once.
                        int[][] d = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}};
                        for (int[] n : d)
                        {
                            int nx = x + n[0], ny = y + n[1];
                            if (nx < 0 || ny < 0 || nx >= w || ny >= h || map[ny].charAt(nx) != 'X')
                                c.plot(x0 + nx, y0 + ny, pal[4], 0.6f * alpha);
                        }
                    }
        }
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (map[y].charAt(x) == 'X')
                {
                    // The value from Interpolation.divMulAdd, built from the row over the height
                    // plus a term that grows with the column, picks the band: below 1.3 uses
                    // pal[1], below 2.3 uses pal[2], and anything else uses pal[3].
                    float g = Interpolation.divMulAdd(y, h, 1.8f, x / (float) w * 1.2f);
                    int col = g < 1.3f ? pal[1] : (g < 2.3f ? pal[2] : pal[3]);
                    c.plot(x0 + x, y0 + y, col, alpha);
                }
        if (w >= 9) // big heart gets a shine
        {
            c.plot(x0 + 1, y0 + 1, pal[0], alpha);
            c.plot(x0 + 2, y0 + 1, pal[0], alpha);
            c.plot(x0 + 1, y0 + 2, pal[0], alpha);
        }
        else
            c.plot(x0 + 1, y0 + 1, pal[0], alpha);
    }

    /**
     * Draws a 2 by 2 block from the first four palette entries. Unflipped, the top row is pal[1],
     * pal[0] and the bottom row is pal[2], pal[3]. flip mirrors both rows left to right.
     */
    public static void petal(PixelCanvas c, float x, float y, int[] pal, float alpha, boolean flip)
    {
        int[] p = flip ? new int[]{pal[0], pal[1], pal[3], pal[2]} : new int[]{pal[1], pal[0], pal[2], pal[3]};
        c.plot(x, y, p[0], alpha);
        c.plot(x + 1, y, p[1], alpha);
        c.plot(x, y + 1, p[2], alpha);
        c.plot(x + 1, y + 1, p[3], alpha);
    }

    /**
     * A plus-shaped glint: a fixed pale core with col one pixel out on each side at 80% of alpha.
     * big adds four more col pixels two out at 40%.
     */
    public static void sparkle(PixelCanvas c, float x, float y, int col, float alpha, boolean big)
    {
        c.plot(x, y, 0xFFFAEC, alpha);
        c.plot(x + 1, y, col, alpha * 0.8f);
        c.plot(x - 1, y, col, alpha * 0.8f);
        c.plot(x, y + 1, col, alpha * 0.8f);
        c.plot(x, y - 1, col, alpha * 0.8f);
        if (big)
        {
            c.plot(x + 2, y, col, alpha * 0.4f);
            c.plot(x - 2, y, col, alpha * 0.4f);
            c.plot(x, y + 2, col, alpha * 0.4f);
            c.plot(x, y - 2, col, alpha * 0.4f);
        }
    }

    // Blade along (dx, dy) from (x, y): handle, crossguard, then a two-pixel-wide edge.
    public static void blade(PixelCanvas c, float x, float y, float dx, float dy, int[] pal, float alpha, boolean flat)
    {
        float nx = -dy; // perpendicular to the blade is (nx, dx)
        // Steps i run from -5 to 4 along (dx, dy). Steps -5 and -4 are the handle, drawn only when
        // not flat; -3 is the crossguard; -2..4 are the seven blade steps.
        for (int i = -5; i <= 4; i++)
        {
            float px = dx * i + x, py = i * dy + y;
            if (i >= -2)
            {
                // Unflat blades use pal[0] on the tip step and pal[1] elsewhere on the edge; the
                // back row darkens to pal[3] on the last two steps. Flat blades use pal[2] and
                // pal[3] throughout.
                int edge = flat ? pal[2] : i == 4 ? pal[0] : pal[1];
                int back = flat ? pal[3] : i >= 3 ? pal[3] : pal[2];
                // The translucent shadow sits 1.6 pixels to the side and is plotted before the
                // edge, so the edge covers any overlap.
                if (!flat)
                    c.plot(nx * 1.6f + px, 1.6f * dx + py, 0x1E1622, 0.35f * alpha);
                c.plot(px, py, edge, alpha);
                // The tip step draws only the edge pixel, so the blade narrows to a point.
                if (i < 4)
                    c.plot(px + nx, py + dx, back, alpha);
            }
            else if (i == -3)
            {
                // The crossguard spans four pixels across the blade, from one step on one side to
                // two steps on the other, so it stands wider than the two-pixel edge.
                for (int k = -1; k <= 2; k++)
                    c.plot(nx * k + px, k * dx + py, pal[3], alpha);
            }
            else if (!flat)
            {
                // Handle pixels use two fixed colors rather than the palette, so every palette
                // gets the same grip.
                c.plot(px, py, 0x56282C, alpha);
                c.plot(px + nx, py + dx, 0x96463C, alpha);
            }
        }
    }

    /**
     * Draws two six-pixel, two-pixel-wide arms meeting at (cx, cy). One arm points along angle and
     * the other is 100 degrees further on. Each pixel gets a faint offset shadow. pal needs five
     * entries, because the rotated arm's second row reads pal[4].
     */
    public static void boomerang(PixelCanvas c, float cx, float cy, float angle, int[] pal, float alpha)
    {
        int len = 6;
        // The rotated arm (arm 1) is drawn first, so arm 0, drawn last, covers it where they
        // cross.
        for (int arm = 1; arm >= 0; arm--)
        {
            double a = angle + (arm == 0 ? 0 : Math.toRadians(100));
            int shade = arm == 0 ? 1 : 3;
            float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
            for (int i = 0; i < len; i++)
                for (int j = 0; j < 2; j++)
                {
                    // Row j steps 0.9 pixels sideways from the arm's line, using the values from
                    // BufferUtils2.mulSub and Interpolation.mulAdd.
                    float px = BufferUtils2.mulSub(sin, j, 0.9f, cos * i + cx);
                    float py = Interpolation.mulAdd(cos, j, 0.9f, i * sin + cy);
                    // Row 0 uses the arm's shade and row 1 the next entry (capped at 4). The tip
                    // pixel at i = 5 instead takes the entry before the shade: pal[0] for arm 0
                    // and pal[2] for arm 1.
                    int col = j == 0 ? pal[shade] : pal[Math.min(4, shade + 1)];
                    if (i == len - 1) col = pal[Math.max(0, shade - 1)];
                    // The shadow is offset 0.6 pixels down-right and plotted before each body
                    // pixel, so the body covers it.
                    c.plot(px + 0.6f, py + 0.6f, 0x28181A, alpha * 0.35f);
                    c.plot(px, py, col, alpha);
                }
        }
        c.plot(Math.round(cx), Math.round(cy), pal[0], alpha);
    }

    // Boomerang that snaps out, spins in place and lives until released.
    public static class Rest extends Particle
    {
        final int[] pal;
        final float ang0;
        float releasedAt = -1;

        /**
         * The lifetime of 1e6 keeps the base dead test from ending it; dead below ends it only
         * after release.
         */
        public Rest(float t, float x, float y, int[] pal, float ang0)
        {
            super(t, 1e6f, x, y);
            this.pal = pal;
            this.ang0 = ang0;
        }

        /**
         * A particle that has never been released never reports dead. Once released, it dies at
         * the first t at or past the release time.
         */
        @Override
        public boolean dead(float t)
        {
            return releasedAt >= 0 && t >= releasedAt;
        }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            float age = t - t0;
            // During the first 0.18 s the offset follows half a sine wave from 0 to -2 and back to
            // 0. This offset is used until age 0.55, so it stays at 0 from 0.18 s on.
            float dip = age < 0.18f ? (float) Math.sin(age / 0.18f * Math.PI) * -2 : 0;
            // Before 0.55 s the spin combines a decaying 6 * age term with 4 * age. At age 0.55
            // the first term is 0 and the second is 2.2, which matches the ang0 + 2.2 base of the
            // later branch, so the angle has no jump at the switch.
            float a = age < 0.55f ? (1 - age / 0.55f) * (6 * age) + (4 * age + ang0)
                    : Interpolation.subMulAdd(age, 0.55f, 2.5f, ang0 + 2.2f);
            // After 0.55 s the boomerang bobs with an amplitude of 0.6 pixels.
            float dy = age >= 0.55f ? 0.6f * (float) Math.sin((age - 0.55f) * 3) : dip;
            Dfx.boomerang(c, x, y + dy, a, pal, 0.95f);
        }

        /**
         * Only the first call counts, so later calls cannot push the end time back.
         */
        public void release(float t)
        {
            if (releasedAt < 0) releasedAt = t;
        }
    }

    // --- shared particles --------------------------------------------------

    // Expanding ring / halo.
    public static class Ring extends Particle
    {
        /**
         * r0 and r1 are the start and end radius, squash scales the vertical radius into an
         * ellipse, whiteFor is how long the ring stays pale, peak is the starting alpha, and core
         * adds a brief center flash.
         */
        final float r0, r1, squash;
        final int col;
        final float whiteFor, peak;
        final boolean core;

        public Ring(float t, float life, float x, float y, float r0, float r1, float squash, int col, float whiteFor, float peak, boolean core)
        {
            super(t, life, x, y);
            this.r0 = r0;
            this.r1 = r1;
            this.squash = squash;
            this.col = col;
            this.whiteFor = whiteFor;
            this.peak = peak;
            this.core = core;
        }

        /**
         * Bounds cover the final radius plus two pixels of margin.
         */
        @Override
        public float radius() { return r1 + 2; }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            // The radius eases from r0 to r1 over the lifetime. The point count comes from
            // Interpolation.pointCount applied to the current radius.
            float p = (t - t0) / life, e = Dfx.easeOut(p);
            float rr = r0 + (r1 - r0) * e;
            int n = Interpolation.pointCount(rr, 2.6f, 12);
            // For the first whiteFor seconds the ring is pale, and after that it takes its own
            // color.
            int col = (t - t0) < whiteFor ? 0xFFFAEC : this.col;
            for (int i = 0; i < n; i++)
            {
                double a = 2 * Math.PI * i / n;
                // Alpha falls linearly from peak to 0 over the lifetime. Only the y offset is
                // squashed, so squash below 1 flattens the ring into a wide ellipse.
                c.plot(x + (float) Math.cos(a) * rr, y + (float) Math.sin(a) * rr * squash, col, (1 - p) * peak);
            }
            // The 2 by 2 core shows for the first 0.04 s at full alpha, whatever peak is.
            if (core && t - t0 < 0.04f)
            {
                c.plot(x, y, 0xFFFAEC, 1f);
                c.plot(x + 1, y, 0xFFFAEC, 1f);
                c.plot(x, y + 1, 0xFFFAEC, 1f);
                c.plot(x + 1, y + 1, 0xFFFAEC, 1f);
            }
        }
    }

    // Radial streaks.
    public static class Rays extends Particle
    {
        /**
         * Five streaks with a fixed 0.32 s lifetime; sc scales their reach and rot turns the set.
         */
        final int col;
        final float sc, rot;

        public Rays(float t, float x, float y, int col, float sc, float rot)
        {
            super(t, 0.32f, x, y);
            this.col = col;
            this.sc = sc;
            this.rot = rot;
        }

        /**
         * The fixed 22-pixel radius covers the farthest reach of 19 * sc pixels only while sc
         * stays below about 1.15.
         */
        @Override
        public float radius() { return 22f; }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            float p = (t - t0) / life;
            int n = 5;
            for (int s = 0; s < n; s++)
            {
                // Streak 0 points straight up, and the rest follow every 72 degrees, turned by
                // rot.
                double a = 2 * Math.PI * s / n - Math.PI / 2 + rot;
                // Both ends move outward with the eased progress. At p = 0 a streak spans 3 * sc
                // to 5 * sc, and at the end it spans 13 * sc to 19 * sc, so it grows from 2 to 6
                // pixels long at sc = 1.
                float r0 = (3 + 10 * Dfx.easeOut(p)) * sc, r1 = (5 + 14 * Dfx.easeOut(p)) * sc;
                for (float rr = r0; rr < r1; rr++)
                {
                    // Alpha drops along each streak toward its outer end, down to 0.4 of the base
                    // at the far pixel. The max(1, ...) keeps the divisor at least 1.
                    float fade = 1 - (rr - r0) * 0.6f / Math.max(1, r1 - r0);
                    c.plot(x + (float) Math.cos(a) * rr, y + (float) Math.sin(a) * rr,
                            p < 0.3f ? 0xFFFAEC : col, (1 - p) * fade);
                }
            }
        }
    }

    // Mini heart or sparkle flying outward.
    public static class Burst extends Particle
    {
        final int type; // 0 = mini heart, 1 = sparkle
        final int[] hp;
        final int col;
        final float ang, spd;

        public Burst(float t, float life, float x, float y, int type, int[] hp, int col, float ang, float spd)
        {
            super(t, life, x, y);
            this.type = type;
            this.hp = hp;
            this.col = col;
            this.ang = ang;
            this.spd = spd;
        }

        /**
         * Bounds use spd * life as the travel distance plus a 6-pixel margin for the glyph.
         */
        @Override
        public float radius() { return spd * life + 6; }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            float lt = t - t0, p = lt / life;
            if (type == 0)
            {
                // Type 0 covers an eased distance of at most spd. The heart drifts up 6 * p as it
                // goes and is hidden after 70% of its life.
                float d = spd * Dfx.easeOut(p);
                if (p < 0.7f)
                    Dfx.heartMap(c, MINI, (float) Math.cos(ang) * d + x,
                            Interpolation.mulAdd((float) Math.sin(ang), d, 0.8f, y) - 6 * p, hp, false, 1 - p);
            }
            else
            {
                // Type 1 travels linearly from the anchor, with the y position passed through
                // Interpolation.mulAdd with lt and 20. The sparkle is big during the first 40% and
                // fades linearly.
                Dfx.sparkle(c, Interpolation.mulAdd((float) Math.cos(ang), spd, lt, x),
                        Interpolation.mulAdd(lt, 20, lt, Interpolation.mulAdd((float) Math.sin(ang), spd, lt, y)), col,
                        1 - p, p < 0.4f);
            }
        }
    }

    // Short-lived star/heart glyph.
    public static class Flash extends Particle
    {
        final int kind; // 0 = star, 1 = big heart
        final int[] pal;
        final float ang;
        final float alpha;

        public Flash(float t, float life, float x, float y, int kind, int[] pal, float ang, float alpha)
        {
            super(t, life, x, y);
            this.kind = kind;
            this.pal = pal;
            this.ang = ang;
            this.alpha = alpha;
        }

        /**
         * Neither glyph moves or fades. Its lifetime is used only by the base dead test, so it
         * pops off when that ends. The star uses scale 1.3 and the big heart is outlined, so pal
         * needs five entries either way.
         */
        @Override
        public void draw(PixelCanvas c, float t)
        {
            if (kind == 0) Dfx.star(c, x, y, ang, pal, alpha, 1.3f);
            else Dfx.heartMap(c, HEART_B, x, y, pal, true, alpha);
        }
    }

    // Single dot thrown along an angle, pulled by gravity.
    public static class Spray extends Particle
    {
        final float ang, spd, g;
        final int c1, c2;
        final boolean tail;

        public Spray(float t, float life, float x, float y, float ang, float spd, float g, int c1, int c2, boolean tail)
        {
            super(t, life, x, y);
            this.ang = ang;
            this.spd = spd;
            this.g = g;
            this.c1 = c1;
            this.c2 = c2;
            this.tail = tail;
        }

        /**
         * Bounds use spd * life as the travel distance plus a 4-pixel margin.
         */
        @Override
        public float radius() { return spd * life + 4; }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            float lt = t - t0, p = lt / life;
            float px = Interpolation.mulAdd((float) Math.cos(ang), spd, lt, x);
            float py = Interpolation.mulAdd(g, lt, lt, Interpolation.mulAdd((float) Math.sin(ang), spd, lt, y));
            // The color switches from c1 to c2 at 35% of life, while alpha falls linearly.
            int col = p < 0.35f ? c1 : c2;
            c.plot(px, py, col, 1 - p);
            // The tail pixel trails one pixel back along the launch angle at half alpha. It does
            // not follow the gravity-bent path.
            if (tail)
                c.plot(px - (float) Math.cos(ang), py - (float) Math.sin(ang), col, (1 - p) * 0.5f);
        }
    }

    // Short line along a direction, growing out from its center.
    public static class Tick extends Particle
    {
        final float nx, ny, len;
        final int col;

        public Tick(float t, float life, float x, float y, float nx, float ny, float len, int col)
        {
            super(t, life, x, y);
            this.nx = nx;
            this.ny = ny;
            this.len = len;
            this.col = col;
        }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            float lt = t - t0, p = lt / life;
            // The half-length reaches its full len within the first 0.04 s and then holds.
            float half = len * Dfx.easeOut(Math.min(1, lt / 0.04f));
            for (int k = -Math.round(half); k <= Math.round(half); k++)
                c.plot(x + nx * k, y + ny * k, p < 0.3f ? 0xFFFAEC : col,
                        (1 - p) * (1 - Math.abs(k) / (half + 1)));
        }
    }

    // Expanding, rising puff.
    public static class Puff extends Particle
    {
        final int col;

        public Puff(float t, float x, float y, int col)
        {
            super(t, 0.5f, x, y);
            this.col = col;
        }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            float lt = t - t0;
            // Four dots spread from radius 1 to 3 and rise 6 pixels per second, at most 60% alpha.
            float p = lt / life, r = 1 + 2 * p;
            for (int k = 0; k < 4; k++)
            {
                // The dots start at 0.4 rad and step 1.57 rad, which is close to a quarter turn
                // each.
                double ang = 0.4f + k * 1.57f;
                c.plot(x + (float) Math.cos(ang) * r, (float) Math.sin(ang) * r + (y - 6 * lt), col, (1 - p) * 0.6f);
            }
        }
    }

    // Ballistic dot.
    public static class Mote extends Particle
    {
        final float vx, vy, g;
        final int col, col2;

        public Mote(float t, float life, float x, float y, float vx, float vy, float g, int col, int col2)
        {
            super(t, life, x, y);
            this.vx = vx;
            this.vy = vy;
            this.g = g;
            this.col = col;
            this.col2 = col2;
        }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            float lt = t - t0, p = lt / life;
            // Plain kinematics: position = start + velocity * age + g * age squared / 2. The color
            // switches from col to col2 at 40% of life.
            c.plot(x + vx * lt, y + vy * lt + 0.5f * g * lt * lt, p < 0.4f ? col : col2, 1 - p);
        }
    }

    // ==== clacks: four short diagonal streaks flying apart ==============

    public static class Clack extends Particle
    {
        final float ang, sc;
        final int[] cols;

        public Clack(float t, float x, float y, int[] cols, float sc, float ang)
        {
            // Life is 0.55 s, but draw shows nothing after 0.2 s, so the particle stays alive and
            // invisible for the remaining 0.35 s.
            super(t, 0.55f, x, y);
            this.cols = cols;
            this.sc = sc;
            this.ang = ang;
        }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            float lt = t - t0;
            if (lt < 0.2f)
            {
                float p = lt / 0.2f;
                for (int s = 0; s < 4; s++)
                {
                    double a = s * Math.PI / 2 + Math.PI / 4;
                    // Four diagonal streaks at 45, 135, 225 and 315 degrees around a center two
                    // pixels right of the anchor. Each runs from 3 + 4p * sc to 5 + 6p * sc, so it
                    // moves out and lengthens from 2 to 2 + 2 * sc pixels. Only cols[1] is read.
                    for (float r = 4 * p * sc + 3; r < 6 * p * sc + 5; r++)
                        c.plot((float) Math.cos(a) * r + (x + 2), (float) Math.sin(a) * r + y,
                                p < 0.4f ? 0xFFFAEC : cols[1], 1 - p);
                }
            }
        }
    }

    // ==== crossed slashes ===============================================

    public static class XSlash extends Particle
    {
        final int[] cols;
        final float sc;

        public XSlash(float t, float x, float y, int[] cols, float sc)
        {
            super(t, 0.3f, x, y);
            this.cols = cols;
            this.sc = sc;
        }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            float lt = t - t0, p = lt / life;
            // Each slash reaches ext = 8 * sc pixels to either side of the anchor.
            float ext = 8 * sc;
            for (int k = 0; k < 2; k++)
            {
                float dir = k == 0 ? 1 : -1;
                // each slash extends from one tip to the other, the second slightly later
                float pr = clamp((lt - k * 0.03f) / 0.05f);
                float end = Interpolation.mulAdd(ext, 2, pr, -ext);
                for (float v = -ext; v < end; v++)
                {
                    // The two slashes fall and rise with slope 0.9. They are pale for the first
                    // 45% of life, then cols[1]. A half-alpha cols[2] pixel one to the right
                    // thickens each step.
                    c.plot(x + v, y + v * dir * 0.9f, p < 0.45f ? 0xFFFAEC : cols[1], 1 - p);
                    c.plot(x + v + 1, y + v * dir * 0.9f, cols[2], (1 - p) * 0.5f);
                }
            }
        }
    }

    // ==== six icicles growing outward ===================================

    public static class Icicles extends Particle
    {
        final float sc;
        final int[] cols;

        public Icicles(float t, float x, float y, int[] cols, float sc)
        {
            super(t, 0.5f, x, y);
            this.cols = cols;
            this.sc = sc;
        }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            float p = (t - t0) / life;
            int N = 6;
            for (int s = 0; s < N; s++)
            {
                // Six spokes, 60 degrees apart, with the first turned 0.25 rad.
                double a = 0.25 + 2 * Math.PI * s / N;
                // Length grows from 3 * sc to 7 * sc with easing, reaching full length at one
                // third of the lifetime.
                float len = (3 + 4 * Dfx.easeOut(Math.min(1, p * 3))) * sc;
                // Spokes start 3 pixels from the center. The outermost pixel uses cols[0] and the
                // rest cols[2], and all fade linearly.
                for (int i = 0; i < (int) len; i++)
                    c.plot(x + (i + 3) * (float) Math.cos(a), y + (i + 3) * (float) Math.sin(a),
                            i == (int) len - 1 ? cols[0] : cols[2], 1 - p);
            }
        }
    }

    // ==== four flickering flame tongues =================================

    public static class Flames extends Particle
    {
        final float sc;
        final int[] cols;

        public Flames(float t, float x, float y, int[] cols, float sc)
        {
            super(t, 0.45f, x, y);
            this.cols = cols;
            this.sc = sc;
        }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            float lt = t - t0, p = lt / life;
            // The four flame columns sit at these fixed x offsets from the anchor, whatever sc is.
            int[] cx = {-5, -1, 3, 6};
            for (int k = 0; k < 4; k++)
            {
                // The heights oscillate at 30 rad/s, with each column offset in phase by 2 rad,
                // and shrink linearly to 0 over the lifetime. At lt = 0 column 0 is 4 * sc tall.
                float h = (4 + 3 * (float) Math.sin(lt * 30 + k * 2)) * (1 - p) * sc;
                for (int i = 0; i <= (int) h; i++)
                {
                    // Columns grow up from y + 6 and jog one pixel right on every third row,
                    // shifted per column. The lowest 30% of the height uses cols[3], the middle
                    // cols[2] and the top 40% cols[1]. Body alpha stays at 0.95; only the height
                    // fades the flame.
                    c.plot(x + cx[k] + ((i + k) % 3 == 0 ? 1 : 0), y + 6 - i,
                            i > 0.6f * h ? cols[1] : (i > 0.3f * h ? cols[2] : cols[3]), 0.95f);
                }
                // A cols[0] tip pixel sits one row above each column and fades to 80% at most.
                c.plot(x + cx[k], y + 6 - (int) h - 1, cols[0], (1 - p) * 0.8f);
            }
        }
    }

    // ==== five-leaf blossom + growing roots =============================

    public static class Bloom extends Particle
    {
        final float sc;
        final int[] cols;

        public Bloom(float t, float x, float y, int[] cols, float sc)
        {
            super(t, 0.75f, x, y);
            this.cols = cols;
            this.sc = sc;
        }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            // The blossom shows for the first 0.5 s of the 0.75 s lifetime; the roots below use
            // the whole lifetime.
            float lt = t - t0;
            if (lt < 0.5f)
            {
                // The petal ring opens from 2 * sc to 7 * sc within the first 0.12 s.
                float p = lt / 0.5f, r = (2 + 5 * Dfx.easeOut(Math.min(1, lt / 0.12f))) * sc;
                for (int s = 0; s < 5; s++)
                {
                    // Five petals start at the top and turn 0.6 rad over the blossom's
                    // half-second. The vertical radius is 0.85 of the horizontal one.
                    double a = 2 * Math.PI * s / 5 - Math.PI / 2 + p * 0.6f;
                    float hx = x + r * (float) Math.cos(a), hy = y + r * (float) Math.sin(a) * 0.85f;
                    // Petals alternate flip so neighbors mirror each other. Alpha falls as 1 - p
                    // squared, slowly at first and faster near the end.
                    petal(c, hx - 1, hy - 1, cols, 1 - p * p, s % 2 == 0);
                }
                if (p < 0.6f)
                {
                    c.plot(x, y, 0xFFE278, 1 - p);
                    c.plot(x + 1, y, 0xF6B23E, 1 - p);
                }
            }
            // roots: three wavy strands rising from the ground, a foot on each side of each
            float gy = y + 8, e = Dfx.easeOut(Math.min(1, lt / 0.18f));
            // Roots stay opaque until 0.55 s, then fade linearly to 0 at 0.75 s, which is exactly
            // the lifetime.
            float a = lt < 0.55f ? 1 : 1 - (lt - 0.55f) / 0.2f;
            // Each strand gives an x offset from the anchor and a lean per step, passed to
            // Interpolation.mulAdd with a step factor of 0.6.
            float[][] strands = {{-5, 1.0f}, {0, -0.7f}, {5, -1.0f}};
            for (int s = 0; s < 3; s++)
            {
                // The middle strand is 8 pixels and the outer two are 6. All grow to full length
                // within 0.18 s.
                int len = (6 + (s == 1 ? 2 : 0));
                int grown = Math.round(len * e);
                for (int i = 0; i <= grown; i++)
                {
                    float sx = Interpolation.mulAdd(strands[s][1], i, 0.6f, x + strands[s][0]) + (float) Math.sin(0.9f * i + s) * 0.8f;
                    float sy = gy - i;
                    c.plot(sx, sy, i < grown * 0.7f ? ROOT[1] : ROOT[0], a);
                    c.plot(sx + 1, sy, ROOT[3], a * 0.5f);
                }
                // Two ROOT[2] feet sit one pixel left and right of each strand's base on the
                // ground row y + 8.
                c.plot(x + strands[s][0] - 1, gy, ROOT[2], a);
                c.plot(x + strands[s][0] + 1, gy, ROOT[2], a);
            }
        }
    }

    // ==== rising, swaying mini heart ====================================

    public static class MiniHeart extends Particle
    {
        final float ph;
        final int[] cols;

        public MiniHeart(float t, float x, float y, int[] cols, float ph)
        {
            super(t, 0.55f, x, y);
            this.cols = cols;
            this.ph = ph;
        }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            // The heart rises 20 pixels per second, sways 1.2 pixels with a phase set by ph, and
            // is hidden after 75% of life.
            float lt = t - t0, p = lt / life;
            if (p < 0.75f)
                heartMap(c, MINI, (float) Math.sin(ph * 9 + lt * 12) * 1.2f + x, y - lt * 20, cols, false, (1 - p) * 0.85f);
        }
    }

    // ==== flickering twinkle ============================================

    public static class Sparkle extends Particle
    {
        final int col;
        final float ph;

        public Sparkle(float t, float x, float y, int col, float ph)
        {
            super(t, 0.45f, x, y);
            this.col = col;
            this.ph = ph;
        }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            float lt = t - t0, p = lt / life;
            // The twinkle is driven by absolute time plus ph rather than age, so particles with
            // different ph flicker out of step.
            float tw = 0.5f + 0.5f * (float) Math.sin((t + ph) * 40);
            // The alpha multiplier ranges from 0.75 to 1.25 and is capped at 1, all scaled by 1 -
            // p. The sparkle drifts down 10 pixels per second and is big for the first 40%.
            Dfx.sparkle(c, x, y + lt * 10, col, Math.min(1, (0.75f + 0.5f * tw) * (1 - p)), p < 0.4f);
        }
    }

    // ==== tumbling, falling petal =======================================

    public static class Petal extends Particle
    {
        final float ph;
        final int[] cols;

        public Petal(float t, float x, float y, int[] cols, float ph)
        {
            super(t, 0.8f, x, y);
            this.cols = cols;
            this.ph = ph;
        }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            float lt = t - t0, p = lt / life;
            // The petal is hidden for the last 15% of its life.
            if (p >= 0.85f) return;
            // The petal falls 14 pixels per second and drifts left 6 pixels per second, with a
            // 3-pixel sway. flip toggles every twelfth of a second, offset by ph, so the petal
            // appears to tumble.
            petal(c, (float) Math.sin(ph * 6 + lt * 9) * 3 + x - lt * 6,
                    y + lt * 14, cols, 1 - p, (int) (lt * 12 + ph * 4) % 2 == 0);
        }
    }

    // ==== a single falling, glinting shard ==============================

    public static class Shard extends Particle
    {
        final float ph;
        final int[] cols;

        public Shard(float t, float x, float y, int[] cols, float ph)
        {
            super(t, 0.6f, x, y);
            this.cols = cols;
            this.ph = ph;
        }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            float lt = t - t0, p = lt / life;
            float cx = Interpolation.mulAdd((float) Math.sin(ph * 5), 2, lt, x), cy = y + lt * 9;
            // The color changes every twentieth of a second: one step in three uses cols[0] and
            // the rest cols[1].
            int col = (int) ((lt + ph) * 20) % 3 == 0 ? cols[0] : cols[1];
            c.plot(cx, cy, col, 1 - p);
            // Only shards with ph above 0.5 get a second, dimmer cols[2] pixel up and to the
            // right.
            if (ph > 0.5f)
                c.plot(cx + 1, cy - 1, cols[2], (1 - p) * 0.7f);
        }
    }

    // ==== a single rising ember =========================================

    public static class Ember extends Particle
    {
        final float ph;
        final int[] cols;

        public Ember(float t, float x, float y, int[] cols, float ph)
        {
            super(t, 0.5f, x, y);
            this.cols = cols;
            this.ph = ph;
        }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            float lt = t - t0, p = lt / life;
            // The color steps through cols[0..3] at 25%, 50% and 80% of life.
            int col = p < 0.25f ? cols[0] : p < 0.5f ? cols[1] : p < 0.8f ? cols[2] : cols[3];
            // The ember rises 18 pixels per second with a quick 1.2-pixel wobble. Alpha only falls
            // to 0.4 by the end.
            c.plot(x + (float) Math.sin(lt * 25 + ph * 7) * 1.2f, y - lt * 18, col, 1 - p * 0.6f);
        }
    }

    /**
     * Base for every effect here. Subclasses fix their lifetime in the constructor and override
     * draw; some also override radius, bounds or dead.
     */
    public abstract static class Particle
    {
        public float ka = 1f;
        /**
         * t0 is the spawn time, in the same units as the t later passed to draw and dead.
         */
        public float t0;
        public float life;
        public float x, y;

        public Particle(float t0, float life, float x, float y)
        {
            this.t0 = t0;
            this.life = life;
            this.x = x;
            this.y = y;
        }

        /**
         * Grows b, laid out as minX, minY, maxX, maxY, to include a square of radius() around the
         * anchor. It only widens b, so callers can fold many particles into one box.
         */
        public void bounds(float[] b)
        {
            float r = radius();
            b[0] = Math.min(b[0], x - r);
            b[1] = Math.min(b[1], y - r);
            b[2] = Math.max(b[2], x + r);
            b[3] = Math.max(b[3], y + r);
        }

        /**
         * The particle dies once its age reaches life.
         */
        public boolean dead(float t)
        {
            return t - t0 >= life;
        }

        /**
         * Default half-size used by bounds for subclasses that do not override it.
         */
        public float radius() { return 18f; }

        public abstract void draw(PixelCanvas c, float t);
    }

    // Beaded tether from its origin to a body, following the body while it is
    // alive and retracting toward its tip once it is let go.
    public static class Thread extends Particle
    {
        final DanmakuFxLayer.Body body;
        final int[] cols;
        float hx, hy; // tip
        /**
         * Time the tether was let go, or -1 while it is still following its body.
         */
        float endAt = -1;

        public Thread(float t, DanmakuFxLayer.Body b, float hx, float hy, int[] cols)
        {
            // The spawn tip doubles as the fixed origin (x, y); hx and hy then track the body.
            super(t, 1e6f, hx, hy);
            this.body = b;
            this.cols = cols;
            this.hx = hx;
            this.hy = hy;
        }

        /**
         * Covers both ends of the tether with a 3-pixel margin instead of a radius around the
         * anchor.
         */
        @Override
        public void bounds(float[] b)
        {
            b[0] = Math.min(b[0], Math.min(x, hx) - 3);
            b[1] = Math.min(b[1], Math.min(y, hy) - 3);
            b[2] = Math.max(b[2], Math.max(x, hx) + 3);
            b[3] = Math.max(b[3], Math.max(y, hy) + 3);
        }

        /**
         * The tether dies 0.24 s after letting go, just after the 0.22 s retraction completes.
         */
        @Override
        public boolean dead(float t)
        {
            return endAt >= 0 && t - endAt > 0.24f;
        }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            // The tip follows the body only while this tether is still the body's current thread
            // and the body is alive. The first draw that finds otherwise records endAt, so the end
            // is noticed only when draw runs.
            if (endAt < 0 && body.thread == this && body.alive)
            {
                hx = body.x;
                hy = body.y;
            }
            else if (endAt < 0) endAt = t;

            // (ox, oy) is the drawn origin. It stays at (x, y) until the end.
            float ox = x, oy = y;
            // After the end the origin slides toward the tip.
            if (endAt >= 0)
            {
                // The origin eases toward the frozen tip over 0.22 s, using
                // Interpolation.subMulAdd with the eased factor.
                float e = Dfx.easeOut(Math.min(1, (t - endAt) / 0.22f));
                ox = Interpolation.subMulAdd(hx, x, e, x);
                oy = Interpolation.subMulAdd(hy, y, e, y);
            }
            float fx = hx - ox, fy = hy - oy, len = (float) Math.hypot(fx, fy);
            // A tether shorter than one pixel is not drawn, which also keeps the normalization
            // below from dividing by a near-zero length.
            if (len < 1) return;
            fx /= len;
            fy /= len;
            // Pixels are plotted along the unit direction, stopping 2 pixels short of the tip.
            for (float d = 0; d < len - 2; d++)
            {
                float px = ox + fx * d, py = oy + fy * d;
                // Bead bands repeat every 9 pixels and are 1.5 pixels wide, moving 160 pixels per
                // second. Adding ox - x keeps the beads fixed along the line while the origin
                // retracts, and the double modulo keeps the result non-negative.
                boolean beadBand = ((ox - x + d - 160 * t) % 9 + 9) % 9 < 1.5f;
                // Pixels far from the tip are dimmer: at the tip the alpha is nearly 0.85, and 120
                // or more pixels back it bottoms out at 0.85 * 0.4 = 0.34.
                float seg = (1 - Math.min(0.6f, (len - d) / 200f)) * 0.85f;
                c.plot(px, py, beadBand ? cols[1] : cols[2], seg);
                if (beadBand)
                {
                    c.plot(px - fy, py + fx, cols[2], seg * 0.5f);
                    c.plot(px + fy, py - fx, cols[2], seg * 0.5f);
                }
            }
        }
    }

    /**
     * A short crackle: three jagged branches from the anchor, each four 3-pixel segments, redrawn
     * from hashed angles and fading out over 0.3 s.
     */
    public static class Arc extends Particle
    {
        final int[] cols;
        final int seed;

        public Arc(float t, float x, float y, int[] cols, int seed)
        {
            super(t, 0.3f, x, y);
            this.cols = cols;
            this.seed = seed;
        }

        @Override
        public void draw(PixelCanvas c, float t)
        {
            float lt = t - t0, p = lt / life;
            // jit changes 30 times per second, so the branch shapes re-roll at that rate while
            // staying repeatable for a given seed and time.
            int jit = (int) (lt * 30);
            for (int b = 0; b < 3; b++)
            {
                float cx = x, cy = y;
                // Each branch starts at a hashed angle keyed by seed + b.
                double a = PixelCanvas.hash(seed + b, jit) * Math.PI * 2;
                for (int s = 0; s < 4; s++)
                {
                    // Each segment turns by a hashed amount scaled by 1.6 around zero. The first
                    // segment is pale and the rest use cols[1].
                    a += (PixelCanvas.hash(seed + b * 7 + s, jit) - 0.5f) * 1.6f;
                    float nx = cx + 3 * (float) Math.cos(a), ny = cy + 3 * (float) Math.sin(a);
                    c.line(cx, cy, nx, ny, s == 0 ? 0xFFFAEC : cols[1], 1 - p);
                    cx = nx;
                    cy = ny;
                }
            }
        }
    }
}
