package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import PathUtils.BufferUtils2;

import Easing2.Interpolation;

public class ClockTowerBossRaster {
    public final int[] groundPx = new int[129536];
    public final int[] overPx = new int[129536];

    // Reusable scratch for fillPoly (avoids per-frame allocations).
    private final float[] polyX = new float[64];
    private final float[] polyY = new float[64];
    // Reusable scratch for the shared chain curve evaluation.
    private final float[] chainPtA = new float[2];
    private final float[] chainPtB = new float[2];

    public void drawSkyNibLockTelegraph( int tx,  int ty,  float gt) {
        // Only tile rows 6 to 27 get a telegraph.
        if (ty < 6 || ty >= 28) return;
         float cx = (tx + 0.5F) * 16.0F;
         float cy = (ty + 0.5F) * 16.0F;
         // pulse swings between 0.68 and 1.0, so cyanAlpha runs from 167 to 245 and amberAlpha
         // from 105 to 155.
         float pulse = 0.84F + (float) Math.sin(gt * 18.0F) * 0.16F;
         int cyanAlpha = Math.round(245.0F * pulse);
         int amberAlpha = Math.round(155.0F * pulse);
         int left = tx * 16;
         int top = ty * 16;
         int right = left + 15;
         int bottom = top + 15;
        fillRect(groundPx, left + 2, top + 2, right - 2, bottom - 2, BufferUtils2.rgbScaledAlpha(pulse, 92.0F, 20, 12, 18));
         int c = rgba(255, 188, 72, cyanAlpha);
         int ln = 1;
        drawThickLine(groundPx, left + 1, top + 1, left + 5, top + 1, c, ln);
        drawThickLine(groundPx, left + 1, top + 1, left + 1, top + 5, c, ln);
        drawThickLine(groundPx, right - 1, top + 1, right - 5, top + 1, c, ln);
        drawThickLine(groundPx, right - 1, top + 1, right - 1, top + 5, c, ln);
        drawThickLine(groundPx, left + 1, bottom - 1, left + 5, bottom - 1, c, ln);
        drawThickLine(groundPx, left + 1, bottom - 1, left + 1, bottom - 5, c, ln);
        drawThickLine(groundPx, right - 1, bottom - 1, right - 5, bottom - 1, c, ln);
        drawThickLine(groundPx, right - 1, bottom - 1, right - 1, bottom - 5, c, ln);
        drawThickLine(groundPx, cx - 3.0F, cy, cx + 3.0F, cy, rgba(255, 244, 198, cyanAlpha), ln);
        drawThickLine(groundPx, cx, cy - 3.0F, cx, cy + 3.0F, rgba(255, 244, 198, cyanAlpha), ln);
        // The nib hovers about two tiles above the target tile, with a falling glint below it.
         float nibBaseY = (ty - 2.45F) * 16.0F + (float) Math.sin(gt * 18.0F) * 1.1F;
         // Matches the fork tips at baseY + 14.5 in drawSpectralSplitNib, so the guide line starts
         // just under the nib.
         float nibHalfH = 14.5F;
        drawSpectralSplitNib(cx, nibBaseY, 0.08F, 0.98F);
        drawThickLine(groundPx, cx, nibBaseY + nibHalfH + 1.0F, cx, cy, rgba(24, 14, 18, amberAlpha), 2);
        drawThickLine(overPx, cx, nibBaseY + nibHalfH + 1.0F, cx, cy, BufferUtils2.rgbScaledAlpha(pulse, 210.0F, 255, 206, 96), ln);
         float sweep = (gt * 3.2F) % 1.0F;
         float sweepY = lerp(nibBaseY + nibHalfH + 2.0F, cy - 2.0F, sweep);
        // The trailing end sits 0.16 of the path behind the glint, clamped at 0 so it never starts
        // above the nib.
        drawThickLine(overPx, cx, lerp(nibBaseY + nibHalfH + 2.0F, cy - 2.0F, Math.max(0.0F, sweep - 0.16F)), cx, sweepY, rgba(255, 252, 228, 250), ln);
    }

    public void drawSpectralSplitNib( float cx,  float baseY,  float drop,  float roar) {
        // roar at or below 0.03 draws nothing; above 1 the alpha stays capped at 230.
        if (roar <= 0.03F) return;
         int a = Math.round(clamp(roar, 0.0F, 1.0F) * 230.0F);
         // drop 1 gives g = 6.5, spreading the lower fork tips 6.5 px apart on each side.
         float g = drop * 6.5F;
         int p = rgba(22, 14, 18, a);
        // Left fork — arcs outward, top broad, bottom narrow tapering into center.
        polyX[0] = cx - 2.0F;          polyY[0] = baseY - 11.0F;
        polyX[1] = cx - 9.5F - g * 0.45F; polyY[1] = baseY - 1.5F;
        polyX[2] = cx - 1.4F - g;      polyY[2] = baseY + 14.5F;
        polyX[3] = cx - 0.6F - g * 0.65F;
        polyY[3] = baseY + 12.5F;
        polyX[4] = cx - 1.5F;
        polyY[4] = baseY + 1.0F;
        fillPoly(overPx, polyX, polyY, 5, rgba(246, 178, 72, Math.round(a * 0.85F)), p);
        // Right fork.
        polyX[0] = cx + 2.0F;          polyY[0] = baseY - 11.0F;
        polyX[1] = cx + 9.5F + g * 0.45F; polyY[1] = baseY - 1.5F;
        polyX[2] = cx + 1.4F + g;      polyY[2] = baseY + 14.5F;
        polyX[3] = cx + 0.6F + g * 0.65F; polyY[3] = baseY + 12.5F;
        polyX[4] = cx + 1.5F;
        polyY[4] = baseY + 1.0F;
        fillPoly(overPx, polyX, polyY, 5, rgba(214, 138, 48, Math.round(a * 0.85F)), p);
        // Inner slit of light — the visible split seam between the two forks.
        drawThickLine(overPx, cx - 1.5F, baseY + 1.0F, cx - 1.4F - g, baseY + 14.5F, rgba(255, 248, 214, a), 1);
        drawThickLine(overPx, cx + 1.5F, baseY + 1.0F, cx + 1.4F + g, baseY + 14.5F, rgba(255, 248, 214, a), 1);
        // Dark collar band joining the forks, with light top and bottom edges.
         float ringY = baseY - 3.0F;
        fillRect(overPx, cx - 2.0F, ringY, cx + 2.0F, baseY + 1.0F, rgba(22, 14, 18, a));
        drawThickLine(overPx, cx - 2.0F, ringY, cx + 2.0F, ringY, rgba(255, 236, 176, a), 1);
        drawThickLine(overPx, cx - 2.0F, baseY + 1.0F, cx + 2.0F, baseY + 1.0F, rgba(255, 236, 176, a), 1);
    }

    public void drawUnfurledManuscript( float ph,  float reveal,  boolean skipEven,  boolean skipOdd) {
        if (reveal <= 0.02F) return;
         int a = Math.round(clamp(reveal, 0.0F, 1.0F) * 215.0F);
         float top = 208.8F;
         float bottom = 319.2F;
         float left = 129.6F;
         float right = 238.4F;
         float y = top;
         int n = 0;
        // Top edge
        for ( int i = 0; i <= 12; i++) {
             float t = (float) i / 12.0F;
            polyX[n] = lerp(left, right, t);
            polyY[n] = y + (float) Math.sin(ph * 2.5F + i * 1.9F) * 1.1F;
            n++;
        }
        y = bottom;
        // Bottom edge (reverse)
        for ( int i = 0; i <= 12; i++) {
             float t = (float) i / 12.0F;
            polyX[n] = lerp(right, left, t);
            polyY[n] = y + (float) Math.cos(i * 1.7F - ph * 2.5F) * 1.1F;
            n++;
        }
        fillPoly(groundPx, polyX, polyY, n, rgba(228, 238, 255, Math.round(clamp(reveal, 0.0F, 1.0F) * 56.0F)), BufferUtils2.rgbScaledAlpha(a, 0.72F, 196, 218, 248));
         float contentLeft = 132.6F;
         float contentRight = 235.4F;
        // Row centres 216 to 312, with rules at plus or minus 6, stay inside the sheet from 208.8
        // to 319.2.
        for ( int ty = 13; ty <= 19; ty++) {
             // This flag is true for odd ty (13, 15, 17, 19), so skipEven hides those rows and
             // skipOdd hides 14, 16, 18.
             boolean even = (ty & 1) == 1;
            if (even && skipEven || !even && skipOdd) continue;
             float cy = (ty + 0.5F) * 16.0F;
             int ruleA = Math.round(a * 0.48F);
            drawThickLine(groundPx, contentLeft, cy - 6.0F, contentRight, cy - 6.0F, rgba(176, 204, 242, ruleA), 1);
            drawThickLine(groundPx, contentLeft, cy + 6.0F, contentRight, cy + 6.0F, rgba(176, 204, 242, ruleA), 1);
        }
        drawThickLine(groundPx, 138.6F, 211.8F, 138.6F, 316.2F, BufferUtils2.rgbScaledAlpha(a, 0.55F, 214, 152, 128), 1);
    }

    public void drawWetInkTile( int tx,  int ty,  float gt,  float wet) {
        if (wet <= 0.03F || ty < 6 || ty >= 28) return;
         // seed stays in 0..12 for non-negative tx, so each tile gets a fixed blob shape and
         // offset that does not change between frames.
         int seed = (ty * 17 + tx * 31) % 13;
         float ox = seed % 3 - 1.0F;
         // seed / 3 spans 0..4, so after % 3 both ox and oy land in -1..1; seed 7 gives ox 0 and
         // oy 1.
         float oy = (seed / 3) % 3 - 1.0F;
         float wetAlpha = wet * 188.0F;
         // pool caps at 220 once wet passes about 1.17; edge caps at 160 past about 1.29.
         int pool = Math.min(220, Math.round(wetAlpha));
         int edge = Math.min(160, Math.round(124.0F * wet));
         float shimmer = 0.65F + (float) Math.sin(ty * 0.9F + (tx * 1.1F + gt * 4.5F)) * 0.35F;
         float cx = tx * 16 + 8.0F + ox * 0.6F;
         float cy = ty * 16 + 8.0F + oy * 0.6F;
         int n = 0;
        for ( int i = 0; i < 10; i++) {
             float a = (float) i / 10.0F * 6.2831855F;
             // Radius stays between 1.9 and 7.3 px.
             float r = 4.6F + (float) Math.sin(i * 2.3F + seed) * 1.8F + (float) Math.cos(i * 3.7F - seed) * 0.9F;
            polyX[n] = cx + (float) Math.cos(a + seed * 0.3F) * r;
            polyY[n] = Interpolation.scaledOffset((float) Math.sin(a + seed * 0.3F), r, 0.86F, cy);
            n++;
        }
        fillPoly(groundPx, polyX, polyY, n, rgba(14, 10, 16, pool), rgba(58, 36, 26, edge));
        // Inner bead.
        fillRect(groundPx, cx + (float) Math.cos(seed + 0.8F) * 6.4F - 1.0F, cy + (float) Math.sin(seed + 0.8F) * 5.6F - 1.0F, cx + (float) Math.cos(seed + 0.8F) * 6.4F + 1.0F, cy + (float) Math.sin(seed + 0.8F) * 5.6F + 1.0F, rgba(18, 12, 20, pool));
        blendPx(groundPx, BufferUtils2.roundMulAdd((float) Math.cos(seed + 3.5F), 6.0F, cx), BufferUtils2.roundMulAdd((float) Math.sin(seed + 3.5F), 5.2F, cy), rgba(24, 16, 22, pool));
        // Amber glints on the stain.
         int emberA = Math.min(225, Math.round(wetAlpha * shimmer));
         int ember = rgba(242, 172, 68, emberA);
        drawThickLine(groundPx, cx - 2.4F, cy - 1.2F, cx - 0.8F, cy - 2.3F, ember, 1);
        drawThickLine(groundPx, cx - 0.8F, cy - 2.3F, cx + 1.2F, cy - 1.8F, ember, 1);
        blendPx(groundPx, Math.round(cx + 2.0F), Math.round(cy + 1.2F), BufferUtils2.rgbScaledAlpha(emberA, 0.85F, 255, 232, 162));
    }

    public void drawWhitePaperSurgeWake( float[] px,  float[] py,  int n,  float strength,  float gt) {
        // At least two points are needed to form a wake segment.
        if (n < 2 || strength <= 0.02F) return;
         float wStr = strength * 0.88F;
        drawEmergenceWakeRibbon(px, py, n, wStr, gt, 74, 112, 176, 172, 218, 255, 248, 252, 255, 7.4F);
        // Six white pages scattered along the wake.
         float[][] pages = {
                {0.24F, -12.0F, 3.0F, 3.0F, 2.4F, 0.4F},
                {0.38F, 10.0F, 2.0F, 3.3F, 2.6F, 1.3F},
                {0.52F, -14.0F, -1.0F, 3.8F, 3.0F, 2.2F},
                {0.66F, 11.0F, -2.0F, 4.0F, 3.2F, 3.3F},
                {0.78F, -10.0F, 1.0F, 3.9F, 3.1F, 4.4F},
                {0.89F, 9.0F, -1.0F, 3.5F, 2.8F, 5.5F},
        };
        // Columns are position along the wake (0..1), sideways offset, vertical lift, two size
        // values, and a per-page phase.
        for ( float[] pg : pages) {
             float t = pg[0];
             float seg = t * (n - 1);
             // Clamping to n - 2 keeps i0 + 1 in range; n = 5, t = 0.52 gives seg 2.08, i0 2, tloc
             // 0.08.
             int i0 = Math.min(n - 2, (int) seg);
             float tloc = seg - i0;
            float sx = lerp(px[i0], px[i0 + 1], tloc);
             float sy = lerp(py[i0], py[i0 + 1], tloc);
             float side = pg[1];
             float lift = pg[2];
             // Later pages are more opaque: t 0.24 gives 0.524, t 0.89 clamps to 1, both scaled by
             // strength * 0.94.
             float alpha = clamp(0.32F + t * 0.85F, 0.0F, 1.0F) * (strength * 0.94F);
            draw3dWhiteBookPageTo(groundPx, sx + side, sy + lift, pg[3], pg[4], 1.6F, gt * 8.0F + pg[5], pg[5] * 1.35F - gt * 9.0F, gt * 3.8F + pg[5] * 0.7F, alpha, false, false);
        }
    }

    public static final class BookPageSpec {
        float rx0;
        float ry0;
        float rz0;
        float wrx;
        float wry;
        float wrz;
        float hw;
        float hh;
        float bend;
        float fall;
        float swirl;
        float zOrd;
        float dist;
        float ang;
        float life;
        float delay;
        int tier;
        boolean spread;

        /**
         * The int is never read; this only reaches the private constructor.
         */
        public BookPageSpec(int ignored) {
            this();
        }

        private BookPageSpec() {}
    }

    public void drawHeavySharedChain( float ax,  float ay,  float bx,  float by,  float ctrl1x,  float ctrl1y,  float ctrl2x,  float ctrl2y,  float alpha,  float halfLenStart,  float halfLenEnd,  float warmBoost) {
        if (alpha <= 0.01F) return;
         // One link per about 3.2 px of straight a-to-b distance, at least 10; a 64 px gap gives
         // 20.
         int steps = Math.max(10, (int) ((float) Math.hypot(bx - ax, by - ay) / 3.2F));
         // With 20 steps, delta is 1 / 30.
         float delta = 1.0F / Math.max(20.0F, steps * 1.5F);
        for ( int i = 0; i <= steps; i++) {
             float t = (float) i / (float) steps;
            evalSharedChainCurve(ax, ay, bx, by, ctrl1x, ctrl1y, ctrl2x, ctrl2y, t, chainPtA);
             // At the ends the tangent falls back to a one-sided difference.
             float tb = Math.max(0.0F, t - delta);
             float tf = Math.min(1.0F, t + delta);
            // chainPtB is shared by both neighbour samples, so its values must be copied out
            // before the next call overwrites them.
            evalSharedChainCurve(ax, ay, bx, by, ctrl1x, ctrl1y, ctrl2x, ctrl2y, tb, chainPtB);
             float tbX = chainPtB[0];
             float tbY = chainPtB[1];
            evalSharedChainCurve(ax, ay, bx, by, ctrl1x, ctrl1y, ctrl2x, ctrl2y, tf, chainPtB);
             float tfX = chainPtB[0];
             float tfY = chainPtB[1];
             float tx = tfX - tbX;
             float ty = tfY - tbY;
             // The floor avoids dividing by zero when both samples coincide.
             float len = Math.max(0.001F, (float) Math.hypot(tx, ty));
             // Colour runs from cool (226, 236, 255) at a to warm (255, 174, 76) at b.
             int r = Math.round(lerp(226.0F, 255.0F, t));
             int g = Math.round(lerp(236.0F, 174.0F, t));
             int b = Math.round(lerp(255.0F, 76.0F, t));
             // taper is 0 at both ends and peaks at 1 when t = 0.5.
             float taper = (1.0F - t) * (4.0F * t);
             float halfT0 = Interpolation.taperedWidth(taper, 0.32F, 1.0F, lerp(halfLenStart, halfLenEnd, t));
            // The 2 passed here differs from the 0 and 1 that the boolean overload produces.
            drawForgedLink(2, chainPtA[0], chainPtA[1], tx / len, ty / len, i, r, g, b, halfT0, 1.0F, warmBoost, alpha);
        }
    }

    private void drawForgedLink( boolean upper,  float cx,  float cy,  float tx,  float ty,  int idx,  int r,  int g,  int b,  float halfLen,  float halfWid,  float warmBoost,  float alpha) {
        drawForgedLink(upper ? 1 : 0, cx, cy, tx, ty, idx, r, g, b, halfLen, halfWid, warmBoost, alpha);
    }
}
