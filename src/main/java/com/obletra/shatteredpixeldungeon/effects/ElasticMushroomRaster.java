/*
 * Builds the draw data for one mushroom launch effect, tick by tick. The mushroom's frame,
 * position and alpha go into the public mush fields. Every other mark goes into out as 8-double
 * records: x, y, w, h, red, green, blue, alpha. The caller calls reset with the cell's pixel
 * origin and shot direction, then optionally setVisibility, then launch, flight and land as the
 * shot moves. After that it calls frame(t, mode) each tick and reads out and count. finished
 * reports when the effect is over. Mode 1 hides the flight marks and mode 2 hides the mushroom
 * marks.
 */
package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;

import Easing2.Interpolation;

public final class ElasticMushroomRaster {

    private static final double[] SEQ_T = { 0.06, 0.12, 0.20, 0.28, 0.36, 0.44 };
    private static final int[] SEQ_F = { 1, 2, 3, 4, 0, 1 };

    private static final int[][] SPORE_V = { {-14, -20}, {0, -26}, {14, -20} };

    public double[] out = new double[512];
    public int count;
    public int mushFrame = -1;
    public int mushX;
    public int mushY;
    public double mushAlpha;

    private int cellX;
    private int cellY;
    private double ux = 1.0;
    private double uy = 0.0;

    private double launchT = -1.0;
    private double landT = -1.0;
    private double flightP = 0;

    private int landX;
    private int landY;
    private int offX;
    private int offY;

    private int tile = 16;
    private int visX0, visY0, visW, visH;
    private boolean[] vis;

    /**
     * Parabolic height with peak at p = 0.5: 88 × 0.25 = 22 px. It is 0 at both ends.
     */
    public static int arc(double p) {
        return (int) Math.rint(88 * p * (1 - p));
    }

    public static int flightLift(double p) {
        // Adds a lift that shrinks from 4 px at p = 0 to 0 at p = 1. For example, p = 0.5 gives 22
        // + 2 = 24.
        return arc(p) + (int) Math.rint((1 - p) * 4);
    }

    /**
     * Negative time shows frame 0. The sequence then steps 1, 2, 3, 4, 0, 1 at 0.06, 0.12, 0.20,
     * 0.28, 0.36 and 0.44, and from 0.44 on it returns 0. For example, t = 0.25 gives 4.
     */
    public static int frameAt(double t) {
        if (t < 0) {
            return 0;
        }
        for (int i = 0; i < SEQ_T.length; i++) {
            if (t < SEQ_T[i]) {
                return SEQ_F[i];
            }
        }
        return 0;
    }

    public static int sitLift(double t) {
        // Gives 6 before 0.06 and 4 after that.
        return 7 - (t < 0.06 ? 1 : 3);
    }

    private void plotPixel(double x, double y, int color, double alpha) {
        quad((int) Math.rint(x), (int) Math.rint(y), 1, 1, color, alpha);
    }

    private void quad(int x, int y, int w, int h, int color, double alpha) {
        if (alpha <= 0 || w <= 0 || h <= 0) {
            return;
        }
        // Only 1×1 quads are checked against the visibility map, which is why rect breaks itself
        // into single pixels while a map is set.
        if (vis != null && w == 1 && h == 1 && !visibleAt(x, y)) {
            return;
        }
        int i = count * 8;
        // The buffer doubles when the next record would not fit, so earlier records are kept and
        // count keeps growing.
        if (i + 8 > out.length) {
            out = Arrays.copyOf(out, out.length * 2);
        }
        out[i] = x;
        out[i + 1] = y;
        out[i + 2] = w;
        out[i + 3] = h;
        out[i + 4] = (color >> 16) & 0xFF;
        out[i + 5] = (color >> 8) & 0xFF;
        out[i + 6] = color & 0xFF;
        out[i + 7] = alpha;
        count++;
    }

    private void rect(int x, int y, int w, int h, int color, double alpha) {
        if (vis != null) {
            for (int py = y; py < y + h; py++) {
                for (int px = x; px < x + w; px++) {
                    quad(px, py, 1, 1, color, alpha);
                }
            }
            return;
        }
        quad(x, y, w, h, color, alpha);
    }

    private boolean visibleAt(int px, int py) {
        if (vis == null) {
            return true;
        }
        // Integer division rounds toward zero, so this step turns it into floor division for
        // negative pixels. For example, px = -1 with tile 16 gives 0, and the remainder is nonzero
        // with opposite signs, so the result becomes tile -1.
        int tx = px / tile;
        if (px - tx * tile != 0 && ((px ^ tile) >> 31 | 1) < 0) {
            tx--;
        }
        tx -= visX0;
        int ty = py / tile;
        if (py - ty * tile != 0 && ((py ^ tile) >> 31 | 1) < 0) {
            ty--;
        }
        ty -= visY0;
        // Tiles outside the map's window count as hidden.
        return tx >= 0 && ty >= 0 && tx < visW && ty < visH && vis[ty * visW + tx];
    }

    public void reset(int cellX, int cellY, double shotUx, double shotUy) {
        this.cellX = cellX;
        this.cellY = cellY;
        // Normalises the shot direction, so (3, 4) becomes (0.6, 0.8). A zero vector falls back to
        // pointing right.
        double n = Math.hypot(shotUx, shotUy);
        if (n > 0) {
            ux = shotUx / n;
            uy = shotUy / n;
        } else {
            ux = 1.0;
            uy = 0.0;
        }
        landT = -1.0;
        launchT = -1.0;
        flightP = 0;
        offY = landY = 0;
        offX = landX = 0;
        // Clears any visibility map, so setVisibility must be called again after each reset.
        vis = null;
        count = 0;
        mushFrame = -1;
    }

    public void setVisibility(int x0, int y0, int w, int h, boolean[] visible, int tilePx) {
        visX0 = x0;
        visY0 = y0;
        visW = w;
        visH = h;
        vis = visible;
        tile = tilePx;
    }

    public void launch(double t) {
        launchT = t;
    }

    public boolean launched() {
        return launchT >= 0;
    }

    public boolean landed() {
        return landT >= 0;
    }

    public void land(double t, int lx, int ly) {
        landT = t;
        // Landing pins the progress at the end of the arc and records the landing offset, which is
        // used later for the dust.
        flightP = 1.0;
        offX = landX = lx;
        offY = landY = ly;
    }

    public void flight(double p, int lx, int ly) {
        // Clamps progress to [0, 1] so that arc never goes negative.
        flightP = Math.max(0.0, Math.min(1.0, p));
        offX = lx;
        offY = ly;
    }

    public boolean finished(double t) {
        // The effect never ends before 0.95. After that it waits until 0.25 s have passed since
        // landing, if a landing happened.
        if (t < 0.95) {
            return false;
        }
        return !(landT >= 0 && t - landT < 0.25);
    }

    public void frame(double t, int mode) {
        // Every call rebuilds the output from nothing, so the previous tick's records are dropped.
        count = 0;
        mushFrame = -1;
        if (t < 0) {
            return;
        }
        boolean showFlight = mode != 1;
        boolean showMushroom = mode != 2;

        if (showMushroom) {
            // The mushroom is drawn only while its centre pixel is visible. Its alpha halves from
            // 0.62 until it disappears at 0.75.
            if (t < 0.75 && visibleAt(cellX + 8, cellY + 8)) {
                mushFrame = frameAt(t);
                mushX = cellX - 2;
                mushY = cellY - 3;
                mushAlpha = t < 0.62 ? 1.0 : 0.5;
            }

            // Between 0.62 and 0.95, three spore pixels move out from the cell centre along
            // SPORE_V, scaled by the time since 0.62. They dim once that time passes 0.20.
            if (t >= 0.62 && t < 0.95) {
                double p = t - 0.62;
                for (int i = 0; i < SPORE_V.length; i++) {
                    plotPixel(cellX + 8 + SPORE_V[i][0] * p,
                            Interpolation.mulAdd(p, 30.0, p, SPORE_V[i][1] * p + (cellY + 10)),
                            0x00F06E6E, p < 0.20 ? 1.0 : 0.5);
                }
            }

            // The shadow follows the current offset from launch until landing.
            if (launchT >= 0 && landT < 0) {
                rect(cellX + 4 + offX, cellY + 14 + offY, 8, 2, 0x000000, 0.35);
                rect(cellX + 5 + offX, cellY + 13 + offY, 6, 1, 0x000000, 0.20);
            }
        }

        if (showFlight && launchT >= 0 && landT >= 0) {
            double pl = t - landT;
            // Dust lasts 0.25 s after landing. s = -1 and s = 1 mirror the two pairs of pixels to
            // the left and right, and they spread outward and rise as pl grows.
            if (pl >= 0 && pl < 0.25) {
                int x = cellX + 8 + landX;
                int y = cellY + 8 + landY;
                double a = pl < 0.12 ? 1.0 : 0.5;
                for (int s = -1; s <= 1; s += 2) {
                    plotPixel(x + s * (5 + 20 * pl), y + 6 - 10 * pl, 0x00C8C0B4, a);
                    plotPixel(x + s * (8 + 24 * pl), y + 7 - 6 * pl, 0x00C8C0B4, a);
                }
            }
        }

        // For 0.12 s after launch, three pixels form a short streak across the shot direction, at
        // -3, 0 and +3 along the perpendicular. The streak sits 6 px behind the shot and is lifted
        // by the current arc height.
        if (showFlight && launchT >= 0 && t - launchT < 0.12) {
            int h = arc(flightP);
            int sx = cellX + 8 + offX - (int) Math.rint(6 * ux);
            int sy = cellY + 6 + offY - h - (int) Math.rint(6 * uy);
            for (int p = -3; p <= 3; p += 3) {
                plotPixel(sx + (int) Math.rint(-uy * p), sy + (int) Math.rint(ux * p),
                        0x00FFFFFF, 0.7);
            }
        }
    }
}
