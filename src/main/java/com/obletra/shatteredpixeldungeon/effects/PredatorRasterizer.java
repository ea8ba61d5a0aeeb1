package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;

public class PredatorRasterizer {

    // The mouth-open frame: 112x160.
    private static final int SRC_W = 112, SRC_H = 160;
    // Art geometry, used to cut the source into separately moving pieces.
    private static final float MOUTH_GAPE_Y   = 80f;  // mouth centerline in the source
    private static final float HINGE_X        = 38f;  // jaw pivot column

    // frame pieces:
    //   stem   everything behind the jaws and the mouth centerline band
    //   up     the top jaw
    //   down   the bottom jaw
    private final int[] stem, up, down;

    public final int w, h;
    public final int[] pixels;

    public PredatorRasterizer(int[] src, int w, int h) {
        this.w = w;
        this.h = h;
        this.pixels = new int[w * h];
        this.stem = new int[SRC_W * SRC_H];
        this.up   = new int[SRC_W * SRC_H];
        this.down = new int[SRC_W * SRC_H];
        cut(src);
    }

    // ----------------------------------------------------------------- cutting

    private void cut(int[] src) {
        for (int y = 0; y < SRC_H; y++) {
            for (int x = 0; x < SRC_W; x++) {
                int p = src[y * SRC_W + x];
                // Transparent pixels are skipped; every piece buffer starts fully transparent.
                if ((p >>> 24) == 0) continue;
                // Columns left of 36 and rows 77..82 around the centerline at 80 form the fixed
                // stem.
                boolean tube = x < 36 || (y >= 77 && y <= 82);
                // Rows above 80 go to the top jaw; row 80 and below go to the bottom jaw.
                if (!tube)     (y < MOUTH_GAPE_Y ? up : down)[y * SRC_W + x] = p;
                else           stem[y * SRC_W + x] = p;
            }
        }
    }

    // ---------------------------------------------------------------- frame
    // Sample from the piece buffers; outside the source is transparent.

    private static int sample(int[] buf, float x, float y) {
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
        // Anything outside the 112x160 source reads as transparent.
        if (ix < 0 || iy < 0 || ix >= SRC_W || iy >= SRC_H) return 0;
        return buf[iy * SRC_W + ix];
    }

    // samples a jaw piece rotated around the hinge by the angle given as cos/sin
    private static int sampleJaw(int[] buf, float x, float y, float c, float sn) {
        float dx = x - HINGE_X, dy = y - MOUTH_GAPE_Y;
        // Inverse rotation around the hinge at (38, 80). It maps a destination point back into the
        // unrotated piece.
        return sample(buf, dy * sn + dx * c + HINGE_X, dy * c + -dx * sn + MOUTH_GAPE_Y);
    }

    public void clear() {
        Arrays.fill(pixels, 0);
    }

    /** Render one frame: the mouth centered at (cx, cy) facing {@code dir}, jaws at
     *  {@code gape} openness, revealed up to {@code length}. */
    public void render(float cx, float cy, float dir, float gape, float prevGape, float length, float t, boolean impact) {
        // reveal past 1 pushes the whole mouth forward
        float cover = Math.min(1f, length);
        // Reveal beyond 1 slides the mouth forward. For example, length 1.5 gives 20 px.
        float extra = (length - cover) * 40f;
        // Length 0.5 shows the first 56 source columns.
        int reach = (int) (cover * SRC_W);
        if (reach <= 0) return;

        float dcos = (float) Math.cos(dir), dsin = (float) Math.sin(dir);
        // jaw rotation away from the open pose of the art, up to 50 degrees when closed
        float a = (float) Math.toRadians((1f - gape) * 50f);
        float c = (float) Math.cos(a), sn = (float) Math.sin(a);
        // a fast jaw change outside an impact frame gets a motion smear
        boolean chomp = !impact && !Float.isNaN(prevGape) && Math.abs(prevGape - gape) > .12f;
        // jaw angles at intermediate openness between this frame and the previous one
        float[] sc = null, ss = null;
        if (chomp) {
            sc = new float[5]; ss = new float[5];
            for (int i = 1; i < 5; i++) {
                // Slot 0 stays unused. Slots 1..4 lie 1/5..4/5 of the way from gape back to
                // prevGape.
                float g = (prevGape - gape) * i / 5 + gape;
                float ag = (float) Math.toRadians((1f - g) * 50f);
                sc[i] = (float) Math.cos(ag); ss[i] = (float) Math.sin(ag);
            }
        }

        // Bounding radius of the shifted frame, used to limit the pixel loop.
        float reachLen = (float) Math.hypot(SRC_W + extra + 4, SRC_H / 2.0) + 2f;
        int x0 = Math.max(0, (int) (cx - reachLen)), x1 = Math.min(w - 1, (int) (cx + reachLen));
        int y0 = Math.max(0, (int) (cy - reachLen)), y1 = Math.min(h - 1, (int) (cy + reachLen));

        for (int sy = y0; sy <= y1; sy++) {
            float wy = sy + .5f - cy;
            for (int sx = x0; sx <= x1; sx++) {
                float wx = sx + .5f - cx;
                // into the source frame: along grows out of the mouth, across is the source row
                float along = wx * dcos + wy * dsin - extra;
                float across = wy * dcos + -wx * dsin + MOUTH_GAPE_Y;
                if (along < 0 || along >= reach) continue;
                int px = sampleJaw(up, along, across, c, sn);
                // The bottom jaw turns the opposite way, so it uses -sn.
                int py = sampleJaw(down, along, across, c, -sn);
                // The top jaw draws over the bottom jaw, and both draw over the stem.
                if ((px >>> 24) == 0) {
                    if ((py >>> 24) != 0) px = py;
                    else {
                        // stem, waved in front of the hinge
                        float wv = along < HINGE_X ? PredatorTimeline.wave(t, along, HINGE_X) : 0f;
                        px = sample(stem, along, across - wv);
                    }
                }
                // motion smear: dark red where an intermediate jaw pose would cover the pixel
                if ((px >>> 24) == 0 && chomp) {
                    for (int i = 1; i < 5; i++) {
                        int hx = sampleJaw(up, along, across, sc[i], ss[i]);
                        int hy = sampleJaw(down, along, across, sc[i], -ss[i]);
                        if ((hx >>> 24) != 0 || (hy >>> 24) != 0) {
                            // Ghosts fade with distance from the current pose. Alpha is 112 at i =
                            // 1 and 28 at i = 4.
                            px = (int) ((1f - (float) i / 5) * 140.25f) << 24 | 0x46101A;
                            break;
                        }
                    }
                }
                if ((px >>> 24) == 0) continue;
                // Keeps the pixel's alpha and replaces only its color.
                if (impact) px = px & 0xFF000000 | 0xFFECDC;    // whitened on impact frames
                pixels[sy * w + sx] = px;
            }
        }
    }
}
