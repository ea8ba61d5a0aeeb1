package com.obletra.shatteredpixeldungeon.effects.trinketfx;

public final class PlushMouseRaster extends TrinketFxRaster {

    //ears, mirrored pair
    static final Glyph EAR = Glyph.of(new String[]{
                    "gg.",
                    "gpg",
                    "ggg"},
            'g', 0xB4AAB4, 'p', 0xFF9AB4)
            .outline(0x3C3040);

    static final Glyph EAR_R = EAR.flipped();

    private int hx, hy;           //anchor on the hero sprite
    private static final double[] TWITCH     = { 0.12, 0.26 };     //paw-raise starts

    private static final double   STEP_A[] = { 1.0, 0.66, 0.33, 0.15 };

    //position once per frame
    public void anchor(int topLeftX, int topLeftY) {
        hx = topLeftX;
        hy = topLeftY;
    }

    @Override
    public double duration() {
        return 0.62;
    }

    @Override
    public void draw(double t) {
        //ear lift: pops up, then steps down and fades after 0.46s
        int lift;
        // The ears pop up in two steps: 2 pixels, then 4 pixels from t = 0.03.
        if      (t < 0.06) lift = (t < 0.03 ? 2 : 4);
        else if (t < 0.46) lift = 4;
        else {
            // After 0.46, lift drops by one every 0.04 s: 3, 2, 1, 0. step is capped at 3, so from
            // 0.58 on lift stays 0.
            int step = Math.min(3, (int) ((t - 0.46) / 0.04));
            lift = 4 - (1 + step);
        }
        boolean earVis = t < 0.46;
        // Alpha follows the same steps, and the cap keeps the index inside STEP_A.
        double  a      = earVis ? 1 : STEP_A[Math.min(3, (int)((t - 0.46) / 0.04))];

        //ears tilt outward during each twitch
        boolean toss = false;
        // Twitch windows run 0.12 to 0.18 and 0.26 to 0.32.
        for (double ts : TWITCH)
            if (t >= ts && t < ts + 0.06) toss = true;
        int tilt = toss ? 1 : 0;
        glyph(EAR,   hx - 2 - tilt, hy - lift + 2 + tilt, a);
        glyph(EAR_R, hx + 9 + tilt, hy - lift + 2 + tilt, a);

        //paw flicks on each side during a twitch
        for (double ts : TWITCH) {
            if (!(ts <= t && t < ts + 0.06)) continue;
            for (int dir = -1; dir <= 1; dir += 2) {
                // dir -1 puts the paw at hx - 3 and dir 1 at hx + 15, just outside each ear.
                int px0 = hx + 6 + dir * 9;
                px(px0,        hy + 5,    0xFFF0F4, 1);
                px(px0 + dir,  hy + 5,    0xFFF0F4, 1);
                px(px0 + dir,  hy + 3,    0xFFF0F4, 0.66);
                px(px0 + 2*dir, hy + 2,   0xFFF0F4, 0.66);
            }
        }

        //highlight pixels beside the ears
        if (0.12 <= t && t < 0.18) {
            px(hx - 1 - tilt, hy - lift + 3 + tilt, 0xFFFFFF, 1);
            px(hx + 13 + tilt, hy - lift + 3 + tilt, 0xFFFFFF, 1);
        }
    }

}
