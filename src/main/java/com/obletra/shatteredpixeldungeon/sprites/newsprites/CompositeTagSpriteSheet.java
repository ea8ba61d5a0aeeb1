/*
 * Names frames of a 24px composite tag sheet, cut by TextureFilm into row-major cells. The rows
 * hold tags, frames, part defaults and occupied backgrounds.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class CompositeTagSpriteSheet {

    public static final TextureFilm film = new TextureFilm("fpd/png/compositetag.png", 24, 24);

    /**
     * Converts a 1-based column and row into a frame index on a 5-column grid; for example xy(2,
     * 3) = 1 + 5*2 = 11. This matches TextureFilm numbering only while the image is 5 cells
     * (120px) wide.
     */
    public static int xy(int x, int y){
        return (x-1) + 5*(y-1);
    }

    public static final int TRINKET_TAG = xy(1, 1);
    public static final int SPECIAL_WEAPON_TAG = xy(2, 1);
    public static final int BARRAGE_TAG = xy(3, 1);
    public static final int SUMMON_TAG = xy(4, 1);

    public static final int TRINKET_FRAME = xy(1, 2);
    public static final int SPECIAL_WEAPON_FRAME = xy(2, 2);
    public static final int BARRAGE_FRAME = xy(3, 2);
    public static final int SUMMON_FRAME = xy(4, 2);

    //misc parts
    public static final int DEFAULT_GUN = xy(1, 2);
    public static final int DEFAULT_SCOPE = xy(2, 2);
    public static final int DEFAULT_BARREL = xy(3, 2);
    public static final int DEFAULT_TACTICAL = xy(4, 2);

    public static final int DEFAULT_BULLET = xy(1, 3);
    public static final int DEFAULT_GRIP = xy(2, 3);
    public static final int DEFAULT_MAGAZINE = xy(3, 3);
    public static final int DEFAULT_POSTFIX = xy(4, 3);

    //occupied
    public static final int TRINKET_OCCUPIED_BG = xy(1, 4);
    public static final int SPECIAL_WEAPON_OCCUPIED_BG = xy(2, 4);

}
