/*
 * Builds a barricaded room, 7 to 9 tiles per side, that holds three MoleMiner mobs, and queues a
 * liquid flame potion to spawn elsewhere on the level.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.special;

import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.MoleMiner;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfLiquidFlame;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;

public class MoleArenaRoom extends SpecialRoom {

    @Override
    public int minWidth() {
        return 7;
    }

    @Override
    public int minHeight() {
        return 7;
    }

    @Override
    public int maxWidth() {
        return 9;
    }

    @Override
    public int maxHeight() {
        return 9;
    }

    @Override
    public void paint(Level level) {
        Painter.fill(level, this, 4);

        Painter.fill(level, this, 1, 1);


        // Every connected door is barricaded, not just the entrance.
        for (Door door : connected.values()) {
            door.set(Door.Type.BARRICADE);
        }

        level.addItemToSpawn(new PotionOfLiquidFlame());

        // Each miner gets up to 50 tries at a non-solid cell without a mob. After the 50th try the
        // last cell is used even if it is blocked.
        for (int i = 0; i < 3; i++) {
            MoleMiner m = new MoleMiner();
            int x = 0;
            int pos;
            do {
                pos = level.pointToCell(this.random(1));
                x++;
            } while ((level.solid[pos] || level.findMob(pos) != null) && x < 50);
            m.pos = pos;
            level.mobs.add(m);
        }
    }
}
