/*
 * Puddle that stays where it is and, each turn, either wipes itself from a cell or keeps whoever
 * stands there stuck. After the parent evolve, each glued cell is checked against the map and the
 * fire blob; surviving cells refresh a StickyBuff on a non-immune character through onInGlue. Its
 * emitter draws mostly puddles with some bubbles, kept to the inner part of the tile.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs.newblobs;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.blobs.NonSpreadingBlob;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StickyBuff;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.GlueBubbleParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.GluePuddleParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

//glue is removed from burning cells and from terrain 9
public class Glue extends NonSpreadingBlob {

    @Override
    public void evolve() {
        // Runs first; the loop below then reads cur and may clear cells through clear.
        super.evolve();

        int[] map = Dungeon.level.map;

        for (int i = area.left; i < area.right; i++){
            for (int j = area.top; j < area.bottom; j++){
                int cell = BufferUtils2.cellIndex( Dungeon.level, j, i);
                if (cur[cell] > 0) {
                    if ( map[cell] == 9 || isCellBurning( cell )) {
                        clear( cell );
                    } else {
                        // The buff is applied on every turn the character stays, so onInGlue is
                        // called again each turn.
                        Char ch = Actor.findChar(cell);
                        if (ch != null && !ch.isImmune( this.getClass() )) {
                            Buff.affect(ch, StickyBuff.class).onInGlue();
                        }
                    }
                }
            }
        }
    }

    private boolean isCellBurning( int cell ) {
        Blob fire = Dungeon.level.blobs.get(Fire.class);
        // A missing fire blob or an unallocated cur array counts as not burning.
        if (fire != null && fire.cur != null) {
            if (fire.cur[cell] > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String tileDesc() {
        return Messages.get(this, "desc");
    }

    @Override
    public void use(BlobEmitter emitter) {
        super.use(emitter);
        // Particles spawn only within the middle 80% of each tile.
        emitter.bound.set(0.1f, 0.1f, 0.9f, 0.9f);
        emitter.pour(GLUE_FACTORY, 0.35f);
    }

    public static final Emitter.Factory GLUE_FACTORY = new Emitter.Factory() {

        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            // About one particle in four is a bubble; the rest are puddle.
            if (Random.Int( 4 ) == 0) {
                ((GlueBubbleParticle)emitter.recycle( GlueBubbleParticle.class )).reset( x, y );
            } else {
                ((GluePuddleParticle)emitter.recycle( GluePuddleParticle.class )).reset( x, y );
            }
        }

        @Override
        public boolean lightMode() {
            return false;
        }

    };
}
