/*
 * A potion that warms the hero through their Temperature buff when drunk, and when thrown splashes
 * the target cell and seeds fire on it and on each surrounding cell that is not solid.
 * Identification and sounds on shattering happen only if the hero can see the cell; the fire is
 * seeded either way.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Temperature;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;

public class PotionOfLiquidFlame extends Potion {
    public PotionOfLiquidFlame() {
        icon = ItemSpriteSheet.Icons.POTION_LIQFLAME;
    }

    @Override
    public void apply( Hero hero ) {
        super.apply( hero );

        // Warms the drinker, and clears any cold state outright.
        Temperature t = hero.buff(Temperature.class);
        if (t != null) {
            // Exposure rises by 50 before the cold check, so a hero who is still cold or freezing
            // after the warmth is dropped straight to level 0.
            t.modifyExposure(50f);
            if (t.isColdOrFreezing()) {
                t.setLevel(0);
            }
        }
    }

    @Override
    public void shatter( int cell ) {

        splash( cell );

        // Only a cell in the hero's field of view identifies the potion, so a throw out of sight
        // leaves it unknown.
        if (Dungeon.level.heroFOV[cell]) {
            identify();

            Sample.INSTANCE.play( "sounds/shatter.mp3" );
            Sample.INSTANCE.play( "sounds/burning.mp3" );
        }

        // The nine offsets cover the cell itself and its eight neighbours, so the impact cell
        // burns too, while walls and other solid cells are skipped.
        for (int i : PathFinder.NEIGHBOURS9) {
            if (!Dungeon.level.solid[cell + i]) {
                GameScene.add( Blob.seed( cell + i, 2, Fire.class ) );
            }
        }
    }

    @Override
    public int value() {
        // A known potion is worth 30 each, e.g. a stack of 3 is worth 90; an unknown one uses the
        // base Potion value.
        return isKnown() ? 30 * quantity : super.value();
    }

}
