package com.obletra.shatteredpixeldungeon.ui;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import com.badlogic.gdx.graphics.Pixmap;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

import java.util.HashMap;

/**
 * Overlay bar drawn row by row from a texture strip and clipped to a source x range.
 *
 * WHAT YOU CONFIGURE PER BAR: a row shape {@link Shape} =
 * (W, H, srcY, start[], end[], shade[]) - the opaque span of each row and its
 * lighting - plus the texture {@code source}. The shape is derived from the
 * texture's alpha; {@link #setRange} shows the wanted range on every row. To ADD a
 * bar type, add a {@code Kind} and a branch in the constructor.
 *
 * MODES (by kind):
 *  - HP/DOT : rows sampled from the source texture at {@code srcY}.
 *  - SHIELD : rows sampled from the source texture at {@code shieldY}, drawn at half alpha.
 *  - GOLD/FROST : procedural fill baked once into a shared texture, then clipped
 *             per row like a normal bar.
 */
public class HpExtraBar extends Group {

    /**
     * Each kind picks the texture rows sampled in the constructor; SHIELD also fixes the bar at
     * half alpha.
     */
    public enum Kind {
        HP, GOLD, FROST, SHIELD, DOT
    }

    /** Row shape for one bar type - the single thing that configures the overlay. */
    public static final class Shape {
        final int W, H;             // measured width in px, row count
        final int srcY;             // HP/DOT row offset in the source texture
        final int shieldY;          // SHIELD strip row offset in the source texture
        final int[] start, end;     // contiguous opaque span [start,end) per row
        final int[] off;            // per-row slope offset
        final float[] shade;        // per-row brightness relative to the mean row

        public Shape(int width, int height, int srcY, int shieldY) {
            W = width;
            H = height;
            this.srcY = srcY;
            this.shieldY = shieldY;
            start = new int[height];
            end = new int[height];
            off = new int[height];
            shade = new float[height];
        }
    }

    /**
     * Shared by every bar and keyed by source plus size; shape() is synchronized so concurrent
     * first calls cannot interleave reads and puts.
     */
    private static final HashMap<String, Shape> SHAPES = new HashMap<>();

    private final Image[] rows;
    private final int[] rowStart, rowEnd;
    private final int srcY0;        // px.y; row i samples srcY0+i
    private final Shape sh;

    public HpExtraBar(Kind kind, boolean large, String source) {
        sh = shape(source, large);
        int y0;
        Object src;
        switch (kind) {
            case GOLD:
            case FROST:
                // Procedural glow: treat the baked texture as a LOCAL texture
                // (row = dy, not a shared-atlas strip), so coords start at 0.
                src = generated(kind, source, sh, large);
                y0 = 0;
                break;
            case SHIELD:
                src = source;
                y0 = sh.shieldY;
                break;
            default:            // HP, DOT: source strip offsets are real atlas px
                src = source;
                y0 = sh.srcY;
                break;
        }
        srcY0 = y0;
        rows = new Image[sh.H];
        rowStart = new int[sh.H];
        rowEnd = new int[sh.H];
        for (int i = 0; i < sh.H; i++) {
            // Rows start as hidden 1x1 frames; the -1 span below never equals a real span (lo is
            // at least 0), so the first visible setRange always re-frames.
            rows[i] = new Image(src, 0, y0 + i, 1, 1);
            rows[i].visible = false;
            rowStart[i] = rowEnd[i] = -1;
            add(rows[i]);
        }
        // Must follow the row loop, since alpha() only reaches rows already created.
        if (kind == Kind.SHIELD) alpha(0.5f);   // translucency is a bar-type trait
    }

    // ---------------- config contract ----------------

    public void alpha(float a) {
        for (Image r : rows) r.alpha(a);
    }

    public void hardlight(int rgb) {
        for (Image r : rows) r.hardlight(rgb);
    }

    // ---------------- procedural fills (GOLD / FROST) ----------------

    /** Value noise in [0,1], blended between hash values on a grid of {@code scale} px. */
    public static float vnoise(float x, float y, float scale) {
        float fx = x / scale, fy = y / scale;
        // The int cast truncates toward zero, so it acts as a floor only for non-negative
        // coordinates, which every caller here passes.
        int ix = (int) fx, iy = (int) fy;
        float tx = fx - ix, ty = fy - iy;
        float a = hash(ix, iy, 0), b = hash(ix + 1, iy, 0);
        float c = hash(ix, iy + 1, 0), d = hash(ix + 1, iy + 1, 0);
        float rx = 1f - tx;
        // bilinear blend of the four grid corners
        return LevelEffectCallback.blend(d, tx, c * rx, ty, (1f - ty) * (b * tx + a * rx));
    }

    /** Build (once, cached) the shared GOLD/FROST fill texture. */
    private static SmartTexture generated(Kind kind, String source, Shape sh, boolean large) {
        // Kind and size are both in the key, so GOLD and FROST, large and small, each get their
        // own cached texture.
        String key = "hpextra:" + kind + ":" + source + (large ? ":L" : ":S");
        if (TextureCache.contains(key)) return TextureCache.get(key);
        SmartTexture tex = TextureCache.create(key, sh.W, sh.H);
        Pixmap bmp = tex.bitmap;
        bmp.setBlending(Pixmap.Blending.None);
        for (int dx = 0; dx < sh.W; dx++) {
            for (int dy = 0; dy < sh.H; dy++) {
                int argb = kind == Kind.GOLD ? gold(dx, dy, sh) : frost(dx, dy, sh);
                // ARGB -> RGBA
                bmp.drawPixel(dx, dy, argb >>> 24 | argb << 8);
            }
        }
        // Nearest filtering keeps each 1-px row frame from blending with the rows above and below.
        tex.filter(Texture.NEAREST, Texture.NEAREST);
        return tex;
    }

    private static int gold(int dx, int dy, Shape sh) {
        // GOLD: gradient #E2A622 shaded per row, with sparse pale glints
        int[] rgb = mul(new int[]{0xE2, 0xA6, 0x22}, sh.shade[dy]);
        // Roughly 3% of pixels pass this threshold.
        if (hash(dx, dy, 21) > 0.97f) rgb = mix(rgb, new int[]{255, 248, 210}, 0.6f);
        return argb(1f, rgb[0], rgb[1], rgb[2]);
    }

    private static int frost(int dx, int dy, Shape sh) {
        // FROST: gradient #AADEF6, octaves (0.5/0.3/0.2), alpha 0.85+0.15*t.
        float large = sh.H >= 9 ? 4f : 2.5f;
        float n = vnoise(dx, dy, large) * 0.5f
                + vnoise(dx + 50, dy, large * 0.5f) * 0.3f
                + hash(dx, dy, 7) * 0.2f;
        // Centres the noise sum on zero: positive values lean toward the crystal colour, negative
        // ones toward dark blue.
        float v = (n - 0.5f) * 1.6f;
        int[] rgb;
        float alpha = 0.85f;
        if (v > 0) {
            float t = Math.min(v, 1f);
            rgb = mix(new int[]{0xAA, 0xDE, 0xF6}, new int[]{0xF5, 0xFD, 0xFF}, t);  // crystal
            alpha += 0.15f * t;
        } else {
            // darker blue where the noise is low
            rgb = mix(new int[]{0xAA, 0xDE, 0xF6}, new int[]{70, 130, 180}, Math.min(-v * 0.7f, 1f));
        }
        rgb = mul(rgb, sh.shade[dy]);
        // sparse opaque white sparkles
        if (hash(dx, dy, 11) > 0.975f) return argb(1f, 255, 255, 255);
        // thin frost cracks on the inner rows, drawn opaque
        if (dy > 0 && dy < sh.H - 1 && crackAt(dx, dy, sh.W, sh.H)) {
            rgb = mix(rgb, new int[]{255, 255, 255}, 0.65f);
            alpha = 1f;
        }
        else alpha = 0.85f + 0.15f * Math.min(Math.max(v, 0f), 1f);
        return argb(alpha, rgb[0], rgb[1], rgb[2]);
    }

    // Sparse crack paths: a column-indexed random walk (built once per size),
    // marking the pixels (column, row) that belong to a crack.
    private static boolean[][] crackLarge, crackSmall;

    private static boolean crackAt(int dx, int dy, int rowLen, int sizeY) {
        // One path per height class, built at the first call with that call's rowLen; later widths
        // reuse it, and the bound check at the return covers columns past it.
        boolean[][] path = sizeY >= 9 ? crackLarge : crackSmall;
        if (path == null) {
            // Three spare columns let a branch write to x+2 at the last column without going out
            // of bounds.
            path = new boolean[rowLen + 3][sizeY];
            int y = sizeY / 2;
            if (sizeY < 9) {
                // Too narrow for a wiggling line: the path steps between rows 1 and 2.
                int col = 1;
                for (int x = 0; x < rowLen; x++) {
                    // 3 - col toggles between rows 1 and 2, the two inner rows of a 4-row bar.
                    if (hash(x, 0, 5) > 0.7f) col = 3 - col;
                    path[x][col] = true;
                }
            } else {
                int centre = y;
                for (int x = 0; x < rowLen; x++) {
                    float m = hash(x, 1, 5);
                    // Keeps the walk inside rows 2 to sizeY-3, e.g. 2 to 6 for 9 rows.
                    if (m < 0.3f && y > 2) y--;
                    else if (m > 0.7f && y < sizeY - 3) y++;
                    path[x][y] = true;
                    if (hash(x, 2, 5) > 0.93f) {        // rare short branch off the path
                        int dir = y > centre ? -1 : 1;  // branches run back toward the centre row
                        int by = y;
                        for (int s = 1; s <= 2; s++) {
                            by += dir;
                            // Branch pixels never land on the top or bottom row.
                            if (by > 0 && by < sizeY - 1) path[x + s][by] = true;
                        }
                    }
                }
            }
            if (sizeY >= 9) crackLarge = path;
            else crackSmall = path;
        }
        // Only dx is bounds-checked; callers must keep dy below sizeY.
        return dx < path.length && path[dx][dy];
    }

    // ---- tiny colour/hash helpers ----
    private static int argb(float a, int r, int g, int b) {
        // Alpha is clamped to [0,1] before scaling, e.g. 0.85 becomes 217.
        int A = Math.round(Math.max(0, Math.min(1, a)) * 255f);
        return (A << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static int[] mix(int[] a, int[] b, float t) {
        return new int[]{BufferUtils2.lerpDelta(b[0] - a[0], t, a[0]),
                BufferUtils2.lerpDelta(b[1] - a[1], t, a[1]),
                BufferUtils2.lerpDelta(b[2] - a[2], t, a[2])};
    }

    private static int[] mul(int[] rgb, float s) {
        return new int[]{clamp(Math.round(rgb[0] * s)), clamp(Math.round(rgb[1] * s)),
                clamp(Math.round(rgb[2] * s))};
    }

    public static float hash(int x, int y, int seed) {
        long n = (seed * 1442695041L + y * 668265263L + x * 374761393L)
                & 0xFFFFFFFFL;
        n = (n ^ (n >>> 13)) * 1274126177L & 0xFFFFFFFFL;
        // Keeping 16 bits gives a result in [0,1] in steps of 1/65535.
        n = (n ^ (n >>> 16)) & 0xFFFFL;
        return n / 65535f;
    }

    /**
     * Live crop: show pixels from source x in [a, b) at the bar top-left (bx,by). Each row
     * is clipped to its opaque span [start, end) after shifting the range by the row's slope
     * offset. Cheap to call every frame - a row is only re-framed when its region changed.
     */
    public void setRange(float bx, float by, int a, int b) {
        // An empty or inverted range hides the whole bar; the next valid call always redraws,
        // because the skip below requires visible.
        if (b <= a) {
            if (visible) {
                visible = false;
                lastA = a;
                lastB = b;
            }
            return;
        }
        // Nothing moved and the range is unchanged: skip the row loop.
        if (visible && bx == lastBx && by == lastBy && a == lastA && b == lastB) return;
        visible = true;
        lastBx = bx;
        lastBy = by;
        lastA = a;
        lastB = b;
        for (int i = 0; i < sh.H; i++) {
            Image r = rows[i];
            // E.g. a=10, b=60, off=3, span [2,45) shows [7,45).
            int lo = Math.max(a - sh.off[i], sh.start[i]);
            int hi = Math.min(b - sh.off[i], sh.end[i]);
            if (hi <= lo) {
                r.visible = false;
                continue;
            }
            r.visible = true;
            // Re-frames only when the span changed; the position below is set on every call
            // because the bar may move.
            if (rowStart[i] != lo || rowEnd[i] != hi) {
                rowStart[i] = lo;
                rowEnd[i] = hi;
                r.frame(lo, srcY0 + i, hi - lo, 1);
            }
            r.x = bx + lo;
            r.y = by + i;
        }
    }

    // Last setRange inputs.
    private float lastBx = Float.NaN, lastBy = Float.NaN;
    private int lastA = Integer.MIN_VALUE, lastB = Integer.MIN_VALUE;

    // ---------------- shape derivation ----------------

    /**
     * Shared shape for a texture and size: built once (contiguous opaque spans per row
     * plus the mean row luminance for lighting), then reused from the cache.
     */
    public static synchronized Shape shape(String source, boolean large) {
        String key = source + (large ? "#L" : "#S");
        Shape cached = SHAPES.get(key);
        if (cached != null) return cached;
        int W = large ? 128 : 50, H = large ? 9 : 4, base = large ? 103 : 36,
                shieldY = large ? 112 : 40;
        Shape sh = new Shape(W, H, base, shieldY);
        Pixmap src = TextureCache.getBitmap(source);
        float[] rowMean = new float[H];
        float globalSum = 0f;
        for (int i = 0; i < H; i++) {
            int s = -1, e = -1, n = 0;
            float sum = 0f;
            for (int x = 0; x < W; x++) {
                // RGBA8888 texel; a missing texture counts as fully opaque white
                int p = src != null ? src.getPixel(x, base + i) : -1;
                // In RGBA8888 the low byte is alpha.
                if ((p & 0xff) == 0) continue;      // transparent
                if (s < 0) s = x;
                // The span runs from the first to the last opaque pixel, so transparent gaps
                // inside it still count.
                e = x + 1;
                // Luminance weights 0.3, 0.59 and 0.11 on the R, G and B bytes.
                sum = BufferUtils2.weightedSum(p >>> 8 & 0xff, 0.11f,
                        (p >>> 16 & 0xff) * 0.59f + (p >>> 24 & 0xff) * 0.3f, sum);
                n++;
            }
            // An empty row falls back to the full width and a neutral mean of 128.
            if (s < 0) {                // empty row: use the full width
                s = 0;
                e = W;
            }
            sh.start[i] = s;
            sh.end[i] = e;
            rowMean[i] = n > 0 ? sum / n : 128f;
            globalSum += rowMean[i];
        }
        // The bitmap is only needed while measuring and is not kept.
        if (src != null) src.dispose();
        // Slope offsets only apply to a bar tapering from the top: the last row ends at
        // least 2 px before the first and no row ends further right than the one above it.
        boolean allFull = sh.end[H - 1] <= sh.end[0] - 2;
        for (int i = 0; i < H - 1 && allFull; i++)
            if (sh.end[i + 1] > sh.end[i]) allFull = false;
        float mean = globalSum / H;
        for (int i = 0; i < H; i++) {
            // E.g. end[0]=120 and end[i]=117 give off[i]=3.
            sh.off[i] = allFull ? (sh.end[0] - sh.end[i]) : 0;
            // Clamped to [0.72,1.28], e.g. a row mean of 150 against an overall mean of 100 gives
            // 1.28 rather than 1.5.
            sh.shade[i] = Math.max(0.72f, Math.min(1.28f, rowMean[i] / mean));
        }
        SHAPES.put(key, sh);
        return sh;
    }
}
