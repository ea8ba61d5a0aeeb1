/*
 * Names the 16px item frames on the firearms sheet and registers each named frame's rectangle when
 * the class loads. Category constants such as BARRELS or BULLETS equal the index of their first
 * item, so an alias and its category share one frame.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class Firearms {

    /**
     * Must stay declared above the static block: static initialisers run in text order, so film
     * has to exist before assignRect adds to it.
     */
    public static TextureFilm film = new TextureFilm("fpd/png/itemsfire.png", 16, 16);

    /**
     * Index on a 16-column grid from 1-based coordinates; for example xy(9, 2) = 8 + 16 = 24.
     */
    private static int xy(int x, int y){
        return (x-1) + 16*(y-1);
    }

    public static final int FIREARMS = xy(1, 1);
    public static final int DOUBLE_DICE_GUN = FIREARMS;
    public static final int PISTOL = DOUBLE_DICE_GUN;
    /**
     * PISTOL is index 0 and the next cell, 1, is HPSNIPER.
     */
    public static final int HPSNIPER = PISTOL + 1;

    public static final int GUN_BACKPACK = xy(3, 1);

    public static final int OPTICS_SIGHTS = xy(1, 2);
    public static final int MEDIUM_SIGHT = xy(2, 2);
    public static final int AUXILIARY_SIGHT = xy(3,2);
    public static final int LONG_SIGHT = xy(4, 2);

    public static final int BARRELS = xy(9, 2);
    public static final int LONG_BARREL = BARRELS;
    public static final int SILENCER = xy(10, 2);
    public static final int CHOKE = xy(11, 2);

    public static final int TACTICAL_MODULES = xy(1, 3);
    public static final int LASER_SIGHT = TACTICAL_MODULES;
    public static final int CHROMA_DICE = xy(2, 3);

    public static final int POSTFIX = xy(9, 3);
    public static final int PAD = POSTFIX;
    public static final int AMMO_POUCH = xy(10, 3);
    public static final int BALANCED_STOCK = xy(11, 3);
    public static final int HEAVY_STOCK = xy(12, 3);

    public static final int MAGAZINES = xy(1,4);
    public static final int EXTENDED_MAG = MAGAZINES;

    public static final int GRIPS = xy(9,4);
    public static final int ERGONOMIC_GRIP = GRIPS;
    public static final int HEAVY_GRIP = xy(10, 4);
    public static final int RIBBON_GRIP = xy(11, 4);

    public static final int BULLETS = xy(1, 5);
    public static final int BASIC_BULLET = BULLETS;
    /**
     * Bullets sit in consecutive cells of row 5, indices 64 to 71.
     */
    public static final int CATALYST_BULLET = BASIC_BULLET + 1;
    public static final int EXPLOSIVE_BULLET = BASIC_BULLET + 2;
    public static final int NIGHT_BULLET = BASIC_BULLET + 3;
    public static final int GOO_BULLET = BASIC_BULLET + 4;
    public static final int FEL_BULLET = BASIC_BULLET + 5;
    public static final int VISCOUS_BULLET = BASIC_BULLET + 6;
    public static final int HIGH_VISCOUS_BULLET = BASIC_BULLET + 7;

    static {
        assignRect(PISTOL, 16, 16);
        assignRect(HPSNIPER, 16, 16);

        assignRect(GUN_BACKPACK, 16, 16);

        assignRect(MEDIUM_SIGHT, 16, 16);
        assignRect(AUXILIARY_SIGHT, 16, 16);
        assignRect(LONG_SIGHT, 16, 16);

        assignRect(LONG_BARREL, 16, 16);
        assignRect(SILENCER, 16, 16);
        assignRect(CHOKE, 16, 16);

        assignRect(LASER_SIGHT, 16, 16);
        assignRect(CHROMA_DICE, 16, 16);

        assignRect(PAD, 16, 16);
        assignRect(AMMO_POUCH, 16, 16);

        assignRect(BALANCED_STOCK, 16, 16);
        assignRect(HEAVY_STOCK, 16, 16);

        assignRect(EXTENDED_MAG, 16, 16);

        assignRect(ERGONOMIC_GRIP, 16, 16);
        assignRect(HEAVY_GRIP, 16, 16);
        assignRect(RIBBON_GRIP, 16, 16);

        assignRect(BASIC_BULLET, 16, 16);
        assignRect(CATALYST_BULLET, 16, 16);
        assignRect(EXPLOSIVE_BULLET, 16, 16);
        assignRect(NIGHT_BULLET, 16, 16);
        assignRect(GOO_BULLET, 16, 16);
        assignRect(FEL_BULLET, 16, 16);
        assignRect(VISCOUS_BULLET, 16, 16);
        assignRect(HIGH_VISCOUS_BULLET, 16, 16);
    }

    /**
     * Turns the index back into pixel coordinates and adds a rectangle of the given size. For
     * example, index 24 gives x 128, y 16 and a rectangle up to (144, 32). A size above 16 would
     * spill into neighbouring cells.
     */
    private static void assignRect(int index, int width, int height) {
        int x = index % 16 * 16;
        int y = index / 16 * 16;
        film.add(index, x, y, x + width, y + height);
    }

}
