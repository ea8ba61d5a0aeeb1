/*
 * Paints a locked special room with a well at its center over a value 14 floor. The center cell
 * gets value 24, its four orthogonal neighbours get value 29 and the four interior corners get
 * value 12. A WishingWellTile built from the center cell and the level width is added to the
 * level's custom tiles, and an iron key for the current depth is queued.
 */
package com.obletra.shatteredpixeldungeon.levels.newrooms;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.WishingWellTile;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.watabou.utils.Point;

public class WishingWellRoom extends SpecialRoom {

    @Override
    public int minWidth() { return 6; }
    @Override
    public int minHeight() { return 6; }
    @Override
    public int maxWidth() { return 7; }
    @Override
    public int maxHeight() { return 7; }

    @Override
    public void paint(Level level) {
        Painter.fill(level, this, 4);
        Painter.fill(level, this, 1, 14);

        Door entrance = entrance();
        if (entrance != null) {
            entrance.set(Door.Type.LOCKED);
        }
        // The key is queued even when there is no entrance to lock.
        level.addItemToSpawn(new IronKey(Dungeon.depth));

        Point c = center();
        int cell = level.pointToCell(c);

        // 中心设置为井
        Painter.set(level, cell, 24);

        // 井的四周
        Painter.set(level, c.x - 1, c.y, 29);
        Painter.set(level, c.x + 1, c.y, 29);
        Painter.set(level, c.x, c.y - 1, 29);
        Painter.set(level, c.x, c.y + 1, 29);

        // 四角装饰
        Painter.set(level, left + 1, top + 1, 12);
        Painter.set(level, right - 1, top + 1, 12);
        Painter.set(level, left + 1, bottom - 1, 12);
        Painter.set(level, right - 1, bottom - 1, 12);

        // 在中心添加许愿井贴图
        WishingWellTile tile1 = new WishingWellTile(cell, level.width());
        // The tile is stored in level.customTiles, so it stays with the level alongside the
        // painted terrain.
        level.customTiles.add(tile1);
    }
}
