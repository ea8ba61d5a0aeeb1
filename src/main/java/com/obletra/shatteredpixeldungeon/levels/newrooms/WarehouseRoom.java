/*
 * Paints an ordinary room whose size is always taken from the first size category. Every door is
 * made regular, and the top interior row is filled with randomly chosen tiles.
 */
package com.obletra.shatteredpixeldungeon.levels.newrooms;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StandardRoom;
import com.watabou.utils.Random;

public class WarehouseRoom extends StandardRoom {

    @Override
    public int minWidth() {
        return 4;
    }

    @Override
    public int maxWidth() {
        return 6;
    }

    @Override
    public int minHeight() {
        return 4;
    }

    @Override
    public int maxHeight() {
        return 6;
    }

    @Override
    public int maxConnections(int direction) {
        // Direction value 2 allows no connection, and every other direction allows at most one.
        if (direction == 2) {
            return 0;
        }
        return 1;
    }

    @Override
    public float[] sizeCatProbs() {
        return new float[]{1F, 0F, 0F};
    }

    @Override
    public void paint(Level level) {
        Painter.fill(level, this, 4);
        Painter.fill(level, this, 1, 1);

        // Every connected door is set to REGULAR, whatever type it had before.
        for (Room.Door door : connected.values()) {
            door.set(Room.Door.Type.REGULAR);
        }

        for (int x = left + 1; x < right; ++x) {
            // Each cell of the top interior row becomes value 100 with chance two in three,
            // otherwise 99.
            int randomInt = Random.Int(3);
            if (randomInt < 2) {
                Painter.set(level, x, top + 1, 100);
            } else {
                Painter.set(level, x, top + 1, 99);
            }
        }
    }
}
