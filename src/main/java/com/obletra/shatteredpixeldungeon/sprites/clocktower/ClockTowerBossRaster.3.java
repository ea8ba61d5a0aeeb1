package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import Easing2.FloatBlend;
import PathUtils.BufferUtils2;
import motion.PageDrift;

public class ClockTowerBossRaster {

    /**
     * Both layers are 368 x 352 pixels (368 * 352 = 129536), covering screen rows 96 to 447. A
     * pixel sits at index (y - 96) * 368 + x.
     */
    public final int[] groundPx = new int[129536];
    public final int[] overPx = new int[129536];

    public static final class BookPageSpec {
        float ang, dist, life, delay, fall, swirl, hw, hh, bend, zOrd;
        float rx0, ry0, rz0, wrx, wry, wrz;
        int tier;
        boolean spread;

        public BookPageSpec(int index) {
            this();
        }

        private BookPageSpec() {}
    }

    private final BookPageSpec[] pageSwarm;
    /**
     * Indexed like the pixel layers. Lighting and aura only touch pixels whose flag here is true.
     */
    private final boolean[] solidBridgeMask = new boolean[129536];
    private final float[] chainEdgeLR = new float[2];
    /**
     * Holds the blade outline: 2 * n + 2 vertices, 30 for n = 14. Any n above 31 would overflow
     * these arrays.
     */
    private final float[] polyX = new float[64], polyY = new float[64];

    /* === page torrent === */

    public void draw3dBookPageTorrent(float originX, float originY, float t) {
        // The whole effect lasts 2.35 time units. Outside that window nothing is drawn.
        if (t < 0f || t > 2.35f) return;
        // The radial arm flash only plays during the first 0.36. Its glow fades as k goes to 1 and
        // is skipped once its alpha falls to 14 or less.
        if (t < 0.36f) {
            float k = t / 0.36f, breath = 1f - smootherstep(k), push = easeOutExpo(k);
            float[][] arms = {{-0.92f,14,52},{-0.54f,16,68},{-0.2f,18,78},{0.08f,18,82},{0.36f,16,72},{0.68f,14,58},{0.96f,12,44}};
            for (float[] a : arms) {
                float r0 = lerp(a[1], a[2] * 0.45f, k), r1 = lerp(a[1] + 18f, a[2], push);
                float ca = (float) Math.cos(a[0]), sa = (float) Math.sin(a[0]);
                float cx = originX + 6, cy = originY + 4, wa = 1.25f, wr = 0.92f;
                float s0x = FloatBlend.scaledAdd(ca, r0, wa, cx), s0y = FloatBlend.scaledAdd(sa, r0, wr, cy);
                float s1x = FloatBlend.scaledAdd(ca, r1, wa, cx), s1y = FloatBlend.scaledAdd(sa, r1, wr, cy);
                int glow = Math.round(210f * breath);
                if (glow > 14) drawThickLine(overPx, s0x, s0y, s1x, s1y, rgba(238, 244, 255, glow), Math.abs(a[0]) < 0.4f ? 2 : 1);
            }
        }
        for (BookPageSpec p : pageSwarm) {
            // Each page's life and start delay are stretched by 1.35 and 1.25.
            float life = p.life * 1.35f, age = t - p.delay * 1.25f;
            if (age < 0 || age > life) continue;
            // kk eases the outward distance toward p.dist. At age 0.5 it is about 0.88, so pages
            // cover most of their travel early.
            float k = age / life, kk = 1f - (float) Math.exp(-age * 4.2f);
            float ang = p.ang, cx = originX + 6, cy = originY + 4;
            float R = p.dist * kk, wa = 1.24f, wr = 0.92f;
            float sx = FloatBlend.scaledAdd((float) Math.cos(ang), R, wa, cx);
            float sy = FloatBlend.scaledAdd((float) Math.sin(ang), R, wr, cy);
            float swing = p.swirl * (float) Math.sin(age * 3.6f + p.rx0) * (float) Math.pow(k, 1.15f);
            sx = BufferUtils2.scaledSubtract((float) Math.sin(ang), swing, 0.45f, sx);
            sy = FloatBlend.scaledAdd((float) Math.cos(ang), swing, 0.45f, sy);
            sy += p.fall * 1.25f * (float) Math.pow(k, 1.6f);
            float pop = smootherstep(age / 0.10f);
            // The fade-out starts at k = 0.62 and spans 0.38, so it ends exactly at the end of
            // life.
            float fade = pop * (1f - smootherstep((k - 0.62f) / 0.38f));
            float scl = lerp(0.55f, 1f, smootherstep(age / 0.10f));
            float unf = FloatBlend.rampScale(k, 0.3f, 0.95f, age);
            float srx = p.rx0 + p.wrx * unf, sry = p.ry0 + p.wry * unf, srz = p.rz0 + p.wrz * unf;
            float bend = FloatBlend.biasScale((float) Math.sin(age * 5.8f + p.ry0), 0.35f, 0.75f, p.bend);
            draw3dWhiteBookPage(sx, sy, p.hw * scl, p.hh * scl, bend * scl, srx, sry, srz, fade, p.spread, p.tier >= 1);
        }
    }

    /* === 3D paper page === */

    public void draw3dWhiteBookPage(float x, float y, float w, float h, float tilt, float wx, float wy, float wz, float a, boolean spread, boolean flagged) {
        draw3dWhiteBookPageTo(overPx, x, y, w, h, tilt, wx, wy, wz, a, spread, flagged);
    }

    /* === shadows === */

    public void drawAct1NaturalShadows(float cx, float alpha) {
        if (alpha <= 0.01f) return;
        drawOneAct1Shadow(cx, -1, alpha);
        drawOneAct1Shadow(cx,  1, alpha);
    }

    /* === page tide === */

    public void drawCombatPageTide(int prevCell, int curCell, float t, boolean flagged) {
        if (t < 0 || t >= 1.1f) return;
        // Cells are indexed on a 23-wide grid of 16-pixel tiles (23 * 16 = 368). A cell of 0 or
        // below counts as absent. Row 16 is then the base row, and -999 puts the centre far enough
        // away that no push applies.
        int baseRow = prevCell > 0 ? prevCell / 23 : 16;
        float pcx = prevCell > 0 ? (prevCell % 23 + 0.5f) * 16 : -999;
        float pcy = prevCell > 0 ? (prevCell / 23 + 0.5f) * 16 : -999;
        float ccx = curCell > 0 ? (curCell % 23 + 0.5f) * 16 : -999;
        float ccy = curCell > 0 ? (curCell / 23 + 0.5f) * 16 : -999;
        for (int i = 0; i < 32; i++) {
            float ph = t - (i % 10) * 0.022f;
            if (ph < 0 || ph > 0.72f) continue;
            float startY = FloatBlend.cellOffset(baseRow - 1 + i % 3, 0.5f, 16f, i * 7 % 11 - 5f);
            float cy = startY + (float) Math.sin(ph * 9.5f + i) * 2f;
            bridgeEdgesPx(cy, chainEdgeLR);
            float cx = chainEdgeLR[0] + 2 + (i % 4) * 3.5f;
            float endX = chainEdgeLR[1] + 16;
            float px2 = PageDrift.driftX(i % 5, 16f, 196f, ph, cx);
            // Pages that have drifted past the right bridge edge plus 16 pixels are skipped.
            if (px2 > endX) continue;
            float nx = px2, ny = cy;
            float th = 3.6f + (i % 3) * 0.5f, tv = 2.8f + (i & 1) * 0.5f;
            boolean tilt = i % 5 == 0;
            float tilt2 = 1.5f;
            // push pages away from the previous and current cells
            float dPr = (float) Math.hypot(nx - pcx, ny - pcy);
            // A page closer than 13.5 pixels to a cell centre is pushed vertically away from it,
            // by 1.2 times the shortfall.
            if (dPr < 13.5f) ny += (13.5f - dPr) * (ny >= pcy ? 1.2f : -1.2f);
            float dCu = (float) Math.hypot(nx - ccx, ny - ccy);
            if (dCu < 13.5f) ny += (13.5f - dCu) * (ny >= ccy ? 1.2f : -1.2f);
            float seal = smoothstep(ph / 0.07f);
            float edgeFade = seal * (1f - smootherstep((nx - (chainEdgeLR[1] - 4f)) / 20f));
            if (flagged) drawInked3dBookPage(nx, ny, th, tv, tilt2, 9f * ph + i, i * 0.7f + -ph * 11f, 0.1f, edgeFade, 0.92f);
            else draw3dWhiteBookPage(nx, ny, th, tv, tilt2, 8f * ph + i, i * 0.7f + -ph * 10f, 0.1f, edgeFade, tilt, false);
        }
    }

    /* === directional lighting === */

    public void drawDirectionalBridgeLight(float srcX, float srcY, int r, int g, int b, float strength, float reach) {
        if (strength <= 0.02f) return;
        // The loop bounds are clamped to the pixel layer's extent, so reach never indexes outside
        // the buffers.
        int minY = Math.max(96, (int) (srcY - reach)), maxY = Math.min(447, (int) (srcY + reach));
        int minX = Math.max(0, (int) (srcX - reach)), maxX = Math.min(367, (int) (srcX + reach));
        float rInv = 1f / reach;
        for (int y = minY; y <= maxY; y++) {
            int base = (y - 96) * 368;
            for (int x = minX; x <= maxX; x++)
                if (!solidBridgeMask[base + x]) continue;
            else {
                float dx = x - srcX, d = (float) Math.hypot(dx, y - srcY) * rInv;
                if (d >= 1f) continue;
                float ftall = 1f - d;
                // Falloff is quadratic. At half reach with strength 1, alpha = 0.25 * 72 = 18.
                // Alpha is capped at 96, and values of 4 or below are not drawn.
                int alpha = Math.min(96, Math.round(ftall * ftall * strength * 72f));
                if (alpha > 4) blendPx(groundPx, x, y, rgba(r, g, b, alpha));
            }
        }
    }

    /* === bridge tricks === */

    public void drawBindingFoldBlade(float cx, float y0, float y1, float t, int dir) {
        if (t <= 0 || t >= 1f) return;
        // Fade-out runs from t = 0.28 to t = 1. Once the fill alpha is 14 or less, nothing is
        // drawn.
        float life = 1f - smootherstep((t - 0.28f) / 0.72f);
        int fill = Math.round(248f * life), edge = Math.round(210f * life);
        if (fill <= 14) return;
        float reach = easeOutExpo(clamp(t / 0.52f, 0f, 1f));
        // The tail end "start" trails the tip "reach", so the blade extends first and then
        // retracts, up to 62% of its length.
        float start = smootherstep(clamp((t - 0.24f) / 0.76f, 0f, 1f)) * 0.62f;
        int n = 14;
        for (int i = 0; i <= n; i++) {
            float u = (float) i / n, yv = lerp(start, reach, u), y = lerp(y0, y1, yv);
            float cur = (float) Math.sin(u * Math.PI) * 1.8f * (float) Math.sin(t * 6f + (dir * 1.7f + yv * 10.5f));
            float rn = 0.45f + u * 0.75f;
            float sway = FloatBlend.rampScale(t, 0.25f, 1f, rn * (float) Math.pow(Math.sin(u * Math.PI), 0.68) * 4.6f);
            // The left edge fills indices 0..n top to bottom. The right edge fills 2n+1..n+1 in
            // mirror order, so the vertices trace one closed outline.
            polyX[i] = cx + cur - sway; polyY[i] = y;
            polyX[2 * n + 1 - i] = cx + cur; polyY[2 * n + 1 - i] = y;
        }
        fillPoly(overPx, polyX, polyY, 2 * n + 2, rgba(244, 249, 255, fill), rgba(0x26, 0x30, 0x48, edge));
        float lx0 = cx, ly0 = y0, rx0 = cx, ry0 = y0;
        // This second pass rebuilds the outline with the sway on the other side and draws the
        // spine lines. Rim lines are only added while t < 0.72.
        for (int i = 0; i <= n; i++) {
            float u = (float) i / n, yv = lerp(start, reach, u), y = lerp(y0, y1, yv);
            float cur = (float) Math.sin(u * Math.PI) * 1.8f * (float) Math.sin(t * 6f + (dir * 1.7f + yv * 10.5f));
            float rn = 0.45f + u * 0.75f;
            float sway = FloatBlend.rampScale(t, 0.25f, 1f, rn * (float) Math.pow(Math.sin(u * Math.PI), 0.68) * 4.6f);
            polyY[i] = y; polyX[i] = cx + cur;
            polyX[2 * n + 1 - i] = cx + cur + sway; polyY[2 * n + 1 - i] = y;
            if (i > 0) {
                drawThickLine(overPx, lx0, ly0, cx + cur, y, rgba(0xff, 0xff, 0xff, fill), 1);
                if (t < 0.72f) { float rim = (float) Math.sin(yv * 18f + dir) * 5.2f * (float) Math.sin(u * Math.PI);
                    drawThickLine(overPx, rx0, ry0, cx + rim, y, BufferUtils2.rgbaAlphaProduct(life, 175f, 214, 236, 255), 1); rx0 = cx + rim; ry0 = y; }
            } else { rx0 = cx; ry0 = y; }
            lx0 = cx + cur; ly0 = y;
        }
        fillPoly(overPx, polyX, polyY, 2 * n + 2, rgba(0xb0, 0xca, 0xee, edge), rgba(0x26, 0x30, 0x48, edge));
    }

    /* === snap animation === */

    public void drawBrokenChainTail(float x, float y, int dir, float streak, float t) {
        int n = 7;
        // As "out" approaches 1, the horizontal offset against dir shrinks to zero and the tail
        // stretches downward from 5 to 28 pixels.
        float out = easeOutExpo(clamp(streak / 0.65f, 0f, 1f));
        for (int i = 0; i < n; i++) {
            float a = i / (float) n, b = (i + 1) / (float) n;
            float wob = 5.2f * t;
            float s0 = FloatBlend.scaledAdd(a * 13.0f, -dir, 1f - out, FloatBlend.scaledAdd(a, 3.2f, (float) Math.sin(wob - a * 2.8f), x));
            float s1 = 13.0f * b * -dir * (1f - out) + FloatBlend.scaledAdd(b, 3.2f, (float) Math.sin(wob - 2.8f * b), x);
            float sy0 = y + a * (5f + 23f * out), sy1 = y + b * (5f + 23f * out);
            // The minimum length avoids dividing by zero when two consecutive points coincide.
            float dx = s1 - s0, dy = sy1 - sy0, len = Math.max(0.001f, (float) Math.hypot(dx, dy));
            drawForgedLink(false, (s0 + s1) * 0.5f, (sy0 + sy1) * 0.5f, dx / len, dy / len, i, dir < 0 ? 0xe8 : 0xff, dir < 0 ? 0xf2 : 0xba, dir < 0 ? 0xff : 0x52, 0.72f, 1, 0.12f + (1f - out) * 0.25f, 0.98f);
        }
    }

    /* === chain === */

    public void drawChainRowTelegraph(int row, float t, float alpha, boolean intense) {
        // Only rows 6 to 27 can carry a telegraph.
        if (alpha <= 0.02f || row < 6 || row >= 28) return;
        float pulse = 0.8f + (float) Math.sin(t * (intense ? 22f : 10f)) * 0.2f;
        float cy = (row + 0.5f) * 16;
        bridgeEdgesPx(cy, chainEdgeLR);
        float left = chainEdgeLR[0], right = chainEdgeLR[1];
        // The pulse swings between 0.6 and 1.0. The final alpha is capped at 245.
        int fill = Math.min(245, Math.round(alpha * (intense ? 230f : 155f) * pulse));
        fillRect(groundPx, left + 2, row * 16 + 2, right - 3, (row + 1) * 16 - 3, BufferUtils2.rgbaAlphaScaled(fill, 0.34f, 0xe0, 0xe8, 0xf8));
        drawThickLine(groundPx, left, cy, right, cy, rgba(0xff, 0xfa, 0xe8, fill), intense ? 3 : 2);
        if (intense) for (float ex : new float[]{left + 2, right - 2}) {
            drawThickLine(overPx, ex - 4, cy - 4, ex + 4, cy + 4, rgba(0xff, 0xf0, 0xc6, fill), 1);
            drawThickLine(overPx, ex - 4, cy + 4, ex + 4, cy - 4, rgba(0xff, 0xf0, 0xc6, fill), 1);
        }
    }

    /* === drift paper === */

    public void drawDriftPaperTile(int col, int row, float t, float alpha) {
        if (alpha <= 0.03f || row < 6 || row >= 28) return;
        float cx = (col + 0.5f) * 16, cy = (row + 0.5f) * 16;
        float sway = (float) Math.sin(1.3f * row + (col * 0.9f + 6.8f * t));
        int fill = Math.min(145, Math.round(alpha * 112f));
        // The offset term cycles through 0 to 4 pixels, shifting the streaks with row and time.
        drawThickLine(groundPx, cx - 6 + ((row * 7 + t * 16) % 10) * 0.4f, cy - 4, cx - 1 + ((row * 7 + t * 16) % 10) * 0.4f, cy - 4, rgba(0xd4, 0xea, 0xff, fill), 1);
        drawThickLine(groundPx, cx - 4 + ((row * 7 + t * 16) % 10) * 0.4f, cy + 4, cx + 2 + ((row * 7 + t * 16) % 10) * 0.4f, cy + 4, BufferUtils2.rgbaAlphaScaled(fill, 0.85f, 0xd4, 0xea, 0xff), 1);
        draw3dWhiteBookPageTo(groundPx, cx - 2.2f, cy - 1.2f + sway * 0.5f, 3.6f, 2.7f, 1, 0.14f * sway + 0.45f, sway * 0.12f + -0.28f, -0.22f, alpha * 0.92f, false, true);
        draw3dWhiteBookPageTo(groundPx, cx + 2.4f, cy + 1.8f - sway * 0.4f, 3.2f, 2.4f, -0.9f, 0.35f - sway * 0.12f, 0.22f - sway * 0.1f, 0.18f, alpha * 0.88f, false, false);
    }

    /* === boss aura === */

    public void drawBossGroundAura(float srcX, float srcY, int r, int g, int b, float t, float alpha) {
        if (alpha <= 0.03f) return;
        float pulse = 0.85f + (float) Math.sin(t * 4.2f) * 0.15f;
        int rx = 11;
        float ry = 6.5f;
        for (int y = Math.max(96, (int) (srcY - ry - 2)); y <= Math.min(447, (int) (srcY + ry + 2)); y++) {
            int base = (y - 96) * 368;
            for (int x = Math.max(0, (int) (srcX - rx - 2)); x <= Math.min(367, (int) (srcX + rx + 2)); x++)
                if (!solidBridgeMask[base + x]) continue;
            else {
                float dx = (x - srcX) / rx, dy = (y - srcY) / ry;
                float d = (float) Math.hypot(dx, dy);
                if (d >= 1f) continue;
                // Inside 62% of the ellipse is a dark core that is strongest at the centre.
                // Outside it, the tinted ring uses sin((d - 0.55) / 0.45 * pi). That gives about
                // 0.47 at d = 0.62, a peak near d = 0.775, and 0 at the rim.
                if (d < 0.62f) {
                    int f = Math.min(120, Math.round((float) Math.pow(1f - d / 0.62f, 1.3) * 95f * alpha));
                    if (f > 3) blendPx(groundPx, x, y, rgba(10, 12, 20, f));
                } else {
                    double ring = Math.sin((d - 0.55f) / 0.45f * Math.PI);
                    int f = Math.min(76, Math.round((float) ring * 54f * alpha * pulse));
                    if (f > 3) blendPx(groundPx, x, y, rgba(r, g, b, f));
                }
            }
        }
    }
}
