/*
 * Names 16px frames for inner armor, one tier per row.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class InnerArmorSpriteSheet {

    public static TextureFilm film = new TextureFilm("fpd/png/inner_armor.png", 16, 16);

    /**
     * Index on an 8-column grid; for example RIVET_CHAINMAIL is xy(1, 3) = 16, assuming the image
     * is 8 cells (128px) wide.
     */
    private static int xy(int x, int y){
        return (x-1) + 8*(y-1);
    }

    public static final int QUILTED_ARMOR = xy(1, 1);
    public static final int ENVOY_ROBE = xy(2, 1);

    public static final int BOILED_LEATHER_ARMOR = xy(1, 2);
    public static final int RATTAN_ARMOR = xy(2, 2);

    public static final int RIVET_CHAINMAIL = xy(1, 3);
    public static final int LAMELLAR_ARMOR = xy(1, 4);

    public static final int FULL_LINEAR_PLATE = xy(1, 5);

}
