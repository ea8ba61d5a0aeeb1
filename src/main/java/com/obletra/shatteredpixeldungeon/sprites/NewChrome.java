package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.NinePatch;

import h0.g_2;

public class NewChrome {
    public static NinePatch getDanmakuWindow(){
        //fall back to the plain window when the danmaku texture is not available
        if (!g_2.g.b("fpd/png/danmaku_window.png").g()) return getWindow();
        // Region 57x57 at 0,0 with left, top, right and bottom margins of 16, 16, 18 and 18.
        return new NinePatch("fpd/png/danmaku_window.png", 0, 0, 57, 57, 16, 16, 18, 18);
    }

    /**
     * A 20x20 region at x 20 with a 6 px margin on every side.
     */
    public static NinePatch getShelfWindow() {return new NinePatch("fpd/png/newchrome.png", 20, 0, 20, 20, 6); }

    public static NinePatch getWindow() {return new NinePatch("fpd/png/newchrome.png", 0, 0, 20, 20, 6); }
}
