/*
 * When thrown, this potion splashes the target cell, identifies itself and plays sounds if the
 * hero sees the cell, then seeds toxic gas there. Apart from the blob class and the price, it
 * works like the paralytic gas potion.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;

public class PotionOfToxicGas extends Potion {
    public PotionOfToxicGas() {
        icon = ItemSpriteSheet.Icons.POTION_TOXICGAS;
    }

    @Override
    public void shatter(int cell) {
        splash(cell);
        if (Dungeon.level.heroFOV[cell]) {
            identify();

            Sample.INSTANCE.play("sounds/shatter.mp3");
            Sample.INSTANCE.play("sounds/gas.mp3");
        }

        // gasVolume turns the 1000 base amount into the amount actually seeded.
        GameScene.add(Blob.seed(cell, gasVolume(1000), ToxicGas.class));
    }

    @Override
    public int value() {
        // A known potion is worth 30 each.
        return isKnown() ? 30 * quantity : super.value();
    }
}
