package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import PathUtils.BufferUtils2;

import Easing2.Interpolation;

/** Software raster for the Clock Tower boss: draws into the ground and overlay pixel buffers. */
public class ClockTowerBossRaster
{
    /**
     * Both buffers have the same length, so one index addresses the same pixel in each.
     */
    public final int[] groundPx = new int[129536];
    public final int[] overPx   = new int[129536];
    private final float[] tmpX2 = new float[6], tmpY2 = new float[6];
    private final float[] polyX = new float[64], polyY = new float[64];
    private final float[] rotTmp = new float[3];

    /**
     * Folded book page with a recessed spine, tinted from white toward amber by
     * inkMix. Nearly uninked pages fall back to the plain white page.
     */
    public void drawInked3dBookPage(float screenXCenter, float screenYCenter,
                                  float halfW, float halfH, float halfZ,
                                  float pitch, float yaw, float roll,
                                  float alpha, float inkMix)
    {
        if (alpha <= 0.04f) return;
        // Below 0.15 ink the white page is drawn instead, with the same pose and alpha.
        if (inkMix < 0.15f) {
            draw3dWhiteBookPage(screenXCenter, screenYCenter, halfW, halfH, halfZ,
                pitch, yaw, roll, alpha, false, false);
            return;
        }
        int a8 = Math.round(clamp(alpha, 0f, 1f) * 255f);
        // A negative z pushes the middle column back to form the spine, e.g. halfZ=2 gives
        // eps=-0.7.
        float focal = 68f, eps = -halfZ * 0.35f;
        // 6 verts: top row 0-2, bottom row 3-5; the middle column is recessed to form the spine.
        float[] vx = {-halfW, 0, halfW, -halfW, 0, halfW};
        float[] vy = {-halfH, -halfH, -halfH, halfH, halfH, halfH};
        float[] vz = {halfZ, eps, halfZ, halfZ, eps, halfZ};
        for (int i = 0; i < 6; i += 1) {
            rot3d(vx[i], vy[i], vz[i], pitch, yaw, roll, rotTmp, 0);
            // The denominator is floored at 24 so vertices near or past the focal depth cannot
            // blow up or flip. z=0 gives s=1, z=20 gives 68/48≈1.42, and any z≥44 is capped at
            // 68/24≈2.83.
            float s = focal / Math.max(24f, focal - rotTmp[2]);
            tmpX2[i] = screenXCenter + rotTmp[0] * s;
            tmpY2[i] = screenYCenter + rotTmp[1] * s;
        }
        float inShade = clamp(inkMix, 0f, 1f);
        int pr = Math.round(lerp(26f, 255f, inShade)), pg = Math.round(lerp(30f, 174f, inShade)), pb = Math.round(lerp(42f, 58f, inShade));
        // The highlight moves only 55% of the way toward dark, so at inkMix 1 red is
        // round(244-192*0.55)=138.
        int hr = Math.round(lerp(244f, 52f, inShade * 0.55f)), hg = Math.round(lerp(248f, 38f, inShade * 0.55f)), hb = Math.round(lerp(255f, 36f, inShade * 0.55f));
        int s2r = Math.round(lerp(218f, 232f, inShade * 0.3f)), s2g = Math.round(lerp(228f, 224f, inShade * 0.3f)), s2b = Math.round(lerp(244f, 214f, inShade * 0.3f));
        int edge = rgba(pr, pg, pb, a8);
        // Left half of the page.
        polyX[0] = tmpX2[0]; polyY[0] = tmpY2[0];
        polyX[1] = tmpX2[1]; polyY[1] = tmpY2[1];
        polyX[2] = tmpX2[4]; polyY[2] = tmpY2[4];
        polyX[3] = tmpX2[3]; polyY[3] = tmpY2[3];
        fillQuad(overPx, polyX, polyY, rgba(hr, hg, hb, a8), edge);
        // Right half of the page.
        polyX[0] = tmpX2[1]; polyY[0] = tmpY2[1];
        polyX[1] = tmpX2[2]; polyY[1] = tmpY2[2];
        polyX[2] = tmpX2[5]; polyY[2] = tmpY2[5];
        polyX[3] = tmpX2[4]; polyY[3] = tmpY2[4];
        fillQuad(overPx, polyX, polyY, rgba(s2r, s2g, s2b, a8), edge);
        drawThickLine(overPx, tmpX2[1], tmpY2[1], tmpX2[4], tmpY2[4],
            BufferUtils2.rgbaScaledAlpha(a8, inShade, 255, 224, 142), 1); // spine catch-light
    }

    /**
     * Meridian sweep: two pen slashes out from the center, then 24 pages fanning
     * out along a sweeping arc. phase2 turns the slash axis and the fan around.
     */
    public void drawMeridianSweepBurst(boolean phase2, float prog)
    {
        if (prog < 0f || prog >= 0.92f) return;
        int pages = 24;
        float cx = 184f, cy = 264f;
        float axisDeg = phase2 ? 45f : -45f;
        if (prog < 0.56f) {
            float reveal = prog / 0.56f;
            double a1 = Math.toRadians(axisDeg - 90.0), a2 = Math.toRadians(axisDeg + 90.0);
            float l1 = 84f, l2 = 84f;
            drawPenLineSlash(cx, cy, cx + (float) Math.cos(a1) * l1, cy + (float) Math.sin(a1) * l1, reveal, 1.05f, 0.25f);
            drawPenLineSlash(cx, cy, cx + (float) Math.cos(a2) * l2, cy + (float) Math.sin(a2) * l2, reveal, 1.05f, 0.25f);
        }
        float fanA = phase2 ? 85f : -5f, fanB = phase2 ? 185f : 95f;
        for (int i = 0; i < pages; i += 1) {
            // Pages start in six staggered waves 0.032 apart, so the last wave starts at prog
            // 0.16.
            float lt = prog - (i % 6) * 0.032f;
            if (lt < 0 || lt > 0.8f) continue;
            float u = lt / 0.8f;
            // Dividing by pages-1 puts the first and last page exactly on fanA and fanB. Each page
            // then drifts up to 34° more over its life.
            float ang = lerp(fanA, fanB, i / (float)(pages - 1)) + u * 34f;
            // The -90 makes 0° point up on screen, where y grows downward.
            double r = Math.toRadians(ang - 90.0);
            // The base radius runs 16 to 54 (16+4*9.5), scaled from 0.72 up to 1.17 as u eases
            // out.
            float spiralR = (16f + (i % 5) * 9.5f) * (0.72f + easeOutExpo(u) * 0.45f);
            float px = cx + (float) Math.cos(r) * spiralR;
            float py = cy + (float) Math.sin(r) * spiralR;
            // Each page fades in over its first 0.08 of local time and out over the last 45% of u.
            float fade = smoothstep(lt / 0.08f) * (1f - smootherstep((u - 0.55f) / 0.45f));
            draw3dWhiteBookPage(px, py, 3.4f + (i % 3) * 0.4f, 2.6f + (i & 1) * 0.4f, 1.4f,
                lt * 9f + i, -lt * 10f, (float) r, fade, false, false);
        }
    }

    /**
     * Three pages orbiting (cx, cy) on a flattened ellipse, tumbling as prog advances.
     */
    public void drawOrbitingRazorPages(float cx, float cy, float prog)
    {
        int n = 3;
        for (int i = 0; i < n; i += 1) {
            // Pages sit 2π/3 apart, evenly spaced around the orbit.
            float ang = i * 2.0943952f + prog * 4.8f;
            float orbit = 15f;
            float px = cx + (float) Math.cos(ang) * orbit;
            // The vertical radius of 9.5 against 15 horizontally flattens the orbit.
            float py = cy + (float) Math.sin(ang) * 9.5f;
            draw3dWhiteBookPage(px, py, 3f, 2.4f, 1.1f,
                ang, -ang * 1.3f, ang * 0.5f, 0.88f, false, false);
        }
    }

    /**
     * Fan of five folded paper blades around a swaying hub, opening towards
     * isRight's side; inkMix tints the facets.
     */
    public void drawOrigamiFanShield(float ax, float ay, float alpha, float prog, float inkMix, boolean isRight)
    {
        if (alpha <= 0.02f) return;
        float dirSign = isRight ? 1f : -1f;
        // easeOutBack can overshoot, so wall may briefly exceed 1 and enlarge angles and radii.
        float wall = easeOutBack(alpha, 1.18f);
        float orbit = (float)Math.sin(prog * 4.8f) * dirSign;
        float hubX = ax + orbit, hubY = ay;
        int a8 = Math.round(clamp(alpha, 0f, 1f) * 246f);
        int foldLine = rgba(30, 38, 60, a8);
        // These alias the shared polyX/polyY, so every facet overwrites the previous one; each
        // fillPoly must run before the next write.
        float[] px = polyX, py = polyY;
        for (int i = 0; i < 5; i += 1) {
            float u = i / 4f;
            float ang0 = lerp(-1.18f, 0.78f, u) * wall;
            float ang1 = ang0 + 0.42f * wall;
            float r0 = 5f * wall;
            float sweep = (float)Math.sin(u * Math.PI);
            float bulge = Interpolation.lerpScaled(sweep, 3.5f, 22f, wall);
            float inner = 0.9f * bulge;
            float ox0 = Interpolation.mulAdd(dirSign, (float)Math.cos(ang0), r0, hubX);
            float oy0 = hubY + (float)Math.sin(ang0) * r0;
            float ix0 = hubX + (float)Math.cos(ang0) * dirSign * inner;
            float iy0 = hubY + (float)Math.sin(ang0) * inner;
            float mid = (ang0 + ang1) * 0.5f;
            float mx0 = Interpolation.mulAdd(dirSign, (float)Math.cos(mid), bulge, hubX);
            float my0 = hubY + (float)Math.sin(mid) * bulge;
            float ix1 = Interpolation.mulAdd(dirSign, (float)Math.cos(ang1), inner, hubX);
            float iy1 = hubY + (float)Math.sin(ang1) * inner;
            float ox1 = Interpolation.mulAdd(dirSign, (float)Math.cos(ang1), r0, hubX);
            float oy1 = hubY + (float)Math.sin(ang1) * r0;
            // Two facets per fold, flat-shaded, alternating shade per blade.
            int fr = i & 1, fg = i & 1, fb = i & 1;
            int fA = flashOrigamiCol(fr == 0 ? 246 : 226, fg == 0 ? 250 : 238, 255, inkMix, a8);
            int fB = flashOrigamiCol(fr == 0 ? 196 : 174, fg == 0 ? 214 : 194, fb == 0 ? 242 : 228, inkMix, a8);
            px[0] = ox0; py[0] = oy0; px[1] = ix0; py[1] = iy0; px[2] = mx0; py[2] = my0; px[3] = ox1; py[3] = oy1;
            fillPoly(overPx, px, py, 4, fA, foldLine);
            px[0] = ox1; py[0] = oy1; px[1] = mx0; py[1] = my0; px[2] = ix1; py[2] = iy1;
            fillPoly(overPx, px, py, 3, fB, foldLine);
            // The white line marks the crease shared by the two facets.
            drawThickLine(overPx, ox1, oy1, mx0, my0,
                rgba(255, 255, 255, a8), 1);
        }
        // Center grip.
        px[0] = hubX + dirSign * 1f; py[0] = hubY - 4f;
        px[1] = hubX + dirSign * 5f; py[1] = hubY;
        px[2] = hubX + dirSign * 1f; py[2] = hubY + 4f;
        px[3] = hubX - dirSign * 2f; py[3] = hubY;
        fillPoly(overPx, px, py, 4, flashOrigamiCol(214, 232, 255, inkMix, a8), foldLine);
    }

    /** Ring of pages bursting outward from (ax, ay) and sinking as they fade;
     *  bigRing uses more, wider-spread pages and lasts longer. */
    public void drawOrigamiShatterBurst(float ax, float ay, float prog, boolean bigRing)
    {
        float dur = bigRing ? 0.85f : 0.65f;
        if (prog < 0 || prog >= dur) return;
        float u = prog / dur;
        // Pages reach full outward travel at u=0.65; fading starts at u=0.42.
        float rise = easeOutExpo(clamp(u / 0.65f, 0f, 1f));
        float f = 1f - smootherstep((u - 0.42f) / 0.58f);
        int page = bigRing ? 22 : 14;
        for (int i = 0; i < page; i += 1) {
            // (i%3)*0.18 jitters angles so the ring is not perfectly even.
            float ang = i / (float)page * (float)Math.PI * 2f + (i % 3) * 0.18f;
            float baseR = bigRing ? 18f : 12f;
            float spread = baseR + (i % 4) * (bigRing ? 8.5f : 5.5f);
            float hx = Interpolation.mulAdd((float)Math.cos(ang), spread, rise, ax);
            float hy = Interpolation.mulAdd((float)Math.sin(ang), spread, rise, ay);
            hy = Interpolation.mulAdd(u, 9f, u, hy);
            draw3dWhiteBookPage(hx, hy, 2.8f + (i % 3) * 0.6f, 2.2f + (i & 1) * 0.6f, 1.2f,
                prog * 10f + ang, prog * -12f + i, ang, f, false, false);
        }
    }

    /** Folded paper fan rising from the wall tile (cx, cy); only rows 6..27 are drawn.
     *  Past a little ink the folds pulse with an amber bloom. */
    public void drawOrigamiWallTile(int cx, int cy, float prog, float alpha, float inkMix)
    {
        if (alpha <= 0.03f || cy < 6 || cy >= 28) return;
        // Tiles are 16 px. cx=3 gives baseX 56, and cy=10 gives baseY 174.08, near the tile's
        // bottom edge.
        float baseX = (cx + 0.5f) * 16f;
        float baseY = (cy + 0.88f) * 16f;
        float snap = easeOutBack(alpha, 1.2f);
        float bellow = snap * 12.5f, bellow2 = snap * 15.2f, bellow3 = snap * 11.8f;
        int a8 = Math.round(clamp(alpha, 0f, 1f) * 248f);
        // Adding cx to the phase keeps neighbouring tiles from swaying in step.
        float life = (float)Math.sin(prog * 4.5f + cx) * 0.45f;
        // bloom oscillates 0..1 and stays 0 until inkMix passes 0.05.
        float bloom = inkMix > 0.05f ? 0.5f + (float)Math.sin(prog * 22f) * 0.5f : 0f;
        float[] px = polyX, py = polyY;
        // Shadow under the fan.
        px[0] = baseX - 7.5f; py[0] = baseY;
        px[1] = baseX - 3.0f; py[1] = baseY - 2.5f;
        px[2] = baseX + 3.5f; py[2] = baseY - 2.0f;
        px[3] = baseX + 7.5f; py[3] = baseY + 0.5f;
        px[4] = baseX + 3.0f; py[4] = baseY + 2.4f;
        px[5] = baseX - 3.5f; py[5] = baseY + 2.2f;
        // Only the shadow goes to groundPx; every fold is drawn on overPx.
        fillPoly(groundPx, px, py, 6, BufferUtils2.rgbaUnitAlpha(alpha, 140f, 10, 12, 20), 0);
        int edge = mixOrigamiCol(34, 42, 64, 255, 178, 66, inkMix, bloom, a8);
        float a0x = 0.4f * life + (baseX - 6.8f), a0y = baseY - 0.5f;
        float a1x = life * 0.8f + (baseX - 2.2f), a1y = baseY + 1.2f;
        float a2x = 0.7f * life + (baseX + 2.4f), a2y = baseY - 1.2f;
        float a3x = life * 0.3f + (baseX + 6.8f), a3y = baseY + 0.8f;
        // Left fan fold.
        px[0] = a0x; py[0] = a0y - bellow;
        px[1] = a1x; py[1] = a1y - bellow2;
        px[2] = a1x; py[2] = a1y;
        px[3] = a0x; py[3] = a0y;
        fillPoly(overPx, px, py, 4, mixOrigamiCol(246, 250, 255, 36, 24, 26, inkMix, bloom, a8), edge);
        // Middle fan fold.
        px[0] = a1x; py[0] = a1y - bellow2;
        px[1] = a2x; py[1] = a2y - bellow2 * 0.96f;
        px[2] = a2x; py[2] = a2y;
        px[3] = a1x; py[3] = a1y;
        fillPoly(overPx, px, py, 4, mixOrigamiCol(186, 202, 228, 22, 14, 20, inkMix, bloom, a8), edge);
        // Right fan fold.
        px[0] = a2x; py[0] = a2y - bellow2 * 0.96f;
        px[1] = a3x - 1.2f; py[1] = a3y - bellow3;
        px[2] = a3x; py[2] = (a3y - bellow3) + 2.2f;
        px[3] = a3x; py[3] = a3y;
        px[4] = a2x; py[4] = a2y;
        fillPoly(overPx, px, py, 5, mixOrigamiCol(232, 240, 254, 42, 28, 28, inkMix, bloom, a8), edge);
        // Below 0.35 ink the fan shows crease lines; above it shows the amber bleed instead.
        if (inkMix < 0.35f) {
            // Faint crease lines across the folds.
            int tuft = BufferUtils2.rgbaScaledAlpha(a8, 0.72f, 146, 158, 182);
            float[] creases = {0.3f, 0.52f, 0.74f};
            for (int i = 0; i < 3; i += 1) {
                float crease = creases[i];
                drawThickLine(overPx, a0x + 1.2f, a0y - bellow * crease, a1x - 1.0f, a1y - bellow2 * crease, tuft, 1);
                drawThickLine(overPx, a2x + 1.0f, a2y - bellow2 * crease * 0.95f, a3x - 1.2f, a3y - bellow3 * crease, tuft, 1);
            }
        } else {
            // Amber bleed, flashing with the bloom.
            int bleed = rgba(255, 204, 92, Interpolation.scaleAlpha(bloom, 0.25f, 0.75f, a8));
            drawThickLine(overPx, a1x, a1y, a1x - 1.5f, a1y - 0.55f * bellow2, bleed, 1);
            drawThickLine(overPx, a1x - 1.5f, a1y - 0.55f * bellow2, a2x, a2y - bellow2 * 0.75f, bleed, 1);
            drawThickLine(overPx, a2x, a2y - 1.0f, a2x + 2.0f, a2y - bellow2 * 0.45f, rgba(255, 244, 198, a8), 1);
        }
        // Front fold crease line.
        drawThickLine(overPx, a1x, a1y - bellow2, a1x, a1y,
            mixOrigamiCol(255, 255, 255, 255, 232, 168, inkMix, bloom, a8), 1);
    }

    /** Over-bridge chain whip: forged links along tile row 'row' from fromPx to toPx,
     *  lashing and fading as prog advances, then shattering. */
    public void drawOverBridgeChainWhip(int row, float fromPx, float toPx, float prog)
    {
        if (prog < 0 || prog >= 0.85f) return;
        float u = prog / 0.85f;
        float fade = 1f - smootherstep((u - 0.35f) / 0.65f);
        // The lash amplitude starts at 4.2 and decays by exp(-4.5u), to about 1% of that by u=1.
        float wave = (float)Math.exp(-u * 4.5f) * 4.2f * (float)Math.sin(u * 42f); // decaying lash
        float y = (row + 0.5f) * 16f;
        // The span is floored at 24 px and the count at 12. A 100 px span gives 22 segments, or 23
        // links, since the loop includes segs.
        int segs = Math.max(12, (int)(Math.max(24f, Math.abs(toPx - fromPx)) / 4.4f));
        for (int i = 0; i <= segs; i += 1) {
            float tt = i / (float)segs;
            float x = lerp(fromPx + 2f, toPx - 2f, tt);
            // Sag is zero at both ends and largest mid-span.
            float sag = (float)Math.sin(tt * Math.PI) * wave;
            drawForgedLink(false, x, y + sag, 1f, 0f, i, 255, 226, 168, 0.85f, 1.0f, fade * 1.25f, fade);
        }
        // Whiteout streak over the first part of the animation.
        if (u < 0.45f) {
            // The streak alpha drops from 235 to 0 as u goes from 0 to 0.45.
            int ws = Math.round((1f - u / 0.45f) * 235f);
            drawThickLine(overPx, fromPx + 6, y, toPx - 6, y, rgba(255, 252, 236, ws), 1);
        }
        drawHeavyChainRimShatter(y, u);
    }
}
