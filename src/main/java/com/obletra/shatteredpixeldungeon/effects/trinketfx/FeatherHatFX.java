/*
 * Starts the feather effect on a hero's sprite, doing the work on the render thread, and keeps the
 * raster anchored to wherever the sprite currently is. show checks canShow first; showForSprite
 * skips that check. On every time callback the raster is reset to the sprite's rounded position.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;

/** Feathers rising from and drifting down around the hero's sprite. */
public class FeatherHatFX extends RasterFX {

    private CharSprite sprite;

    private FeatherHatFX() {
        super(new FeatherHatRaster());
    }

    /** @return true if an effect would actually be shown for this hero. */
    public static boolean canShow(Hero hero) {
        return hero != null && hero.sprite != null && hero.sprite.parent != null && hero.sprite.visible;
    }

    private static void showOnRenderThread(CharSprite sprite) {
        if (sprite.parent == null) return;

        FeatherHatFX fx = new FeatherHatFX();
        fx.sprite = sprite;
        // Calling onTime once before start places the raster at the sprite before any frame is
        // drawn.
        fx.onTime(0f);
        fx.start();
    }

    public static void showForSprite(CharSprite sprite) {
        showOnRenderThread(sprite);
    }

    public static void show(Hero hero) {
        if (!canShow(hero)) return;

        CharSprite sprite = hero.sprite;
        Game.runOnRenderThread(() -> showOnRenderThread(sprite));
    }

    @Override
    public void onTime(float delta) {
        // If the sprite has lost its parent, the raster keeps its last position.
        if (sprite == null || sprite.parent == null) return;
        ((FeatherHatRaster) raster).reset(Math.round(sprite.x), Math.round(sprite.y));
    }

}
