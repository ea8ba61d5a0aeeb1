/*
 * When thrown, this potion splashes the target cell and releases a cloud of paralytic gas centred
 * on it, identifying itself and playing sounds only when the hero can see that cell.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ParalyticGas;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;

public class PotionOfParalyticGas extends Potion {
    public PotionOfParalyticGas() {
        icon = ItemSpriteSheet.Icons.POTION_PARAGAS;
    }

    @Override
    public void shatter( int cell ) {
        splash( cell );

        if (Dungeon.level.heroFOV[cell]) {
            identify();

            Sample.INSTANCE.play( "sounds/shatter.mp3" );
            Sample.INSTANCE.play( "sounds/gas.mp3" );
        }

        // The 1000 base amount is passed through the inherited gasVolume before seeding, so the
        // cloud's size is whatever that method returns.
        GameScene.add(Blob.seed(cell, gasVolume(1000), ParalyticGas.class));
    }

    @Override
    public int value() {
        // A known potion is worth 40 each.
        return isKnown() ? 40 * quantity : super.value();
    }

}
