/*
 * Animates a compass: a circle outline with a hand sweeping clockwise from the top, with blood and
 * a needle at each hit point, produced as a list of flat coloured quads rather than being drawn
 * directly. reset stores the center, cells and hit points, builds the circle's pixels in angular
 * order and gives each hit a time from its angle. Each frame(t) call then clears count and appends
 * quads into out in a fixed order: cell tint, outline, hand, blood, needles. A caller reads out
 * and count after each frame and can use duration() to know when nothing is left to draw.
 */
package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;

/**
 * Software raster for the compass effect. frame(t) fills {@link #out} with {@link #count} quads of eight doubles
 * each (x, y, w, h, r, g, b, alpha):
 *   - while 0.2 <= t < 0.32 every given cell is tinted;
 *   - the circle outline is drawn clockwise from the top over the first 0.2, each point fading out afterwards;
 *   - a hand sweeps clockwise around the circle until t reaches 0.24;
 *   - every hit point gets a blood spray and a needle, timed by its angle around the center.
 */
public final class CompassRaster {

    /**
     * Velocities in pixels per second for the three blood drops of each hit; negative y moves up,
     * and frame adds 120*dt*dt of fall on top.
     */
    private static final int[][] BLOOD_V = {{-20, -40}, {25, -35}, {5, -50}};

    /**
     * Orthogonal unit offsets, used by needle both as arm directions and to outline each arm
     * pixel.
     */
    private static final int[][] ARMS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] DIAG = {{1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
    /**
     * The center plus its four neighbours, forming the five-pixel mark drawn at the hand's tip.
     */
    private static final int[][] PLUS = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * rad is the radius after reset clamps it to at least 1; cellN and hitN count the x,y pairs
     * read from reset's flattened arrays.
     */
    private int cx, cy, cellN, hitN, rad;
    public int count;
    /**
     * Reused across frames and doubled inside quad when full, so only the first count*8 entries
     * belong to the current frame.
     */
    public double[] out = new double[4096];
    private int[] circX = new int[0], circY = new int[0], cellX = new int[0], cellY = new int[0],
            hitX = new int[0], hitY = new int[0];
    /**
     * Time each hit's effects start, 0.2 times its angle fraction, matching when the hand reaches
     * it.
     */
    private double[] hitT = new double[0];

    // angle of (rr, cc) measured clockwise from straight up, in [0, 2*PI)
    public static double angleOf( double rr, double cc ) {
        // Screen y grows downward, so up (0,-r) gives 0, right (r,0) gives PI/2, down gives PI,
        // and left gives -PI/2, which is then shifted to 3PI/2.
        double a = Math.atan2( rr, -cc ) % (2 * Math.PI);
        return a < 0 ? a + 2 * Math.PI : a;
    }

    // midpoint circle of radius r, duplicates removed, sorted by angle
    private void buildCircle( int r ) {
        long[] pts = new long[r * 16 + 64];
        int n = 0, x = 0, y = r;
        int d = 1 - r;
        while ( y >= x ) {
            // The eight octant reflections of (x, y); points on the axes and the diagonal come out
            // twice, which the linear search below removes.
            int[][] s = {{y, x}, {x, y}, {-x, y}, {-y, x}, {-y, -x}, {-x, -y}, {x, -y}, {y, -x}};
            for ( int[] p : s ) {
                // Offsets both coordinates by 4096 and packs them into 16-bit halves so equal
                // pixels give equal keys, unpacked again below.
                long key = ((long) (p[0] + 4096) << 16) | (p[1] + 4096);
                boolean dup = false;
                for ( int i = 0; i < n; i++ ) if ( pts[i] == key ) {
                    dup = true;
                    break;
                }
                if ( !dup ) {
                    if ( n == pts.length ) pts = Arrays.copyOf( pts, n * 2 );
                    pts[n++] = key;
                }
            }
            // Midpoint decision: while d stays negative the next point keeps y, otherwise y steps
            // inward and d is corrected by the larger term.
            x++;
            if ( d < 0 ) d += 2 * x + 1;
            else {
                y--;
                d += 2 * (x - y) + 1;
            }
        }
        // For r=1 only four points survive, ordered (0,-1), (1,0), (0,1), (-1,0), which is the
        // clockwise-from-top order frame reveals them in.
        double[] ang = new double[n];
        Integer[] ord = new Integer[n];
        int[] px = new int[n], py = new int[n];
        for ( int i = 0; i < n; i++ ) {
            px[i] = (int) (pts[i] >> 16) - 4096;
            py[i] = (int) (pts[i] & 0xFFFF) - 4096;
            ang[i] = angleOf( px[i], py[i] );
            ord[i] = i;
        }
        // Sorts indexes rather than coordinates so each x stays paired with its y.
        Arrays.sort( ord, ( a, b ) -> Double.compare( ang[a], ang[b] ) );
        circX = new int[n];
        circY = new int[n];
        for ( int i = 0; i < n; i++ ) {
            circX[i] = px[ord[i]];
            circY[i] = py[ord[i]];
        }
    }

    // Bresenham line between the rounded end points
    private void line( double x0, double y0, double x1, double y1, int c ) {
        int ax = (int) Math.rint( x0 ), ay = (int) Math.rint( y0 );
        int bx = (int) Math.rint( x1 ), by = (int) Math.rint( y1 );
        int dx = Math.abs( bx - ax ), dy = -Math.abs( by - ay );
        // err tracks the combined x and y error, with dy negative, so each step moves in x, y or
        // both and every pixel from start to end gets a quad.
        int sx = ax < bx ? 1 : -1, sy = ay < by ? 1 : -1, err = dx + dy;
        while ( true ) {
            quad( ax, ay, 1, 1, c, 1 );
            if ( ax == bx && ay == by ) break;
            int e2 = 2 * err;
            if ( e2 >= dy ) {
                err += dy;
                ax += sx;
            }
            if ( e2 <= dx ) {
                err += dx;
                ay += sy;
            }
        }
    }

    // needle at (tx, ty), q seconds after its hit: grows, holds, then shrinks and fades
    private void needle( int tx, int ty, double q ) {
        // The cutoff is where the shrink phase ends, fire + life + 0.08, so nothing is drawn
        // outside a needle's life.
        if ( q < 0 || q > 0.23000000000000004 ) return;
        double fire = 0.05, life = 0.1;
        int n;
        // Grows from 1 to 4 pixels per arm during the fire phase; q=0.025 gives 1 + (int)2 = 3.
        if ( q < fire ) n = 1 + (int) (4 * q / fire);
        else if ( q < fire + life ) n = 5;
        else n = 5 - (int) Math.rint( 3 * (q - fire - life) / 0.08 );
        double a = q < fire + life ? 1 : step( 1 - (q - fire - life) / 0.08, 3 );
        // Dark outline quads go first so the arm colours appended later cover them and leave only
        // a border.
        for ( int[] d : ARMS ) px( tx + d[0], ty + d[1], 0x1C2028, a );
        for ( int[] d : ARMS ) for ( int k = 1; k <= n; k++ ) {
            int px = tx + d[0] * k, py = ty + d[1] * k;
            for ( int[] s : ARMS ) px( px + s[0], py + s[1], 0x1C2028, a );
        }
        if ( n >= 3 ) {
            for ( int[] d : ARMS ) px( tx + d[0], ty + d[1], 0xC8D2DC, a );
            for ( int[] d : DIAG ) px( tx + d[0], ty + d[1], 0x9AA8B8, a );
        }
        for ( int[] d : ARMS ) for ( int k = 1; k <= n; k++ )
            px( tx + d[0] * k, ty + d[1] * k, k >= n - 1 ? 0xE8EEF4 : 0xB8C4D0, a );
        int tip = 0xFFFFFF;
        // Tip flashes white, then red between 0.08 and 0.11, and is white otherwise.
        if ( fire <= q && q < 0.11 ) tip = q < 0.08 ? 0xFFFFFF : 0xDC2828;
        px( tx, ty, tip, a );
    }

    private void px( double x, double y, int c, double a ) {
        quad( Math.rint( x ), Math.rint( y ), 1, 1, c, a );
    }

    private void quad( double x, double y, int w, int h, int c, double a ) {
        // Zero alpha appends nothing, so fades that step down to 0 disappear instead of leaving
        // empty quads.
        if ( a <= 0 ) return;
        int o = count * 8;
        if ( o + 8 > out.length ) out = Arrays.copyOf( out, out.length * 2 );
        out[o++] = x;
        out[o++] = y;
        out[o++] = w;
        out[o++] = h;
        out[o++] = (c >> 16) & 255;
        out[o++] = (c >> 8) & 255;
        out[o++] = c & 255;
        out[o] = a;
        count++;
    }

    // rounds a up to the next multiple of 1/steps, clamped to [0, 1]
    public static double step( double a, int steps ) {
        // The 1e-6 keeps exact multiples from being pushed up: a=0.5 with 3 steps gives 2/3, a=2/3
        // stays 2/3, and a=0 gives 0.
        return Math.max( 0, Math.min( 1, Math.ceil( a * steps - 1e-6 ) / steps ) );
    }

    public double duration() {
        // The last outline point appears near t=0.2 and has faded out by dt=0.85, so 1.06 covers
        // the outline.
        double end = 1.06;
        for ( int i = 0; i < hitN; i++ )
            end = Math.max( end, Math.max( 0.35, 0.23000000000000004 ) + hitT[i] + 0.01 );
        return end;
    }

    public void frame( double t ) {
        // Every frame rebuilds the quad list from nothing, so the output depends only on t and the
        // reset state.
        count = 0;
        int r = rad;

        // cell tint
        if ( .2 <= t && t < .32 ) {
            // Tint is 0.22 for its first 0.06 s, then 0.10 until t reaches 0.32.
            double inA = t < .26 ? .22 : .10;
            for ( int i = 0; i < cellN; i++ ) quad( cellX[i], cellY[i], 16, 16, 0xB01020, inA );
        }

        // circle outline, drawn point by point in angular order
        int m = circX.length;
        for ( int i = 0; i < m; i++ ) {
            double at = (double) i / m * .2;
            // Points are in angular order with rising start times, so the first unrevealed point
            // ends the loop.
            if ( t < at ) break;
            double dt = t - at;
            int c;
            double a = 1;
            if ( dt < .04 ) c = 0xFFFFFF;
            else if ( dt < .10 ) c = 0xFFC8BE;
            else if ( dt < .22 ) c = 0xDC2828;
            else {
                c = 0x8C1018;
                // Dark red holds full alpha until dt 0.55, then fades in thirds over the next
                // 0.30.
                if ( dt < .55 ) a = 1;
                else a = step( 1 - (dt - .55) / .30, 3 );
            }
            int bx = circX[i], by = circY[i];
            px( cx + bx, cy + by, c, a );
            // A half-transparent shade one pixel inside the outline, scaled toward the center,
            // shown only during the bright phases.
            if ( dt < .22 ) px( cx + (double) bx * (r - 1) / r, cy + (double) by * (r - 1) / r, 0x5A0A10, .5 );
        }

        // sweeping hand
        if ( t < 0.24000000000000002 ) {
            // head stops at a full turn after 0.2 s; the hand keeps being drawn there until 0.24,
            // with sin and cos placing angle 0 straight up to match angleOf.
            double head = Math.min( 1, t / .2 ) * 2 * Math.PI;
            double ex = cx + Math.sin( head ) * r, ey = cy - Math.cos( head ) * r;
            line( cx, cy, ex, ey, 0x283038 );
            line( cx + 1, cy, ex + 1, ey, 0xC8D2DC );
            quad( cx - 1, cy - 1, 3, 3, 0xE8B030, 1.0 );
            for ( int[] p : PLUS ) px( ex + p[0], ey + p[1], 0xFFFFFF, 1.0 );
        }

        // blood spray at each hit, falling under gravity
        int bloodX = hitN;
        for ( int i = 0; i < bloodX; i++ ) {
            double dt = t - hitT[i];
            // Drops start 2 pixels above the hit and are only drawn for the first 0.35 s.
            if ( 0 <= dt && dt < .35 ) for ( int[] v : BLOOD_V )
                px( hitX[i] + v[0] * dt, hitY[i] - 2 + v[1] * dt + 120 * dt * dt, 0xB01020, 1.0 );
        }
        // Needles come after blood so their quads land on top of the drops.
        for ( int i = 0; i < hitN; i++ ) needle( hitX[i], hitY[i] - 2, t - hitT[i] );
    }

    public double hitTime( int i ) {
        return hitT[i];
    }

    public void reset( int centerX, int centerY, int radPx, int[] cellsXY, int[] hitsXY ) {
        cx = centerX;
        cy = centerY;
        // Radius is clamped to at least 1 before the circle is built, so it is never empty.
        buildCircle( rad = Math.max( 1, radPx ) );
        // Both arrays hold x,y pairs; an odd trailing value is dropped by the integer division.
        cellN = cellsXY.length / 2;
        cellX = new int[cellN];
        cellY = new int[cellN];
        for ( int i = 0; i < cellN; i++ ) {
            cellX[i] = cellsXY[i * 2];
            cellY[i] = cellsXY[i * 2 + 1];
        }
        hitN = hitsXY.length / 2;
        hitX = new int[hitN];
        hitY = new int[hitN];
        hitT = new double[hitN];
        for ( int i = 0; i < hitN; i++ ) {
            hitX[i] = hitsXY[i * 2];
            hitY[i] = hitsXY[i * 2 + 1];
            // A hit straight right of the center has angle PI/2, so it starts at 0.2 * 0.25 =
            // 0.05, the moment the hand passes it.
            hitT[i] = 0.2 * (angleOf( hitX[i] - cx, hitY[i] - cy ) / (2 * Math.PI));
        }
        // Clears any quads left from before so out holds nothing for this state until frame is
        // called.
        count = 0;
    }
}
