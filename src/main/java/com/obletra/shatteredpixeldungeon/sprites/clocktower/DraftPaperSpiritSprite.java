/*
 * Sprite for the paper twin, with default facing toward higher x and hover phase 0. On the boss
 * level a zap only queues the base cast animation. Elsewhere it fires a bolt, plays a paper sound
 * and calls DraftPaperSpirit.onZapComplete when the bolt ends.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.DraftPaperSpirit;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

/**
 * Draft Paper Spirit sprite.
 */
public class DraftPaperSpiritSprite extends ClockTowerTwinSpiritSprite {

    public DraftPaperSpiritSprite() {
        super( "fpd/png/clocktower_mobs/boss_spirit_draft_paper.png", true, 0f );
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
            // Bolt type 0; the callback reports completion when the bolt ends. Without a parent or
            // character, completion is reported at once instead.
            MagicMissile.boltFromChar( parent, 0, this, cell, new Callback() {
                @Override
                public void call() {
                    if (ch instanceof DraftPaperSpirit){
                        ((DraftPaperSpirit)ch).onZapComplete();
                    }
                }
            } );
            // A random paper-blade sound at pitch 0.96..1.06.
            Sample.INSTANCE.play( Random.element( Assets.Sounds.FPD_CT_PAPER_BLADES ), 0.9f, Random.Float( 0.96f, 1.06f ) );
        } else if (ch instanceof DraftPaperSpirit) {
            ((DraftPaperSpirit)ch).onZapComplete();
        }
    }
}
