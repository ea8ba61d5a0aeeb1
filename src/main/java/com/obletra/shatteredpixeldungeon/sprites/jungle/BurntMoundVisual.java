/*
 * Places frame 16 of the termite mound texture's 16x16 film at one cell's pixel position, derived
 * from the cell index and the level width.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;

/** Burnt termite mound patch drawn on a cell. */
public class BurntMoundVisual extends Image {
    public final int cell;

    public BurntMoundVisual(int cell) {
        super(TermiteMoundArt.texture());
        this.cell = cell;

        TextureFilm film = new TextureFilm(texture, 16, 16);
        frame(film.get(16));

        int width = Dungeon.level.width();
        // Cell 45 on a level of width 20 gives column 5 and row 2, which is (80, 32).
        float cellX = (cell % width) * 16f;
        float cellY = (cell / width) * 16f;

        // centred horizontally, bottom-aligned in the cell
        x = (16f - this.width) / 2f + cellX;
        y = cellY + 16 - height;
    }
}
