/*
 * Rasterises a ten-segment snake into a 224×224 RGBA window centred on its segments, and records
 * an effect-state byte for each pixel. Callers set segment positions, map masks and effect
 * parameters through the setters, then call render once per frame. render builds a Catmull-Rom
 * centreline through the segments, resamples it every half pixel with a normal and radius per
 * sample, and splats nearest-sample maps for a ground shadow and for the body raised by lift
 * pixels. Each pixel is shaded from its nearest sample's arc length and signed lateral offset,
 * then cut by the dissolve and collapse masks. Smear, crack, belly, spray and tongue passes are
 * then laid over it in a fixed order, and every map lookup uses the same 16-pixel tile grid sized
 * by setMap.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import Easing2.Interpolation;

import java.util.Arrays;

/**
 * Every buffer is a preallocated field that each render call reuses, so a second render on the
 * same instance overwrites px and state.
 */
public final class AnacondaRaster {

    /**
     * Wound colours, indexed 0..3 by the clamped value computed for broken segments; entries 0 and
     * 1 also colour the open mouth on a strike.
     */
    static final int[] FLESH = {0x5A0F12, 0x9A1F22, 0xD24A44, 0xF08A78};
    private static final int[] TONES = {0x3B2F1C, 0x5C4A2C, 0x7A6640, 0xE6E0C8};

    /**
     * Palette layout as render reads it: 0 outline, 1–4 shading tones from dark to light (1 also
     * the underwater silhouette, 3 the smear, 4 the speckle), 5 pattern ink, 6 pattern centre, 7
     * and 8 the underside edge.
     */
    public static final int[] PAL_B = {
            0x17120B,0x3B2F1C,0x5C4A2C,0x7A6640,0xE6E0C8,
            0x22190E,0x8F7A3A,0x3A2C18,0x8C7448};
    public static final int[] PAL_NEW = {
            0x17120B,0x463822,0x6A5634,0x8C7650,0xF2ECD6,
            0x22190E,0xA68C44,0x3A2C18,0x8C7448};
    /**
     * Every palette given to setPalette needs at least nine entries, because render indexes up to
     * 8.
     */
    public static final int[] PAL_HUSK = {
            0x6F6A58,0x9A9480,0xB3AD98,0xCBC6B2,0xE4E0D0,
            0x8A8370,0xA8A08A,0x7E7866,0xBDB6A0};

    /**
     * drawSmear scales these by prog, and the falling values make the trail fade with distance
     * from the body.
     */
    static final int[] SMEAR_A = {0x78, 0x4B, 0x28}; // alpha трёх шагов размазывания
    /**
     * Spray colour pairs are chosen by the terrain under a droplet's base point, with water
     * checked before grass and dust used otherwise.
     */
    static final int[] SPRAY_WATER = {0xD6ECE6, 0x7FB8B0};
    static final int[] SPRAY_GRASS = {0x6F9A34, 0xA4C850};
    static final int[] SPRAY_DUST = {0x9A8462, 0xC4AE86};

    /**
     * Rim colours for dissolving solid pixels: index 0 covers the first 45% of the edge band above
     * the threshold and index 1 the rest, with the burn or dry pair chosen per segment.
     */
    static final int[] EDGE_BURN = {0xFFD27A, 0xF0782A};
    static final int[] EDGE_ASH = {0xF4F2EA, 0xC6C2B6};

    /**
     * A 4×4 ordered-dither matrix holding 0–15, indexed by the low two bits of x and y in
     * dissolveValue, so neighbouring pixels cross the dissolve threshold at staggered moments.
     */
    private static final int[] BAYER4 = {
            0,8,2,10,
            12,4,14,6,
            3,11,1,9,
            15,7,13,5};
    /**
     * Output image, row-major and packed as 0xRRGGBBAA; window pixel (x,y) shows world pixel
     * (x+ox, y+oy).
     */
    public final int px[] = new int[224*224];
    /**
     * World position of the window's top-left corner, recomputed at the start of each render.
     */
    public int ox, oy;
    /**
     * Per-tile masks indexed cy*mapW+cx with 16-pixel tiles, except segGone, which holds one flag
     * per segment; null disables the mask.
     */
    private boolean[] hidden, grass, segGone;
    private int mapW, mapH;

    /**
     * Segment anchor points in world pixels, index 0 being the head; a broken segment gets a wound
     * drawn around its anchor.
     */
    private final double segX[] = new double[10], segY[] = new double[10];
    private final boolean broken[] = new boolean[10];

    // центровая линия: Catmull-Rom по опорным точкам сегментов
    private final double ctrlX[] = new double[14], ctrlY[] = new double[14];
    /**
     * Spline samples: 11 spans × 12 steps plus the final control point gives 133 entries, and catS
     * holds the running arc length.
     */
    private final double catX[] = new double[11 * 12 + 1], catY[] = new double[11 * 12 + 1], catS[] = new double[11 * 12 + 1];
    /**
     * Half-pixel resampling of the centreline (position, unit normal, arc length, radius), capped
     * at 1024 samples, which is 512 pixels of body; ns counts the samples in use.
     */
    private final double sx[] = new double[1024], sy[] = new double[1024],
            snx[] = new double[1024], sny[] = new double[1024], ss[] = new double[1024], sr[] = new double[1024];
    private int ns;
    /**
     * buildCenterline fills this with the arc length at each anchor, so segS[0] lies at the head
     * point, after the snout lead.
     */
    private final double segS[] = new double[10]; // длина пути до конца сегмента
    private double len;
    /**
     * d0 is the unit head direction from segment 1 toward segment 0, and headX/headY is the head
     * moved by the lunge; the tongue and crack passes reuse both after buildCenterline.
     */
    private double d0x, d0y, headX, headY;
    private boolean hasLungeDir;
    private double lungeDX, lungeDY;

    /**
     * For each window pixel, the squared distance to the nearest centreline sample and that
     * sample's index. Set 0 is the shadow at ground level and set 1 the body raised by lift;
     * Double.MAX_VALUE means no sample reached the pixel.
     */
    private final double best0[] = new double[224*224], best1[] = new double[224*224];
    private final int idx0[] = new int[224*224], idx1[] = new int[224*224];
    /**
     * Bounding box, in window pixels, of all splatted squares; the per-pixel loops run only over
     * it.
     */
    private int bx0, by0, bx1, by1;
    /**
     * Per-segment flash; any value above 0 blends that segment's pixels 75% toward white.
     */
    private final float flash[] = new float[10];

    // 0 — пусто, 1 — тень или кромка, 2 — тело, 3 — размазывание, 4 — дрейф, 5 — брызги
    final byte[] state = new byte[224*224];

    /**
     * Height in pixels of the body above its shadow; setCollapse lowers it.
     */
    private int lift = 3;
    /**
     * A 12×15 row-major RGBA sprite blended into the bulge; when null, only the tint is applied.
     */
    private int bellySprite[];
    private int pal[] = PAL_B;
    private final int tones[] = new int[4];
    /**
     * Multiplies every alpha that passes through alpha(); the smear, spray, tongue and rim pixels
     * that bypass it stay at their own alpha.
     */
    private double opacity = 1;
    private double collapse;
    private boolean tongueOn = true;
    private double split = 0;

    /**
     * Steps a shared 31-bit linear congruential generator and returns a value in [0,1]. Each pass
     * reseeds beltSeed first, so the same spots and droplets come out every frame.
     */
    private double beltNext() {
        beltSeed = (beltSeed * 1103515245L + 12345L) & 0x7FFFFFFFL;
        return beltSeed / (double)0x7FFFFFFF;
    }
    /**
     * Looks up visibility per 16-pixel tile, so world pixel (35,17) reads tile (2,1). A null mask
     * shows everything, while negative or off-map coordinates count as hidden.
     */
    private boolean cellVisible(boolean vis[], int hx, int hy) {
        if (vis == null) return true;
        if (hx < 0 || hy < 0) return false;
        int cx = hx / 16, cy = hy / 16;
        if (cx >= mapW || cy >= mapH) return false;
        return vis[cy * mapW + cx];
    }
    /**
     * Uses the same tiling as cellVisible, but a null mask or an off-map point gives false.
     */
    private boolean onGrass(int hx, int hy) {
        if (grass == null || hx < 0 || hy < 0) return false;
        int cx = hx / 16, cy = hy / 16;
        if (cx >= mapW || cy >= mapH) return false;
        return grass[cy * mapW + cx];
    }
    private boolean onWater(int hx, int hy) {
        if (water == null || hx < 0 || hy < 0) return false;
        int cx = hx / 16, cy = hy / 16;
        if (cx >= mapW || cy >= mapH) return false;
        return water[cy * mapW + cx];
    }

    /**
     * Draws one frame. t is the animation time, tor selects the larger wave amplitude, k is the
     * lunge distance (which also opens the mouth above 0.5), and vis is the tile visibility mask.
     */
    public void render(double t, boolean tor, double k, boolean vis[]) {

        // Clears everything from the previous frame, because the later passes only write the
        // pixels they touch.
        Arrays.fill(px, 0);
        Arrays.fill(state, (byte)0);

        double mX = segX[0], mY = segY[0], MX = mX, MY = mY;
        for (int i = 1; i < 10; i++) {
            mX = Math.min(mX, segX[i]); MX = Math.max(MX, segX[i]);
            mY = Math.min(mY, segY[i]); MY = Math.max(MY, segY[i]);
        }
        // Centres the window on the middle of the segments' bounding box; for example, segments
        // spanning x 100..180 give ox = 140 − 112 = 28.
        ox = (int)Math.floor((mX + MX) / 2) - 112;
        oy = (int)Math.floor((mY + MY) / 2) - 112;

        // центровая линия
        if (buildCenterline(t, tor, k) < 2) return;

        // Resets both distance maps and inverts the bounding box, so the first splatted square
        // replaces it.
        Arrays.fill(best0, Double.MAX_VALUE);
        Arrays.fill(best1, Double.MAX_VALUE);
        by0 = 224; bx0 = 224;
        by1 = -1; bx1 = -1;
        // The search radii of 9 and 13 leave room for the widest body (6.8) plus the underside
        // edge; a bulge widens the body, so both radii grow by 8 while bulgeS is set.
        splat(best0, idx0, 0, bulgeS >= 0 ? 17 : 9);
        splat(best1, idx1, lift, bulgeS >= 0 ? 21 : 13);

        boolean fl = anyFlash();
        // Collapse crumbles the body in 2×2 blocks, dropping a block when its noise is below
        // 1.1·collapse − 0.05. Collapse 0.5 drops blocks with noise under 0.5, and above about
        // 0.955 every block goes, because the noise never exceeds 1.
        double shRad = collapse > 0 ? 1.1 * collapse - 0.05 : -1;
        // Shadow alpha falls from 115 at collapse 0 to 0 at collapse 1, then is scaled by opacity.
        int shA = alpha((int)Math.rint((1 - collapse)*115));
        for (int z = 0; z < 4; z++) tones[z] = pal[z+1];
        final int ink = pal[5], movN = pal[6];
        int BODY = alpha(255);
        boolean struck = k > 0.5;
        for (int y = by0; y <= by1; y++)
            for (int x = bx0; x <= bx1; x++) {
                int pi2 = y*224 + x;
                if (best1[pi2] == Double.MAX_VALUE && best0[pi2] == Double.MAX_VALUE) continue;
                int gx = ox+x, gy = y+oy;
                if (!cellVisible(vis, gx, gy) || shRad > 0 && lcgNoise(gx>>1, gy>>1, 17) < shRad) continue;
                boolean swm = onWater(gx, gy);
                // On water tiles, hidden tiles suppress the pixel entirely; on land the hidden
                // mask is not consulted.
                if (swm && cellHidden(gx, gy)) continue;
                int dseg = -1; double dext = 0;
                // The owner segment comes from the arc length of the nearest body sample, falling
                // back to the shadow sample. A segment that is removed or fully dissolved (dis ≥
                // 1) therefore takes its shadow with it.
                if (segGone != null || anyDis) {
                    int di = best1[pi2] != Double.MAX_VALUE ? idx1[pi2] : idx0[pi2];
                    dext = ss[di]; dseg = ownerSeg(dext);
                    if (segGone != null && segGone[dseg] || dis[dseg] >= 1) continue;
                }
                double fx = gx + 0.5, fy2 = gy + 0.5;
                int col = 0;
                // The shadow is drawn only on land, within the sample radius plus half a pixel;
                // the body checks below may replace col.
                if (!swm && best0[pi2] != Double.MAX_VALUE) {
                    int i0 = idx0[pi2];
                    if (len2(fx - sx[i0], fy2 - sy[i0]) <= sr[i0]+0.5) col = rgba(0, shA);
                }
                if (best1[pi2] != Double.MAX_VALUE) {
                    int i = idx1[pi2];
                    double cx = sx[i], cy = sy[i], nx = snx[i], ny = sny[i], rr = sr[i], s = ss[i];
                    // Adding lift back measures distances against the raised body rather than the
                    // shadow.
                    double dx3 = fx - cx, dy3 = lift + fy2 - cy;
                    double dxn = dx3*nx;
                    // across is the signed offset along the sample normal; divided by the radius
                    // it becomes c in [-1,1], with 0 on the spine and ±1 on the flanks.
                    double across = dy3*ny + dxn, dst = len2(dx3, dy3);
                    boolean inside = dst <= rr;
                    boolean braid = false; // кромка под приподнятым телом
                    // A pixel just outside the body whose point one or two rows higher lies inside
                    // it belongs to the strip under the raised body.
                    if (!inside)
                        for (int z = 1; z <= 2 && !braid; z++) braid = len2(dx3, lift + fy2 - z - cy) <= rr;
                    double c = Math.max(-1, Math.min(1, across / Math.max(rr, 1e-3)));
                    double side = Math.abs(c);
                    // The first 15 pixels of arc length from the snout carry the head markings.
                    boolean belly = s < 15;
                    // Bands repeat every 8 pixels of arc length and swap sides with ph. For
                    // example, s = 20 gives cell 2.5, frac 0.5 and ph +1, so bandp holds where c
                    // is within 0.3 of +0.3.
                    double cell = s/8, fl0 = Math.floor(cell), frac = cell - fl0;
                    double ph = ((long)fl0 % 2L == 0 ? 1 : -1);
                    double gd = (frac - 0.5)*8/3.3, bdl = (c - ph*0.3)/0.3;
                    boolean bandp = bdl*bdl + gd*gd < 1;
                    // Marks the patch at arc length 5.1–7.9 and side 0.40–0.84, which gets a fixed
                    // dark colour on land and a fixed colour in water.
                    boolean head = belly && Math.abs(s-6.5) < 1.4 && Math.abs(side-0.62) < 0.22;
                    if (!swm) {
                        if (inside) {
                            // Light comes from one fixed direction, and sh also darkens toward the
                            // flanks. The thresholds 0.35, 0.55 and 0.78 pick tones 0–3; on the
                            // spine (c = 0), sh is 0.55 and tone 2 is used.
                            double light = (ny*-0.8 + nx*-0.6) * c;
                            double sh = Math.max(0, Math.min(1, -light*0.45 + 0.55 - side*side*side*0.35));
                            int ti = (sh>=0.35?1:0)+(sh>=0.55?1:0)+(sh>=0.78?1:0);
                            int col2 = tones[ti];
                            // Diamonds every 8 pixels, offset by 4, sit near side 0.8; w < 1 draws
                            // an ink ring and w < 0.35 fills its centre.
                            double diam = (s+4)/8, fr = diam - Math.floor(diam);
                            double zz = (fr - 0.5)*8/2.6, e = (side - 0.8)/0.2;
                            double w = e*e + zz*zz;
                            // Patterns skip the head's first 17 pixels and the last 6 pixels of
                            // the tail.
                            if (s > 17 && s < len-6) {
                                if (bandp) col2 = ink;
                                if (w < 1) col2 = ink;
                                if (w < 0.35) col2 = movN;
                            }
                            if (belly) {
                                if (side < 0.28 && s > 5) col2 = ink;
                                if (s > 7 && Math.abs(side-0.72) < 0.14) col2 = movN;
                                if (s > 7 && Math.abs(side-0.9) < 0.1) col2 = ink;
                                if (head) col2 = 0x0A0A06;
                                if (Math.abs(s-6) < 0.6 && Math.abs(side-0.58) < 0.1) col2 = 0xE8D27A;
                                if (Math.abs(s-1.8) < 0.7 && Math.abs(side-0.38) < 0.14) col2 = ink;
                            }
                            // Within 7.5 pixels of a broken anchor and away from the rim, noise
                            // decides which pixels show flesh. The threshold rises with gap, so
                            // the wound thins toward its ends, and fk grows toward the spine.
                            for (int pb = 0; pb < 10; pb++)
                                if (broken[pb]) {
                                    double gap = Math.abs(s - segS[pb]);
                                    if (gap < 7.5 && side < 0.8) {
                                        double nz = lcgNoise((long)Math.floor(s / 1.5), (long)Math.floor(c * 4), 9);
                                        double q = gap / 7.5;
                                        if (nz > Interpolation.mulAdd(q, 0.5, q, 0.25)) {
                                            int fk = (int)Math.max(0, Math.min(3, LevelEffectCallback.linearMap(nz, 0.5, 1.5, (1-side)*3)));
                                            col2 = FLESH[fk];
                                        }
                                    }
                                }
                            // The last pixel inside the radius becomes the outline colour,
                            // overriding every marking above.
                            boolean nearEdge = dst > rr - 1.0;
                            if (nearEdge) col2 = pal[0];
                            // Rare speckles appear only on well-lit pixels, with noise keyed to
                            // whole pixels of arc length so they stay fixed on the body.
                            if (!nearEdge && sh > 0.6 && lcgNoise((long)Math.floor(s), (long)Math.floor(c*5), 3) > 0.965)
                                col2 = pal[4];
                            // A strike opens the mouth: for k above 0.5, head pixels before s = 7
                            // with side < min(1,k/4)·0.55 take wound colours. For example, k = 2
                            // opens out to side 0.275, with the inner 0.15 using FLESH[0].
                            if (struck && belly && s < 7 && side < Math.min(1, k/4) * 0.55)
                                col2 = side < 0.15 ? FLESH[0] : FLESH[1];
                            if (fl && !nearEdge && flash[ownerSeg(s)] > 0) col2 = mix(0xFFFFFF, col2, 0.75);
                            col = rgba(col2, BODY);
                        } else if (braid) {
                            int ce = pal[7];
                            if (dst < rr+1.5 && side < 0.3) ce = pal[8];
                            col = rgba(ce, BODY);
                        }
                    } else {
                        // Underwater the body is not raised, so the distance drops lift. Only a
                        // spine strip with |c2| < 0.45 is opaque, over the faint silhouette.
                        double dy = fy2 - cy, d = len2(dx3, dy);
                        double c2 = Math.max(-1, Math.min(1, (dy*ny + dxn) / Math.max(rr, 1e-3)));
                        if (d <= rr) {
                            col = rgba(pal[1], alpha(51)); // тёмный силуэт под водой
                            if (Math.abs(c2) < 0.45) {
                                // mix weights its first argument, so this keeps 70% of pal[1].
                                int wc = mix(pal[1], 0x1F4A48, 0.7);
                                if (bandp || belly && Math.abs(c2) < 0.25) wc = ink;
                                if (fl && flash[ownerSeg(s)] > 0) wc = mix(0xFFFFFF, wc, 0.75);
                                col = rgba(wc, BODY);
                            }
                            if (head) col = rgba(0xE8D27A, BODY);
                        } else {
                            // Ripples light a ring up to 2.2 pixels outside the body where
                            // sin(0.5s − 6t) > 0.2, so the pattern travels along the body over
                            // time.
                            double behind = d - rr;
                            if (behind > 0 && behind < 2.2 && Math.sin(s*0.5 - t*6) > 0.2)
                                col = rgba(0x7FB8B0, BODY);
                        }
                    }
                    // solid means any nonzero alpha other than the plain shadow colour; fin stores
                    // 2 for body, 1 for shadow and 0 for empty, and the later passes read these
                    // codes.
                    boolean solid = (col & 0xFF) != 0 && col != rgba(0, shA);
                    int fin = col == 0 ? 0 : solid ? 2 : 1;
                    int seg = dseg;
                    // Pixels whose value v lies below their segment's threshold are erased. A
                    // solid pixel erased within DR of the threshold may emit a drift pixel, and a
                    // solid pixel within E above it gets a rim colour.
                    if (col != 0 && seg >= 0 && dis[seg] >= 0) {
                        boolean brn = disBurn[seg];
                        double v = dissolveValue(seg, brn, dext, gx, gy);
                        double kn = disP(seg);
                        double E = disE(disBurn[seg]), DR = disD(disBurn[seg]);
                        if (v < kn) {
                            if (solid) {
                                double gap = kn - v;
                                // gap/DR runs from 0 to 1 as the threshold moves past a pixel, and
                                // drift uses it to raise and fade the particle; the 0.35 noise cut
                                // lets only some pixels emit.
                                if (gap < DR && lcgNoise(gx, gy, 31) < 0.35) drift(x, y, gap/DR, disBurn[seg], vis);
                            }
                            col = 0; fin = 0;
                        } else if (solid && v < kn + E)
                            col = rgba((disBurn[seg] ? EDGE_BURN : EDGE_ASH)[v - kn < E*0.45 ? 0 : 1], 255);
                    }
                    px[pi2] = col;
                    state[pi2] = (byte)fin;
                } else {
                    // Shadow-only pixels are erased by the same threshold but get no rim and no
                    // drift.
                    int seg = dseg;
                    if (col != 0 && seg >= 0 && dis[seg] >= 0) {
                        boolean brn = disBurn[seg];
                        double v = dissolveValue(seg, brn, dext, gx, gy);
                        if (v < disP(seg)) col = 0;
                    }
                    px[pi2] = col;
                    state[pi2] = (byte)(col == 0 ? 0 : 1);
                }
            }
        // The overlays run in this order: the smear fills only empty or smear pixels, the crack
        // and belly recolour pixels already drawn, and the spray and tongue overwrite whatever is
        // there.
        if (rollT >= 0) drawSmear(vis);
        if (split > 0) drawSplit(vis);
        if (bulgeS >= 0) drawBelly(t, vis);
        if (rollT >= 0) drawSpray(vis);

        // The tongue flicks during the first 0.32 of every 1.6 of time, and not while struck or
        // collapsing.
        double tg = t % 1.6;
        if (tongueOn && tg < 0.32 && !struck && collapse <= 0) {
            // The flick length follows half a sine: 0 at the start, 5 pixels at tg = 0.16, then
            // back to 0. It is drawn from the snout point 9 pixels ahead of the head, along d0.
            int flick = (int)Math.rint(Math.sin(tg*Math.PI/0.32)*5);
            double tx = d0x*9 + headX, ty = d0y*9 + headY - lift;
            for (int i = 0; i < flick; i++) tongue((int)(d0x*i + tx), (int)(d0y*i + ty), vis);
            // At length 4 or more, two fork pixels are added one step past the tip, one on each
            // side.
            if (flick >= 4) {
                double fx = d0x*flick + tx, fy2 = d0y*flick + ty;
                for (int s = -1; s <= 1; s += 2)
                    tongue((int)(fx + d0x - d0y*s), (int)(d0x*s + (d0y + fy2)), vis);
            }
        }
    }

    public void setOpacity(double v) { opacity = v; }

    /**
     * Clamps collapse and lowers the body onto its shadow: lift is 3 at 0, rint(1.5) = 2 at 0.5,
     * and 0 at 1.
     */
    public void setCollapse(double v) { collapse = Math.max(0, Math.min(1, v)); lift = (int)Math.rint((1-collapse)*3); }

    /**
     * A null palette falls back to PAL_B.
     */
    public void setPalette(int[] p) { pal = p == null ? PAL_B : p; }

    /**
     * i is a segment index 0–9.
     */
    public void setFlash(int i, float v) { flash[i] = v; }
    private boolean anyFlash() { for (int i = 0; i < 10; i++) if (flash[i] > 0) return true; return false; }

    /**
     * Dissolve progress per segment; a negative value means off, and the instance initializer
     * below starts all of them at −1.
     */
    private final double dis[] = new double[10];

    private final boolean disBurn[] = new boolean[10];
    private boolean anyDis;
    {Arrays.fill(dis, -1);}

    /**
     * These defaults are replaced by length-scaled values on every buildCenterline call where len
     * > 0.
     */
    private double dryW = 0.28, dryE = 0.07, dryD = 0.22;

    /**
     * Computes each segment's unit move direction and trail length (speed × 9 pixels) first, and
     * returns early if no segment trails at least 1 pixel.
     */
    private void drawSmear(boolean vis[]) {
        boolean any = false;
        for (int i = 0; i < 10; i++) {
            double tx = rollTX[i] - rollFX[i], ty = rollTY[i] - rollFY[i];
            double tl = len2(tx, ty);
            if (tl < 1e-6) { rollSm[i] = 0; continue; }
            rollDX[i] = tx/tl; rollDY[i] = ty/tl;
            rollSm[i] = AnacondaRollFx.speed(i, rollT) * 9;
            if (rollSm[i] >= 1) any = true;
        }
        if (!any) return;
        final int slime = pal[3];
        for (int y = by0; y <= by1; y++)
            for (int x = bx0; x <= bx1; x++) {
                int pi = y*224 + x;
                // Only body pixels (state 2) emit a trail.
                if (state[pi] != 2 || best1[pi] == Double.MAX_VALUE) continue;
                int seg = ownerSeg(ss[idx1[pi]]);
                double r = rollSm[seg];
                if (r < 1) continue;
                double prog = Math.min(1, r/9 + 0.4);
                for (int s = 1; s <= 3; s++) { // на третьем шаге пропускаем пиксели шахматкой
                    // Three copies are placed behind the pixel at 1/3, 2/3 and the full trail
                    // length. For example, r = 4.5 gives prog 0.9 and offsets of 1.5, 3 and 4.5.
                    double step = s*r/3.0;
                    int tx2 = x - (int)Math.rint(rollDX[seg]*step);
                    int ty2 = y - (int)Math.rint(rollDY[seg]*step);
                    if (tx2 < 0 || ty2 < 0 || tx2 >= 224 || ty2 >= 224 || s==3 && ((tx2+ty2)&1)==1) continue;
                    int q = ty2*224 + tx2;
                    // A copy never covers body, shadow, spray or drift pixels, and an existing
                    // smear pixel keeps its alpha if that is already as strong.
                    if (state[q] != 0 && state[q] != 3) continue;
                    int sa = alpha((int)Math.rint(SMEAR_A[s-1]*prog));
                    if (state[q] == 3 && (px[q] & 0xFF) >= sa) continue;
                    if (!cellVisible(vis, tx2 + ox, ty2 + oy)) continue;
                    px[q] = rgba(slime, sa);
                    state[q] = 3;
                }
            }
    }

    private int gasA, gasB;
    private double gasT = -1;
    /**
     * Sets two speck colours and the time since the gas began; a negative time turns the specks
     * off.
     */
    public void setBellyGas(int a, int b, double t) { gasA = a; gasB = b; gasT = t; }

    private double bulgeSeg = -1, bulgeU = 0, bulgeBoom = 0, bulgeS = -1;
    private boolean bulgeFlash;
    /**
     * seg is a fractional segment index (negative turns the bulge off); u shrinks the bump by up
     * to 30%, boom adds to its height, and flash whitens it.
     */
    public void setBulge(double seg, double u, double boom, boolean flash) {
        bulgeSeg = seg; bulgeU = u; bulgeBoom = boom; bulgeFlash = flash;
    }

    public void setBellySprite(int[] sprite) { bellySprite = sprite; }

    /**
     * Picks the centreline sample at bulgeS (samples are 0.5 apart), then recolours every drawn
     * pixel within radius − 1.5 of it.
     */
    private void drawBelly(double t, boolean vis[]) {
        int si = (int)Math.max(0, Math.min(ns-1, Math.rint(bulgeS / 0.5)));
        double cx = sx[si], cy = sy[si] - lift, r = sr[si] - 1.5, r2 = r*r;
        // спрайт содержимого 12×15 с центром в горбе
        int ox2 = (int)Math.rint(cx - 6), oy2 = (int)Math.rint(cy - 7);
        for (int y = (int)Math.floor(cy - r) - 1; y <= (int)Math.ceil(cy + r) + 1; y++)
            for (int x = (int)Math.floor(cx - r) - 1; x <= (int)Math.ceil(cx + r) + 1; x++) {
                double dx = x + 0.5 - cx, dy = y + 0.5 - cy;
                if (dy*dy + dx*dx >= r2) continue;
                int sx2 = x - ox, sy2 = y - oy;
                if (sx2 < 0 || sy2 < 0 || sx2 >= 224 || sy2 >= 224 || !cellVisible(vis, x, y)) continue;
                int pi = sy2*224 + sx2;
                int p = px[pi];
                int a = p & 0xFF;
                if (a == 0) continue;
                // Blends 35% of the pixel with 65% of a fixed colour: 97.5 = 0.65 × 150, 72.8 =
                // 0.65 × 112 and 54.6 = 0.65 × 84.
                double r3 = (p >>> 24)*0.35 + 97.5, g = ((p >>> 16) & 0xFF)*0.35 + 72.8,
                    b = ((p >>> 8) & 0xFF)*0.35 + 54.6;
                if (bellySprite != null) {
                    int lx = x - ox2, ly = y - oy2;
                    // The sprite is centred on the bulge and contributes 55% wherever its alpha is
                    // nonzero.
                    if (lx >= 0 && ly >= 0 && lx < 12 && ly < 15) {
                        int q = bellySprite[ly*12 + lx];
                        if ((q & 0xFF) != 0) {
                            r3 = r3*0.45 + ((q >>> 24)*0.6 + 36)*0.55;
                            g = g*0.45 + (((q >>> 16) & 0xFF)*0.6 + 8)*0.55;
                            b = b*0.45 + (((q >>> 8) & 0xFF)*0.6 + 8)*0.55;
                        }
                    }
                }
                // Flash pulls each channel 75% toward 255 (191.25 = 0.75 × 255) and suppresses the
                // spots and gas.
                if (bulgeFlash) { r3 = r3*0.25 + 191.25; g = g*0.25 + 191.25; b = b*0.25 + 191.25; }
                px[pi] = (int)r3<<24 | (int)g<<16 | (int)b<<8 | a;
            }
        if (bulgeFlash) return;
        // Reseeding keeps the ten spots in the same place every frame; they only turn with t, at
        // 0.8 radians per unit of time.
        beltSeed = 7;
        for (int g = 0; g < 10; g++) { // детерминированный посев, пятна не мигают
            double u = beltNext()*6.283 + 0.8*t, rr = (beltNext()*0.25 + 0.7)*r;
            bellyDot((int)LevelEffectCallback.polarX(u, rr, cx), (int)BufferUtils2.polarY(u, rr, cy), cx, cy, r2, 0x781E1C, vis);
        }
        if (gasT >= 0 && gasT < 1.2) {
            // Gas specks reseed from the clock, and the integer division changes the set once
            // every two steps of 30·t. Their count grows to 26 over the first 0.4 of gasT, and the
            // square root spreads them evenly over the disc's area.
            beltSeed = (long)Math.floor(30*t)/2 + 99;
            int hc = (int)(Math.min(1, gasT/0.4)*26);
            for (int n2 = 0; n2 < hc; n2++) {
                double a2 = beltNext()*6.283, rr = Math.sqrt(beltNext())*r;
                // The speck uses gasA when the draw exceeds 0.4.
                int gc = beltNext() > 0.4 ? gasA : gasB;
                bellyDot((int)LevelEffectCallback.polarX(a2, rr, cx), (int)BufferUtils2.polarY(a2, rr, cy), cx, cy, r2, gc, vis);
            }
        }
    }

    /**
     * Recolours one pixel inside the bulge disc, and only if it is already drawn, keeping its
     * alpha.
     */
    private void bellyDot(int x, int y, double cx, double cy, double r2, int color, boolean vis[]) {
        double dx = x + 0.5 - cx, dy = y + 0.5 - cy;
        if (dy*dy + dx*dx >= r2) return;
        int lx = x - ox, ly = y - oy;
        if (lx < 0 || ly < 0 || lx >= 224 || ly >= 224 || !cellVisible(vis, x, y)) return;
        int pi = ly*224 + lx;
        int p = px[pi];
        if ((p & 0xFF) == 0) return;
        px[pi] = rgba(color, p & 0xFF);
    }

    private boolean water[];
    private long beltSeed;

    /**
     * Uses the same tiling as cellVisible, but a null mask or an off-map point gives false.
     */
    private boolean cellHidden(int hx, int hy) {
        if (hidden == null || hx < 0 || hy < 0) return false;
        int cx = hx / 16, cy = hy / 16;
        if (cx >= mapW || cy >= mapH) return false;
        return hidden[cy*mapW + cx];
    }

    /**
     * A negative rollT turns the smear and spray off; the from and to arrays hold each segment's
     * movement.
     */
    private double rollT = -1;
    private final double rollFX[] = new double[10], rollFY[] = new double[10];
    private final double rollTX[] = new double[10], rollTY[] = new double[10], rollSm[] = new double[10];
    private final double rollDX[] = new double[10], rollDY[] = new double[10];

    /**
     * Blends two 0xRRGGBB colours channel by channel with t weighting a, so t = 0.75 keeps 75% of
     * a; the result has no alpha byte and is passed to rgba.
     */
    private static int mix(int a, int b, double t) {
        int r = (int)(((b >> 16)&255)*(1-t) + ((a >> 16)&255)*t);
        int g = (int)(((b >> 8)&255)*(1-t) + ((a >> 8)&255)*t);
        int b2 = (int)((b&255)*(1-t) + (a&255)*t);
        return b2 | (r<<16 | g<<8);
    }

    public void setSegment(int i, double x, double y, boolean brk) { segX[i] = x; segY[i] = y; broken[i] = brk; }

    /**
     * render reads one flag per segment index 0–9.
     */
    public void setSegmentsGone(boolean[] v) { segGone = v; }

    /**
     * Returns the segment whose anchor is nearest in arc length, with ties going to the lower
     * index.
     */
    private int ownerSeg(double s) {
        int bi = 0;
        double best = Math.abs(s - segS[0]);
        for (int i = 1; i < 10; i++) { double d = Math.abs(s - segS[i]); if (d < best) { best = d; bi = i; } }
        return bi;
    }

    /**
     * Hashes the coordinates and salt, runs one LCG step and scales the result to [0,1]. The same
     * inputs always give the same value, so masks built on it hold still between frames, and
     * different salts give unrelated patterns.
     */
    public static double lcgNoise(long x, long y, long salt) {
        long s = ((x*73856093L ^ y*19349663L ^ salt*83492791L) & 0x7FFFFFFFL)*1103515245L + 12345 & 0x7FFFFFFFL;
        return s / (double)0x7FFFFFFF;
    }

    private int alpha(int a) {
        if (opacity >= 1) return a;
        return (int)Math.rint(a * opacity);
    }

    // пиксель хранится как 0xRRGGBBAA
    private static int rgba(int rgb, int a) { return rgb << 8 | a & 0xFF; }

    /**
     * Returns the Euclidean length itself, while best0 and best1 store squared distances.
     */
    private static double len2(double x, double y) { return Math.sqrt(y*y + x*x); }

    /**
     * Burn dissolve uses fixed widths; dry dissolve uses the widths scaled by body length.
     */
    private double disD(boolean burn) { return burn ? 0.22 : dryD; }
    private double disE(boolean burn) { return burn ? 0.07 : dryE; }
    private double disP(int seg) {
        boolean brn = disBurn[seg];
        return dissolveThreshold(dis[seg], disE(brn), disD(brn));
    }

    /**
     * Maps progress p to a cut on dissolveValue, which stays within [0,1]. p = 0 gives −edge, so
     * nothing is cut or rimmed; p = 1 gives 1 + drift, so everything is cut. The extra span lets
     * the rim and the drift window pass fully over the body.
     */
    public static double dissolveThreshold(double p, double edge, double drift) {
        return (edge + 1 + drift) * p + -edge;
    }

    /**
     * Gives the head a curved profile over the first 15 pixels, widens linearly from 5 to 6.8 by s
     * = 26, then holds 6.8. The last 44 pixels taper to 1 at the tip: 22 pixels from the end,
     * 0.5^0.75·5.8 + 1 ≈ 4.45.
     */
    public static double radius(double s, double len) {
        double base = s < 15 ? BufferUtils2.polarY(Math.min(1, Math.max(0, s/15)) * Math.PI * 0.62, 2.9, 3.4)
                : s < 26 ? (s - 15)*1.8/11 + 5 : 6.8;
        return s > len - 44 ? Math.pow(Math.min(1, Math.max(0, (len - s)/44)), 0.75)*5.8 + 1 : base;
    }

    // для каждого пикселя окна — ближайшая точка центровой линии и квадрат расстояния до неё
    private void splat(double dist[], int owner[], double dy, int rad) {
        // Each sample stamps a square of half-size rad, clipped to the window, and keeps the
        // smaller squared distance per pixel; the square also grows the shared bounding box.
        for (int i = 0; i < ns; i++) {
            double cx = sx[i] - ox, cy = sy[i] - dy - oy;
            int x0 = Math.max(0, (int)Math.floor(cx - rad)), x1 = Math.min(223, (int)Math.ceil(cx + rad));
            int y0 = Math.max(0, (int)Math.floor(cy - rad)), y1 = Math.min(223, (int)Math.ceil(rad + cy));
            if (x0 < bx0) bx0 = x0;
            if (y0 < by0) by0 = y0;
            if (x1 > bx1) bx1 = x1;
            if (y1 > by1) by1 = y1;
            double r2 = rad*rad;
            for (int y = y0; y <= y1; y++) {
                double ddy = y + 0.5 - cy, dy2 = ddy*ddy;
                if (dy2 > r2) continue;
                int row = y*224;
                for (int x = x0; x <= x1; x++) {
                    double ddx = x + 0.5 - cx, d = ddx*ddx + dy2;
                    int q = row + x;
                    if (d < dist[q]) { dist[q] = d; owner[q] = i; }
                }
            }
        }
    }

    /**
     * Draws one tongue pixel if it falls inside the window and on a visible tile.
     */
    private void tongue(int x, int y, boolean vis[]) {
        int lx = x - ox, ly = y - oy;
        if (lx < 0 || ly < 0 || lx >= 224 || ly >= 224) return;
        if (!cellVisible(vis, x, y)) return;
        px[ly*224 + lx] = rgba(0xC0283A, 255);
    }

    /**
     * Draws a crack of up to 12 pixels backward from the raised head anchor, with odd steps
     * shifted one pixel sideways to zigzag. Only pixels already drawn are recoloured; split 0.5
     * gives 6 pixels.
     */
    private void drawSplit(boolean vis[]) {
        int n = (int)(split * 12);
        int hx = (int)segX[0], hy = (int)segY[0] - lift;
        double dx = -d0x, dy = -d0y;
        for (int i = 0; i < n; i++) { // трещина зигзагом назад от головы
            int w = i % 2;
            int x = (int)Math.rint(dx*i) + hx + (int)Math.rint(-d0y*w);
            int y = (int)Math.rint(i*dy) + hy + (int)Math.rint(d0x*w);
            int lx = x - ox, ly = y - oy;
            if (lx < 0 || ly < 0 || lx >= 224 || ly >= 224 || !cellVisible(vis, x, y)) continue;
            int q = ly*224 + lx;
            if ((px[q] & 0xFF) != 0) px[q] = rgba(0xE6DCBE, alpha(255));
        }
    }

    private void drawSpray(boolean vis[]) {
        for (int i = 0; i < 10; i++) {
            double tx = rollTX[i] - rollFX[i], ty = rollTY[i] - rollFY[i];
            double tl = len2(tx, ty);
            if (tl < 1e-6) continue;
            double dx = tx/tl, dy = ty/tl;
            // Seeding per segment fixes each segment's six droplets across frames.
            beltSeed = i*131L + 4099L;
            for (int j = 0; j < 6; j++) {
                double start = beltNext()*0.5 + 0.04;
                double side = (beltNext() - 0.5)*12;
                double vel = beltNext()*40 + 22;
                double up = beltNext()*45 + 40;
                double pick = beltNext();
                // Each droplet starts after its random delay plus 0.022 per segment index, and
                // lives 0.36.
                double age = rollT - (0.21F*start + i*0.022F);
                if (age < 0 || age > 0.36F) continue;
                // The droplet follows a ballistic arc: with up = 85 it peaks near age 0.2 at
                // 85·0.2 − 210·0.04 = 8.6 pixels.
                double h = up*age - 210*age*age;
                if (h < 0) continue;
                double ease = AnacondaRollFx.ease(start);
                // The base point sits 7.5 pixels ahead of the eased roll position in the move
                // direction, shifted sideways by up to 6 pixels.
                double bx = dx*7.5 + LevelEffectCallback.linearMap(rollTX[i], rollFX[i], ease, rollFX[i]) - dy*side;
                double by = side*dx + (7.5*dy + LevelEffectCallback.linearMap(rollTY[i], rollFY[i], ease, rollFY[i]));
                int hx = (int)Math.floor(Interpolation.mulAdd(dx, vel, age, bx));
                int hy = (int)Math.floor(vel*dy*age + by - h);
                int cx = (int)bx, cy = (int)by;
                int[] cols = onWater(cx, cy) ? SPRAY_WATER : onGrass(cx, cy) ? SPRAY_GRASS : SPRAY_DUST;
                int lx = hx - ox, ly = hy - oy;
                if (lx < 0 || ly < 0 || lx >= 224 || ly >= 224 || !cellVisible(vis, hx, hy)) continue;
                int q = ly*224 + lx;
                // Droplets drop to alpha 170 after 0.252, which is 70% of their life.
                px[q] = rgba(cols[pick < 0.5 ? 0 : 1], age > 0.252F ? 170 : 255);
                state[q] = 5;
            }
        }
    }

    /**
     * Places one particle 1 to 4 rows above (x,y): at k = 0 it sits one row up at alpha 230, and
     * at k = 0.5 two rows up at 115. Burn particles change colour at k = 0.4.
     */
    private void drift(int x, int y, double k, boolean burn, boolean vis[]) {
        int y2 = y - 1 - (int)(3.99*k);
        if (y2 < 0) return;
        int q = y2*224 + x;
        // A particle lands only on an empty or drift pixel, and an existing drift pixel wins if
        // its alpha is already as strong.
        if (state[q] != 0 && state[q] != 4) return;
        if (!cellVisible(vis, x + ox, y2 + oy)) return;
        int da = alpha((int)Math.rint((1 - k)*230));
        if (da <= 0) return;
        if (state[q] == 4 && (px[q] & 0xFF) >= da) return;
        int c = burn ? (k < 0.4 ? 0xF08A3A : 0x7A7064) : 0xDCD8CC;
        px[q] = rgba(c, da);
        state[q] = 4;
    }

    /** Возвращает число точек центровой линии. */
    public int buildCenterline(double t, boolean tor, double lunge) {
        // d0 runs from segment 1 to 0 and t0 from segment 8 to 9; the 1e-9 keeps the division
        // finite when two anchors coincide.
        double dx = segX[0] - segX[1], dy = segY[0] - segY[1], dl = len2(dx, dy) + 1e-9;
        d0x = dx/dl; d0y = dy/dl;
        double hx = segX[9] - segX[8], hy = segY[9] - segY[8], hl = len2(hx, hy) + 1e-9;
        double t0x = hx/hl, t0y = hy/hl;
        // Without a lunge direction, the head moves along d0.
        double lx = hasLungeDir ? lungeDX : d0x, ly = hasLungeDir ? lungeDY : d0y;
        headX = lx*lunge + segX[0];
        headY = ly*lunge + segY[0];
        // Control points are: a snout point 9 pixels ahead of the head, the head, anchors 1–9, and
        // a tail point 10 pixels past anchor 9. Mirrored phantom points go at 0 and m+1 (m = 12),
        // so the curve runs from the snout to the tail point.
        ctrlX[1] = d0x*9 + headX; ctrlY[1] = d0y*9 + headY;
        ctrlX[2] = headX; ctrlY[2] = headY;
        int m = 3;
        for (int i = 1; i < 10; i++) { ctrlX[m] = segX[i]; ctrlY[m] = segY[i]; m++; }
        ctrlX[m] = t0x*10 + segX[9]; ctrlY[m] = t0y*10 + segY[9];
        ctrlX[0] = ctrlX[1]*2 - ctrlX[2]; ctrlY[0] = ctrlY[1]*2 - ctrlY[2];
        ctrlX[m+1] = ctrlX[m]*2 - ctrlX[m-1]; ctrlY[m+1] = ctrlY[m]*2 - ctrlY[m-1];

        int ci = 0;
        // Uniform Catmull-Rom interpolation gives 12 samples per span, from ctrl[i] toward
        // ctrl[i+1].
        for (int i = 1; i < m; i++) {
            double p0x = ctrlX[i-1], p0y = ctrlY[i-1], p1x = ctrlX[i], p1y = ctrlY[i];
            double p2x = ctrlX[i+1], p2y = ctrlY[i+1], p3x = ctrlX[i+2], p3y = ctrlY[i+2];
            for (int q = 0; q < 12; q++) {
                double u = q / 12.0, u2 = u*u, u3 = u2*u;
                catX[ci] = ((p1x*3 + -p0x - p2x*3 + p3x)*u3 + ((p2x*4 + (p0x*2 - p1x*5) - p3x)*u2 + ((-p0x + p2x)*u + p1x*2))) * 0.5;
                catY[ci] = ((p1y*3 + -p0y - p2y*3 + p3y)*u3 + ((4*p2y + (p0y*2 - 5*p1y) - p3y)*u2 + ((-p0y + p2y)*u + p1y*2))) * 0.5;
                ci++;
            }
        }
        catX[ci] = ctrlX[m]; catY[ci] = ctrlY[m]; ci++;
        catS[0] = 0;
        for (int i = 1; i < ci; i++) catS[i] = catS[i-1] + len2(catX[i]-catX[i-1], catY[i]-catY[i-1]);
        len = catS[ci-1];
        // Dissolve widths follow the body length: len = 100 gives dryW 0.06, dryE 0.025 and dryD
        // 0.1.
        if (len > 0) {
            dryW = Math.min(0.28, 6 / len);
            dryE = 2.5 / len;
            dryD = 10.0 / len;
        }
        // Sample (i+1)·12 is exactly control point i+2, which is the head for i = 0 and anchor i
        // otherwise.
        for (int i = 0; i < 10; i++) segS[i] = catS[Math.min(ci-1, (i+1)*12)];

        bulgeS = -1;
        // The fractional segment index becomes an arc length taken from the two anchors around it
        // and its fractional part.
        if (bulgeSeg >= 0) {
            int e0 = (int)Math.floor(Math.min(9, bulgeSeg));
            int e1 = Math.min(9, e0 + 1);
            bulgeS = LevelEffectCallback.linearMap(segS[e1], segS[e0], Math.min(9, bulgeSeg) - e0, segS[e0]);
        }

        ns = 0; int pi = 0;
        // Resamples every 0.5 pixels of arc length, stopping at 1024 samples; pi only moves
        // forward, since ds grows.
        for (double ds = 0; ds < len && ns < 1024; ds += 0.5) {
            while (pi < ci-2 && catS[pi+1] < ds) pi++;
            double dt = catS[pi+1] - catS[pi];
            double u = dt > 0 ? (ds - catS[pi]) / dt : 0;
            sx[ns] = LevelEffectCallback.linearMap(catX[pi+1], catX[pi], u, catX[pi]);
            sy[ns] = LevelEffectCallback.linearMap(catY[pi+1], catY[pi], u, catY[pi]);
            ss[ns++] = ds;
        }
        if (ns < 2) return ns;
        // The normals are computed before the wave moves the samples, so they follow the
        // undisplaced curve.
        for (int i = 0; i < ns; i++) { // сглаженные нормали
            double tx, ty;
            if (i == 0) { tx = sx[1]-sx[0]; ty = sy[1]-sy[0]; }
            else if (i == ns-1) { tx = sx[i]-sx[i-1]; ty = sy[i]-sy[i-1]; }
            else { tx = (sx[i+1]-sx[i-1])/2; ty = (sy[i+1]-sy[i-1])/2; }
            double l = len2(tx, ty) + 1e-9; snx[i] = -ty/l; sny[i] = tx/l;
        }
        // волна вдоль тела, радиус и горб
        double bA = tor ? 1.2 : 0.5, bD = (1-collapse) * bA, bGam = 1 - collapse * 0.25;
        for (int i = 0; i < ns; i++) {
            // The wave starts at s = 14 and reaches full amplitude bD at s = 34, so at s = 24 the
            // offset is half as large; the wavelength is 38 pixels.
            double s = ss[i], prof = Math.min(1, Math.max(0, (s - 14) / 20)) * bD;
            double ry = Math.sin(s/38 * 2 * Math.PI - t * 7) * prof;
            sx[i] = snx[i]*ry + sx[i]; sy[i] = sny[i]*ry + sy[i];
            double r = radius(s, len);
            // A full collapse shrinks the radius to 75%.
            if (collapse > 0) r *= bGam;
            sr[i] = r;
            if (bulgeS >= 0) {
                // A Gaussian bump: at the bulge centre with boom 0 and u 0 the radius grows by 7,
                // and 8 pixels away by 7/e ≈ 2.6.
                double z = (s - bulgeS) / 8;
                sr[i] = (1 - bulgeU * 0.3) * (Math.exp(-z*z) * (bulgeBoom*3 + 7)) + sr[i];
            }
        }
        return ns;
    }

    /**
     * Returns the per-pixel value that disP is compared with. Burn spreads outward from the
     * segment anchor, dry dissolve runs from tail to head, and both mix in block noise and Bayer
     * dither weighted by w.
     */
    public double dissolveValue(int seg, boolean burn, double s, int x, int y) {
        double base;
        if (burn) {
            // The burn base reaches 1 at 11 pixels from a point 2 pixels above the anchor.
            base = Math.min(1, len2(x + 0.5 - segX[seg], y + 0.5 - (segY[seg] - 2)) / 11);
        } else {
            // The dry base is 0 at the tail tip and 1 at the snout, so the tail crosses the
            // threshold first.
            base = len > 0 ? 1 - Math.max(0, Math.min(1, s / len)) : 0;
        }
        double bayer = BAYER4[(y & 3)*4 + (x & 3)];
        // Block noise contributes up to 0.5 and the dither term lies between 1/64 and 31/64.
        double n = lcgNoise(x >> 1, y >> 1, 23) * 0.5 + (bayer + 0.5) * 0.5 / 16;
        double w = burn ? 0.28 : dryW;
        return w * n + (1 - w) * base;
    }

    /**
     * Sets one segment's progress and mode, then recomputes anyDis across all ten.
     */
    public void setDissolve(int i, double v, boolean burn) {
        dis[i] = v;
        disBurn[i] = burn;
        anyDis = false;
        for (int j = 0; j < 10; j++) if (dis[j] >= 0) anyDis = true;
    }

    public void setGrass(boolean[] v) { grass = v; }

    public void setHidden(boolean[] v) { hidden = v; }

    /**
     * A near-zero vector clears the override, so the lunge follows the head direction.
     */
    public void setLungeDir(double dx, double dy) {
        double l = len2(dx, dy);
        hasLungeDir = l > 1e-6;
        if (hasLungeDir) { lungeDX = dx/l; lungeDY = dy/l; }
    }

    /**
     * The water mask plus the width and height that every tile mask, including vis, is indexed
     * with.
     */
    public void setMap(boolean[] v, int w, int h) { water = v; mapW = w; mapH = h; }

    /**
     * A negative t only turns the effect off; otherwise each array must hold at least 10 entries.
     */
    public void setRoll(double t, double[] fromX, double[] fromY, double[] toX, double[] toY) {
        rollT = t;
        if (t < 0) return;
        System.arraycopy(fromX, 0, rollFX, 0, 10);
        System.arraycopy(fromY, 0, rollFY, 0, 10);
        System.arraycopy(toX, 0, rollTX, 0, 10);
        System.arraycopy(toY, 0, rollTY, 0, 10);
    }

    /**
     * Clamped to [0,1]; drawSplit turns this into 0 to 12 crack pixels.
     */
    public void setSplit(double v) { split = Math.max(0, Math.min(1, v)); }

    /**
     * The tongue also stays hidden while struck or collapsing, even when this is on.
     */
    public void setTongue(boolean on) { tongueOn = on; }

}
