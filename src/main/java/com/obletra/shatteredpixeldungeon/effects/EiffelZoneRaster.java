package com.obletra.shatteredpixeldungeon.effects;

/**
 * Software rasteriser for the Eiffel zone effect: emits flat quads into {@link #out}
 * (x, y, w, h, r, g, b, alpha per quad). <b>No libGDX / game dependency.</b>
 * <p>Phases off one clock: the tower drops in &rarr; dashed guide lines spread out from the centre
 * cell &rarr; the zone border grows from the centre &rarr; corner brackets and edge ticks appear.
 * Step lines are drawn on demand ({@link #addStep}); everything fades over {@link #FADE_STEPS}
 * after {@link #end}.
 */
public final class EiffelZoneRaster {
    /** Fade multipliers after end(), one 0.07s step each; doneAt() counts these. */
    public static final double[] FADE_STEPS = {0.66, 0.33, 0.15};

    private static final double FLICKER_DUR  = 0.12, BRACKET_DUR = 0.10;
    private static final double CLOSE_DUR    = 0.18, CLOSE_DELAY = 0.10, CLOSE_CELL = 0.05;
    private static final double LAUNCH_DUR   = 0.08;   // time for a non-centre line to reach full length
    private static final double LIFT_MAX     = 14;     // tower drop height in pixels
    private static final double LIFT_AT      = 0.12;
    private static final double STEP_DUR     = 0.20;   // a step is full for STEP_DUR, then 0.6 until 0.28, then 0.3
    private static final double STEP_LIFE    = 0.36;   // total time a step stays drawn
    private static final int CROSS = 0x3A2E00, YELLOW = 0xFFEE00, WHITE = 0xFFFFFF;

    /**
     * Eight doubles per quad (x, y, w, h, r, g, b, alpha); only the first count quads are valid,
     * and rect() doubles the array when it fills up.
     */
    public double[] out = new double[512 * 8];
    public int count;

    // zone + tower in pixels, fixed at reset()
    private int cols, rows, ci, cj, bx0, by0, bx1, by1, cx, cy;
    private int[] tower;           // ARGB sprite or null
    private int towerW, towerH;

    private double endAt = -1;     // sim time end() was first called; -1 = running
    private double[] stepT = new double[8];
    private int[] stepXY = new int[32];
    private int stepN;

    /** Plots one pixel, extending the previous quad when it continues a 1px line. */
    private void putPixel(int sx, int sy, int color, double alpha) {
        if (alpha <= 0) return;
        // orthogonal 1px spans fuse into the same rect: one quad per line instead of one 1x1 per pixel
        if (count > 0) {
            // Only the last emitted quad is checked, so pixels fuse only when a line is plotted in
            // order, one pixel after another.
            int p = (count - 1) * 8;
            // Fusing needs the exact same alpha and RGB; any difference starts a new quad.
            if (out[p + 7] == alpha
                    && (int) out[p + 4] == (color >> 16 & 0xFF)
                    && (int) out[p + 5] == (color >> 8 & 0xFF)
                    && (int) out[p + 6] == (color & 0xFF)) {
                int px = (int) out[p], py = (int) out[p + 1], pw = (int) out[p + 2], ph = (int) out[p + 3];
                // Horizontal run: a 1px-high quad on this row ending just left of sx. For example,
                // x=10, w=3 covers 10..12, so a pixel at 13 makes w=4.
                if (ph == 1 && py == sy && px + pw == sx) {
                    out[p + 2] = pw + 1;
                    return;
                }
                // Vertical run: a 1px-wide quad in this column ending just above sy.
                if (pw == 1 && px == sx && py + ph == sy) {
                    out[p + 3] = ph + 1;
                    return;
                }
            }
        }
        rect(sx, sy, 1, 1, color, alpha);
    }

    private void rect(int x, int y, int w, int h, int color, double alpha) {
        if (w <= 0 || h <= 0 || alpha <= 0) return;
        if ((count + 1) * 8 > out.length) out = java.util.Arrays.copyOf(out, out.length * 2);
        out[count * 8]     = x;
        out[count * 8 + 1] = y;
        out[count * 8 + 2] = w;
        out[count * 8 + 3] = h;
        out[count * 8 + 4] = color >> 16 & 0xFF;
        out[count * 8 + 5] = color >> 8 & 0xFF;
        out[count * 8 + 6] = color & 0xFF;
        out[count * 8 + 7] = alpha;
        count++;
    }

    /** Tower sprite at (ox,oy) with per-pixel alpha; the shadow draws it in black. */
    private void sprite(int ox, int oy, double alpha, boolean shadow) {
        for (int py = 0; py < towerH; py++)
            for (int px = 0; px < towerW; px++) {
                int argb = tower[py * towerW + px];
                int a = argb >>> 24;
                if (a == 0) continue;
                // Shadow pixels are black (color 0). Sprite alpha scales the layer alpha: a=255 at
                // alpha 0.5 gives 0.5.
                putPixel(ox + px, oy + py, shadow ? 0 : argb & 0xFFFFFF, a * alpha / 255);
            }
    }

    /** Share {@code edge} (capped at 1) of {@code half} pixels. */
    private static int reach(double edge, int half) {
        // For example, edge 0.5 and half 20 give 10 pixels; any edge of 1 or more gives the full
        // 20.
        return (int) (Math.min(1.0, edge) * half);
    }

    /** Adds a 16px step line; steps older than STEP_LIFE are dropped. */
    public void addStep(double term, int fromX, int fromY, int cellX, int cellY) {
        // Only steps with a Manhattan length of exactly 16 are kept; anything else is ignored.
        if (Math.abs(fromX - cellX) + Math.abs(fromY - cellY) != 16) return;
        // Compacts in place, keeping steps still alive at term and their order.
        int n = 0;
        for (int i = 0; i < stepN; i++)
            if (term < stepT[i] + STEP_LIFE) {
                stepT[n] = stepT[i];
                System.arraycopy(stepXY, i * 4, stepXY, n * 4, 4);
                n++;
            }
        stepN = n;
        // Both arrays grow together; stepXY holds 4 ints per step, so stepN*8 is twice its used
        // length.
        if (stepN == stepT.length) {
            stepT = java.util.Arrays.copyOf(stepT, stepN * 2);
            stepXY = java.util.Arrays.copyOf(stepXY, stepN * 8);
        }
        stepT[stepN] = term;
        stepXY[stepN * 4]     = fromX;
        stepXY[stepN * 4 + 1] = fromY;
        stepXY[stepN * 4 + 2] = cellX;
        stepXY[stepN * 4 + 3] = cellY;
        stepN++;
    }

    /** Sim time the last phase finishes (infinite until end()). */
    public double doneAt() { return endAt < 0 ? Double.POSITIVE_INFINITY : endAt + FADE_STEPS.length * 0.07; }

    /**
     * Only the first call counts; later calls do not push the fade back.
     */
    public void end(double simTime) { if (endAt < 0) endAt = simTime; }

    public boolean ended() { return endAt >= 0; }

    public void frame(double time) {
        count = 0;
        double fade = 1;                              // 1 until end(), then FADE_STEPS
        if (endAt >= 0) {
            // n is negative if time is before endAt, so it is clamped to the first step. For
            // example, 0.15s after end gives n=2, so fade is 0.15.
            int n = (int) Math.floor((time - endAt) / 0.07);
            // Returns with count=0, so nothing is drawn.
            if (n >= FADE_STEPS.length) return;       // fully faded out
            fade = FADE_STEPS[Math.max(0, n)];
        }
        // dashed guide lines through each column and row, spreading out from the centre cell
        if (time >= FLICKER_DUR) {
            double ct = time - FLICKER_DUR;
            int L = cy - (by0 + 1), Rr = by1 - cy, U = cx - (bx0 + 1), D = bx1 - cx,
                pv = Math.max(L, Rr),
                ph = Math.max(U, D);
            int span = Math.max(cols, rows);
            for (int i = 0; i < span; i++)
                for (int wave = 0; wave < 2; wave++) {
                    boolean horiz = wave == 0;
                    int lim = horiz ? cols : rows, pi = horiz ? ci : cj;
                    // The loop runs to the larger of cols and rows; each wave skips indices past
                    // its own count.
                    if (i >= lim) continue;
                    int d = Math.abs(i - pi);
                    boolean lead = (d == 0);
                    // The centre line starts at once; others wait CLOSE_DELAY plus CLOSE_CELL per
                    // cell of distance. For example, d=3 starts at 0.25s.
                    double t0 = lead ? 0 : CLOSE_DELAY + d * CLOSE_CELL;
                    if (ct < t0) continue;
                    // The centre line grows over 0.1s, the others over LAUNCH_DUR.
                    int v = reach(lead ? ct / 0.1 : (ct - t0) / LAUNCH_DUR,
                                  horiz ? pv : ph);
                    boolean bright = ct - t0 < FLICKER_DUR;      // freshly started lines flash
                    double a = (bright ? 0.9 : 0.3) * fade;
                    int core = (bright && lead) ? WHITE : YELLOW;            // centre lines flash white
                    int x0 = -Math.min(v, horiz ? L : U), x1 = Math.min(v, horiz ? Rr : D);
                    // Pixel centre of cell i: the border start plus 16*i + 8.
                    int p0 = i * 16 + (horiz ? bx0 : by0) + 8;
                    for (int s = x0; s <= x1; s++) {
                        // floorDiv keeps the 2-on/2-off pattern across negative s: -1 and -2 give
                        // -1 (odd, skipped), while 0 and 1 give 0 (drawn).
                        if ((Math.floorDiv(s, 2) & 1) != 0) continue;   // two pixels on, two off
                        if (lead && Math.abs(s) < 3) continue;        // gap around the centre
                        if (horiz) putPixel(p0, cy + s, core, a);
                        else putPixel(cx + s, p0, core, a);
                    }
                }
        }
        // zone border grows out from the centre, then corner brackets and edge ticks
        if (time >= FLICKER_DUR + BRACKET_DUR) {
            // t goes from 0 to 1 over CLOSE_DUR. At t=1, l+r equals cols*16 and u+d equals
            // rows*16, which is the full border.
            double ct = time - FLICKER_DUR - BRACKET_DUR,
                   t = Math.min(1.0, ct / CLOSE_DUR),
                   l = Math.rint((cx - bx0) * t), r = Math.rint((bx1 + 1 - cx) * t),
                   u = Math.rint((cy - by0) * t), d = Math.rint((by1 + 1 - cy) * t);
            // Each edge is a dark CROSS line just outside the zone plus a yellow line on its
            // outermost pixel.
            rect(cx - (int) l, by0 - 1, (int) (l + r), 1, CROSS, fade * 0.8);
            rect(cx - (int) l, by0, (int) (l + r), 1, YELLOW, fade);
            rect(cx - (int) l, by1 + 1, (int) (l + r), 1, CROSS, fade * 0.8);
            rect(cx - (int) l, by1, (int) (l + r), 1, YELLOW, fade);
            rect(bx0 - 1, cy - (int) u, 1, (int) (u + d), CROSS, fade * 0.8);
            rect(bx0, cy - (int) u, 1, (int) (u + d), YELLOW, fade);
            rect(bx1 + 1, cy - (int) u, 1, (int) (u + d), CROSS, fade * 0.8);
            rect(bx1, cy - (int) u, 1, (int) (u + d), YELLOW, fade);
            // Brackets and ticks appear only once the border is complete.
            if (t >= 1) {
                for (int[] g : new int[][]{{bx0, by0, 1, 1}, {bx1, by0, -1, 1},
                                            {bx0, by1, 1, -1}, {bx1, by1, -1, -1}})
                    for (int k = 0; k < 5; k++) {
                        // g[2] and g[3] point inward. Each corner gets a 5px arm along x and one
                        // along y, inset by one pixel.
                        putPixel(g[0] + k * g[2], g[1] + g[3], YELLOW, fade);
                        putPixel(g[0] + g[2], g[1] + k * g[3], YELLOW, fade);
                    }
                int span = Math.max(cols, rows);
                for (int i = 0; i < span; i++) {
                    // Ticks mark each cell centre one pixel inside the border.
                    if (i < cols) { putPixel(bx0 + i * 16 + 8, by0 + 1, YELLOW, fade); putPixel(bx0 + i * 16 + 8, by1 - 1, YELLOW, fade); }
                    if (i < rows) { putPixel(bx0 + 1, by0 + i * 16 + 8, YELLOW, fade); putPixel(bx1 - 1, by0 + i * 16 + 8, YELLOW, fade); }
                }
            }
        }
        // steps: a white line with a chevron at its head, dimming with age
        final int TRAIL = 2;
        for (int i = 0; i < stepN; i++) {
            // Steps stamped later than time are not drawn yet.
            if (time < stepT[i] || time >= stepT[i] + STEP_LIFE) continue;
            // The value is 1 for 0.2s, then 0.6 until 0.28s, then 0.3 until STEP_LIFE.
            double bolt = time < stepT[i] + 0.2 ? 1 : time < stepT[i] + 0.28 ? 0.6 : 0.3;
            double sa = bolt * fade;
            int fx = stepXY[i * 4], fy = stepXY[i * 4 + 1], tx = stepXY[i * 4 + 2], ty = stepXY[i * 4 + 3];
            int dx = Integer.signum(tx - fx), dy = Integer.signum(ty - fy);
            // The endpoints are inclusive: a 16px horizontal step gives a 17x1 quad.
            rect(Math.min(fx, tx), Math.min(fy, ty), Math.abs(tx - fx) + 1, Math.abs(ty - fy) + 1,
                    WHITE, sa);
            for (int k = 1; k <= TRAIL; k++) {
                // These cx and cy are locals hiding the centre fields. k pixels behind the head,
                // one pixel on each side k away forms the chevron.
                int cx = tx - k * dx, cy = ty - k * dy;
                if (dx == 0) { putPixel(cx - k, cy, WHITE, sa); putPixel(cx + k, cy, WHITE, sa); }
                else { putPixel(cx, cy - k, WHITE, sa); putPixel(cx, cy + k, WHITE, sa); }
            }
        }
        // tower drops in from above, with a black copy one pixel lower as its shadow
        int liftY = time >= LIFT_AT ? 0 : (int) Math.rint(LIFT_MAX * (1 - time / LIFT_AT) * (1 - time / LIFT_AT)),
            tx0 = cx - 6, ty0 = cy - 13 - liftY;
        if (tower != null) {
            // The shadow goes first so the tower draws over it.
            sprite(tx0, ty0 + 1, fade * 0.5, true);
            sprite(tx0, ty0, fade, false);
        }
        // short ground marks beside the tower right after it lands
        if (time >= LIFT_AT && time < 0.2)
            for (int w = 7; w <= 9; w++) {
                putPixel(cx - w, cy + 3, 0xB0A890, fade);
                putPixel(cx + w - 1, cy + 3, 0xB0A890, fade);
            }
        // red beacon above the tower, blinking every 0.25s
        if (time >= LIFT_AT && (int) (time / 0.25) % 2 == 0) {
            putPixel(cx - 1, ty0 - 1, 0xFF3030, fade);
            putPixel(cx, ty0 - 1, 0xFF3030, fade);
        }
    }

    /** Zone bbox + tower (null tolerated); clears phases and steps. */
    public void reset(int bx0, int by0, int cols, int rows, int ci, int cj, int[] tower, int towerW, int towerH) {
        // cols and rows are clamped to at least 1; ci and cj are taken as given.
        this.cols = Math.max(1, cols);
        this.rows = Math.max(1, rows);
        this.ci = ci;
        this.cj = cj;
        this.bx0 = bx0;
        this.by0 = by0;
        // bx1 and by1 are inclusive last pixels. For example, bx0=0 with cols=3 gives bx1=47.
        this.bx1 = bx0 + this.cols * 16 - 1;
        this.by1 = by0 + this.rows * 16 - 1;
        this.cx = bx0 + ci * 16 + 8;
        this.cy = by0 + cj * 16 + 8;
        this.tower = tower;
        this.towerW = towerW;
        this.towerH = towerH;
        this.endAt = -1;
        this.stepN = 0;
        count = 0;
    }
}
