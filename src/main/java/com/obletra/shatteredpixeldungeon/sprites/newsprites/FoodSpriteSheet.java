/*
 * Cuts food items from a sheet of 16px cells by hand. Each frame starts at its cell's top-left
 * corner but gets its own width and height, so it covers just the drawn pixels. Frame keys follow
 * row*16 + column, leaving gaps between rows.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class FoodSpriteSheet {

    /**
     * Both helpers turn a cell number into a pixel offset of 16 per cell.
     */
    private static float col(int id){
        return 16*id;
    }
    private static float row(int id){
        return 16*id;
    }

    /**
     * Created without a cell size, so only the frames added below exist.
     */
    public static final TextureFilm film = new TextureFilm( "fpd/png/food_items.png");

    static {
        // Row 0 holds keys 0–6; key 0 covers (0, 0) to (12, 11).
        film.add(0, col(0), row(0), col(0)+12, row(0)+11);
        film.add(1, col(1), row(0), col(1)+14, row(0)+13);
        film.add(2, col(2), row(0), col(2)+13, row(0)+10);
        film.add(3, col(3), row(0), col(3)+15, row(0)+16);
        film.add(4, col(4), row(0), col(4)+12, row(0)+11);
        film.add(5, col(5), row(0), col(5)+8, row(0)+10);
        film.add(6, col(6), row(0), col(6)+12, row(0)+16);

        // Row 1 holds keys 16–25; for example key 20 spans x 64–78 and y 16–31.
        film.add(16, col(0), row(1), col(0)+14, row(1)+14);
        film.add(17, col(1), row(1), col(1)+14, row(1)+14);
        film.add(18, col(2), row(1), col(2)+13, row(1)+14);
        film.add(19, col(3), row(1), col(3)+15, row(1)+13);
        film.add(20, col(4), row(1), col(4)+14, row(1)+15);
        film.add(21, col(5), row(1), col(5)+14, row(1)+14);
        film.add(22, col(6), row(1), col(6)+14, row(1)+13);
        film.add(23, col(7), row(1), col(7)+14, row(1)+12);
        film.add(24, col(8), row(1), col(8)+14, row(1)+13);
        film.add(25, col(9), row(1), col(9)+12, row(1)+15);

        // Row 2 has a single item, key 32, 16x13.
        film.add(32, col(0), row(2), col(0)+16, row(2)+13);

        // Row 3 holds keys 48–60, mostly narrower than 12px.
        film.add(48, col(0), row(3), col(0)+12, row(3)+13);
        film.add(49, col(1), row(3), col(1)+10, row(3)+12);
        film.add(50, col(2), row(3), col(2)+11, row(3)+9);
        film.add(51, col(3), row(3), col(3)+9, row(3)+10);
        film.add(52, col(4), row(3), col(4)+10, row(3)+11);
        film.add(53, col(5), row(3), col(5)+9, row(3)+11);
        film.add(54, col(6), row(3), col(6)+10, row(3)+12);
        film.add(55, col(7), row(3), col(7)+9, row(3)+13);
        film.add(56, col(8), row(3), col(8)+10, row(3)+10);
        film.add(57, col(9), row(3), col(9)+11, row(3)+10);
        film.add(58, col(10), row(3), col(10)+9, row(3)+9);
        film.add(59, col(11), row(3), col(11)+10, row(3)+8);
        film.add(60, col(12), row(3), col(12)+12, row(3)+10);
    }
}
