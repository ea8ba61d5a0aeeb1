/*
 * Sprite for the pen twin, with default facing toward lower x and hover phase 1.25, which offsets
 * its bob from the paper twin. On the boss level a zap only queues the cast animation. Elsewhere
 * it fires a bolt, plays a pen sound and calls PenNibSpirit.onZapComplete when the bolt ends.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.PenNibSpirit;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

/**
 * Pen Nib Spirit sprite.
 */
public class PenNibSpiritSprite extends ClockTowerTwinSpiritSprite {

    public PenNibSpiritSprite() {
        super( "fpd/png/clocktower_mobs/boss_spirit_pen_nib.png", false, 1.25f );
    }

    @Override
    public void zap( int cell ) {
        // On the boss level no bolt is drawn and onZapComplete is not called from here.
        if (Dungeon.level instanceof ClockTowerBossLevel){
            playBossCastAnim( cell );
            return;
        }
        super.zap( cell );
        if (parent != null && ch != null) {
            // Bolt type 2. Completion is reported from the callback, or directly when there is no
            // parent or character.
            MagicMissile.boltFromChar( parent, 2, this, cell, new Callback() {
                @Override
                public void call() {
                    if (ch instanceof PenNibSpirit){
                        ((PenNibSpirit)ch).onZapComplete();
                    }
                }
            } );
            // A random pen-stroke sound at pitch 0.96..1.06.
            Sample.INSTANCE.play( Random.element( Assets.Sounds.FPD_CT_PEN_STROKES ), 0.92f, Random.Float( 0.96f, 1.06f ) );
        } else if (ch instanceof PenNibSpirit) {
            ((PenNibSpirit)ch).onZapComplete();
        }
    }
}
