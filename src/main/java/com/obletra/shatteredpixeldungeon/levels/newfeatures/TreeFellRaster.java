/*
 * Builds and animates a falling-tree effect on the CPU, writing RGBA pixels straight into the
 * 96×64 buffer px. init composites shadow, highlight and rim layers into one 32×32 sprite and
 * finds its lowest solid row. It then either keeps the sprite whole (bush mode) or splits it at a
 * cut row into an upper part and a stump, painting bevel colours along the cut. render(t) clears
 * px and, for time t, draws a shadow ellipse, the stump and the upper part by inverse-mapped
 * rotation with a dithered dissolve, returning false once totalDuration has passed. init must run
 * before render, because render reads the sprites, yBot and cutY that init sets.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import java.util.Arrays;

import Easing2.Interpolation;
import app.util.random.LevelEffectCallback;

/**
 * CPU 倒木：直接写 96×64 渲染缓冲区 px[]。
 * dissolve 用解析式判断，零额外缓冲区。
 */
public final class TreeFellRaster {

    /**
     * Row-major, 96 wide and 64 tall, one int per pixel with red in the top byte and alpha in the
     * low byte; cleared by both init and render. The 32×32 sprite's column 16 lands on buffer
     * column 48 and its rows are shifted down 16, leaving room to fall either way.
     */
    public final int[] px = new int[96 * 64];

    /**
     * Composited sprite; upperSrc and stumpSrc receive its pixels above and at-or-below cutY,
     * except in bush mode, where all of it goes to upperSrc and stumpSrc stays empty.
     */
    private final int[] baseSrc    = new int[32 * 32];
    private final int[] upperSrc   = new int[32 * 32];
    private final int[] stumpSrc   = new int[32 * 32];

    private int   fallDir = 1;
    private int   treeWidthTiles = 1;
    /**
     * yBot is the lowest sprite row with alpha above 20 and cutY the row where the trunk splits;
     * both are overwritten by init.
     */
    private int   yBot = 31, cutY = 27;
    private boolean bushMode = false;

    /**
     * 4×4 ordered-dither thresholds 0..15, read at index (y&3)*4 + (x&3).
     */
    private static final int[] BAYER4 = {
            0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5
    };

    public void init(int[] flatHighlight, TreeType type, int treeWidthTiles,
                     int treeTopDir, int[] shadowCpu, int[] rimCpu,
                     float shade, float wR, float wG, float wB) {
        // Any negative treeTopDir falls left; zero or positive falls right.
        this.fallDir = (treeTopDir < 0) ? -1 : 1;
        this.treeWidthTiles = Math.max(1, treeWidthTiles);
        java.util.Arrays.fill(baseSrc, 0);
        java.util.Arrays.fill(upperSrc, 0);
        java.util.Arrays.fill(stumpSrc, 0);
        java.util.Arrays.fill(px, 0);

        // Shadow and rim are skipped entirely when shade is at or below 0.01, while the highlight
        // is always used; null or short arrays leave those indices transparent.
        boolean hasShade = shade > 0.01f;
        for (int i = 0; i < 32 * 32; i++) {
            int code = 0;
            if (hasShade && shadowCpu != null && i < shadowCpu.length) {
                int a = shadowCpu[i] & 0xFF;
                // Keeps the shadow's RGB and scales its alpha by shade*0.95: alpha 200 at shade
                // 0.5 gives round(95) = 95.
                if (a > 0) code = (shadowCpu[i] & 0xFFFFFF00) | Math.min(255, Math.round(a * shade * 0.95f));
            }
            int highlight = (flatHighlight != null && i < flatHighlight.length) ? flatHighlight[i] : 0;
            if ((highlight & 0xFF) > 0) code = blendOverRGBA(code, highlight);
            if (hasShade && rimCpu != null && i < rimCpu.length) {
                int rim = rimCpu[i];
                int da = rim & 0xFF;
                if (da > 0) code = addRimRGBA(code, rim, da, shade, wR, wG, wB);
            }
            baseSrc[i] = code;
        }

        // Scans upward for the first row holding a pixel with alpha above 20; an empty sprite
        // leaves rowBot at 31.
        int rowBot = 31;
        outer:
        for (int y = 31; y >= 0; y--) {
            for (int x = 0; x < 32; x++) {
                if ((baseSrc[y * 32 + x] & 0xFF) > 20) { rowBot = y; break outer; }
            }
        }

        // With a null type, a sprite whose row four above the bottom spans more than 18 opaque
        // columns is treated as a bush.
        this.bushMode = type == TreeType.STRAWBERRY_BUSH
                || type == TreeType.PINEAPPLE_PLANT
                || (type == null && tallBushHighlight(rowBot));

        if (bushMode) {
            this.yBot = rowBot;
            this.cutY = rowBot;
            System.arraycopy(baseSrc, 0, upperSrc, 0, 32 * 32);
            return;
        }

        this.yBot = rowBot;
        // Cut four rows above the base but never above row 8: rowBot 31 gives 27, rowBot 10 gives
        // 8.
        this.cutY = Math.max(8, rowBot - 4);

        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++) {
                int c = baseSrc[y * 32 + x];
                if ((c & 0xFF) == 0) continue;
                if (y < cutY) upperSrc[y * 32 + x] = c;
                else           stumpSrc[y * 32 + x] = c;
            }
        // Bevels the upper part's bottom row and the stump's top row so a cut face shows on each
        // side of the split.
        paintCutBevel(upperSrc, cutY - 1, false);
        paintCutBevel(stumpSrc, cutY, true);
    }

    public boolean isBushMode() {
        return bushMode;
    }

    public int yBot() {
        return yBot;
    }

    public int cutY() {
        return cutY;
    }

    /**
     * renderTrunkTree and renderBush hard-code these same times as literals, so the getters and
     * those thresholds have to change together.
     */
    public float phase1End() {
        return bushMode ? 0.14f : 0.14f;
    }

    public float impactTime() {
        return bushMode ? 0.44f : 0.58f;
    }

    public float totalDuration() {
        return bushMode ? 0.88f : 1.22f;
    }

    /**
     * Once t reaches totalDuration, px stays cleared and false is returned; negative t is clamped
     * to 0.
     */
    public boolean render(float t) {
        java.util.Arrays.fill(px, 0);
        if (t < 0f) t = 0f;
        if (t >= totalDuration()) return false;
        if (bushMode) renderBush(t);
        else renderTrunkTree(t);
        return true;
    }

    private void renderTrunkTree(float t) {
        int midX = 16;
        // Half-width of the stump shadow ellipse, wider for trees more than one tile wide.
        float stumpOx  = treeWidthTiles > 1 ? 13f : 10f;
        float stumpOy  = 3.8f;
        // Sprite row yBot maps to buffer row yBot+16 because sprites sit 16 rows down in px.
        int   stumpPy  = yBot + 16;

        if (t < 0.58f) {
            // Zero through the chop phase, then ((t-0.14)/0.44)^2.15, reaching 1 at t = 0.58, so
            // the shadow widens by up to 4.5 px as the tree goes down.
            float stumpSl = t < 0.14f ? 0f : (float) Math.pow((t - 0.14f) / 0.44f, 2.15);
            float sx = Interpolation.directedOffset(fallDir, 16f, stumpSl, 48f);
            float sy = stumpPy - 2f, sw = stumpOx + stumpSl * 4.5f;
            drawEllipseShadow(sx, sy, sw, stumpOy, 110);
        } else {
            // After impact the shadow fades over t 0.82..1.22: at t = 1.02, fadeP is 0.5 and alpha
            // round(55) = 55.
            float fadeP = Math.max(0f, (t - 0.82f) / 0.40000004f);
            int a = Math.round(110 * (1f - fadeP));
            drawEllipseShadow(fallDir * 16f + 48f, stumpPy - 2f, stumpOx + 4.5f, stumpOy, a);
        }

        if (t < 0.58f) {
            // Until impact the stump is copied unrotated at (32,16), which puts sprite column 16
            // on column 48, the same spot the upper part's pivot maps to.
            blitDirect(stumpSrc, 32, 16);
        } else if (t < 0.82f) {
            float iP   = (t - 0.58f) / 0.24000001f;
            int   ft   = (int)(t * 60f);
            // During the first half of impact, frames with an even 60-per-second count shift the
            // stump one pixel right, giving a shake.
            float jolt = iP < 0.5f && (ft & 1) == 0 ? 1f : 0f;
            // The stump shrinks vertically toward its base, bottoming out at 45% height, while
            // dissolving with iP as the threshold.
            float sA   = Math.max(0.45f, 1f - iP * 0.55f);
            rasterTransform(stumpSrc, midX, yBot,
                    jolt + 48f, stumpPy, 0f, 1f, sA, 1f, iP);
        }

        if (t < 0.14f) {
            float p = t / 0.14f;
            // Chop: a back-swing to -2.5° over the first 35% of the phase, then a lean growing to
            // 7.5° at p = 1.
            float a = p < 0.35f
                    ? -2.5f * (float)Math.sin(Math.PI * (p / 0.35f))
                    :  7.5f * (float)Math.pow((p - 0.35f) / 0.65f, 1.4);
            rasterTransform(upperSrc, midX, cutY, 48f, cutY + 16, fallDir * a, 1f, 1f, 1f, -1f);
            // The slash mark shows for the first half of the chop, on buffer row cutY+15, one row
            // above the cut.
            if (t < 0.07f) drawSlashLine(43, cutY + 15, 10);
        } else if (t < 0.58f) {
            // As the angle grows, the pivot drifts up to 2.5 px toward the fall and 1.5 px down,
            // and the width (sx) narrows by up to 20% with sin of the angle.
            float p = (float)Math.pow((t - 0.14f) / 0.44f, 2.2);
            float angle = Interpolation.tipAngle(p, 82.5f, 7.5f, fallDir);
            float fa = (float)Math.abs(Math.toRadians(angle));
            float torsoPullX = fallDir * 2.5f * (float)Math.sin(fa);
            float torsoPivotY = cutY + 16 + 1.5f * (float)Math.pow(p, 0.85);
            float torsoSquash = 1f - (float)Math.sin(fa) * 0.2f;
            rasterTransform(upperSrc, midX, cutY, 48f + torsoPullX, torsoPivotY,
                    angle, torsoSquash, 1f, 1f, -1f);
        } else if (t < 0.82f) {
            float p = (t - 0.58f) / 0.24000001f;
            float angle = fallDir * 90f, sy = 1f;
            // Impact: the first 28% squashes height by up to 18% (deepest at p = 0.14), 28%..68%
            // applies a rebound angle, and the rest lies flat at ±90°.
            if (p < 0.28f) {
                sy = 1f - (float)Math.sin(Math.PI * (p / 0.28f)) * 0.18f;
            } else if (p < 0.68f) {
                angle = Interpolation.scaledFalloff((float)Math.sin(Math.PI * ((p - 0.28f) / 0.40f)),
                        5.5f, 90f, fallDir);
            }
            float prx = fallDir * 2.5f * 1f;
            float pry = cutY + 16 + 1.5f * 1f;
            rasterTransform(upperSrc, midX, cutY, 48f + prx, pry, angle, 0.8f, 1f, sy, -1f);
        } else {
            float prx = fallDir * 2.5f * 1f;
            float pry = cutY + 16 + 1.5f * 1f;
            rasterTransform(upperSrc, midX, cutY, 48f + prx, pry,
                    fallDir * 90f, 0.8f, 1f, 1f, (t - 0.82f) / 0.40000004f);
        }
    }

    private void renderBush(float t) {
        int midX = 16;
        int baseY = yBot;
        // Bush pivot: sprite row yBot maps to buffer row yBot+16, matching the trunk layout.
        int tipTop = yBot + 16;

        if (t < 0.14f) {
            float p = t / 0.14f;
            float tipAngle = Interpolation.scaledFalloff(p, 0.3f, 1f, 5f * (float) Math.sin(Math.PI * p * 4f));
            float squash = 1f - 0.08f * Math.abs((float) Math.sin(Math.PI * p * 3f));
            drawEllipseShadow(48f, tipTop - 1f, 13f, 3.5f, 110);
            rasterTransform(upperSrc, midX, baseY, 48f, tipTop, tipAngle, 1f, 1f, squash, -1f);
            // Slash mark during the first half of the shake, 14 px long starting at column 41.
            if (t < 0.07f) drawSlashLine(41, yBot + 11, 14);
        } else if (t < 0.44f) {
            float p = (t - 0.14f) / 0.30f;
            float tipFall = Interpolation.scaledFalloff(p, 2f, 3f, p * p);
            float radius = 13f + tipFall * 2.5f;
            float tipPx = Interpolation.directedOffset(fallDir, 4f, tipFall, 48f);
            drawEllipseShadow(tipPx, tipTop - 1f, radius, 3.5f, 110);
            rasterTransform(upperSrc, midX, baseY, Interpolation.directedOffset(fallDir, 2.5f, tipFall, 48f),
                    tipTop, fallDir * 24f * tipFall, 1f, 1f, 1f - 0.28f * tipFall, -1f);
        } else {
            float rollP = Interpolation.phaseEase(t, 0.48f, 0.40f, 0f);
            float radius = 15.5f;
            drawEllipseShadow(fallDir * 4f + 48f, tipTop - 1f, radius, 3.5f,
                    Math.round(110 * (1f - rollP)));
            // Both the shadow alpha and the dissolve threshold follow rollP, so the bush fades
            // together with its shadow.
            rasterTransform(upperSrc, midX, baseY, fallDir * 2.5f + 48f,
                    tipTop, fallDir * 24f, 1f, 1f, 0.72f, rollP);
        }
    }

    /**
     * Blends a one-pixel-high line of len pixels rightward from (x0,y0), skipping rows outside
     * 0..63 and columns outside 0..95.
     */
    private void drawSlashLine(int x0, int y0, int len) {
        if (y0 < 0 || y0 >= 64) return;
        for (int t2 = 0; t2 < len; t2++) {
            int x = x0 + t2;
            if (x >= 0 && x < 96) px[y0 * 96 + x] = blendOverRGBA(px[y0 * 96 + x], 0xFFF5C8E6);
        }
    }

    /**
     * Recolours opaque (alpha above 20) pixels on row y. With three or more, only the interior
     * between the first and last gets the cut colour, leaving the two ends; with one or two, all
     * get a middle tone. The upper part also darkens the interior of the row above when it has at
     * least four opaque pixels.
     */
    private static void paintCutBevel(int[] c, int y, boolean isStump) {
        if (y < 0 || y >= 32) return;
        int count = 0, first = -1, last = -1;
        for (int x = 0; x < 32; x++) {
            if ((c[y * 32 + x] & 0xFF) > 20) {
                if (first < 0) first = x;
                last = x; count++;
            }
        }
        if (count >= 3) {
            for (int x = first + 1; x < last; x++) {
                if ((c[y * 32 + x] & 0xFF) > 20)
                    c[y * 32 + x] = isStump ? 0xD49454FF : 0xF0BF82FF;
            }
        } else if (count >= 1) {
            for (int x = first; x <= last; x++) {
                if ((c[y * 32 + x] & 0xFF) > 20) c[y * 32 + x] = 0xDCA464FF;
            }
        }
        if (!isStump && y - 1 >= 0) {
            int y2 = y - 1;
            int count2 = 0, first2 = -1, last2 = -1;
            for (int x = 0; x < 32; x++) {
                if ((c[y2 * 32 + x] & 0xFF) > 20) {
                    if (first2 < 0) first2 = x;
                    last2 = x; count2++;
                }
            }
            if (count2 >= 4) {
                for (int x = first2 + 1; x < last2; x++) {
                    if ((c[y2 * 32 + x] & 0xFF) > 20) c[y2 * 32 + x] = 0xD49454FF;
                }
            }
        }
    }

    private void drawEllipseShadow(float cx, float cy, float rx, float ry, int amax) {
        // Skips faint shadows (amax 4 or less) and radii under 1 px; the box is widened by a pixel
        // and clipped to the buffer.
        if (amax <= 4 || rx < 1f || ry < 1f) return;
        int y0 = Math.max(0, (int) Math.floor(cy - ry - 1));
        int y1 = Math.min(64 - 1, (int) Math.ceil(cy + ry + 1));
        int x0 = Math.max(0, (int) Math.floor(cx - rx - 1));
        int x1 = Math.min(96 - 1, (int) Math.ceil(cx + rx + 1));
        for (int y = y0; y <= y1; y++) {
            float dy = (y + 0.5f - cy) / ry;
            float dy2 = dy * dy;
            for (int x = x0; x <= x1; x++) {
                float dx = (x + 0.5f - cx) / rx;
                float d = dx * dx + dy2;
                if (d > 1f) continue;
                // The inner region (normalised squared distance up to 0.65) gets full alpha and
                // the ring outside it 55%: amax 110 gives 110 and 60.
                int a = d <= 0.65f ? amax : (int)(amax * 0.55f);
                int code = (a & 0xFF) | 0x0A081600;
                px[y * 96 + x] = blendOverRGBA(px[y * 96 + x], code);
            }
        }
    }

    /**
     * Alpha-blends a 32×32 sprite at offset (ox,oy), skipping transparent and out-of-buffer
     * pixels.
     */
    private void blitDirect(int[] src, int ox, int oy) {
        for (int row = 0; row < 32; row++) {
            int ty = oy + row;
            if (ty < 0 || ty >= 64) continue;
            int srcBase = row * 32, dstBase = ty * 96;
            for (int col = 0; col < 32; col++) {
                int c = src[srcBase + col];
                if ((c & 0xFF) == 0) continue;
                int tx = ox + col;
                if (tx < 0 || tx >= 96) continue;
                px[dstBase + tx] = blendOverRGBA(px[dstBase + tx], c);
            }
        }
    }

    // 目标像素反向映射回源图取色
    private void rasterTransform(int[] src, float pivotSrcX, float pivotSrcY,
                                  float pivotDstX, float pivotDstY,
                                  float angleDeg, float sx, float sy, float squash,
                                  float dissolveFrom) {
        // A dissolveFrom of 1 or more draws nothing; 0 or less (callers pass -1) turns dissolving
        // off.
        if (dissolveFrom >= 1f) return;
        double rad  = Math.toRadians(angleDeg);
        float cosA  = (float) Math.cos(rad);
        float sinA  = (float) Math.sin(rad);
        // Bounds the scan box by the sprite diagonal at the larger scale plus 3 px: at scale 1
        // this is ceil(45.25)+3 = 49.
        float reach = (float) Math.ceil(Math.hypot(32f * Math.max(1f, sx), 32f * Math.max(1f, sy))) + 3f;
        int   tx0   = Math.max(0, (int)(pivotDstX - reach));
        int   tx1   = Math.min(96 - 1, (int)(pivotDstX + reach));
        int   ty0   = Math.max(0, (int)(pivotDstY - reach));
        int   ty1   = Math.min(64 - 1, (int)(pivotDstY + reach));

        for (int py = ty0; py <= ty1; py++) {
            // Dividing by squash before rotating samples farther from the pivot, so squash below 1
            // draws the image shorter on screen.
            float ly0 = (py + 0.5f - pivotDstY) / squash;
            int rowBase = py * 96;
            for (int px2 = tx0; px2 <= tx1; px2++) {
                float lx = px2 + 0.5f - pivotDstX;
                // Inverse rotation of the screen offset, so the drawn sprite appears turned by
                // angleDeg about the pivot, then divided by sx and sy to scale it.
                float lxr =  lx * cosA + ly0 * sinA;
                float lyr = -lx * sinA + ly0 * cosA;
                int srcX = (int) Math.floor(lxr / sx + pivotSrcX);
                int srcY = (int) Math.floor(lyr / sy + pivotSrcY);
                if (srcX < 0 || srcX >= 32 || srcY < 0 || srcY >= 32) continue;
                int c = src[srcY * 32 + srcX];
                // Near-transparent sources (alpha 10 or less) are dropped, trimming faint edges.
                if ((c & 0xFF) <= 10) continue;
                // A pixel survives only while its threshold, built from the screen dither cell,
                // 2×2 source-block noise and source row, is at least 1.04×dissolveFrom, so raising
                // dissolveFrom removes more pixels.
                if (dissolveFrom > 0f) {
                    float rawWorld = LevelEffectCallback.scaledLinear(bayer4(px2, py), 0.45f,
                            block2Noise(srcX, srcY) * 0.55f, 0.58f, Interpolation.normalizedPosition(
                                    srcY, Math.max(1, 31), 1f, 0.42f));
                    float localThr  = 1.04f * dissolveFrom;
                    if (rawWorld < localThr) continue;
                }
                px[rowBase + px2] = blendOverRGBA(px[rowBase + px2], c);
            }
        }
    }

    private static float bayer4(int x, int y) {
        // Result is (v+0.5)/16, spanning 1/32..31/32.
        int idx = ((x & 3) | ((y & 3) << 2));
        return (BAYER4[idx] + 0.5f) / 16f;
    }

    private static float block2Noise(int x, int y) {
        // Each 2×2 block of source pixels shares one value; masking the sign bit keeps h
        // non-negative, so results run 0..0.999 in steps of 0.001.
        int bx = x >> 1, by = y >> 1;
        int h = (bx * 73856093) ^ (by * 19349663) ^ 0x9A45F729;
        h &= 0x7fffffff;
        return (h % 1000) / 1000f;
    }

    /**
     * Straight-alpha source-over. Source alpha of 250 or more replaces dst outright, and a
     * transparent dst returns src unchanged; 128 over an opaque dst gives outA 1, so alpha 255.
     */
    private static int blendOverRGBA(int dst, int src) {
        int sa = src & 0xFF;
        if (sa == 0) return dst;
        if (sa >= 250) return src;
        int da = dst & 0xFF;
        if (da == 0) return src;
        float sA = sa / 255f, dA = da / 255f;
        float outA = sA + dA * (1f - sA);
        if (outA <= 0.001f) return 0;
        int sR = (src >>> 24) & 0xFF, sG = (src >>> 16) & 0xFF, sB = (src >>> 8) & 0xFF;
        int dR = (dst >>> 24) & 0xFF, dG = (dst >>> 16) & 0xFF, dB = (dst >>> 8) & 0xFF;
        int r = Math.min(255, Math.round((dR * dA * (1f - sA) + sR * sA) / outA));
        int g = Math.min(255, Math.round((dG * dA * (1f - sA) + sG * sA) / outA));
        int b = Math.min(255, Math.round((dB * dA * (1f - sA) + sB * sA) / outA));
        int a = Math.min(255, Math.round(outA * 255f));
        return (r << 24) | (g << 16) | (b << 8) | a;
    }

    /**
     * Additive rim: the rim's RGB is weighted per channel by wR/wG/wB and by rimAlpha*shade, then
     * added to the existing colour, keeping its alpha; on a transparent pixel the rim alone is
     * used, with alpha rimAlpha*shade. Rim red 200, wR 1, rimAlpha 255 and shade 0.5 give r2 =
     * 100.
     */
    private static int addRimRGBA(int shadeRgba, int rimRgba, int rimAlpha,
                                   float shade, float wR, float wG, float wB) {
        float a = rimAlpha / 255f * shade;
        int r2 = Math.round(((rimRgba >>> 24) & 0xFF) * wR * a);
        int g2 = Math.round(((rimRgba >>> 16) & 0xFF) * wG * a);
        int b2 = Math.round(((rimRgba >>> 8)  & 0xFF) * wB * a);
        if ((shadeRgba & 0xFF) == 0)
            return Math.min(255, Math.round(rimAlpha * shade))
                    | (Math.min(255, r2) << 24) | (Math.min(255, g2) << 16) | (Math.min(255, b2) << 8);
        return (Math.min(255, ((shadeRgba >>> 24) & 0xFF) + r2) << 24)
                | (Math.min(255, ((shadeRgba >>> 16) & 0xFF) + g2) << 16)
                | (Math.min(255, ((shadeRgba >>> 8)  & 0xFF) + b2) << 8)
                | (shadeRgba & 0xFF);
    }

    /**
     * Measures the opaque span on row rowBot-4 (clamped to 0); an empty row gives -1-32+1 = -32,
     * so false.
     */
    private boolean tallBushHighlight(int rowBot) {
        int sy = Math.max(0, rowBot - 4);
        int x0 = 32, x1 = -1;
        for (int x = 0; x < 32; x++)
            if ((baseSrc[sy * 32 + x] & 0xFF) > 20) {
                if (x < x0) x0 = x;
                if (x > x1) x1 = x;
            }
        return x1 - x0 + 1 > 18;
    }
}
