/*
 * Paints a locked special room whose left interior column is lined with randomly chosen tiles, and
 * queues an iron key for the current depth.
 */
package com.obletra.shatteredpixeldungeon.levels.newrooms;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.watabou.utils.Random;

public class ShelfLineRoom extends SpecialRoom {

    @Override
    public int minWidth() {
        return 5;
    }

    @Override
    public int minHeight() {
        return 5;
    }

    @Override
    public int maxWidth() {
        return 7;
    }

    @Override
    public int maxHeight() {
        return 7;
    }

    @Override
    public void paint(Level level) {
        Painter.fill(level, this, 4);
        Painter.fill(level, this, 1, 1);
        Door entrance = entrance();
        if (entrance != null) {
            entrance.set(Door.Type.LOCKED);
        }
        level.addItemToSpawn(new IronKey(Dungeon.depth));

        int x = left + 1;
        // Walks the left interior column from top to bottom. Cells within one tile of the
        // entrance, diagonals included, keep value 1. Each remaining cell becomes value 100 with
        // chance two in three, otherwise 99.
        for (int j = top + 1; j < bottom; ++j) {
            if (entrance != null && Math.abs(entrance.x - x) <= 1 && Math.abs(entrance.y - j) <= 1) {
                Painter.set(level, x, j, 1);
                continue;
            }

            int randomInt = Random.Int(3);
            if (randomInt < 2) {
                Painter.set(level, x, j, 100);
            } else {
                Painter.set(level, x, j, 99);
            }
        }
    }

}
