package com.obletra.shatteredpixeldungeon.effects;

import PathUtils.BufferUtils2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import Easing2.Interpolation;
import app.util.random.LevelEffectCallback;

/**
 * Rasterises a tree of roots, one node per 16x16 cell, into a buffer of palette indices (pix).
 * build() stamps the main roots and their rootlets into height/normal/material buffers;
 * shade() turns those into shaded indices, adds moss and spots, and draws a rim around them.
 * color() maps an index to its RGB colour.
 */
public class AerialRootRaster {

    /**
     * Indices 1..6 pick from ROOT and 7..12 from DRY; shade() adds 6 to the band for dry material.
     */
    public static final int[] ROOT = {0x16120E, 0x2C241A, 0x463A2A, 0x635440, 0x857258, 0xA8966E};

    public static final int[] DRY  = {0x1E1C1A, 0x3A3632, 0x5A554E, 0x7C766C, 0x9E978A, 0xC0B8A8};

    public static final int[] MOSS = {0x223A28, 0x345430, 0x4A6C38};
    public static final int[] MOSS_DRY = {0x3A3828, 0x544E36, 0x6E6646};

    public static class Node {
        public int x, y;            // the (x,y) cell of the node
        public boolean hasParent;   // whether the node is connected to a parent node
        public int px, py;          // the (x,y) cell of its parent node, if hasParent
        public boolean dry;         // if true the node uses the dry palette
        public float grow = 1f;
        // if less than 1 the root is still growing and only partly drawn
        public boolean tip;         // if true the root tapers at its end and has no bulge there
        public long seed;           // seed of the root for generation
    }

    public byte[] pix = new byte[0];
    public int w, h;
    public int ox, oy;    // world pixel of pix[0]

    private int cap = 0;
    private float  [] heightBuffer, normalXBuffer, normalYBuffer,
            normalZBuffer, texBuffer, accumBuffer;
    private byte []   scratch    ,material;
    private final HashMap<Long,Node> byCell = new HashMap<>();

    /**
     * Maps a palette index to its colour.
     * @param c
     * @return int
     */
    public static int color(int c) {
        // Index 13 (dark rim) and any unlisted index, including 0, fall through to the last
        // colour.
        if (c >= 1 && c <= 6)   return ROOT[c - 1];
        if (c >= 7 && c <= 12)  return DRY[c - 7];
        if (c == 14)            return 0x23231C;
        if (c >= 15 && c < 18)  return MOSS[c - 15];      // moss on live roots
        if (c >= 18&& c < 21)  return MOSS_DRY[c - 18];   // moss on dry roots
        if (c == 21)            return 0x8C9470;
        return 0x0D1014;
    }

    /** Seeded point inside a cell, in world pixels. */
    private static float[] anchor(int x, int y) {
        return new float[]{
                Interpolation.curve(cellHash(x, y, 1), 0.5f, 5.f, x * 16 + 8.0f),
                Interpolation.curve(cellHash(x, y, 2), 0.5f, 5.f, y * 16 + 8.5f)};
    }

    /** Draws a thin branch as a chain of stamps along a wandering heading; with depth above 1 it
     * may fork into smaller branches. */
    private void branch(float x, float y, float a, float length, float width,
                        float curl, float top, int seedRoot, Random r, int depth) {
        int steps = (int) (length * 3);

        // Forks happen only at depth above 1, at 30-55% of the steps; a second fork comes at
        // 60-80% with a 0.3 chance.
        int fa = depth > 1 ? (int) ((0.30f + 0.25f * r.nextFloat()) * steps) : -1;
        int kidY = (depth > 1 && r.nextFloat() < 0.3f)
                ? (int) ((0.60f + 0.20f * r.nextFloat()) * steps) : -1;
        float np = r.nextFloat() * 100f;
        for (int s = 0; s <= steps; s++) {
            float t = s / (float) steps;   // 0 at the stem, 1 at the tip

            float cx = (float) Math.cos(a), cy = (float) Math.sin(a);   // world heading at (x,y)
            // Width tapers linearly to 0.28 at the tip; below 0.62 each stamp is a single pixel.
            float w = ((1 - t) * width + 0.28f * t);

            // Deeper branches sit lower, so where strokes overlap the shallower one wins the
            // height test.
            stamp(x, y, w, top - 0.10f * depth, s / 3f, -cy, cx, seedRoot);
            if (s == fa || s == kidY) {
                float sign = (s == fa) == (r.nextFloat() < 0.5f) ? 1 : -1;
                // Child branches get depth 0, so they never fork again.
                branch(x, y, a + sign * (0.40f + 0.40f * r.nextFloat()),
                        length * (0.45f + 0.25f * r.nextFloat()), Math.max(0.35f, w * 0.55f),
                        -sign * 0.05f, top - 0.3f, seedRoot, r, 0);
            }
            // Three steps per unit of length, so steps covers about length pixels.
            x += cx / 3f;
            y += cy / 3f;

            a = BufferUtils2.mix(smoothNoise(t * 3f + np, 5L), 0.06f, curl / 3f, a);
        }
    }

    private static float bulge(int x, int y) {
        float b = cellHash(x, y, 4);
        // Only cells hashing above 0.55 get a bulge, at most (1 - 0.55) * 1.6 = 0.72.
        return b > 0.55f ? (b - 0.55f) * 1.6f: 0;
    }

    private static float clamp(float v)  { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /**
     * Hash of a seed and a salt in [0,1).
     * @param seed - is the seed.
     * @param salt - tells apart several hashes of one seed.
     * @return float
     */
    private static float seededHash(long seed, long salt) {
        // Takes the top 24 bits and divides by 2^24; the largest value is 0xFFFFFF / 16777216,
        // just under 1.
        return (mixBits(seed * 0x9E3779B97F4A7C15L ^ salt) >>> 40) / 16777216f;
    }

    /**
     * Hash of a cell in [0,1).
     * @param x - is the x coordinate.
     * @param y - is the y coordinate.
     * @param o - tells apart several hashes of one cell.
     * @return float
     */
    private static float cellHash(int x, int y, int o) {
        long z = x * 0x9E3779B97F4A7C15L + (y * 0xC2B2AE3D27D4EB4FL + (long) o * 0x165667B19E3779F9L);
        return (mixBits(z) >>> 40) / 16777216f;   // 24 bits -> [0,1)
    }

    private static long key(int x, int y) {
        // y is masked so a negative y can't sign-extend over x; (0,-1) gives 0x00000000FFFFFFFF.
        return ((long) x << 32) ^ (y & 0xffffffffL);
    }

    private float[][] mainRoot(Node n) {
        float[] hit  = anchor(n.px, n.py);   // mother cell's seeded point
        float[] site = anchor(n.x,  n.y);    // tip cell's seeded point
        float dx = site[0] - hit[0], dy = site[1] - hit[1];
        float chord = (float) Math.hypot(dx, dy);
        float hx = dx / chord, hy = dy / chord;       // chord
        float px = -hy, py = hx;                      // perp
        float[] bcA = tangent(n.px, n.py, hx, hy);
        float[] bcB = tangent(n.x,  n.y,  hx, hy);
        // Dot product of the start heading with the chord; below 0.35 means roughly 70 degrees or
        // more off course.
        if (bcA[0] * hx + bcA[1] * hy < 0.35f) {
            float bl = (0.35f - (bcA[0] * hx + bcA[1] * hy)) + 0.35f;
            bcA[0] = Interpolation.blend(hx, bl, 2f, bcA[0]);
            bcA[1] = Interpolation.blend(hy, bl, 2f, bcA[1]);
            float l = (float) Math.hypot(bcA[0], bcA[1]);  // re-aims it toward the tip so the whole
            bcA[0] /= l;                                    // node can't snap back into its mother.
            bcA[1] /= l;
        }

        int depth = depth(n);
        // A node whose mother cell is not in the list starts with a fixed, large bulge.
        boolean spawn = !byCell.containsKey(key(n.px, n.py)) && depth <= 1;
        float wA = radiusAt(depth - 1),
                wB = radiusAt(depth);
        float grow = clamp(n.grow);
        // Four samples per pixel of chord, at least 10; a 16 px chord gives 64.
        int m = Math.max(10, (int) (chord * 4f));
        // t below runs i/m, not i/k, so a growing root ends at t = k/m instead of being stretched.
        int k = Interpolation.segmentCount(m, grow, 1);

        long noiseSeed = n.seed * 2685821657736338717L;
        float bulA = spawn ? 1.3f: bulge(n.px, n.py),
                bulB = n.tip  ? 0f:bulge(n.x,  n.y);
        int seedRoot = n.dry ? 2 : 1;
        long bellSeed = n.seed;
        float bellAt = 0.30f + 0.40f * seededHash(bellSeed, 3),
                lavW = seededHash(bellSeed, 4) < 0.55f ? 0.5f + 0.5f * seededHash(bellSeed, 5) : 0f;
        float[][] centerline = new float[k + 1][];

        for (int i = 0; i <= k; i++) {
            // Cubic Hermite basis: h00 is 1 at t=0 and h01 is 1 at t=1, so the curve runs from hit
            // to site.
            float t = i / (float) m;
            float t2 = t * t, t3 = t2 * t;
            float h00 =  2 * t3 - 3 * t2 + 1, h10 =     t3 - 2 * t2 + t;
            float h01 = -2 * t3 + 3 * t2, h11 =     t3 -     t2;

            // Hermite span from the mother's point to the tip's point
            float r2 = Interpolation.blend(h11, bcB[0], 0.95f * chord,
                    h01 * site[0] + Interpolation.blend(h10, bcA[0], 0.95f * chord, h00 * hit[0]));
            float r3 = Interpolation.blend(h11, bcB[1], 0.95f * chord,
                    h01 * site[1] + Interpolation.blend(h10, bcA[1], 0.95f * chord, h00 * hit[1]));

            float arc = (float) Math.sin(Math.PI * t);   // 0 at both ends, 1 mid-span
            float lump = smoothNoise(2.3f * t, noiseSeed) * 2f;
            float wob = Interpolation.fade(smoothNoise(6.1f * t, 0x4DL ^ noiseSeed), 0.8f, lump, arc);
            float ax = r2 + px * wob;
            float ay = r3 + py * wob;

            float hw = Interpolation.curve(wB, wA, t, wA);
            hw *= 1f + arc * (0.15f * smoothNoise(11f * t, 0x63L ^ noiseSeed)
                    + 0.25f * smoothNoise(4.7f * t, 0x1FL ^ noiseSeed));
            hw = Interpolation.blend(lavW, (float) Math.exp(-square((t - bellAt) * chord / 1.8f)), arc, hw);
            // Gaussian bumps near the start (eH, scaled by bulA) and the end (tH) thicken the
            // joints.
            float eH = (float) Math.exp(-square(t * chord / 2.6f)) * bulA;
            float tH = (float) Math.exp(-square((1 - t) * chord / 2.6f));
            hw = BufferUtils2.mix(bulB, tH, eH, hw);
            if (n.tip) {
                float c = clamp((t - 0.35f) / 0.65f);
                float s = Interpolation.smoothStep(c, 2f, 3f, c * c);
                hw = s * 0.45f + (1f - s) * hw;
            }
            if (grow < 1f) {
                float u = clamp((t - (grow - 0.35f)) / 0.35f);
                hw = Interpolation.fade(grow, 0.35f, 0.65f, u * 0.5f + (1f - u) * hw);
            }

            centerline[i] = new float[]{ax, ay, hw};
            // Texture coordinate: a per-node offset up to 13 plus the distance along the chord in
            // pixels.
            float em = seededHash(n.x, n.y) * 13f + i * chord / m;

            // Main roots stamp at lift 0; rootlets use a lower lift, so they show only where they
            // rise above a main root.
            stamp(ax, ay, hw, 0f, em, px, hx, seedRoot);
        }
        return centerline;
    }

    /**
     * Finalising bit mixer for the hashes.
     * @param z - is the value to mix.
     * @return long
     */
    private static long mixBits(long z) {
        // MurmurHash3 64-bit finaliser; the hashes rely on it to spread nearby inputs.
        z = (z ^ (z >>> 33)) * 0xFF51AFD7ED558CCDL;
        z = (z ^ (z >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return z ^ (z >>> 33);
    }

    /**
     * Smooth 1D value noise in [-1,1].
     * @param t - is the position.
     * @param seed - is the seed of the noise.
     * @return float
     */
    private static float smoothNoise(float t, long seed) {
        // floor, not a cast, so negative t maps to the lower lattice point: -0.5 gives -1.
        int i = (int) Math.floor(t);
        float r = t - i;
        float u = Interpolation.smoothStep(r, 2f, 3f, r * r);

        // Blends two lattice hashes in [0,1) and remaps the result to [-1,1).
        return ((1f - u) * seededHash(i,     seed) + u * seededHash(i + 1, seed)) * 2f - 1f;
    }

    private static float radiusAt(int depth) {
        // Example: depth 0 gives 3.0, depth 3 gives 2.01; from depth 6 on the floor of 1.05 holds.
        return Math.max(1.05f, 3.0f - depth * 0.33f);
    }

    /** Depth of a node: a seed whose residue falls in 1..64 fixes it, else walk up the parents. */
    private int depth(Node n) {
        long id = n.seed % 0x9E3779B1L;
        // Java's % keeps the sign of the seed, so negative residues are shifted into range.
        if (id < 0) id += 0x9E3779B1L;
        int d = 1;

        if (id < 1 || id > 64) {
            Node cur = n;
            d = 1;
            // The cap of 32 also ends the walk if parent links form a cycle.
            while (cur.hasParent && d < 32) {
                Node p = byCell.get(key(cur.px, cur.py));
                if (p == null) break;
                cur = p;
                d++;
            }
        } else d = (int) id;
        return d;
    }

    private void rootlets(Node n, float[][] centerline) {
        // Fewer than 4 centreline points leave no room for a rootlet.
        if (centerline == null || centerline.length < 4) return;
        // Seeded from the node, so the same node always gets the same rootlets.
        Random r = new Random(n.seed * -7046029254386353131L + 7L);
        int seedRoot = n.dry ? 2 : 1;

        // Zero to two rootlets; tip nodes get at most one.
        int count = (r.nextFloat() < 0.8f ? 1 : 0) + (!n.tip && r.nextFloat() < 0.35f ? 1 : 0);
        for (int k = 0; k < count; k++) {
            // Placed between 20% and 80% along the centreline, clamped to at least 1 so at - 1 is
            // a valid index.
            int at = Math.max(1, Math.min(centerline.length - 1, (int) ((0.20f + 0.60f * r.nextFloat()) * (float) (centerline.length))));
            float[] pt = centerline[at], prev = centerline[at - 1];
            float da = (float) Math.atan2(pt[1] - prev[1], pt[0] - prev[0]);

            float sign = r.nextBoolean() ? 1f : -1f;
            // Width is half the host's, capped at 1.25; only widths above 0.8 may fork.
            float armRef = (0.5f + 0.5f * r.nextFloat()) * sign + da, w = Math.min(1.25f, pt[2] * 0.5f);

            branch(pt[0], pt[1], armRef, LevelEffectCallback.randomFloat(r, 5.f, 7.f + w * 5f)
                    , w, -sign * (0.05f + r.nextFloat() * 0.06f),
                    -0.4f, seedRoot, r, w > 0.8f ? 2 : 1);
        }
    }

    private void shade() {
        // sqrt(1.008) is the length of (0.6, 0.72, 0.36), so the light vector below is unit
        // length.
        float len = (float) Math.sqrt(1.008f);
        float lx = -0.6f / len,
                ly = -0.720f / len,
                lz = 0.360f / len;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int px = y * w + x;
                if (material[px] == 0) continue;
                float i = lx * normalXBuffer[px] + ly * normalYBuffer[px] + lz * normalZBuffer[px];
                // Pixels well below their up-left or upper neighbour are darkened as cast shadow.
                if (y > 0 && x > 0 && material[px - w - 1] != 0
                        && heightBuffer[px - w - 1] > heightBuffer[px] + 1.1f) i += -0.55f;
                else if (y > 0 && material[px - w] != 0
                        && heightBuffer[px - w] > heightBuffer[px] + 1.3f) i += -0.40f;
                float fr = (accumBuffer[px] * 1.25f) + 0.9f * smoothNoise(texBuffer[px] * 0.18f, 0x38FL);
                // Where fr lies within 0.11 of a half-integer on raised pixels, a darker groove
                // line is drawn.
                if (Math.abs(fr - (float) Math.floor(fr) - 0.5f) < 0.11f && heightBuffer[px] > 1.2f) i += -0.32f;
                float kind = cellHash(ox + x, oy + y, 9);
                // Per-pixel hash: 5% of pixels are darkened; above 0.975, lit pixels are
                // brightened.
                i = kind < 0.05f ? i - 0.25f : i + (kind > 0.975f && i > 0.3f ? 0.25f : 0f);
                // Bands 1..6, darkest to brightest.
                int band = i > 0.80f ? 6: i > 0.5f ? 5: i > 0.18f ? 4: i > -0.18f ? 3: i > -0.55f ? 2: 1;
                pix[px] = (byte) ((material[px] == 2 ? 6 : 0) + band);
                // moss on high, upward-facing surfaces; otherwise a rare lit spot
                float px2 = ox + x,
                        py2 = oy + y;
                float carpet = 0.7f * valueNoise(px2 / 4.5f, py2 / 4.5f, 12)
                        + 0.3f * valueNoise(px2 / 1.7f, py2 / 1.7f, 13);
                // Moss takes 15..17 on live and 18..20 on dry material, chosen by lighting.
                if (heightBuffer[px] > 0.9f && normalZBuffer[px] > 0.45f
                        && carpet > BufferUtils2.remap(normalYBuffer[px], 0.12f, -1f, 0.6f))
                    pix[px] = (byte) ((material[px] == 2 ? 18: 15)
                            + (i > 0.45f ? 2: i > -0.05f ? 1: 0));
                else if (kind > 0.955f && kind < 0.975f && i > 0.15f) pix[px] = 21;
            }
        // The rim pass reads a copy, so rim pixels it writes don't spread further.
        System.arraycopy(pix, 0, scratch, 0, w * h);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int px = y * w + x;
                if (scratch[px] != 0) continue;
                boolean top = y > 0 && scratch[px - w] != 0;
                boolean left = x > 0 && scratch[px - 1] != 0;
                boolean bottom = y < h - 1 && scratch[px + w] != 0;
                boolean right = x < w - 1  && scratch[px + 1] != 0;
                boolean diag = top || left || bottom || right;
                if (!diag) continue;
                // Empty pixels below or right of a root get a dark rim (13); those above or left
                // get a lit edge, 8 beside dry pixels, 2 beside live ones.
                if (top || left) { pix[px] = 13; continue; }
                int src = bottom ? px + w : px + 1;
                byte m = scratch[src];
                pix[px] = (byte) ((m >= 7 && m <= 12) || (m >= 18 && m < 21) ? 8: 2);
            }
        // Reads the rim from the pass above; the loops start at 1 so px - w - 1 stays in bounds.
        System.arraycopy(pix, 0, scratch, 0, w * h);
        for (int y = 1; y < h; y++)
            for (int x = 1; x < w; x++) {
                int px = y * w + x;
                if (scratch[px] != 0) continue;
                if (scratch[px - w - 1] == 13 || (scratch[px - w] == 13
                        && cellHash(ox + x, oy + y, 10) < 0.6f)) pix[px] = 14;
            }
    }

    public void build(List<Node> nodes) {
        // pix keeps its old length and contents here; only the first w * h entries are ever valid.
        if (nodes.isEmpty()) { h = 0; w = 0; return; }
        byCell.clear();
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y0 = Integer.MAX_VALUE, y1 = Integer.MIN_VALUE;
        for (Node n : nodes) {
            byCell.put(key(n.x, n.y), n);
            x0 = Math.min(x0, n.x);
            x1 = Math.max(x1, n.x);
            y0 = Math.min(y0, n.y);
            y1 = Math.max(y1, n.y);

            if (n.hasParent) {
                x0 = Math.min(x0, n.px);
                x1 = Math.max(x1, n.px);
                y0 = Math.min(y0, n.py);
                y1 = Math.max(y1, n.py);
            }
        }

        // One empty cell of margin on every side; cells 2..4 give 1..5, ox = 16, w = 80.
        --x0;
        --y0;
        ++x1;
        ++y1;

        ox = x0 * 16;
        oy = y0 * 16;
        w = (x1 - x0 + 1) * 16;
        h = (y1 - y0 + 1) * 16;

        int total = w * h;
        // Buffers grow by at least 1.5x and are never shrunk.
        if (total > cap) {
            cap = Math.max(total, cap * 3 / 2);

            pix = new byte[cap];
            scratch = new byte[cap];
            heightBuffer = new float[cap];
            normalXBuffer = new float[cap];
            normalYBuffer = new float[cap];
            normalZBuffer = new float[cap];
            texBuffer = new float[cap];
            accumBuffer = new float[cap];
            material = new byte[cap];
        }
        Arrays.fill(pix, 0, total, (byte) 0);
        Arrays.fill(material, 0, total, (byte) 0);
        // Very low start height, so the first stamp on any pixel always wins.
        Arrays.fill(heightBuffer, 0, total, -1e9f);
        Arrays.fill(normalXBuffer, 0, total, 0f);
        Arrays.fill(normalYBuffer, 0, total, 0f);
        Arrays.fill(normalZBuffer, 0, total, 0f);
        Arrays.fill(texBuffer, 0, total, 0f);
        Arrays.fill(accumBuffer, 0, total, 0f);
        HashMap<Node,float[][]> spines = new HashMap<>();
        // byCell is filled before this loop, because depth() and tangent() look nodes up in it.
        for (Node n : nodes) {
            if(!n.hasParent)
                continue;
            float[][] spine = mainRoot(n);
            spines.put(n, spine);
        }
        for (Node n : nodes) {
            // Growing nodes get no rootlets; every node reaching rootlets() has a spine from the
            // loop above.
            if (n.grow < 1f || !n.hasParent)
                continue;
           rootlets(n, spines.get(n));
        }
        shade();
    }

    /** Smooth 2D value noise over cell hashes. */
    private static float valueNoise(float x, float y, int o) {
        int cx = (int) Math.floor(x),
                cy = (int) Math.floor(y);
        float fx = x - cx, fy = y - cy;

        float ux = Interpolation.smoothStep(fx, 2f, 3f, fx * fx);
        float uy = Interpolation.smoothStep(fy, 2f, 3f, fy * fy);

        float a = cellHash(cx,     cy,     o),
                b = cellHash(cx + 1, cy,     o),
                c = cellHash(cx,     cy + 1, o),
                d = cellHash(cx + 1, cy + 1, o);

        return LevelEffectCallback.scaledLinear(d, ux, c * (1 - ux), uy, (1 - uy) * (a * (1 - ux) + b * ux));
    }

    /**
     * Heading at a cell: from its parent's anchor to its own if it has a parent, else the given
     * direction, turned by a seeded angle.
     */
    private float[] tangent(int x, int y, float fx, float fy) {
        Node n = byCell.get(key(x, y));
        // A cell with a parent uses its incoming direction, so consecutive spans join smoothly.
        if (n != null && n.hasParent) {
            float[] prev = anchor(n.px, n.py), cur = anchor(x, y);
            fx = cur[0] - prev[0];
            fy = cur[1] - prev[1];
        }
        float l = (float) Math.hypot(fx, fy);
        // Coincident anchors fall back to the +x direction.
        if (l < 1e-4f) { fx = 1f; fy = 0f; l = 1f; }
        fx /= l;
        fy /= l;
        // Seeded turn of up to ±0.55 radians.
        float tw = (cellHash(x, y, 3) - 0.5f) * 1.1f;
        float ca = (float) Math.cos(tw),
                sa = (float) Math.sin(tw);

        return new float[]{fx * ca + fy * (-sa), fx * sa + fy * ca};
    }

    /**
     * Squares a value.
     * @param v - is the value.
     * @return float
     */
    private static float square(float v) { return v * v; }

    /** Writes a disc into the height, normal and material buffers wherever it rises above what is
     * already there; radii under 0.62 write a single pixel. */
    private void stamp(float cx, float cy, float radius, float lift, float alongPx, float nx, float ny, int seedRoot) {
        if (radius < 0.62f) {
            int x = (int) Math.floor(cx) - ox,
                    y = (int) Math.floor(cy) - oy;
            if (x < 0 || y < 0 || x >= w || y >= h) return;

            int px = y * w + x;
            if (lift + radius <= heightBuffer[px]) return;
            heightBuffer[px] = lift + radius;

            // Fixed normal tilted up-left, toward the light.
            normalXBuffer[px] = -0.15f;
            normalYBuffer[px] = -0.15f;
            normalZBuffer[px] = 0.97f;
            texBuffer[px] = alongPx;
            accumBuffer[px] = 0f;
            material[px] = (byte) seedRoot;
            return;
        }
        int x0 = (int) Math.floor(cx - radius),
                x1 = (int) Math.floor(cx + radius),
                y0 = (int) Math.floor(cy - radius),
                y1 = (int) Math.floor(cy + radius);
        float rr = radius * radius;

        for (int y = y0; y <= y1; y++) {
            int ly = y - oy;
            if (ly < 0 || ly >= h) continue;
            for (int x = x0; x <= x1; x++) {
                int lx = x - ox;
                if (lx < 0 || lx >= w) continue;

                float sx = x + 0.5f - cx,
                        sy = y + 0.5f - cy,
                        d  = sx * sx + sy * sy;

                if (d > rr) continue;
                // Hemisphere height: 1 at the centre, 0 at the edge; (sx/r, sy/r, z) is then a
                // unit normal.
                float z = (float) Math.sqrt(Math.max(0, 1f - d / rr));

                // Written as a negated > so a NaN height also skips the pixel.
                if (!(z * radius + lift > heightBuffer[w * ly + lx])) continue;

                int px = w * ly + lx;
                heightBuffer[px] = z * radius + lift;
                normalXBuffer[px] = sx / radius;
                normalYBuffer[px] = sy / radius;
                normalZBuffer[px] = z;
                texBuffer[px] = alongPx;
                // Signed offset across the stroke in -1..1; shade() uses it for the groove
                // pattern.
                accumBuffer[px] = (sx * nx + sy * ny) / radius;
                material[px] = (byte) seedRoot;
            }
        }
    }

}
