/*
 * Shows a clover pop over an item heap. show runs only for a heap whose sprite is set and whose
 * cell is in the hero's field of view, and it defers the work to the render thread through an
 * EffectCallback. spawnClover places a new CloverFX with its CloverRaster at the cell's camera
 * point and starts it.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import app.effects.EffectCallback;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.noosa.Game;
import com.watabou.utils.PointF;

/** Clover pop effect shown over an item heap in the hero's view. */
public class CloverFX extends RasterFX {

    private CloverFX() {
        super(new CloverRaster());
    }

    public static void showAt(ItemSprite sprite, int pos) {
        spawnClover(sprite, pos);
    }

    private static void spawnClover(ItemSprite sprite, int pos) {
        // A sprite with no parent gets no effect.
        if (sprite.parent == null) {
            return;
        }
        PointF p = sprite.worldToCamera(pos);
        CloverFX fx = new CloverFX();
        CloverRaster raster = (CloverRaster) fx.raster;
        // The origin is the sprite's horizontal centre at the cell's camera position, rounded to
        // whole pixels.
        raster.reset(Math.round(p.x + sprite.width() / 2f), Math.round(p.y));
        fx.start();
    }

    public static void show(Heap heap) {
        ItemSprite sprite = heap == null ? null : heap.sprite;
        Level level = Dungeon.level;
        // A null heap yields a null sprite, so heap.pos is only read for a real heap.
        if (sprite != null && level != null && level.heroFOV[heap.pos]) {
            Game.runOnRenderThread(new EffectCallback(sprite, heap.pos, 0));
        }
    }
}
