/*
 * Storm that damages non-immune characters on its cells, with damage rising with depth and local
 * density, and then spreads. The parent spreading step runs twice per turn with the buffers
 * swapped in between, so the second pass spreads from the first pass's result. It reports the ice
 * element.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs.newblobs;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class IcebreakingStorm extends Blob implements Elements {

    @Override
    public void evolve() {
        int damage = Dungeon.depth/5 + 3;
        for (int i = area.top; i < area.bottom; i++) {
            for (int j = area.left; j < area.right; j++) {
                int p = BufferUtils2.cellIndex(Dungeon.level, i, j);

                if (cur[p] > 0) {
                    Char ch = Actor.findChar(p);
                    if (ch != null && !ch.isImmune(getClass())) {
                        // Base depth/5 + 3 plus one per 5 density, capped at depth/5 + 10; at
                        // depth 10 with density 40 that is min(5 + 8, 12) = 12.
                        int d = Math.min(damage + cur[p]/5, Dungeon.depth/5 + 10);
                        ch.damage(d, this);
                    }
                }
            }
        }

        super.evolve();
        // Swapping turns the first pass's output into the second pass's input, and volume is
        // zeroed before that pass.
        int[] off2 = off;
        off = cur;
        cur = off2;
        volume = 0;
        super.evolve();
    }

    @Override
    public String getElement() {
        return "ICE_ELEMENT";
    }

    @Override
    public String tileDesc() {
        return Messages.get(this, "desc");
    }

    @Override
    public void use( BlobEmitter emitter ) {
        super.use( emitter );
        emitter.pour(Speck.factory( 119 ), 0.6f);
        emitter.pour(Speck.factory( 121 ), 0.4f);
    }

}
