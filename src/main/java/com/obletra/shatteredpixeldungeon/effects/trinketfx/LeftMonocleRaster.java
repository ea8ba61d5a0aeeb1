/*
 * Draws an impact spark and one to four golden motes that rise from a hit point. Random choices
 * are replayed from the stored seed on every draw, so a given frame always draws the same pixels.
 * Static helpers work out the hit point, the mote count and the timing in 60 fps frames.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

public final class LeftMonocleRaster extends TrinketFxRaster {

    private static final int[][] OFFS = {{0, 0}, {-1, -1}, {-1, 1}, {0, -1}};
    private static final double[] TAIL_A = {0.45, 0.25, 0.12};

    private long seed;
    private long state;
    private int wx;
    private int wy;
    private int dir = -1;
    private int motes = 1;

    public LeftMonocleRaster() {
    }

    public static int moteCount(int flashes, boolean chromaticReady) {
        // For example, 8 flashes with chromaticReady gives 2 + 1 = 3 motes.
        int n = flashes < 6 ? 1 : (flashes < 12 ? 2 : 3);
        return chromaticReady ? n + 1 : n;
    }

    public static int hitX(double toleranceX, double width, int dir) {
        // The inset is width/12, rounded; with bodyX 100 and width 12, dir -1 gives 101 and dir 1
        // gives 110.
        int outward = (int) Math.floor(1.0 * width / 12 + 0.5);
        return dir < 0
                ? (int) Math.floor(toleranceX + 0.5) + outward
                : (int) Math.floor(toleranceX + width + 0.5) - 1 - outward;
    }

    public static int hitY(double toleranceY, double height) {
        // 9/15 of the way down the body, so a height of 15 gives 9 rows below the rounded top.
        return (int) Math.floor(toleranceY + 0.5) + (int) Math.floor(height * 9.0 / 15.0);
    }

    // Each mote starts two frames after the previous one and lasts 16 frames.
    public static int endFrame(int motes) {
        // The last mote starts at frame 4 + 2(motes - 1); for 4 motes the effect lasts 26 frames,
        // about 0.43 s.
        return (motes - 1) * 2 + 20;
    }

    public static int frameOf(double seconds) {
        // The small epsilon keeps a time that falls on a frame boundary, but comes out just under
        // it after multiplying, on that frame.
        return (int) Math.floor(seconds * 60.0 + 1e-9);
    }

    private double nextRandom() {
        // A 31-bit linear congruential step, scaled into [0, 1].
        state = (state * 1103515245L + 12345L) & 0x7FFFFFFFL;
        return state / 2147483647.0;
    }

    private int randomIn(int low, int high) {
        // Inclusive on both ends; when high <= low it returns low without drawing a number.
        if (high > low) low += (int) (nextRandom() * (high - low + 1));
        return low;
    }

    public void reset(long seed, int wx, int wy, int dir, int flashes, boolean chromaticReady) {
        this.seed = seed & 0x7FFFFFFFL;
        this.wx = wx;
        this.wy = wy;
        this.dir = dir >= 0 ? 1 : -1;
        this.motes = moteCount(flashes, chromaticReady);
        count = 0;
    }

    @Override
    public double duration() {
        return endFrame(motes) / 60.0;
    }

    @Override
    public void draw(double t) {
        int frame = frameOf(t);
        int s = -dir;

        // Impact spark on frames 4 and 5.
        if (4 <= frame && frame < 6) px(wx, wy, 0xFFD23C, 0.45);

        // Resetting to the seed every draw replays the same sequence; the order of the randomIn
        // calls decides which value each mote gets.
        state = seed;
        for (int i = 0; i < motes; i++) {
            // Only mote 0 picks a random offset; the others use OFFS[i % 4]. The randomIn call
            // still runs for every mote, because it sits outside the ternary, so each mote draws
            // the same count.
            int[] off = i == 0 ? OFFS[(i + randomIn(0, 3)) % 4] : OFFS[i % 4];
            // The height climbed is 3 to 5 pixels.
            int mo = (2 * i + randomIn(0, 2)) % 3 + 3;
            int rise = randomIn(0, 1) == 0 ? -1 : 0;
            int f = frame - (4 + 2 * i);
            if (f < 0 || f >= 16) continue;
            double r = f / 16.0;
            // Ease-out climb: at r = 0.5 with mo = 4 the mote is round(0.75 × 4) = 3 pixels up.
            int y = wy + off[1] - (int) Math.floor((1 - (1 - r) * (1 - r)) * mo + 0.5);
            // From halfway on, the mote may step one pixel further along its mirrored x direction.
            int x = (off[0] + (r >= 0.5 ? rise : 0)) * s + wx;
            double a;
            int c;
            if (r < 0.20) {
                c = 0xFFF0AA;
                a = 0.85;
            } else if (r < 0.55) {
                c = 0xFFD23C;
                a = 0.70;
            } else {
                c = 0xE0A21E;
                // The tail alpha steps down in thirds of the last 45%; for example, r = 0.8 gives
                // index 1 and alpha 0.25.
                a = TAIL_A[Math.min(2, (int) ((r - 0.55) / 0.45 * 3))];
            }
            // The fourth mote, present only with chromaticReady, is drawn at 60% strength.
            px(x, y, c, i == 3 ? a * 0.6 : a);
        }
    }

}
