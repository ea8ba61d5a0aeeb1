/*
 * Paints a locked special room with value 25 in its four interior corners and a value 11 center
 * cell that holds a random trinket. It also queues an iron key for the current depth.
 */
package com.obletra.shatteredpixeldungeon.levels.newrooms;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.watabou.utils.Point;

public class StatueTrinketRoom extends SpecialRoom {

    @Override
    public int minWidth() { return 5; }
    @Override
    public int minHeight() { return 5; }
    @Override
    public int maxWidth() { return 7; }
    @Override
    public int maxHeight() { return 7; }

    @Override
    public void paint(Level level) {
        Painter.fill(level, this, 4);
        Painter.fill(level, this, 1, 1);
        Room.Door entrance = entrance();
        if (entrance != null) entrance.set(Door.Type.LOCKED);
        level.addItemToSpawn(new IronKey(Dungeon.depth));

        Painter.set(level, left + 1, top + 1, 25);
        Painter.set(level, right - 1, top + 1, 25);
        Painter.set(level, left + 1, bottom - 1, 25);
        Painter.set(level, right - 1, bottom - 1, 25);

        // The center is found by adding half of width() and half of height() to the left and top
        // edges.
        int midX = left + width() / 2;
        int midY = top + height() / 2;
        int cell = level.pointToCell(new Point(midX, midY));
        Painter.set(level, cell, 11);

        // If randomTrinketU returns null, the center stays empty. Otherwise the trinket is raised
        // to at least level 1 before it is dropped, and a higher level is kept as it is.
        Item trinket = EquipTrinket.randomTrinketU();
        if (trinket != null) {
            if(trinket.level()<1){
                trinket.level(1);
            }
            level.drop(trinket, cell);
        }
    }
}
