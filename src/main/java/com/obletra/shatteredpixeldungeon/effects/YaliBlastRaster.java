package com.obletra.shatteredpixeldungeon.effects;

/**
 * Software rasterizer for the Ya-Li blast effect: scorch marks, an expanding
 * fireball, a short white flash, smoke puffs and a flying wheel are blended
 * onto a 160x112 canvas around the blast centre, and the visible pixels are
 * emitted as horizontal runs. All randomness comes from the seed given to
 * {@link #reset}.
 */
public final class YaliBlastRaster {

    // Fire palette, hottest first.
    static final int[] FIRE = {0xFFFFFF, 0xFFF09A, 0xFFC23C, 0xEE7722, 0xB4321E, 0x5A2018};
    static final int[] HARM = {3, 5, 7, 9, 13};
    // Two animation frames of the wheel sprite.
    static final String[] WHEEL = {
            "..###..",
            ".#...#.",
            "#..+..#",
            "#.+o+.#",
            "#..+..#",
            ".#...#.",
            "..###.."};
    static final String[] WHEEL2 = {
            "..###..",
            ".#...#.",
            "#.+.+.#",
            "#..o..#",
            "#.+.+.#",
            ".#...#.",
            "..###.."};
    static final double[] LOBE = {0.8, 0.95, 1.1};

    // ---- rng-backed pools, refilled per reset() (consumption order pinned) --
    private boolean[] visible = new boolean[9];
    private int dir;               // +1 / -1
    private int originX, originY;  // pixel (0,0) of the canvas maps to this pixel
    /** Blast centre in pixels. */
    private int centerX, centerY;
    final int[] noise = new int[26 * 26];
    final double[] crumb = new double[52 * 52];
    final double[] wobAmp = new double[HARM.length];
    final double[] wobPh = new double[HARM.length];
    final double[] wobDrift = new double[HARM.length];
    final int[] smokeX = new int[5];
    final int[] smokeY = new int[5];
    final double[] scPh = new double[9];
    final double[][] scLobe = new double[9][7];

    // ---- output buffer: runs (x, y, w, h, r, g, b, a) -----------------------
    public double[] out = new double[8 * 1024];
    public int count;
    int covered;                   // total pixels covered by runs

    // ---- accumulation canvas ------------------------------------------------
    static final int W = 160, H = 112;
    final double[] alpha = new double[W * H];
    final double[] red = new double[W * H];
    final double[] green = new double[W * H];
    final double[] blue = new double[W * H];

    /** Blends a colour over a canvas pixel; pixels outside the canvas and
     *  non-positive alphas are ignored. */
    private void blend(int px, int py, int hex, double alpha) {
        int x = px - originX, y = py - originY;
        if (x < 0 || x >= W || y < 0 || y >= H || alpha <= 0) return;
        int i = y * W + x;
        // Porter-Duff "over" with a colour weighted by coverage. With old alpha 0.5 and new alpha
        // 0.5, kept is 0.25 and newAlpha 0.75, so the colour ends up one third old and two thirds
        // new. Alpha 1 replaces the pixel outright. newAlpha is never zero because alpha is
        // positive here.
        double kept = (1 - alpha) * this.alpha[i];
        double newAlpha = alpha + kept;
        red[i] = (red[i] * kept + ((hex >> 16) & 0xFF) * alpha) / newAlpha;
        green[i] = (green[i] * kept + ((hex >> 8) & 0xFF) * alpha) / newAlpha;
        blue[i] = (blue[i] * kept + (hex & 0xFF) * alpha) / newAlpha;
        this.alpha[i] = newAlpha;
    }

    /** White flash at the blast centre. */
    private void core(double p) {
        // The diamond reaches Manhattan distance 12 while p is below 0.04, and 8 after that.
        int d = p < 0.04 ? 9 : 6;
        for (int y = -12; y <= 12; y++)
            for (int x = -12; x <= 12; x++)
                if ((Math.abs(x) + Math.abs(y)) * 0.75 <= d)
                    blend(centerX + x, centerY + y, 0xFFFFFF, 1);
        for (int y = -12; y <= 12; y++)
            for (int x = -12; x <= 12; x++)
                if (Math.sqrt(x * (double) x + y * (double) y) <= d * 0.8)
                    blend(centerX + x, centerY + y, 0xFFFFFF, 1);
    }

    /** Filled disc with a fractional centre and radius. */
    private void disc(double cx, double cy, double radius, int hex, double alpha) {
        if (radius < 0) return;
        for (int y = (int) Math.floor(cy - radius) - 1;
             y <= (int) Math.ceil(cy + radius) + 1; y++)
            for (int x = (int) Math.floor(cx - radius) - 1;
                 x <= (int) Math.ceil(cx + radius) + 1; x++)
                if (Math.hypot(x - cx, y - cy) <= radius)
                    blend(x, y, hex, alpha);
    }

    /** Packs the visible canvas pixels into horizontal runs in out. */
    private void emit() {
        count = 0;
        covered = 0;
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; ) {
                int i = y * W + x;
                if (alpha[i] <= 1e-9 || !visibleAt(originX + x, originY + y)) {
                    x++;
                    continue;
                }
                // run-length merge of identical, visible neighbouring pixels
                int w = 1;
                // Runs merge only on exact equality, and they stop at cell visibility changes.
                // Every run has height 1.
                while (x + w < W && alpha[i + w] == alpha[i]
                        && red[i + w] == red[i] && green[i + w] == green[i]
                        && blue[i + w] == blue[i] && visibleAt(originX + x + w, originY + y))
                    w++;
                covered += w;
                if ((count + 1) * 8 > out.length) out = java.util.Arrays.copyOf(out, out.length * 2);
                out[count * 8] = originX + x;
                out[count * 8 + 1] = originY + y;
                out[count * 8 + 2] = w;
                out[count * 8 + 3] = 1;
                out[count * 8 + 4] = red[i];
                out[count * 8 + 5] = green[i];
                out[count * 8 + 6] = blue[i];
                out[count * 8 + 7] = Math.min(1, alpha[i]);
                count++;
                x += w;
            }
    }

    /**
     * Computes exhaust puff positions for a blast at (cx, cy): one puff every
     * 0.08 of life, kept only while younger than 0.24. Writes x/y pairs into
     * out until it is full and returns the number of pairs written.
     */
    public static int exhaust(double life, double cx, double cy, double dir, int[] out) {
        if (dir == 0) return 0;
        final double xVel = dir > 0 ? 2 : 27, yVel = 24;
        int n = 0;
        for (int i = 0;; i++) {
            double t = i * 0.08;
            // Stops when no full x/y pair fits, so an odd-length out leaves its last slot unused.
            // A NaN life also stops the loop at once.
            if (!(t <= life) || n * 2 + 1 >= out.length) break;
            double a = life - t;
            // Only puffs younger than 0.24 are kept, so at most three are written.
            if (a >= 0.24) continue;
            out[n * 2] = (int) (Math.rint(i * dir * 0.08 + cx + xVel));
            out[n * 2 + 1] = (int) (Math.rint(cy + yVel - 20 * a));
            n++;
        }
        return n;
    }

    /** Expanding fireball with a wobbling, crumbling edge. */
    private void fireball(double p) {
        // The radius grows from 6 to 28 by p = 0.15, then shrinks by 10 per 0.4. Since the
        // fireball is drawn only before 0.55, it never drops below 18.
        double damage = p < 0.15 ? 6 + 22 * (p / 0.15) : 28 - 10 * ((p - 0.15) / 0.4);
        int gradient = p < 0.06 ? 0 : p < 0.15 ? 1 : p < 0.3 ? 2 : 3;
        double[] breakpoints = {1, 0.8, 0.6, 0.4, 0.2};
        double alpha = Math.min(1, p / 0.5) * 0.6 + 0.35;
        for (int y = -26; y < 26; y++)
            for (int x = -26; x < 26; x++) {
                if (!inClip(x, y)) continue;
                double r = Math.sqrt(x * (double) x + y * (double) y);
                double angle = Math.atan2(y, x);
                // five-harmonic wobble of the outline
                double wob = 0;
                for (int i = 0; i < HARM.length; i++)
                    wob += wobAmp[i] * Math.sin(HARM[i] * angle + wobPh[i] + wobDrift[i] * p);
                // Each wobble amplitude is at most 0.1, so the five terms stay within ±0.5 and the
                // divisor stays at least half the radius.
                double f = r / ((1 + wob) * damage);
                double crumbs = crumb[(x + 26) + (y + 26) * 52];
                // Bands go from the outermost inward, and each inner band is blended over the
                // last. Breakpoints fall, so once f passes one, it passes all the rest.
                for (int bp = 0; bp < breakpoints.length; bp++) {
                    if (f > breakpoints[bp]) break;
                    // crumble the edges of the two outer bands
                    if (bp == 0 && f > 0.88 && crumbs < alpha) continue;
                    if (bp == 1 && f > 0.72 && crumbs < 0.25) continue;
                    // The inner band gets palette index gradient, so it starts white and cools as
                    // p advances. The outer band is clamped to the last colour.
                    int palette = Math.min(FIRE.length - 1, breakpoints.length - 1 - bp + gradient);
                    double a = (p >= 0.4 && bp == 0) ? 0.5 : 1;
                    blend(centerX + x, centerY + y, FIRE[palette], a);
                }
            }
    }

    /** Lobed scorch marks on the 3x3 cells around the blast, fading after 1.3. */
    private void scorch(double p) {
        double alpha = p >= 1.3
                ? 0.65 * Math.max(0, Math.min(1, Math.ceil((1 - (p - 1.3) / 1.5) * 4 - 1e-6) / 4))
                : 0.65;
        if (alpha <= 0) return;
        int s = 0;
        for (int iy = -1; iy <= 1; iy++)
            for (int ix = -1; ix <= 1; ix++, s++) {
                int cx = centerX + ix * 16, cy = centerY + iy * 16;
                boolean hot = ix == 0 && iy == 0;
                double radius = hot ? 7 : 5.5;
                for (int y = cy - 8; y <= cy + 8; y++)
                    for (int x = cx - 8; x <= cx + 8; x++) {
                        double dx = x - cx, dy = y - cy;
                        // The angle plus phase can be negative, and Java's % keeps the sign.
                        // Adding 7 and taking % 7 again keeps the index in 0..6.
                        double rot = Math.floor((Math.atan2(dy, dx) + scPh[s])
                                / (2 * Math.PI) * 7) % 7 + 7;
                        if (Math.sqrt(dx * dx + dy * dy) <= radius * scLobe[s][(int) (rot % 7)])
                            blend(x, y, 0x1E1818, alpha);
                    }
                if (hot)   // darker core disc
                    for (int y = cy - 4; y <= cy + 4; y++)
                        for (int x = cx - 4; x <= cx + 4; x++)
                            if (Math.sqrt((x - cx) * (double) (x - cx)
                                    + (y - cy) * (double) (y - cy)) <= 3.5)
                                blend(x, y, 0x0C0808, alpha);
            }
    }

    /** Rising, shrinking smoke puffs. */
    private void smoke(double p) {
        int originX = centerX, originY = centerY;
        for (int i = 0; i < 5; i++) {
            double t = p - (0.18 + 0.05 * i);
            if (t < 0 || t >= 0.9) continue;
            int sx = originX - 16 + smokeX[i], sy = originY - 10 + smokeY[i];
            // For t below 0.9 this is 5, 4 or 3. The highlight disc shrinks in step, from 3 down
            // to 1.
            int r = 5 - (int) (t / 0.3);
            if (r <= 0) continue;
            disc(sx, sy - 18 * t, r, 0x5A5A60, t < 0.5 ? 0.85 : 0.45);
            disc(sx - 1, sy - 18 * t - 1, 3 - (int) (t / 0.3), 0x8C8C94, t < 0.5 ? 0.85 : 0.45);
        }
    }

    /** Blast-area membership: the 16px cell a pixel lands on is visible
     *  (cell (0,0) is the center; cells outside the 3x3 grid clamp to its edge). */
    private boolean visibleAt(int x, int y) {
        // Cell 0 spans centre - 8 to centre + 7, so centre + 8 falls in cell 1.
        int cx = Math.floorDiv(x - (centerX - 8), 16);
        int cy = Math.floorDiv(y - (centerY - 8), 16);
        cx = Math.max(-1, Math.min(1, cx));
        cy = Math.max(-1, Math.min(1, cy));
        return visible[(cx + 1) + (cy + 1) * 3];
    }

    /** Wheel flung away from the blast, alternating between two frames. */
    private void wheel(double p) {
        if (p < 0.08) return;
        double t = p - 0.06;
        if (t >= 1.2) return;
        double spawnZ = Math.min(t, 0.9), drift = 70 * spawnZ;
        double x = dir > 0 ? centerX - 4 - drift : centerX - 2 + drift;
        // The rising arc peaks near t = 0.23, about 17 px up. After 0.5 it makes a small bounce,
        // and the clamp below keeps it above the ground line at centre + 3.
        double y = t < 0.5
                ? centerY - 4 - (150 * t - 330 * t * t)
                : centerY + 3 - Math.max(0, 40 * (t - 0.5) - 110 * (t - 0.5) * (t - 0.5));
        y = Math.min(y, centerY + 3);
        t /= 0.06;
        // The sprite frame flips every 0.06 of t.
        String[] frame = (((int) t) % 2 == 0) ? WHEEL : WHEEL2;
        int ix = (int) Math.rint(x), iy = (int) Math.rint(y);
        for (int row = 0; row < frame.length; row++)
            for (int col = 0; col < frame[row].length(); col++) {
                char ch = frame[row].charAt(col);
                int hex = ch == '#' ? 0x181C1C : ch == '+' ? 0x9A9AA4
                        : ch == 'o' ? 0xD8D8E0 : -1;
                if (hex >= 0) blend(ix + col, iy + row, hex, 1);
            }
    }

    public double duration() { return 2.8; }

    /** Clears the canvas, draws every part of the effect at time life and
     *  emits the result into out. */
    public void frame(double life) {
        // blend reads the previous alpha, so the whole canvas has to be zeroed before every frame.
        java.util.Arrays.fill(alpha, 0);
        java.util.Arrays.fill(red, 0);
        java.util.Arrays.fill(green, 0);
        java.util.Arrays.fill(blue, 0);
        // The draw order sets the stacking: scorch at the bottom, then fireball, flash, smoke, and
        // the wheel on top.
        if (life >= 0.12) scorch(life);
        if (life < 0.55) fireball(life);
        if (life < 0.08) core(life);
        smoke(life);
        wheel(life);
        emit();
    }

    /** Whether (x, y), relative to the blast centre, lies inside the noisy
     *  square clip of the fireball. */
    public boolean inClip(int x, int y) {
        int gx = x + 26, gy = y + 26;
        if (gx < 0 || gx >= 52 || gy < 0 || gy >= 52) return false;
        // Each noise entry covers a 2x2 pixel block, so the clip half-size ranges from 20 to 25.
        double dist = noise[(gx >> 1) + (gy >> 1) * 26] + 24;
        return Math.max(Math.abs(x + 0.5), Math.abs(y + 0.5)) <= dist;
    }

    /**
     * Prepares a new blast centred on (cellXPix, cellYPix) and redraws all
     * random inputs from the given seed in a fixed order.
     * @param dirSign sign selecting the wheel's flight direction
     * @param visible visibility of the 3x3 cells around the centre, or null for all
     */
    public void reset(int cellXPix, int cellYPix, int dirSign,
                      long seed, boolean[] visible) {
        centerX = cellXPix;
        centerY = cellYPix;
        dir = dirSign >= 0 ? 1 : -1;
        // This puts the blast centre at canvas pixel (80, 60). The canvas covers 80 pixels left
        // and 60 pixels up of it.
        originX = cellXPix - 8 * 10;
        originY = cellYPix - 5 * 12;
        // A non-null visible needs at least 9 entries, row-major from cell (-1, -1).
        for (int i = 0; i < 9; i++) this.visible[i] = visible == null || visible[i];

        // Every array below is drawn from one stream. Reordering or resizing any of them changes
        // all later values for the same seed.
        java.util.Random rng = new java.util.Random(seed);
        // clip edge offsets in [-4, 1]
        for (int i = 0; i < noise.length; i++) noise[i] = rng.nextInt(6) - 4;
        for (int i = 0; i < crumb.length; i++) crumb[i] = rng.nextDouble();
        // fireball outline wobble
        for (int i = 0; i < HARM.length; i++) {
            wobAmp[i] = 0.03 + rng.nextDouble() * 0.07;
            wobPh[i] = rng.nextDouble() * 6.28;
            wobDrift[i] = -3 + rng.nextDouble() * 6;
        }
        // smoke puff offsets
        for (int i = 0; i < 5; i++) {
            smokeX[i] = rng.nextInt(33);
            smokeY[i] = rng.nextInt(21);
        }
        // scorch lobe phases and radii
        for (int i = 0; i < 9; i++) {
            scPh[i] = rng.nextDouble() * 6.28;
            for (int j = 0; j < 7; j++) scLobe[i][j] = LOBE[rng.nextInt(LOBE.length)];
        }
        count = 0;
        covered = 0;
    }
}
