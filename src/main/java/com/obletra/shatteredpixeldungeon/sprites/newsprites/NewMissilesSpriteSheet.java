/*
 * Registers three projectile frames on a 16-pixel grid sheet, each id built by xy from a 1-based
 * column and row and placed by assignRect in the cell at id % 16, id / 16.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import app.util.random.LevelEffectCallback;

import com.watabou.noosa.TextureFilm;

public class NewMissilesSpriteSheet {

    public static TextureFilm film = new TextureFilm("fpd/png/new_projectiles.png", 16, 16);

    public static final int CROSSBOW_BOLT = xy(1, 1); //十字弓弩矢
    public static final int THROWING_POCKET_WATCH = xy(2, 1); //怀表
    public static final int CROCHET_NEEDLE = xy(3, 1); //钩针

    static {
        //Missiles
        assignRect(CROSSBOW_BOLT, 16, 16);
        assignRect(THROWING_POCKET_WATCH, 16, 16);
        assignRect(CROCHET_NEEDLE, 16, 16);
    }

    /**
     * Depends on film being set first: the static block sits after film and the constants, which
     * Java initializes in textual order.
     */
    private static void assignRect(int index, int w, int h) {
        int col = index % 16;
        int row = index / 16;
        film.add(index, col * 16f, row * 16f, col * 16f + w, row * 16f + h);
    }

    private static int xy(int x, int y) {
        return LevelEffectCallback.gridIndex(y, -1, 16, x-1 );
    }

}
