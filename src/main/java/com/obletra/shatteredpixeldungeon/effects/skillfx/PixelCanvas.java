/*
 * Keeps a w*h array of packed ARGB pixels and composites single points into it with
 * non-premultiplied "over" blending. Plots pass through plot, which subtracts the floored origin,
 * scales alpha by gAlpha, and drops plots that are out of bounds or nearly transparent. line is
 * built from repeated plots, and the static clamp, ease and hash helpers touch no pixels.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import PathUtils.BufferUtils2;

import java.util.Arrays;

/** Tiny software raster target (ARGB8888, own buffer, alpha-composited plots). */
public class PixelCanvas {

    public final int w, h;
    public final int[] px;
    public float ox, oy;
    public float gAlpha = 1f;   // global multiplier applied to plot()

    public PixelCanvas(int w, int h) {
        this.w = w;
        this.h = h;
        this.px = new int[w * h];
    }

    public static float clamp(float x) {
        if (x < 0f) {
            x = 0f;
        } else if (x > 1f) {
            x = 1f;
        }
        return x;
    }

    public static float easeIn(float t) {
        float c = clamp(t);
        return c * c;
    }

    public static float easeOut(float t) {
        float k = 1f - clamp(t);
        return BufferUtils2.easeCurve(k, k, k, 1f);
    }

    public void clear() {
        Arrays.fill(px, 0);
    }

    public void origin(float sx, float sy) {
        ox = (float) Math.floor(sx);
        oy = (float) Math.floor(sy);
    }

    public void plot(float sx, float sy, int color) {
        plot(sx, sy, color, 1f);
    }

    public void plot(float sx, float sy, int color, float alpha) {
        alpha *= gAlpha;
        // Alpha at or below 0.004 (about 1/255) changes nothing visible, and the negated test also
        // rejects NaN.
        if (!(alpha > 0.004f)) {
            return;
        }
        int x = Math.round(sx - ox);
        int y = Math.round(sy - oy);
        if (x < 0 || y < 0 || x >= w || y >= h) {
            return;
        }
        // The cap matters because gAlpha or the caller's alpha can exceed 1, which would otherwise
        // overshoot the blend weights.
        over(y * w + x, color, Math.min(1f, alpha));
    }

    public void line(float x0, float y0, float x1, float y1, int color, float alpha) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        // One step per pixel along the longer axis, at least one, with both ends included; (0,0)
        // to (3,1) gives n=3 and four plots at t=0, 1/3, 2/3 and 1.
        int n = Math.max(1, Math.round(Math.max(Math.abs(dx), Math.abs(dy))));
        for (int i = 0; i <= n; i++) {
            float t = i / (float) n;
            plot(x0 + dx * t, y0 + dy * t, color, alpha);
        }
    }

    public static float hash(int x, int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        // Only the low 24 bits are kept, so the result lies in [0,1).
        return (h & 0xFFFFFF) / 16777216f;
    }

    private void over(int idx, int color, float a) {
        int d = px[idx];
        float da = ((d >>> 24) & 0xFF) / 255f;
        // The resulting alpha is oa; each channel is weighted by its coverage and divided by oa.
        // Over an empty pixel (da=0), oa equals a and the colour is copied unchanged.
        float oa = a + da * (1f - a);
        if (oa <= 0f) {
            return;
        }
        int r = Math.round((((color >> 16) & 0xFF) * a + ((d >> 16) & 0xFF) * ((1f - a) * da)) / oa);
        int g = Math.round((((color >> 8) & 0xFF) * a + ((d >> 8) & 0xFF) * ((1f - a) * da)) / oa);
        int b = Math.round(((color & 0xFF) * a + (d & 0xFF) * ((1f - a) * da)) / oa);
        int ai = Math.round(oa * 255f);
        px[idx] = (ai << 24) | (r << 16) | (g << 8) | b;
    }
}
