package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.NinePatch;

import com.badlogic.gdx.Gdx;

public class NewChrome {
    public static NinePatch getDanmakuWindow(){
        //fall back to the plain window when the danmaku texture is not available
        if (!Gdx.files.internal("fpd/png/danmaku_window.png").exists()) return getWindow();
        // Region 57x57 at 0,0 with left, top, right and bottom margins of 16, 16, 18 and 18.
        return new NinePatch("fpd/png/danmaku_window.png", 0, 0, 57, 57, 16, 16, 18, 18);
    }

    /**
     * A 20x20 region at x 20 with a 6 px margin on every side.
     */
    public static NinePatch getShelfWindow() {return new NinePatch("fpd/png/newchrome.png", 20, 0, 20, 20, 6); }

    public static NinePatch getWindow() {return new NinePatch("fpd/png/newchrome.png", 0, 0, 20, 20, 6); }
}
