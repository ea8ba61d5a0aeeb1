/*
 * Registers trimmed frames on the new items sheet by raw id when the class loads, on a 16-pixel
 * grid where id / 16 is the row and id % 16 the column.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class NewItemsSpriteSheet {

    public static TextureFilm film = new TextureFilm("fpd/png/new_items.png", 16, 16);

    static {

        //Row 0
        assignRect(0, 16, 16);

        //Row 2
        assignRect(32, 14, 14);

        //Row 3
        assignRect(48, 8, 10);
        assignRect(49, 8, 10);
        assignRect(50, 8, 10);

        assignRect(51, 16, 16);
        assignRect(52, 16, 16);
        assignRect(53, 16, 16);
        assignRect(54, 16, 16);
        assignRect(55, 16, 16);

        //Row 4
        for (int i = 0; i < 12; i++) {
            // Ids 64 to 75 fill columns 0 to 11 of row 4, each a 12-by-14 box; for i = 3, id 67
            // spans (48,64) to (60,78).
            assignRect(i + 64, 12, 14);
        }

    }

    private static void assignRect(int index, int w, int h) {
        int col = index % 16;
        int row = index / 16;
        film.add(index, col * 16f, row * 16f, col * 16f + w, row * 16f + h);
    }

}
