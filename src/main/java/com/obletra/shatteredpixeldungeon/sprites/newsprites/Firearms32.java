/*
 * Names 32px firearm frames, all in the first row of the sheet.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class Firearms32 {

    public static final TextureFilm film = new TextureFilm("fpd/png/Firearm_32.png", 32, 32);

    /**
     * Index on an 8-column grid from 1-based coordinates; for example SNIPER_RIFLE is xy(5, 1) =
     * 4. This holds only while the image is 8 cells (256px) wide.
     */
    public static int xy(int x, int y){
        return (x-1) + 8*(y-1);
    }

    public static final int REVOLVER = xy(1, 1);
    public static final int LIGHT_SMG = xy(2, 1);
    public static final int LEVER_RIFLE = xy(3, 1);
    public static final int SHOTGUN = xy(4, 1);
    public static final int SNIPER_RIFLE = xy(5, 1);
    public static final int CHAPATI_RIFLE = xy(6, 1);
    public static final int WEISS_RIFLE = xy(7, 1);
    public static final int MIVES_BETA = xy(8, 1);

}
