/*
 * Rasterizes a murky water overlay on the CPU. From per-tile murkiness and water flags, render
 * builds three tile fields: chamfer depth inward from the murk's edge, coverage, and fade. It
 * samples them with smooth interpolation at noise-warped positions and writes dithered, animated
 * brown pixels into px, 16 per tile side. Each render first clears what the previous call drew,
 * then reports the union of that old rectangle and the new one through the dirty fields, so a
 * caller can upload just that region.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import app.util.random.LevelEffectCallback;

import java.util.Arrays;

/**
 * CPU rasterizer for the murky water overlay.
 * Works on tile-resolution fields (row-major, y*w+x) and writes RGBA pixels, 16 per tile side.
 */
public final class MurkyWaterRaster {

    public final int w, h;
    public final int[] px;

    /** Dirty pixel rect */
    public int dirtyX0, dirtyY0, dirtyX1, dirtyY1;
    /**
     * Bounds of the pixels written by the last render, maximum exclusive, or all zero when it drew
     * nothing; the next render clears exactly this rectangle before drawing.
     */
    private int px0, py0, px1, py1;

    /**
     * Per-tile fields rebuilt by render around the murk: eff is coverage, fade is 1 minus
     * strength, and depth is chamfer distance from the murk's edge.
     */
    private final float[] eff;
    private final float[] fade;
    private final float[] depth;

    private final float[] scratch;

    public MurkyWaterRaster(int tilesWide, int tilesHigh) {
        w = tilesWide;
        h = tilesHigh;
        px = new int[w * 16 * h * 16];
        int n = w * h;
        eff = new float[n];
        fade = new float[n];
        depth = new float[n];
        scratch = new float[n];
    }

    public int width() { return w * 16; }

    public int height() { return h * 16; }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }

    private double at(float[] m, int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= w || ty >= h) {
            // outside the level the fade field reads as fully faded, everything else as zero
            return (m == fade) ? 1.0 : 0.0;
        }
        return m[ty * w + tx];
    }

    /**
     * Depth lookup for the chamfer passes; tiles outside the level read as depth 0, so the border
     * counts like clear water and an edge tile gets depth at most 1.
     */
    private float dep(int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= w || ty >= h) return 0f;
        return depth[ty * w + tx];
    }

    /**
     * Strengths that decay toward zero stop counting as murky once they reach 0.001, before they
     * hit exactly zero.
     */
    private static boolean murky(int idx, float[] strength, boolean[] water) {
        return water[idx] && strength[idx] > 0.001f;
    }

    // 4x4 ordered dither matrix
    static final int[] BAYER4 = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    private void clearRect(int x0, int y0, int x1, int y1) {
        if (x1 <= x0 || y1 <= y0) return;
        int rowPx = w * 16;
        for (int py = y0; py < y1; py++) Arrays.fill(px, py * rowPx + x0, py * rowPx + x1, 0);
    }

    /**
     * Sets the dirty rectangle to the bounding union of a and b, ignoring an empty one; if both
     * are empty it becomes the zero rectangle, which upload treats as nothing to send.
     */
    private void setDirty(int ax0, int ay0, int ax1, int ay1, int bx0, int by0, int bx1, int by1) {
        boolean a = ax1 > ax0 && ay1 > ay0;
        boolean b = bx1 > bx0 && by1 > by0;
        if (!a && !b) {
            dirtyX0 = 0;
            dirtyX1 = 0;
            dirtyY0 = 0;
            dirtyY1 = 0;
        } else if (!a) {
            dirtyX0 = bx0;
            dirtyY0 = by0;
            dirtyX1 = bx1;
            dirtyY1 = by1;
        } else if (!b) {
            dirtyX0 = ax0;
            dirtyY0 = ay0;
            dirtyX1 = ax1;
            dirtyY1 = ay1;
        } else {
            dirtyX0 = Math.min(ax0, bx0);
            dirtyY0 = Math.min(ay0, by0);
            dirtyX1 = Math.max(ax1, bx1);
            dirtyY1 = Math.max(ay1, by1);
        }
    }

    /**
     * Deterministic value in [0, 1) for a lattice point: coordinates and salt are mixed by
     * multiply and xor, kept to 31 bits, scrambled by two multiply-add rounds with an xor shift,
     * then divided by 2^31. Different salts give independent noise layers.
     */
    public static double hash(int x, int y, int salt) {
        long n = (x * 73856093L) ^ (y * 19349663L) ^ (salt * 83492791L);
        n = (n & 0x7fffffffL);
        n = (n * 1103515245L + 12345L) & 0x7fffffffL;
        n = ((n ^ (n >>> 13)) * 1103515245L + 12345L) & 0x7fffffffL;
        return n / 2147483648.0;
    }

    /**
     * Value noise with cells cx by cy pixels: finds the cell holding the point, eases the
     * fractions with smoothstep 3f²-2f³, and blends the four hashed corners, giving a smooth
     * result in [0, 1).
     */
    public static double vn2(double x, double y, double cx, double cy, int salt) {
        double x0 = x / cx, y0 = y / cy;
        int xi = (int) Math.floor(x0), yi = (int) Math.floor(y0);
        double fx = x0 - xi, fy = y0 - yi;
        double u = fx * fx * (3 - 2 * fx), v = fy * fy * (3 - 2 * fy);
        double n00 = hash(xi, yi, salt);
        double n10 = hash(xi + 1, yi, salt);
        double n01 = hash(xi, yi + 1, salt);
        double n11 = hash(xi + 1, yi + 1, salt);
        return (1 - v) * ((1 - u) * n00 + u * n10) + v * ((1 - u) * n01 + u * n11);
    }

    public static double vn(double x, double y, double cell, int salt) {
        return vn2(x, y, cell, cell, salt);
    }

    /**
     * Blob level to murkiness: 0 or less gives 0, exactly 1 gives 0.45, 2 or more gives 1.
     */
    public static float strengthOf(int level) {
        return level <= 0 ? 0f : (level == 1 ? 0.45f : 1.0f);
    }

    /**
     * Samples a tile field at a pixel position with smoothstep blending between tile centres; the
     * -0.5 shifts to centres, so x = 8 lands on tile 0 and x = 16 gives fx = 0.5, weighting tiles
     * 0 and 1 equally.
     */
    public double field(float[] m, double x, double y) {
        double tx = x / 16.0 - 0.5, ty = y / 16.0 - 0.5;
        int x0 = (int) Math.floor(tx), y0 = (int) Math.floor(ty);
        double fx = tx - x0, fy = ty - y0;
        double sx = fx * fx * (3 - 2 * fx), sy = fy * fy * (3 - 2 * fy);
        double v00 = at(m, x0, y0), v10 = at(m, x0 + 1, y0);
        double v01 = at(m, x0, y0 + 1), v11 = at(m, x0 + 1, y0 + 1);
        return (1 - sy) * ((1 - sx) * v00 + sx * v10) + sy * ((1 - sx) * v01 + sx * v11);
    }

    /**
     * Render the murky water surface onto px, clearing the previously drawn region first.
     *
     * @param t  time in seconds
     * @param strength murkiness per tile, 0..1
     * @param water water flag per tile
     * @param mask optional per-pixel mask; null falls back to the tile water flags
     * @return true when any pixel was drawn
     */
    public boolean render(double t, float[] strength, boolean[] water, boolean[] mask) {
        int IW = w * 16;

        // Wiping the old drawing first means stale pixels never survive, even when the murk
        // shrinks or vanishes.
        clearRect(px0, py0, px1, py1);
        // Bounding box of murky tiles; maxx stays -1 when there is none, including when strength
        // or water is null.
        int minx = w, miny = h, maxx = -1, maxy = -1;
        if (strength != null && water != null) {
            for (int ty = 0; ty < h; ty++)
                for (int tx = 0; tx < w; tx++) {
                    int i = ty * w + tx;
                    if (water[i] && strength[i] > 0.001f) {
                        if (tx < minx) minx = tx;
                        if (tx > maxx) maxx = tx;
                        if (ty < miny) miny = ty;
                        if (ty > maxy) maxy = ty;
                    }
                }
        }
        // The old drawn rectangle is kept for the dirty union, then reset so it stays zero if this
        // call draws nothing.
        int bx0 = px0, by0 = py0, bx1 = px1, by1 = py1;
        px0 = 0;
        px1 = 0;
        py0 = 0;
        py1 = 0;
        // With no murk, only the just-cleared rectangle is reported dirty so the caller can upload
        // the blank pixels.
        if (maxx < 0) {
            setDirty(bx0, by0, bx1, by1, 0, 0, 0, 0);
            return false;
        }
        // Drawing covers the murk's box plus one tile, where warped samples can still find
        // coverage; fields are built one tile wider again because field() blends each sample with
        // the next tile over.
        int x0 = Math.max(0, minx - 1), y0 = Math.max(0, miny - 1), x1 = Math.min(w - 1, maxx + 1), y1 = Math.min(h - 1, maxy + 1);
        int dx0 = Math.max(0, x0 - 1), dy0 = Math.max(0, y0 - 1), dx1 = Math.min(w - 1, x1 + 1), dy1 = Math.min(h - 1, y1 + 1);

        // ── Depth: chamfer distance of murky tiles to non-murky ones (1 straight, 1.4 diagonal) ──
        for (int ty = dy0; ty <= dy1; ty++)
            for (int tx = dx0; tx <= dx1; tx++) {
                int i = ty * w + tx;
                // Seeds: murky tiles start effectively infinite, clear water at 0 and land at 1,
                // so murk beside clear water ends at depth 1 and murk beside land at depth 2.
                depth[i] = murky(i, strength, water) ? 10000f : (water[i] ? 0f : 1f);
            }
        // forward pass
        for (int ty = dy0; ty <= dy1; ty++)
            for (int tx = dx0; tx <= dx1; tx++) {
                int i = ty * w + tx;
                if (!murky(i, strength, water)) continue;
                // The forward pass pulls distances from the left, upper and both upper diagonals
                // in scan order; the backward pass repeats from the opposite side, and together
                // they propagate distances across the whole window.
                float d = Math.min(10000f, dep(tx - 1, ty) + 1);
                d = Math.min(d, dep(tx, ty - 1) + 1);
                d = Math.min(d, dep(tx - 1, ty - 1) + 1.4f);
                d = Math.min(d, dep(tx + 1, ty - 1) + 1.4f);
                depth[i] = d;
            }
        // backward pass
        float maxDepth = 0;
        for (int ty = dy1; ty >= dy0; ty--)
            for (int tx = dx1; tx >= dx0; tx--) {
                int i = ty * w + tx;
                if (!murky(i, strength, water)) continue;
                float d = depth[i];
                d = Math.min(d, dep(tx + 1, ty) + 1);
                d = Math.min(d, dep(tx, ty + 1) + 1);
                d = Math.min(d, dep(tx + 1, ty + 1) + 1.4f);
                d = Math.min(d, dep(tx - 1, ty + 1) + 1.4f);
                depth[i] = d;
                if (d > maxDepth) maxDepth = d;
            }

        // Coverage (eff) and fade per tile. Murky tiles are covered; non-water tiles orthogonally
        // next to murky water are covered too. Fade takes the least faded murky neighbour.
        for (int ty = dy0; ty <= dy1; ty++)
            for (int tx = dx0; tx <= dx1; tx++) {
                int i = ty * w + tx;
                if (murky(i, strength, water)) {
                    eff[i] = 1f;
                    fade[i] = 1f - clamp01(strength[i]);
                } else {
                    boolean isWater = water[i];
                    float cover = 0f;
                    float fd = 1f;
                    for (int oy = -1; oy <= 1; oy++)
                        for (int ox = -1; ox <= 1; ox++) {
                            int nx = tx + ox, ny = ty + oy;
                            if (ox == 0 && oy == 0) continue;
                            if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                            int ni = ny * w + nx;
                            if (murky(ni, strength, water)) {
                                fd = Math.min(fd, 1f - clamp01(strength[ni]));
                                // Only land sharing an edge with murk gets coverage, so the warped
                                // surface can spill onto the bank; clear water beside murk stays
                                // uncovered but takes the least faded neighbour's fade.
                                if (!isWater && (ox == 0 || oy == 0)) cover = 1f;
                            }
                        }
                    eff[i] = cover;
                    fade[i] = fd;
                }
            }

        // fadeReach is in pixels: maxDepth 2 gives 32 + 20 = 52, so a fully faded tile lowers
        // shore by 52 * 0.09 = 4.68.
        double fadeReach = maxDepth * 16.0f + 12.0 + 8.0;

        // rotation of the colour noise frame
        double ca = Math.cos(0.35), sa = Math.sin(0.35);

        double dwx = t * 2.2, dwy = t * 1.3;
        double cwx = t * -1.6, cwy = t * 2.4;
        double edge = t * 3.0;
        int minPx = IW, maxPx = -1, minPy = height(), maxPy = -1;
        for (int ty = y0; ty < y1 + 1; ty++) {
            for (int tx = x0; tx < x1 + 1; tx++) {
                for (int y = ty * 16; y < (ty + 1) * 16; y++) {
                    int rowPx = y * IW;
                    for (int x = tx * 16; x < (tx + 1) * 16; x++) {
                        int ipr = rowPx + x;
                        // Pixels are drawn only where the per-pixel mask allows, or without one
                        // the tile's water flag; the mask is indexed per pixel.
                        boolean keep = mask != null ? mask[ipr] : water[ty * w + tx];
                        if (!keep) {
                            continue;
                        }

                        // domain warp from a coarse and a fine drifting noise
                        double pxD = x, pyD = y;
                        double wx1 = pxD + dwx, wy1 = pyD + dwy;
                        // A coarse layer of up to ±6.5 pixels plus a fine one of up to ±2 moves
                        // each sample at most 8.5 pixels; separate salts keep the axes
                        // independent.
                        double dx = ((vn(wx1, wy1, 13.0, 11) - 0.5) * 2 * 6.5) + ((vn(pxD + cwx, pyD + cwy, 4.0, 13) - 0.5) * 2 * 2.0);
                        double dy = ((vn(wx1, wy1, 13.0, 12) - 0.5) * 2 * 6.5) + ((vn(pxD + cwx, pyD + cwy, 4.0, 14) - 0.5) * 2 * 2.0);
                        double sxD = pxD + 0.5 + dx, syD = pyD + 0.5 + dy;

                        double e = field(eff, sxD, syD);
                        if (e <= 0.02) continue;

                        // noisy shoreline cutoff from depth and fade
                        double dpx = field(depth, sxD, syD) * 16 - 8 + 12;
                        // Shore combines a noise-dependent linearMap term on depth in pixels
                        // (depth 1 gives 20) with a penalty of fade times fadeReach, scaled by
                        // 0.09 around 0.5; higher fade lowers the cap on e.
                        double shore = (LevelEffectCallback.linearMap(vn(wx1, pyD - dwy, 11.0, 18), 0.5, 12.0, dpx) - field(fade, sxD, syD) * fadeReach) * 0.09 + 0.5;
                        e = Math.min(e, shore);
                        if (e <= 0.02) continue;

                        // ordered dither against a drifting noise threshold
                        double veil = 0.5 + ((vn(pxD + cwx * 0.5, pyD + cwy * 0.5, 6.0, 15) - 0.5) * 2 * 0.12);
                        // The Bayer offset spans about ±0.14: cell 0 gives (0.5/16 - 0.5) * 0.3 ≈
                        // -0.14 and cell 15 gives +0.14; with e equal to veil, only the eight
                        // cells valued 8 or more pass.
                        double bayerThr = ((BAYER4[(y & 3) * 4 + (x & 3)] + 0.5) / 16.0 - 0.5) * 0.30;
                        if (e + bayerThr <= veil) continue;

                        // edgeIn rises from 0 at the dithered edge to 1 where e exceeds veil by
                        // 0.35; it drives alpha and the highlight choice.
                        double edgeIn = Math.min(1.0, Math.max(0.0, (e - veil) / 0.35));

                        // colour from warped noise in a rotated frame plus a finer layer
                        double wx = dx * 1.6 + pxD, wy = dy * 1.6 + pyD;
                        // Colour noise in a frame rotated 0.35 radians with 14 by 5 pixel cells
                        // gives elongated streaks; weights 0.7 and 0.3 keep warp within [0, 1).
                        double warp = vn2(wx * ca + wy * sa - edge, wx * -sa + wy * ca, 14.0, 5.0, 16) * 0.7;
                        double water_sheen = vn2(pxD - dwx, pyD - dwy, 5.0, 5.0, 17);
                        warp += water_sheen * 0.3;
                        int m;
                        if (edgeIn < 0.3 && warp > 0.6) {
                            m = 0x7B6443; // highlight near the edge
                        } else if (warp < 0.42) {
                            m = 0x36291A;
                        } else if (warp < 0.68) {
                            m = 0x4B3921;
                        } else {
                            m = 0x5E4A2B;
                        }
                        // Alpha steps with edgeIn in four bands: edgeIn 0.6 gives min(3, 2) * 20 =
                        // 40, so alpha 150; regular colours span 110 to 170 and the highlight 120
                        // to 180.
                        int shade = Math.min(3, (int) (edgeIn * 4)) * 60 / 3;
                        int al = shade + 110;
                        if (m == 0x7B6443) {
                            al = Math.min(255, shade + 120);
                        }

                        px[ipr] = (m << 8) | al;
                        if (x < minPx) minPx = x;
                        if (x > maxPx) maxPx = x;
                        if (y < minPy) minPy = y;
                        if (y > maxPy) maxPy = y;
                    }
                }
            }
        }
        // Bounds are stored only when a pixel was written; otherwise they stay zero, and the dirty
        // union still covers the cleared area.
        if (maxPx >= 0) {
            this.px0 = minPx;
            this.py0 = minPy;
            this.px1 = maxPx + 1;
            this.py1 = maxPy + 1;
        }
        setDirty(bx0, by0, bx1, by1, this.px0, this.py0, this.px1, this.py1);
        return maxPx >= 0;
    }

}
