/*
 * Builds each frame of an animated elliptical crystal shell, struck from one direction, as
 * coloured quads in two float vertex buffers. reset turns an impact direction into a unit vector,
 * the rim angle that faces it and the hit point on the rim. frame(t, cx, cy) then rebuilds a
 * 96-ray by 27-row polar grid whose rim dents, ripples, swells and fades over time, and colours
 * each vertex from rim, film, halo and streak terms. It writes that grid, impact glows, streaks
 * and a centre glow to the additive buffer and pixel tick marks to the normal-blend buffer. After
 * each call, addCount and normCount give how many quads in each buffer are valid.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * CrystalShellGeom — CPU-side geometry and colour for the Crystal Shell burst.
 * <p>
 * frame(t, cx, cy) fills an additive-blend vertex stream ({@link #add}) and a normal-blend
 * vertex stream ({@link #norm}); reset(dx, dy) sets the impact direction.
 */
public final class CrystalShellGeom {

    /**
     * Angular resolution of the shell grid; the frame loop rebuilds the same angles as cosT and
     * sinT, from -π upward in steps of 2π/96.
     */
    private static final int RAYS = 96;
    // Segments per glow ring.
    private static final int RAYS_ADD = 16;

    // Inner rows (relative radius) followed by rows placed at fixed distances from the rim.
    private static final double[] ROW_RHO = {0.0, 0.3, 0.5, 0.65};
    /**
     * Rim-relative rows, in pixels from the rim (negative is inside), converted to a relative
     * radius each frame so they stay at fixed distances while the shell breathes; they are denser
     * near the rim, where the rim, crest and halo gaussians are narrow.
     */
    private static final double[] ROW_E = {-2.6, -2.25, -1.95, -1.7, -1.45, -1.2, -1.0, -0.8, -0.6, -0.4, -0.2, 0.0,
            0.2, 0.4, 0.6, 0.78, 0.95, 1.12, 1.35, 1.7, 2.2, 2.9, 3.6};

    // ── Geometry stack dims ───────────────────────────────────────────────
    public static final int ROWS = ROW_RHO.length + ROW_E.length;

    /**
     * RGB triples in 0..1, passed as colour arguments to hue mixing, glow, streak and tick quads.
     */
    private static final double[] ICE_W = {1.0, 1.0, 1.0};
    private static final double[] ICE_L = {0.8313725490196079, 0.984313725490196, 1.0};
    private static final double[] ICE = {0.4980392156862745, 0.9137254901960784, 1.0};
    private static final double[] BOLT_C = {0.9490196078431372, 0.7137254901960784, 1.0};
    private static final double[] BOLT_M = {0.7607843137254902, 0.3607843137254902, 1.0};
    /**
     * Glow ring radii as multiples of the glow radius; the last ring is forced dark so each glow
     * fades out at 2.4 radii.
     */
    private static final double[] GLOW_D = {0.0, 0.5, 1.0, 1.6, 2.4};
    /**
     * Cross-streak row offsets; entries of magnitude 1 are scaled by the streak radius, the others
     * are used as plain distances.
     */
    private static final double[] STREAK_C = {-0.5, -1.0, 0.0, 1.0, 0.5};

    /**
     * Worst-case additive quads: three glows of 4×16 (192), the closed shell grid of 26×96 (2496)
     * and two streaks of 4×6 (48), 2736 in all.
     */
    public static final int MAX_ADD_QUADS = (GLOW_D.length - 1) * 48 + (ROWS - 1) * 96 + 48;

    // thin-film RGB wavelengths
    private static final double[] LAMBDA = {650.0, 532.0, 450.0};

    // ── Frame output ─────────────────────────────────────────────────────
    public double As;
    /**
     * Trail ripple amplitude of the last frame that was inside the animation's time range; frame
     * returns before updating this and the other public amplitudes when t is outside 0..64.
     */
    public double Atr;
    /**
     * Angular half-width of the revealed arc, eased from 0.001 to about π by t = 11.
     */
    public double Th;
    /**
     * Number of valid quads in add; cleared at the start of every frame.
     */
    public int addCount;
    /**
     * Extra radius fraction during the closing phase, 0 before t = 46 and rising to 0.26 at t =
     * 64.
     */
    public double breath;
    private double cx, cy;
    /**
     * Signed depth of the inward push at the impact angle, a damped cosine starting at 2.3 that is
     * ramped in over the first 1.5 time units.
     */
    public double dent;
    /**
     * Global brightness, 1 until t = 48 and smoothed to 0 at t = 64.
     */
    public double fade;
    /**
     * Hit point relative to the centre, set by reset; it stays at 0, 0 until reset is called, so
     * the flash is drawn at the centre.
     */
    public double hitX;
    public double hitY;
    public int normCount;

    /**
     * Ellipse parameter angle of the impact point; each ray's angle is measured from it.
     */
    private double baseAngle;
    // Unit impact direction set by reset().
    private double dirX = 1.0, dirY = 0.0;
    /**
     * Precomputed unit vectors for the 96 ray angles, scaled by the X and Y radii to give an
     * ellipse.
     */
    private final double[] cosT = new double[RAYS];
    private final double[] sinT = new double[RAYS];
    /**
     * Shell grid per vertex, row-major with 96 vertices per row: positions and additive RGB.
     */
    private final double[] gridX;
    private final double[] gridY;
    private final double[] gridR;
    private final double[] gridG;
    private final double[] gridB;
    /**
     * Scratch grid shared by glow and streak; each call fills it and emits it before the next call
     * overwrites it, so it needs 5×16 entries for a glow and 5×7 for a streak.
     */
    private final double[] sampleX;
    private final double[] sampleY;
    private final double[] sampleR;
    private final double[] sampleG;
    private final double[] sampleB;
    /**
     * Three-channel scratch colours: tmpA is the rim colour, tmpB the crest colour, tmpF the film
     * colour.
     */
    private final double[] tmpA;

    private final double[] tmpB;
    private final double[] tmpF;
    private double[] offA;   // per-ray centre-ward offset (negative = dent)
    private double[] waveA;  // per-ray wave displacement

    /** Additive-blend verts: 4 verts of 8 floats per quad. */
    public final float[] add;
    /** Normal-blend verts (separate stream). */
    public final float[] norm;

    /**
     * Sizes every buffer once for the worst case so frame does not allocate, and fills the per-ray
     * cosine and sine tables.
     */
    public CrystalShellGeom() {
        gridX = new double[ROWS * RAYS];
        gridY = new double[ROWS * RAYS];
        gridR = new double[ROWS * RAYS];
        gridG = new double[ROWS * RAYS];
        gridB = new double[ROWS * RAYS];
        sampleX = new double[GLOW_D.length * RAYS_ADD];
        sampleY = new double[GLOW_D.length * RAYS_ADD];
        sampleR = new double[GLOW_D.length * RAYS_ADD];
        sampleG = new double[GLOW_D.length * RAYS_ADD];
        sampleB = new double[GLOW_D.length * RAYS_ADD];
        tmpA = new double[3];
        tmpB = new double[3];
        tmpF = new double[3];
        offA = new double[RAYS];
        waveA = new double[RAYS];
        // Each quad takes 32 floats (4 vertices × 8); the normal stream holds at most 8 quads.
        add = new float[MAX_ADD_QUADS * 32];
        norm = new float[8 * 32];
        for (int i = 0; i < RAYS; i++) {
            double th = -Math.PI + Math.PI * 2 * i / RAYS;
            cosT[i] = Math.cos(th);
            sinT[i] = Math.sin(th);
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    public static double sm(double a, double b, double x) {
        // Smoothstep; with b below a the ramp is reversed, giving 1 for x at or below b and 0 at
        // or above a, which frame uses for gates that close with distance.
        double t = clamp01((x - a) / (b - a));
        return t * t * (3 - 2 * t);
    }

    public static double clamp01(double x) {
        return x < 0 ? 0 : (x > 1 ? 1 : x);
    }

    public static double easeOut(double x) {
        double inv = 1.0 - clamp01(x);
        // Cubic ease-out of x clamped to 0..1; for example 0.5 gives 1 − 0.125 = 0.875.
        return 1.0 - inv * inv * inv;
    }

    public static double wrap(double a) {
        // Java's % keeps the sign of the dividend, so negative remainders are shifted up by 2π;
        // the result lies in [-π, π), for example -3π/2 maps to π/2.
        double d = (a + Math.PI) % (Math.PI * 2);
        if (d < 0) d += Math.PI * 2;
        return d - Math.PI;
    }

    /** Thin-film interference colour for a film thickness, faded in between 30 and 150. */
    public static void film(double t, double[] out) {
        // Colour is faded in only for thicknesses between 30 and 150; thinner films give black.
        double m = sm(30.0, 150.0, t);
        for (int i = 0; i < 3; i++) {
            // 8.3566... = 2π × 1.33
            double s = Math.sin(8.35663645854885 * t / LAMBDA[i]);
            // sin² gives interference bands per channel; the 0.85 and 0.15 keep each channel
            // between 0.15 and 1 before the fade.
            out[i] = (0.85 * s * s + 0.15) * m;
        }
    }

    /**
     * Cosine palette with the channels a third of a cycle apart; each output lies in 0.45..1, and
     * one full phase unit is one hue cycle.
     */
    public static void hue(double phase, double[] out) {
        for (int i = 0; i < 3; i++) {
            double shift = i == 0 ? 0.0 : i == 1 ? 0.33 : 0.67;
            out[i] = (Math.cos((shift + phase) * 6.283185307179586) * 0.5 + 0.5) * 0.55 + 0.45;
        }
    }

    /**
     * Step function of time: 0.28 for t in [0, 1), 0.14 for [1, 2), otherwise 0, including
     * negative t.
     */
    public static float heroTint(double t) {
        if (t < 0.0) {
            return 0.0F;
        }
        if (t < 1.0) {
            return 0.28F;
        }
        if (t < 2.0) {
            return 0.14F;
        }
        return 0.0F;
    }

    /**
     * Writes one 8-float vertex (position, zero texture coordinates, RGBA) at offset o and returns
     * the next vertex offset.
     */
    private static int putV(float[] buf, int o, double x, double y, double r,
                            double g, double b, double a) {
        buf[o] = (float) x;
        buf[o + 1] = (float) y;
        buf[o + 2] = 0; // texture coordinates
        buf[o + 3] = 0;
        buf[o + 4] = (float) r;
        buf[o + 5] = (float) g;
        buf[o + 6] = (float) b;
        buf[o + 7] = (float) a;
        return o + 8;
    }

    /** Appends an axis-aligned quad to the normal-blend stream (at most 8). */
    private void putNorm(double x, double y, double w, double h, double[] rgb, double alpha) {
        // Quads that are transparent, or that would pass the 8-quad capacity of norm, are dropped
        // without error.
        if (alpha <= 0.0) return;
        if (normCount >= 8) return;
        int o = normCount * 32;
        o = putV(norm, o, x, y, rgb[0], rgb[1], rgb[2], alpha);
        o = putV(norm, o, x + w, y, rgb[0], rgb[1], rgb[2], alpha);
        o = putV(norm, o, x + w, y + h, rgb[0], rgb[1], rgb[2], alpha);
        putV(norm, o, x, y + h, rgb[0], rgb[1], rgb[2], alpha);
        normCount++;
    }

    /**
     * Emits a quad per grid cell into the additive stream, skipping nearly black cells.
     * When closed, the last column wraps around to the first.
     */
    private void emitGrid(double[] xs, double[] ys, double[] rs, double[] gs, double[] bs,
                          int cols, int rows, boolean closed) {
        // A closed grid adds a span from the last column back to column 0, so 96 columns give 96
        // spans; an open grid gives cols − 1 spans.
        int spans = closed ? cols : cols - 1;
        for (int row = 0; row < rows - 1; row++) {
            for (int col = 0; col < spans; col++) {
                int next = (col + 1) % cols;
                int tl = row * cols + col;
                int tr = row * cols + next;
                int br = (row + 1) * cols + next;
                int bl = (row + 1) * cols + col;
                // Cells whose twelve corner colour components sum below 0.004 would add nothing
                // under additive blending, so they are skipped and take no buffer space.
                if (rs[tl] + gs[tl] + bs[tl] + rs[tr] + gs[tr] + bs[tr] + rs[br] + gs[br] + bs[br]
                        + rs[bl] + gs[bl] + bs[bl] < 0.004) {
                    continue;
                }
                // Emission stops when the buffer is full; remaining cells are lost.
                if (addCount >= MAX_ADD_QUADS) return;
                int o = addCount * 32;
                // Alpha is fixed at 1 because the colour itself carries the intensity in the
                // additive stream.
                o = putV(add, o, xs[tl], ys[tl], rs[tl], gs[tl], bs[tl], 1.0);
                o = putV(add, o, xs[tr], ys[tr], rs[tr], gs[tr], bs[tr], 1.0);
                o = putV(add, o, xs[br], ys[br], rs[br], gs[br], bs[br], 1.0);
                putV(add, o, xs[bl], ys[bl], rs[bl], gs[bl], bs[bl], 1.0);
                addCount++;
            }
        }
    }

    // Radial glow: rings at GLOW_D distances with a gaussian falloff, the outermost ring dark.
    private void glow(double ox, double oy, double radius, double peak, double[] rgb) {
        // Faint glows are skipped.
        if (peak <= 0.002) return;
        for (int ring = 0; ring < GLOW_D.length; ring++) {
            double dist = GLOW_D[ring];
            double r = dist * radius;
            // Ring brightness follows exp(−d²): about 37% of the peak at d = 1 and 0.3% at d =
            // 2.4, where it is set to 0 outright.
            double intensity = ring == GLOW_D.length - 1 ? 0.0 : Math.exp(-dist * dist) * peak;
            for (int s = 0; s < RAYS_ADD; s++) {
                double ang = s * 6.283185307179586 / RAYS_ADD;
                int o = ring * RAYS_ADD + s;
                // Ring 0 has radius 0, so all 16 of its samples coincide and the inner cells are
                // drawn as triangles around the centre.
                sampleX[o] = Math.cos(ang) * r + ox;
                sampleY[o] = Math.sin(ang) * r + oy;
                sampleR[o] = Math.min(1.0, rgb[0] * intensity);
                sampleG[o] = Math.min(1.0, rgb[1] * intensity);
                sampleB[o] = Math.min(1.0, rgb[2] * intensity);
            }
        }
        emitGrid(sampleX, sampleY, sampleR, sampleG, sampleB, RAYS_ADD, GLOW_D.length, true);
    }

    // Straight streak along (dx, dy): STREAK_C offsets across, 7 samples along.
    private void streak(double ox, double oy, double dx, double dy, double len,
                        double rad, double peak, double[] rgb) {
        if (peak <= 0.002) return;
        final int KINDS = STREAK_C.length, SEGS = 4, LEN = SEGS + 3;
        for (int k = 0; k < KINDS; k++) {
            double mm = STREAK_C[k];
            // With rad 0.22 the rows sit at −0.5, −0.22, 0, 0.22, 0.5 across the streak; the ±0.5
            // rows get exp(−5.2), about 0.6% of the peak, giving a dark outer edge.
            if (Math.abs(mm) == 1) mm *= rad;
            double fk = Math.exp(-mm / rad * (mm / rad)); // gaussian across the width
            for (int i = 0; i < LEN; i++) {
                double u = -1 + 2 * i / (double) (LEN - 1); // -1..1 along the ray
                // The along-ray envelope (1 − |u|)² is 0 at both ends and 1 in the middle, with 7
                // samples one third apart.
                double env = 1 - Math.abs(u);
                double gw = fk * env * env * peak;
                int o = (k * LEN + i);
                double pl = mm, pa = u * len;
                // Rotates the (along, across) offset into the direction (dx, dy), with across
                // measured along the perpendicular (−dy, dx).
                sampleX[o] = dx * pa + ox - dy * pl;
                sampleY[o] = dx * pl + (pa * dy + oy);
                sampleR[o] = Math.min(1, rgb[0] * gw);
                sampleG[o] = Math.min(1, rgb[1] * gw);
                sampleB[o] = Math.min(1, rgb[2] * gw);
            }
        }
        // Rows are the five cross offsets and the grid is open, giving 4×6 = 24 quads per streak.
        emitGrid(sampleX, sampleY, sampleR, sampleG, sampleB, LEN, KINDS, false);
    }

    /**
     * Rebuilds both vertex streams for time t around centre (cx, cy); reset should be called first
     * to aim the impact.
     */
    public void frame(double t, double cx, double cy) {
        this.cx = cx;
        this.cy = cy;
        addCount = 0;
        normCount = 0;
        // Outside 0 ≤ t < 64, or for NaN, both counts stay 0 and nothing is drawn.
        if (!(t >= 0.0 && t < 64.0)) return;

        if (t >= 46.0) {
            breath = easeOut((t - 46.0) / 18.0) * 0.26;
            fade = 1.0 - sm(48.0, 64.0, t);
        } else {
            breath = 0.0;
            fade = 1.0;
        }
        // Ellipse radii of 11 by 11.8 at rest, growing to about 13.9 by 14.9 at full breath.
        double radiusX = (breath + 1.0) * 11.0;
        double radiusY = (breath + 1.0) * 11.8;
        double radiusMean = (radiusX + radiusY) * 0.5;
        double negT = -t;
        double dentAmp = Math.exp(negT / 8.0) * 2.3;
        double dentWobble = Math.cos(t * 0.45) * dentAmp;
        dent = sm(0.0, 1.5, t) * dentWobble;
        double trailAmp = Math.exp(negT / 18.0) * 0.75;
        Atr = sm(1.0, 3.0, t) * trailAmp;
        double settled = Math.max(0.0, t - 8.0);
        // Shape amplitude decays from 0.59 after t = 8 toward a floor of 0.14.
        double shapeAmp = Math.exp(-settled / 20.0) * 0.45 + 0.14;
        As = sm(6.0, 14.0, t) * shapeAmp;
        double wob1 = Math.sin(settled * 0.3 + 1.2);
        double wob2 = Math.sin(settled * 0.46 + 0.4);
        double wob3 = Math.sin(settled * 0.8 + 2.0);
        double drift = sm(10.0, 26.0, t) * 0.12;
        // During the closing phase, shape waves swell to 1.8× at t = 53 and return to 1× at t =
        // 60.
        double breathSwell = t >= 46.0
                ? Math.sin(clamp01((t - 46.0) / 14.0) * 3.141592653589793) * 0.8 + 1.0
                : 1.0;
        double shapeMix = sm(8.0, 16.0, t);
        double front = Th = easeOut(t / 11.0) * 3.141592653589793 + 0.001;
        // After the front reaches about π at t = 11, reveal grows by up to 0.5 more by t = 14, so
        // the gate covers the whole ring before opening ends.
        double reveal = clamp01((t - 11.0) / 3.0) * 0.5 + front;
        boolean opening = t < 14.0;
        double frontGlow = 1.0 - sm(10.0, 14.0, t);
        double filmGate = sm(4.0, 14.0, t) * fade;
        double quarterT = t * 0.25;
        double filmSway = Math.sin(quarterT);
        double filmShape = t > 6.0 ? As / 0.7 : 0.0;
        double motionNorm = Math.max(As + Atr, 0.2);
        double dentNorm = Math.min(1.0, Math.abs(dent) / 2.3);
        // Rim gaussian width shrinks from 0.4 to 0.32 as breath reaches 0.26.
        double rimWidth = (1.0 - breath / 0.26 * 0.2) * 0.4;
        double hueDrift = t * 0.02;

        for (int ray = 0; ray < RAYS; ray++) {
            double theta = ray * 6.283185307179586 / 96.0 + -3.141592653589793;
            // Angle from the impact direction in [-π, π); every impact-relative term depends on
            // it.
            double rel = wrap(theta - baseAngle);
            double absRel = Math.abs(rel);
            double dentU = rel / 0.55;
            // Gaussian falloff of the dent around the impact, about 37% at 0.55 rad.
            double dentFall = Math.exp(-dentU * dentU);
            double ribs = Math.sin(absRel * 7.0 - 0.75 * t) * Atr;
            // Ripples run outward from the impact, weighted 1.0 there down to 0.4 opposite it, and
            // clamp01(3·|rel|) mutes them within about 0.33 rad of the hit.
            double trail = ((1.0 - absRel / 3.141592653589793) * 0.6 + 0.4) * (clamp01(absRel * 3.0) * ribs);
            double rel5 = rel * 5.0;
            double noise1 = Math.cos(rel5) * wob1;
            double rel7 = 7.0 * rel;
            double noise2 = Math.cos(rel7 + 0.7) * 0.55 * wob2 + noise1;
            double shape = (Math.cos(rel * 11.0 + 1.9) * 0.3 * wob3 + noise2) * As;
            // shapeMix hands the rim motion from the early trail ripples to the later wobble shape
            // between t = 8 and t = 16.
            double wave = (Math.sin(rel * 4.0 - t * 0.12) * drift + shape) * breathSwell * shapeMix
                    + (1.0 - shapeMix) * trail;
            // A positive dent pulls the rim toward the centre near the impact; wave pushes it in
            // or out elsewhere.
            double offset = -dent * dentFall + wave;
            offA[ray] = offset;
            waveA[ray] = wave;

            // While opening, rays beyond the front are hidden.
            double gate = opening ? sm(reveal + 0.05, reveal - 0.45, absRel) : 1.0;
            double rimGlow = (dentFall * 0.15 * dentNorm + (clamp01(Math.abs(wave) / motionNorm) * 0.18 + 0.4))
                    * gate * fade;
            if (opening) {
                double band = (absRel - Th) / 0.25;
                double bandGlow = Math.exp(-band * band) * 0.35 * frontGlow;
                // While opening, a bright band up to 0.35 rides the advancing front, only on the
                // revealed side, and fades out between t = 10 and 14.
                rimGlow += bandGlow * sm(Th + 0.05, Th - 0.45, absRel);
            }

            // Hue cycles twice around the ring and drifts slowly over time; the rim colour is then
            // 38% hue and 62% ICE_L.
            double huePhase = theta / 6.283185307179586 * 2.0 + hueDrift;
            hue(huePhase, tmpA);
            for (int c = 0; c < 3; c++) {
                double iceMix = ICE_L[c] * 0.62;
                tmpA[c] = tmpA[c] * 0.38 + iceMix;
            }
            hue(huePhase + 0.4, tmpB);
            // Halo and streak highlights sit at fixed ring angles near −2.3 and −2.75 rad, not
            // relative to the impact.
            double haloU = wrap(theta + 2.3) / 0.3;
            double streakRel = wrap(theta + 2.75);
            double crestAmp = fade * (gate * 0.08);
            double streakU = streakRel / 0.12;
            double speckAmp = gate * 0.05 * fade;
            double haloAmp = Math.exp(-haloU * haloU) * 0.38 * filmGate;
            double streakAmp = Math.exp(-streakU * streakU) * 0.22 * filmGate;
            double cos5 = Math.cos(rel5);
            double cos7 = Math.cos(rel7);
            double filmPhase = Math.sin(0.03 * t + theta) * 1.5;

            for (int row = 0; row < ROWS; row++) {
                double rho;
                double offsetGate;
                // Inner rows use a fixed relative radius and move only partly with the rim offset
                // (0 at the centre, about 0.87 at 0.65), so the centre stays put; rim rows move
                // fully.
                if (row < ROW_RHO.length) {
                    rho = ROW_RHO[row];
                    offsetGate = sm(0.3, 0.75, rho);
                } else {
                    // Example at rest, radiusMean 11.4: the −2.6 px row lands at rho ≈ 0.77,
                    // outside the last inner row at 0.65, so rows stay ordered outward.
                    rho = ROW_E[row - ROW_RHO.length] / radiusMean + 1.0;
                    offsetGate = 1.0;
                }
                // Distance from the rim in pixels; for rim rows this equals their ROW_E entry.
                double edgeDist = (rho - 1.0) * radiusMean;
                double r = offset / radiusMean * offsetGate + rho;
                int g = row * RAYS + ray;
                gridX[g] = r * radiusX * cosT[ray] + cx;
                gridY[g] = r * radiusY * sinT[ray] + cy;

                // Film is shown fully from 0.6 px inside the rim and fades to nothing 0.4 px
                // outside it.
                double bodyGate = sm(0.4, -0.6, edgeDist);
                double filmR;
                double filmG;
                double filmB;
                if (bodyGate > 0.0 && filmGate > 0.0) {
                    double depth = Math.max(0.0, Math.min(2.0, rho));
                    double depth2 = depth * depth;
                    double depth5 = depth2 * depth2 * depth;
                    // Thickness centres on 430 and is shifted by vertical position, sway, a radial
                    // wave and wobble terms weighted by depth to the fifth and seventh powers, so
                    // the film pattern moves most near the rim.
                    double thickness = Math.max(-1.0, Math.min(1.0, r * sinT[ray])) * 90.0
                            + (filmSway * 40.0 * depth
                            + (Math.sin(4.0 * depth - t * 0.05 + filmPhase) * 70.0
                            + ((0.6 * depth5 * depth2 * cos7 * wob2 * filmShape
                            + depth5 * cos5 * wob1 * filmShape) * 150.0 + 430.0)));
                    // Film opacity rises steeply toward the rim: 0.016 at the centre and 0.176 at
                    // the rim when both gates are fully open.
                    double filmAlpha = (depth5 * 0.2 + 0.02) * bodyGate * filmGate * 0.8;
                    film(thickness, tmpF);
                    filmG = tmpF[1] * filmAlpha;
                    filmB = filmAlpha * tmpF[2];
                    filmR = tmpF[0] * filmAlpha;
                } else {
                    filmB = 0.0;
                    filmG = 0.0;
                    filmR = 0.0;
                }

                double rimU = edgeDist / rimWidth;
                // Rim light is a gaussian band on the edge, with speck a wider ice band, crest a
                // band 0.9 px outside the rim in the shifted hue, and the halo and streak bands 1
                // px and 1.7 px inside the rim.
                double rim = Math.exp(-rimU * rimU) * rimGlow;
                double speckU = edgeDist / 1.4;
                double speck = Math.exp(-speckU * speckU) * speckAmp;
                double crestU = (edgeDist - 0.9) / 0.35;
                double crest = Math.exp(-crestU * crestU) * crestAmp;
                double haloRowU = (edgeDist + 1.0) / 0.38;
                double halo = Math.exp(-haloRowU * haloRowU) * haloAmp;
                double streakRowU = (edgeDist + 1.7) / 0.3;
                // The halo and streak terms are added equally to all three channels, so they
                // brighten toward white.
                double inner = Math.exp(-streakRowU * streakRowU) * streakAmp + halo;

                double red = tmpB[0] * crest + (ICE[0] * speck + tmpA[0] * rim) + inner + filmR;
                double green = tmpB[1] * crest + (ICE[1] * speck + tmpA[1] * rim) + inner;
                double blue = crest * tmpB[2] + (speck * ICE[2] + rim * tmpA[2]) + inner + filmB;
                // Each channel is clamped to 1 before emission; film green is added at the clamp.
                gridR[g] = Math.min(1.0, red);
                gridG[g] = Math.min(1.0, green + filmG);
                gridB[g] = Math.min(1.0, blue);
            }
        }
        // Closed 96-column grid of 27 rows: up to 2496 quads, minus cells that are nearly black.
        emitGrid(gridX, gridY, gridR, gridG, gridB, RAYS, ROWS, true);

        double hx = cx + hitX;
        double hy = cy + hitY;
        // Impact flash at the hit point.
        if (t < 7.0) {
            // Flash starts at 0.9 and falls to 0 at t = 7; the outer glow also widens by a quarter
            // pixel per time unit.
            double flash = Math.pow(1.0 - t / 7.0, 1.5) * 0.9;
            double glowPeak = flash * 0.45;
            glow(hx, hy, quarterT + 1.6, glowPeak, BOLT_C);
            glow(hx, hy, 0.8, glowPeak, ICE_L);
            double streakLen = flash * 1.2 + 2.2;
            double streakPeak = flash * 0.35;
            // The two streaks form a fixed horizontal and vertical cross, independent of the
            // impact direction.
            streak(hx, hy, 1.0, 0.0, streakLen, 0.22, streakPeak, ICE_L);
            streak(hx, hy, 0.0, 1.0, streakLen, 0.22, streakPeak, ICE_L);
        }

        // Centre glow.
        double seed = Math.exp(negT / 10.0) * 0.35;
        // Centre glow sits 3.3 px below the centre and pulses between a 0 and 0.12 addition on top
        // of a seed that decays from 0.35.
        glow(cx, cy + 3.3, 1.1, ((Math.sin(t * 0.4) * 0.5 + 0.5) * 0.12 + seed) * fade, ICE);

        // Pixel tick marks on an arc ahead of the hit point, along the impact direction.
        if (t < 3.0) {
            // floor(t) makes the ticks step instead of move: for t in 0..1, 1..2 and 2..3, alpha
            // is 1, 5/6, 4/6 and the arc radius is 1.5, 2.7, 3.9.
            double alpha = 1.0 - Math.floor(t) / 6.0;
            double arcRadius = Math.floor(t) * 1.2 + 1.5;
            double ox = hx - 0.5;
            double oy = hy - 0.5;
            for (int i = 0; i < 7; i++) {
                // Seven angles from −π/2 to π/2 in steps of π/6 give a half circle opening toward
                // the impact direction, shifted 1 px along it.
                double ang = i * 3.141592653589793 / 6.0 + -1.5707963267948966;
                double along = Math.cos(ang) * arcRadius + 1.0;
                double across = Math.sin(ang) * arcRadius;
                // Rotates the (along, across) offset into the impact direction; the half-pixel
                // shift and floor snap each tick to a whole-pixel 1×1 quad.
                double px = along * dirX + ox - across * dirY;
                double py = across * dirX + (along * dirY + oy);
                // Even ticks use BOLT_M and odd ticks BOLT_C; the seven ticks fit within the
                // 8-quad normal stream.
                double[] rgb = i % 2 != 0 ? BOLT_C : BOLT_M;
                putNorm(Math.floor(px), Math.floor(py), 1.0, 1.0, rgb, alpha);
            }
        }
    }

    /**
     * Sets the impact direction used by the dent, ripples, hit flash and ticks for later frames;
     * it does not redraw.
     */
    public void reset(double dx, double dy) {
        double len = Math.sqrt(dy * dy + dx * dx);
        // A zero, near-zero or NaN length falls back to the direction (1, 0).
        if (!(len > 1e-06)) {
            dx = 1.0;
            dy = 0.0;
            len = 1.0;
        }
        dirX = dx / len;
        dirY = dy / len;
        // Dividing by the radii gives the ellipse parameter whose rim point (11·cos, 11.8·sin)
        // lies exactly along (dirX, dirY); for example direction (0, 1) gives π/2 and a hit point
        // of (0, 11.8).
        baseAngle = Math.atan2(dirY / 11.8, dirX / 11.0);
        // The hit point uses the rest radii, so it does not follow the later breath growth.
        hitX = Math.cos(baseAngle) * 11.0;
        hitY = Math.sin(baseAngle) * 11.8;
    }
}
