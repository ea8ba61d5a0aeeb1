/*
 * Rasterizes antialiased 2D effect shapes into a packed ARGB int array whose size is the logical
 * area scaled by ppu. Callers set an origin, then draw through public primitives (points, lines,
 * polygons, ellipses, puffs, ribbons, rectangles, sprite masks). These map logical coordinates to
 * pixels with tx/ty and send every primitive pixel write through blend, which composites it and
 * grows a dirty rectangle. clear and boxBlur work only inside that rectangle, so direct writes to
 * px need markDirty. Static easing and envelope helpers shape alpha and size over time, and
 * several primitives reuse instance scratch arrays between calls.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import PathUtils.BufferUtils2;

import com.watabou.noosa.Image;
import com.watabou.utils.PointF;

import java.util.Arrays;

import Easing2.Interpolation;

public class SmoothCanvas {

    /**
     * Row-major pixels at index y * w + x, each packed as alpha in the top byte then red, green
     * and blue; 0 means empty and lets blend take its fast path.
     */
    public final int[] px;

    public SmoothCanvas(int logicalW, int logicalH, float ppu) {
        this.ppu = ppu;
        // Pixel width and height come from Interpolation.scaledSize applied to the logical size
        // and ppu; px is sized from them once and, being final, is never replaced.
        this.w = Interpolation.scaledSize(logicalW, ppu, 2);
        this.h = Interpolation.scaledSize(logicalH, ppu, 2);
        px = new int[w * h];
        // Bounds start inverted, with min past the far edge and max at -1, so the first marked
        // pixel sets both ends; the getters return this inverted pair while nothing has been
        // drawn.
        dirtyMinX = w;
        dirtyMaxX = -1;
        dirtyMinY = h;
        dirtyMaxY = -1;
    }


    // ── 公共工具：插值曲线与裁剪 ─────────────────────────────────────────────
    public static float clamp(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
    /**
     * Quadratic ease-in of the clamped input: 0.5 gives 0.25.
     */
    public static float easeIn(float t) { t = clamp(t); return t * t; }
    public static float easeOut(float t) { t = 1 - clamp(t); return BufferUtils2.subtractProduct(t, t, t, 1); }
    public static float easeOutBack(float t) {
        t = clamp(t) - 1;
        return Interpolation.mulMulAdd(t, 1.55f, t, 2.55f * t * t * t + 1);
    }
    /**
     * Delegates to PixelCanvas.hash; dustBillow scales its results into angles, distances and
     * radii.
     */
    public static float hash(int x, int y) { return PixelCanvas.hash(x, y); }
    public static float smoothstep(float t) {
        t = clamp(t); return Interpolation.smoothPoly(t, 2, 3, t * t);
    }
    public static float smootherstep(float t) {
        t = clamp(t);
        // Quintic curve in Horner form, flat at both ends: t = 0.5 gives ((3 - 15) * 0.5 + 10) *
        // 0.125 = 4 * 0.125 = 0.5.
        return ((6 * t - 15) * t + 10) * (t * t * t);
    }

    // ── 公共工具：包络线 ─────────────────────────────────────────────────────
    public static float lifeEnv(float age, float life, float tPeak) {
        // Returns 0 outside the open interval (0, life) and for non-positive life, so callers may
        // pass any age.
        if (age <= 0 || age >= life || life <= 0) return 0;
        float u = age / life;
        // Both the rise and fall arguments reach 1 exactly at u = tPeak and are clamped beyond it;
        // the 1e-4 floor keeps a tPeak of 0 or 1 from dividing by zero. Only the fall side is
        // raised to the power 1.15.
        float riseU = smoothstep(u / Math.max(1e-4f, tPeak));
        float fallU = smoothstep((1 - u) / Math.max(1e-4f, 1 - tPeak));
        return riseU * (float) Math.pow(fallU, 1.15);
    }
    public static float windowEnv(float age, float start, float end, float enter, float leave) {
        if (age <= start || age >= end) return 0;
        // A non-positive enter or leave skips that fade, so the value jumps straight in or out at
        // start or end.
        float av = enter > 0 ? smoothstep((age - start) / enter) : 1;
        float bv = leave > 0 ? smoothstep((end - age) / leave) : 1;
        return av * bv;
    }
    public static float silkyLife(float age, float life, float tPeak) {
        if (age <= 0 || age >= life || life <= 0) return 0;
        float u = age / life;
        // Example with life 1 and tPeak 0.25 at age 0.125: rise = smootherstep(0.5) = 0.5, the
        // fall argument 0.875 / 0.75 clamps to 1, so the result is 0.5.
        float riseU = smootherstep(u / Math.max(1e-4f, tPeak));
        float fallU = smootherstep((1 - u) / Math.max(1e-4f, 1 - tPeak));
        return riseU * fallU;
    }
    public static float silkyEnv(float age, float start, float end, float enter, float leave) {
        if (age <= start || age >= end) return 0;
        // Example with start 0, end 10, enter 2, leave 4 at age 1: av = smootherstep(0.5) = 0.5,
        // the leave argument 9 / 4 clamps to 1, so the result is 0.5.
        float av = enter > 0 ? smootherstep((age - start) / enter) : 1;
        float bv = leave > 0 ? smootherstep((end - age) / leave) : 1;
        return av * bv;
    }
    // ── 坐标空间 ─────────────────────────────────────────────────────────────
    public float ox, oy;
    public final float ppu;
    public final int w, h;
    /**
     * Example: with ox 10 and ppu 2, lx 13.25 maps to 6.5, the center of pixel column 6.
     */
    private float tx(float lx) { return (lx - ox) * ppu; }
    private float ty(float ly) { return (ly - oy) * ppu; }

    // ── 脏区追踪 ─────────────────────────────────────────────────────────────
    private int dirtyMinX, dirtyMaxX, dirtyMinY, dirtyMaxY;
    private boolean hasContent = false;
    /**
     * Scratch buffer for the horizontal boxBlur pass, created on the first blur and kept while its
     * length matches px.
     */
    private int[] blurTmp;

    public boolean hasContent() { return hasContent; }
    /**
     * Lets code that writes px directly register a pixel so clear and boxBlur include it;
     * coordinates outside the canvas are ignored.
     */
    public void markDirty(int px, int py) {
        if (px < 0 || py < 0 || px >= w || py >= h) return;
        hasContent = true;
        if (px < dirtyMinX) dirtyMinX = px;
        if (px > dirtyMaxX) dirtyMaxX = px;
        if (py < dirtyMinY) dirtyMinY = py;
        if (py > dirtyMaxY) dirtyMaxY = py;
    }
    /**
     * While the canvas is empty each min exceeds its max, so callers must check hasContent or the
     * order before iterating.
     */
    public int getDirtyMinX() { return dirtyMinX; }
    public int getDirtyMaxX() { return dirtyMaxX; }
    public int getDirtyMinY() { return dirtyMinY; }
    public int getDirtyMaxY() { return dirtyMaxY; }

    public void origin(float ox, float oy) {
        this.ox = ox;
        this.oy = oy;
    }

    // ── 清空：仅清脏区所在的行 ───────────────────────────────────────────────
    public void clear() {
        // With nothing drawn the buffer is already zero and the call returns at once.
        if (!hasContent) return;
        int y0 = Math.max(0, dirtyMinY);
        int y1 = Math.min(h, dirtyMaxY + 1);
        // Whole rows are zeroed in one contiguous fill, which covers every marked pixel whatever
        // its column.
        int start = y0 * w, end = y1 * w;
        if (end > start) Arrays.fill(px, start, end, 0);
        hasContent = false;
        dirtyMinX = w; dirtyMaxX = -1; dirtyMinY = h; dirtyMaxY = -1;
    }

    // ── 私有：无符号 0.32 定点倒数表 ────────────────────────────────────────
    private static final long[] RECIP_1020 = new long[1021];
    static {
        // Entry d is floor((2^32 - 1 + d) / d), so (sum * entry) >>> 32 approximates sum / d; e.g.
        // d = 4 gives 2^30, an exact divide by 4. 1020 is the largest weight sum mix3 can form,
        // 255 * (1 + 2 + 1).
        for (int i=1;i<=1020;i++){ long d=i; RECIP_1020[i]=(((1L<<32)-1L)+d)/d; }
    }

    // ── 私有：三点 1-2-1 混合（按 alpha 加权） ─────────────────────────────
    private static int mix3(int a, int b, int c) {
        // Channels are averaged with weights 1, 2, 1 multiplied by each pixel's alpha, so
        // transparent neighbours add no colour.
        int aa=(a>>>24)&0xFF, ba=(b>>>24)&0xFF, ca=(c>>>24)&0xFF;
        int wsum=aa+(ba<<1)+ca;
        // All three alphas zero means a fully transparent result, and the table has no entry for
        // 0.
        if(wsum==0) return 0;
        long r=RECIP_1020[wsum];
        // Output alpha is the 1-2-1 mean of the alphas: opaque a beside transparent b and c gives
        // 255 >>> 2 = 63, while the colour stays a's own.
        int oa=wsum>>>2;
        // The int channel sum times the long reciprocal is computed in long, so it cannot overflow
        // before the 32-bit shift.
        int oc=(int)(((((a>>16)&0xFF)*aa+((((b>>16)&0xFF)*ba)<<1))+((c>>16)&0xFF)*ca)*r>>>32)<<16;
        int og=(int)(((((a>>8)&0xFF)*aa+((((b>>8)&0xFF)*ba)<<1))+((c>>8)&0xFF)*ca)*r>>>32)<<8;
        int ob=(int)((( (a&0xFF)*aa+(((b&0xFF)*ba)<<1))+(c&0xFF)*ca)*r>>>32);
        return (oa<<24)|oc|og|ob;
    }

    // ── 私有：单次混合 ──────────────────────────────────────────────────────
    private void blend(int x, int y, int i, int c, float alpha) {
        // Contributions at or below 0.004, about one 8-bit alpha step, are dropped; alpha above 1
        // is capped.
        if (alpha <= 0.004f) return;
        if (alpha > 1f) alpha = 1f;
        // No bounds check here: callers must pass an in-range x and y with i equal to y * w + x,
        // and the dirty bounds grow to include that pixel.
        hasContent = true;
        if (x < dirtyMinX) dirtyMinX = x;
        if (x > dirtyMaxX) dirtyMaxX = x;
        if (y < dirtyMinY) dirtyMinY = y;
        if (y > dirtyMaxY) dirtyMaxY = y;
        // An empty destination takes the source colour with its alpha directly, skipping the
        // division.
        int dst = px[i]; if (dst == 0) {
            px[i] = (Math.round(alpha * 255f) << 24) | (c & 0xFFFFFF);
            return;
        }
        // Source-over compositing: ia is the destination alpha left showing under the new layer
        // and oa the combined alpha; e.g. alpha 0.5 over an opaque pixel gives ia 0.5 and oa 1.
        // Channels are combined by Interpolation.blendChannel from the weighted parts and 1 / oa.
        float da = ((dst >>> 24) & 0xFF) / 255f, ia = (1 - alpha) * da;
        float oa = alpha + ia;
        if (oa <= 0.001f) return;
        float inv = 1f / oa;
        int r  = Interpolation.blendChannel((dst>>16)&0xFF, ia, ((c>>16)&0xFF)*alpha, inv);
        int g  = Interpolation.blendChannel((dst>>8)&0xFF, ia, ((c>>8)&0xFF)*alpha, inv);
        int b  = Interpolation.blendChannel(dst&0xFF, ia, (c&0xFF)*alpha, inv);
        int a  = Math.round(oa * 255f);
        px[i] = (a << 24) | (r << 16) | (g << 8) | b;
    }

    // ── 核心图元 ────────────────────────────────────────────────────────────

    private void plotPixel(int ix, int iy, int color, float alpha) {
        // Bounds and threshold checks for plot's four taps, which may fall outside the canvas.
        if (ix < 0 || iy < 0 || ix >= w || iy >= h || alpha <= 0.004f) return;
        blend(ix, iy, iy * w + ix, color, alpha);
    }

    public void plot(float lx, float ly, int color, float alpha) {
        if (alpha <= 0.004f) return;
        // Subtracting 0.5 puts pixel centers on whole numbers, so a point at pixel coordinate
        // (3.5, 2.5) lands wholly on pixel (3, 2), and (4.0, 2.5) splits evenly between columns 3
        // and 4.
        float fx = tx(lx) - .5f, fy = ty(ly) - .5f;
        int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
        float tx = fx - x0, ty = fy - y0;
        // Bilinear weights with alpha folded into the x factors; the four taps sum to alpha.
        float wx0 = (1 - tx) * alpha, wy0 = 1 - ty, wx1 = alpha * tx;
        plotPixel(x0,     y0,     color, wx0 * wy0);
        plotPixel(x0 + 1, y0,     color, wy0 * wx1);
        plotPixel(x0,     y0 + 1, color, wx0 * ty);
        plotPixel(x0 + 1, y0 + 1, color, wx1 * ty);
    }

    /**
     * The stroke width parameter w shadows the pixel-width field, so the field is written this.w
     * inside; each pixel's coverage comes from its distance to the segment, giving a round-capped
     * stroke.
     */
    public void line(float ax, float ay, float bx, float by,
                     int color, float alpha, float w) {
        if (alpha <= 0.004f) return;
        float sax = tx(ax), say = ty(ay), sbx = tx(bx), sby = ty(by);
        // Half-width is at least 0.45 px, so hairlines stay visible, and the box is padded by the
        // 1.2 px fringe.
        float half = Math.max(0.45f, w * ppu * 0.5f), aa = 1.2f;
        float pad = aa + half;
        int minX = Math.max(0, (int) Math.floor(Math.min(sax, sbx) - pad));
        int maxX = Math.min(this.w - 1, (int) Math.ceil(Math.max(sax, sbx) + pad));
        int minY = Math.max(0, (int) Math.floor(Math.min(say, sby) - pad));
        int maxY = Math.min(this.h - 1, (int) Math.ceil(Math.max(say, sby) + pad));
        // A segment wholly off the canvas yields an empty box and draws nothing.
        if (minX > maxX || minY > maxY) return;
        float dx = sbx - sax, dy = sby - say, len2 = dx * dx + dy * dy;

        // Thin strokes are dimmed rather than narrowed below the minimum: with ppu 2 and width 0.2
        // the scale is 0.4 / 0.85 ≈ 0.47, giving about 0.66 of alpha; at 0.85 px width or more
        // full alpha is used.
        float coverEdgeScale = Math.min(1f, ppu * w / 0.85f);
        float effectiveAlpha = alpha * (0.35f + 0.65f * coverEdgeScale);
        for (int y = minY; y <= maxY; y++) {
            float py = y + .5f;
            int row = y * this.w;
            for (int x = minX; x <= maxX; x++) {
                float cx = x + .5f;
                double dist;
                // A near-zero-length segment is drawn as a dot around its start.
                if (len2 < 1e-4f) {
                    dist = Math.hypot(cx - sax, py - say);
                } else {
                    // Projection of the pixel center onto the segment, clamped to [0, 1] so ends
                    // are measured to the endpoints.
                    float wAlong = ((py - say) * dy + (cx - sax) * dx) / len2;
                    wAlong = wAlong < 0 ? 0 : (wAlong > 1 ? 1 : wAlong);
                    float nx = sax + dx * wAlong, ny = say + dy * wAlong;
                    dist = Math.hypot(nx - cx, ny - py);
                }
                // Full coverage within half - 0.35 px of the segment, fading to zero at half +
                // 0.65 px; with half 1, distance 0.65 is full and 1.65 is empty.
                float cover = half + .65f - (float) dist;
                if (cover > 0) {
                    if (cover > 1) cover = 1;
                    blend(x, y, row + x, color, effectiveAlpha * cover);
                }
            }
        }
    }

    /**
     * Even-odd scanline fill of a closed polygon whose last vertex joins the first; fewer than
     * three vertices draw nothing.
     */
    public void poly(float[] lx, float[] ly, int n, int color, float alpha) {
        if (alpha <= 0.004f || n < 3) return;
        float[] xs = new float[n], ys = new float[n];
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            xs[i] = tx(lx[i]); ys[i] = ty(ly[i]);
            if (ys[i] < minY) minY = ys[i];
            if (ys[i] > maxY) maxY = ys[i];
        }
        int y0 = Math.max(0, (int) Math.floor(minY)), y1 = Math.min(h - 1, (int) Math.ceil(maxY));
        if (y0 > y1) return;
        // Each row is sampled twice, so each sample blends at half the alpha.
        float cellAlpha = alpha * 0.5f;
        for (int y = y0; y <= y1; y++) {
            int row = y * w;
            // 每行在 1/4 与 3/4 处各扫描一次，覆盖率各占一半
            for (int rep = 0; rep < 2; rep++) {
                float scanY = y + (rep == 0 ? .25f : .75f);
                int count = 0;
                for (int i = 0, prev = n - 1; i < n; prev = i, i++) {
                    float ya = ys[prev], yb = ys[i];
                    // The half-open test counts a vertex lying on the scan line once;
                    // intersections past the 64-slot scanX buffer are dropped.
                    boolean crossing = ((ya <= scanY && yb > scanY) || (yb <= scanY && ya > scanY)) && count < scanX.length;
                    if (!crossing) continue;
                    // t is the fraction along the edge from prev to i where the scan line crosses,
                    // and the crossing x is derived from it.
                    float t = (scanY - ya) / (yb - ya);
                    scanX[count++] = Interpolation.diffMulAdd(xs[i], xs[prev], t, xs[prev]);
                }
                // Insertion sort of the crossings, cheap for the few a row normally has.
                for (int i = 1; i < count; i++) {
                    float val = scanX[i]; int try2 = i - 1;
                    while (try2 >= 0 && scanX[try2] > val) { scanX[try2 + 1] = scanX[try2]; try2--; }
                    scanX[try2 + 1] = val;
                }
                // Pairs of sorted crossings bound the inside spans, giving the even-odd rule; an
                // odd leftover crossing is ignored.
                for (int i = 0; i + 1 < count; i += 2) {
                    float x0 = scanX[i], x1 = scanX[i + 1];
                    if (x1 <= 0 || x0 >= w) continue;
                    int xa = Math.max(0, (int) Math.floor(x0)), xb = Math.min(w - 1, (int) Math.floor(x1));
                    for (int x = xa; x <= xb; x++) {
                        // Coverage is the overlap of the pixel [x, x+1] with the span: span 3.3 to
                        // 5.6 covers pixel 3 by 0.7, pixel 4 by 1 and pixel 5 by 0.6.
                        float cover = Math.min(1f + x, x1) - Math.max((float) x, x0);
                        if (cover > 0.01f) blend(x, y, row + x, color, cellAlpha * cover);
                    }
                }
            }
        }
    }
    /**
     * Shared crossing buffer reused by every poly call instead of being allocated per row.
     */
    private final float[] scanX = new float[64];

    public void ellipseFill(float cx, float cy, float rx, float ry, int color, float alpha) {
        if (alpha <= 0.004f || rx <= 0.02f || ry <= 0.02f) return;
        // Pixel radii are at least 0.45 px and the box is padded 1.5 px for the soft edge.
        float sx = tx(cx), sy = ty(cy), prx = Math.max(0.45f, rx * ppu), pry = Math.max(0.45f, ry * ppu);
        int minX = Math.max(0, (int) Math.floor(sx - prx - 1.5f)), maxX = Math.min(w - 1, (int) Math.ceil(sx + prx + 1.5f));
        int minY = Math.max(0, (int) Math.floor(sy - pry - 1.5f)), maxY = Math.min(h - 1, (int) Math.ceil(sy + pry + 1.5f));
        if (minX > maxX || minY > maxY) return;
        // Distances are normalized so the rim is at 1; aa, the mean pixel radius, is passed with
        // that distance to Interpolation.diffMulAdd to form the edge coverage.
        float ax = 1f / prx, ay = 1f / pry, aa = (prx + pry) * 0.5f;
        for (int y = minY; y <= maxY; y++) {
            float dy = (y + .5f - sy) * ay, dy2 = dy * dy; int row = y * w;
            for (int x = minX; x <= maxX; x++) {
                float dx = (x + .5f - sx) * ax;
                float cover = Interpolation.diffMulAdd(1f, (float) Math.sqrt(dx * dx + dy2), aa, 0.55f);
                if (cover <= 0) continue;
                if (cover > 1) cover = 1;
                blend(x, y, row + x, color, alpha * cover);
            }
        }
    }

    public void ellipseOutline(float cx, float cy, float rx, float ry, int color, float alpha,
                               float width, int segments) {
        // Full turn from 0 to 2π with no rotation.
        ellipseOutline(cx, cy, rx, ry, color, alpha, width, segments, 0f, 6.2831855f, 0f);
    }

    /**
     * Point buffers for the outline, reused across calls; 128 slots allow at most 127 segments.
     */
    private final float[] polyXs = new float[128], polyYs = new float[128];

    public void ellipseOutline(float cx, float cy, float rx, float ry, int color, float alpha, float width, int segments, float a0, float a1, float rot) {
        if (alpha <= 0.004f || (rx <= 0.04f && ry <= 0.04f)) return;
        // Segment count is clamped to 3 through 127 because n + 1 points must fit in the buffers.
        int n = Math.min(segments, polyXs.length - 1); if (n < 3) n = 3;
        float c = (float) Math.cos(rot), s = (float) Math.sin(rot);
        // Angles from a0 to a1 come from Interpolation.stepAngle; each point is scaled by rx and
        // ry, then rotated by rot about the center.
        for(int i=0;i<=n;i++){double an=Interpolation.stepAngle(i,n,a1-a0,a0);float x=(float)Math.cos(an)*rx, y=(float)Math.sin(an)*ry; polyXs[i]=cx+x*c-y*s; polyYs[i]=cy+x*s+y*c;}
        polyline(polyXs, polyYs, n+1, color, alpha, width);
    }

    public void polyline(float[] lx, float[] ly, int n, int color, float alpha, float width) {
        // Each segment is drawn as its own line, so pixels at the joints are blended by both
        // neighbouring segments.
        if (alpha <= 0.004f || n < 2) return;
        for (int i = 0; i < n - 1; i++) {
            line(lx[i], ly[i], lx[i + 1], ly[i + 1], color, alpha, width);
        }
    }

    // ── 组合图元 ────────────────────────────────────────────────────────────

    public void crescentArc(float cx, float cy, float rx, float ry, float a0, float a1, float width, int color, float alpha,
                            int segments, float peak, float rot) {
        // Spans under 0.02 radians are skipped as too short to show.
        if (alpha <= 0.004f) return; float span = a1 - a0; if (Math.abs(span) < 0.02f) return;
        int n = Math.min(segments, 48);
        // The closed outline holds the outer edge forward in slots 0..n and the inner edge
        // backward, so poly traces out along one side and back along the other.
        int count = (n + 1) * 2;
        float[] xs = new float[count], ys = new float[count];
        float c = (float) Math.cos(rot), s = (float) Math.sin(rot);
        for (int i = 0; i <= n; i++) {
            float t = (float) i / n, an = span * t + a0;
            double shape;
            // Thickness rises as sin^1.4 to full width at t = peak, then falls as cos^0.7,
            // reaching 0 at both tips.
            if (t < peak) {
                shape = Math.pow(Math.sin((double) (t / peak) * Math.PI * 0.5), 1.4);
            } else {
                shape = Math.pow(Math.cos((double) ((t - peak) / (1f - peak)) * Math.PI * 0.5), 0.7);
            }
            float thick = (float) shape * width;
            float ca = (float) Math.cos(an), sa = (float) Math.sin(an);
            // 外缘向外偏 35%，内缘向内偏 65%
            float outer = 0.35f * thick;
            float ox0 = (rx + outer) * ca, oy0 = (ry + outer) * sa;
            float inner = thick * 0.65f;
            float ix0 = (rx - inner) * ca, iy0 = (ry - inner) * sa;
            xs[i] = ox0 * c + cx - oy0 * s;
            ys[i] = oy0 * c + (ox0 * s + cy);
            // j mirrors i from the end of the arrays so the inner edge runs in reverse.
            int j = count - 1 - i;
            xs[j] = ix0 * c + cx - iy0 * s;
            ys[j] = iy0 * c + (ix0 * s + cy);
        }
        poly(xs, ys, count, color, alpha);
    }

    public void starFlare(float cx, float cy, float rx, float ry, int color, float alpha, float ang, float sp) {
        if (alpha <= 0.004f || (rx < 0.1f && ry < 0.1f)) return;
        // Four-point ray buffers reused for both rays; poly copies vertices into its own pixel
        // arrays before drawing.
        float c = (float) Math.cos(ang), s = (float) Math.sin(ang), txs[] = new float[4], tys[] = new float[4];
        if (rx >= 0.1f) {
            // First ray: a rhombus reaching rx along angle ang and sp across it.
            txs[0] = cx - rx * c; tys[0] = cy - rx * s; txs[1] = cx + sp * s; tys[1] = cy - sp * c;
            txs[2] = cx + rx * c; tys[2] = cy + rx * s; txs[3] = cx - sp * s; tys[3] = cy + sp * c;
            poly(txs, tys, 4, color, alpha);
        }
        if (ry >= 0.1f) {
            // Second ray at right angles, reaching ry; a ray whose radius is under 0.1 is skipped.
            txs[0] = cx + ry * s; tys[0] = cy - ry * c; txs[1] = cx + sp * c; tys[1] = cy + sp * s;
            txs[2] = cx - ry * s; tys[2] = cy + ry * c; txs[3] = cx - sp * c; tys[3] = cy - sp * s;
            poly(txs, tys, 4, color, alpha);
        }
    }

    public void dashedEllipse(float cx, float cy, float rx, float ry, int color, float alpha, float th, int parts, float duty, float off) {
        if (alpha <= 0.004f) return;
        // Each of parts dashes owns an equal slice of the full turn and fills duty of it: parts 8
        // with duty 0.5 gives slices of about 0.785 rad and dashes of about 0.393 rad.
        float gap = (float) (6.283185307179586 / parts);
        for (int i = 0; i < parts; i++) {
            float a = off + i * gap;
            // Each dash is a short arc of 4 segments, starting at off plus its slice offset.
            ellipseOutline(cx, cy, rx, ry, color, alpha, th, 4, a, a + gap * duty, 0);
        }
    }

    public void diamond(float cx, float cy, float rx, float ry, float ang, int color, float alpha) {
        if (alpha <= 0.004f || rx < 0.08f) return; float c = (float) Math.cos(ang), s = (float) Math.sin(ang);
        // Rhombus with half-diagonal rx along ang and ry across it, filled by poly.
        poly(new float[]{cx - rx * c, cx + ry * s, cx + rx * c, cx - ry * s}, new float[]{cy - rx * s, cy - ry * c, cy + rx * s, cy + ry * c}, 4, color, alpha);
    }

    public void softPuff(float cx, float cy, float rx, float ry, int color, float alpha) {
        if (alpha <= 0.004f || rx <= 0.2f || ry <= 0.2f) return;
        // Unlike ellipseFill there is no minimum pixel radius and no padding, since the falloff is
        // already zero at the rim.
        float sx = tx(cx), sy = ty(cy), prx = rx * ppu, pry = ry * ppu;
        int minX = Math.max(0, (int) Math.floor(sx - prx)), maxX = Math.min(w - 1, (int) Math.ceil(sx + prx));
        int minY = Math.max(0, (int) Math.floor(sy - pry)), maxY = Math.min(h - 1, (int) Math.ceil(sy + pry));
        if (minX > maxX || minY > maxY) return;
        float ix = 1f / prx, iy = 1f / pry;
        for (int y = minY; y <= maxY; y++) {
            // Whole rows outside the ellipse are skipped before the column loop.
            float yy = (y + .5f - sy) * iy, z = yy * yy; if (z >= 1f) continue; int row = y * w;
            for (int x = minX; x <= maxX; x++) {
                float xx = (x + .5f - sx) * ix, r2 = xx * xx + z;
                if (r2 >= 1f) continue;
                // Alpha falls as (1 - r²)², full at the center and zero at the rim; r² = 0.5 gives
                // a quarter of alpha.
                float f = 1f - r2; blend(x, y, row + x, color, alpha * f * f);
            }
        }
    }

    public void dustBillow(float x, float y, float r, int dark, int light, int dust, int sand, float alpha, int seed) {
        if (alpha <= 0.003f || r <= 0.3f) return;
        // Dark base puff shifted right and down, drawn first so the lighter puffs composite over
        // it.
        softPuff(x + .45f, y + .26f * r, 1.12f * r, .80f * r, dark, alpha * .66f);
        for (int i = 0; i < 4; i++) {
            // Four puffs placed by hash(seed, k + 1..3): angle, a distance of 0.18 to 0.56 r and a
            // radius of 0.58 to 0.92 r, given hash values in [0, 1); the first two use light and
            // the rest dust then sand.
            int k = i * 3; float an = hash(seed, k + 1) * 6.2831855f, dist = (.18f + .38f * hash(seed, k + 2)) * r, pr = (.58f + .34f * hash(seed, k + 3)) * r;
            softPuff(x + (float) Math.cos(an) * dist, Interpolation.mulMulAdd((float) Math.sin(an), dist, 0.78f, y), pr, pr * .82f, i < 2 ? light : (i == 2 ? dust : sand), alpha * (i < 2 ? .70f : .52f));
        }
        for (int i = 0; i < 5; i++) {
            // seed + 77 draws a separate set of hash values, so the specks do not line up with the
            // puffs.
            int s = seed + 77, k = i * 3; float an = hash(s, k + 1) * 6.2831855f, dist = (.20f + .85f * hash(s, k + 2)) * r;
            float cx = x + (float) Math.cos(an) * dist, cy = Interpolation.mulMulAdd((float) Math.sin(an), dist, 0.82f, y);
            float rr = .22f + .22f * hash(s, k + 3);
            // Five small specks of radius 0.22 to 0.44; the first uses a fixed colour, then they
            // alternate dust and sand.
            ellipseFill(cx, cy, rr, rr, i == 0 ? 0xECEEF4 : (i % 2 == 0 ? dust : sand), alpha * 0.86f);
        }
    }

    /**
     * w here is the streak width, not the pixel-width field; a kite tapers from a point at a to
     * full width at b.
     */
    public void taperedStreak(float ax, float ay, float bx, float by, int color, float alpha, float w) {
        if (alpha <= 0.004f) return;
        float dx = bx - ax, dy = by - ay, len = (float) Math.hypot(dx, dy);
        // A streak shorter than 0.12 units becomes a round dot of radius 0.55 w at b.
        if (len < 0.12f) {
            ellipseFill(bx, by, w * .55f, w * .55f, color, alpha);
            return;
        }
        float ux = dx / len, uy = dy / len, hw = .5f * w, nx = -uy * hw, ny = ux * hw;
        // Vertices: the tail a, both sides of b offset by half-width along the normal, and a nose
        // ahead of b whose x is bx + ux * hw * 1.35.
        poly(new float[]{ax, bx + nx, ny * 1.35f + bx, bx - nx}, new float[]{ay, by + ny, Interpolation.mulMulAdd(uy, hw, 1.35f, by), by - ny}, 4, color, alpha);
    }

    /**
     * Ribbon centerline and width buffers reused by taperedArc, allowing at most 127 segments.
     */
    private final float[] ribbonXs = new float[128], ribbonYs = new float[128], ribbonWs = new float[128];
    public void taperedArc(float cx, float cy, float rx, float ry, float a0, float a1, float width, int color, float alpha, int segments) {
        if (alpha <= 0.004f) return; float span = a1 - a0; if (Math.abs(span) < 0.02f) return;
        int n = Math.min(segments, ribbonXs.length - 1);
        for (int i = 0; i <= n; i++) {
            float t = (float) i / n, an = a0 + span * t; ribbonXs[i] = cx + (float) Math.cos(an) * rx; ribbonYs[i] = cy + (float) Math.sin(an) * ry;
            // Width follows sin(πt)^1.25: zero at both ends and full width at t = 0.5.
            ribbonWs[i] = width * (float) Math.pow(Math.sin(Math.PI * t), 1.25);
        }
        taperedRibbon(ribbonXs, ribbonYs, ribbonWs, n + 1, color, alpha);
    }

    public void taperedRibbon(float[] lx, float[] ly, float[] wv, int n, int color, float alpha) {
        if (alpha <= 0.004f || n < 2) return;
        // Each ribbon is allocated a 2n-point outline for poly.
        float[] rx = new float[n * 2], ry = new float[n * 2];
        for (int i = 0; i < n; i++) {
            float dx, dy;
            // The tangent is one-sided at the ends and a central difference inside, which smooths
            // the offset at interior points.
            if (i == 0) {
                dx = lx[1] - lx[0];
                dy = ly[1] - ly[0];
            } else if (i == n - 1) {
                dx = lx[i] - lx[i - 1];
                dy = ly[i] - ly[i - 1];
            } else {
                dx = lx[i + 1] - lx[i - 1];
                dy = ly[i + 1] - ly[i - 1];
            }
            // The 1e-4 floor stops a repeated point from dividing by zero; the offset is the unit
            // normal times half the local width.
            float l = (float) Math.max(1e-4, Math.hypot(dx, dy)), hw = wv[i] * .5f, nxo = -dy / l * hw, nyo = dx / l * hw;
            // The left side fills the outline forward and the right side backward, giving one
            // closed loop.
            rx[i] = lx[i] + nxo; ry[i] = ly[i] + nyo; rx[n * 2 - 1 - i] = lx[i] - nxo; ry[n * 2 - 1 - i] = ly[i] - nyo;
        }
        poly(rx, ry, n * 2, color, alpha);
    }

    public void fillRect(float x0, float y0, float x1, float y1, int color, float alpha) {
        if (alpha <= 0.004f) return;
        // Edges are rounded to whole pixels with the far edge exclusive, so this fill is
        // hard-edged and not antialiased.
        int minX = Math.max(0, Math.round(tx(x0)));
        int maxX = Math.min(w, Math.round(tx(x1)));
        int minY = Math.max(0, Math.round(ty(y0)));
        int maxY = Math.min(h, Math.round(ty(y1)));
        // 宽或高不足一像素时，退化为中心处的一列/一行
        if (maxX <= minX) {
            minX = Math.round(tx((x1 + x0) * 0.5f) - 0.5f);
            if (minX < 0 || minX >= w) return;
            maxX = minX + 1;
        }
        if (maxY <= minY) {
            minY = Math.round(ty((y0 + y1) * 0.5f) - 0.5f);
            if (minY < 0 || minY >= h) return;
            maxY = minY + 1;
        }
        for (int y = minY; y < maxY; y++) {
            int row = y * w;
            for (int x = minX; x < maxX; x++) {
                blend(x, y, row + x, color, alpha);
            }
        }
    }

    /**
     * Each pass runs a separable 1-2-1 mix3 filter, horizontal into blurTmp and then vertical back
     * into px, so radius passes spread colour up to radius pixels.
     */
    public void boxBlur(int radius) {
        if (radius <= 0 || !hasContent) return;
        int x0 = dirtyMinX, x1 = dirtyMaxX, y0 = dirtyMinY, y1 = dirtyMaxY;
        if (x1 < x0 || y1 < y0) return;
        if (blurTmp == null || blurTmp.length != px.length) blurTmp = new int[px.length];
        // The work area is the dirty rectangle grown by radius and clamped to the canvas; pixels
        // outside it are neither read nor changed.
        int ax0 = Math.max(0, x0 - radius), ax1 = Math.min(w - 1, x1 + radius);
        int ay0 = Math.max(0, y0 - radius), ay1 = Math.min(h - 1, y1 + radius);
        for (int pass = 0; pass < radius; pass++) {
            for (int y = ay0; y <= ay1; y++) {
                int yw = y * w;
                for (int x = ax0; x <= ax1; x++) {
                    // Neighbours beyond the work area count as transparent, so edges of the area
                    // fade out.
                    int pl = x > ax0 ? px[yw + x - 1] : 0;
                    int pm = px[yw + x];
                    int pr = x < ax1 ? px[yw + x + 1] : 0;
                    // Three empty inputs give an empty output without calling mix3.
                    blurTmp[yw + x] = (pl | pm | pr) == 0 ? 0 : mix3(pl, pm, pr);
                }
            }
            for (int y = ay0; y <= ay1; y++) {
                int yw = y * w;
                int ubase = y > ay0 ? (y - 1) * w : -1;
                int dbase = y < ay1 ? (y + 1) * w : -1;
                for (int x = ax0; x <= ax1; x++) {
                    int pu = ubase >= 0 ? blurTmp[ubase + x] : 0;
                    int pm = blurTmp[yw + x];
                    int pd = dbase >= 0 ? blurTmp[dbase + x] : 0;
                    px[yw + x] = (pu | pm | pd) == 0 ? 0 : mix3(pu, pm, pd);
                }
            }
        }
        // The dirty bounds grow to the blurred area so clear later covers the spread colour.
        dirtyMinX = ax0; dirtyMaxX = ax1; dirtyMinY = ay0; dirtyMaxY = ay1;
    }

    public void fillSpriteMask(SpriteMask mask, Image src, int color, float alpha, float dx, float dy) {
        if (mask == null || src == null || alpha <= 0.004f) return;
        float absSx = Math.abs(src.scale.x), absSy = Math.abs(src.scale.y);
        if (absSx <= 0.01f || absSy <= 0.01f) return;
        PointF origin = src.origin;
        PointF scale = src.scale;
        // Top-left corner of the image after scaling about its origin, plus the dx, dy offset.
        float x = src.x + (1 - scale.x) * origin.x + dx;
        float y = src.y + (1 - scale.y) * origin.y + dy;
        // Absolute scales are passed, so the mask is always sampled unmirrored.
        fillSpriteMaskAt(mask, x, y, absSx, absSy, color, alpha);
    }

    public void fillSpriteMaskAt(SpriteMask mask, float x, float y, float sx, float sy, int color, float alpha) {
        if (mask == null || alpha <= 0.004f || sx <= 0.01f || sy <= 0.01f) return;
        // Far corner of the scaled mask; the pixel range below treats it as exclusive.
        float rx = x + mask.w * sx, ry = y + mask.h * sy;
        int minX = Math.max(0, (int) Math.floor(tx(x)));
        int maxX = Math.min(w - 1, (int) Math.ceil(tx(rx)) - 1);
        int minY = Math.max(0, (int) Math.floor(ty(y)));
        int maxY = Math.min(h - 1, (int) Math.ceil(ty(ry)) - 1);
        if (minX > maxX || minY > maxY) return;
        for (int py = minY; py <= maxY; py++) {
            // Each pixel center is mapped back to logical space, then to a mask row by dividing by
            // the scale.
            float lyPos = oy + (py + .5f) / ppu;
            int row = (int) ((lyPos - y) / sy);
            if (row < 0 || row >= mask.h) continue;
            int yw = py * w;
            // The loop variable px shadows the pixel array field; blend still writes the field.
            for (int px = minX; px <= maxX; px++) {
                float lxPos = ox + (px + .5f) / ppu;
                int col = (int) ((lxPos - x) / sx);
                // The mask is read row-major at row * mask.w + col; only solid cells are blended,
                // at full alpha with no antialiasing.
                if (col < 0 || col >= mask.w || !mask.solid[row * mask.w + col]) continue;
                blend(px, py, yw + px, color, alpha);
            }
        }
    }
}
