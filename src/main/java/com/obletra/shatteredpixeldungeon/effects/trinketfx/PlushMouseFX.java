package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;

//Plush mouse ear twitch, anchored to the hero sprite and following it every frame.
public class PlushMouseFX extends RasterFX {

    private CharSprite sprite;              //hero sprite to anchor on

    private PlushMouseFX() {
        super(new PlushMouseRaster());
    }

    public static void show(Hero hero) {
        if (!canShow(hero)) return;
        CharSprite sprite = hero.sprite;
        // The sprite is captured now. spawnEffect checks its parent again because the sprite may
        // leave the scene before the render thread runs.
        Game.runOnRenderThread(() -> spawnEffect(sprite));
    }

    public static boolean canShow(Hero hero) {
        return hero != null &&
                hero.sprite != null &&
                hero.sprite.parent != null &&
                hero.sprite.visible;
    }

    public static void showSprite(CharSprite sprite) {
        spawnEffect(sprite);
    }

    private static void spawnEffect(CharSprite sprite) {
        if (sprite.parent == null) return;
        PlushMouseFX fx = new PlushMouseFX();
        fx.sprite = sprite;
        fx.onTime(0);
        fx.start();
    }

    @Override
    public void onTime(float t) {
        // Once the sprite is gone, the ears keep their last anchor and visibility.
        if (sprite == null || sprite.parent == null) return;
        //re-anchor to the sprite every frame so the ears follow it
        ((PlushMouseRaster) raster).anchor(Math.round(sprite.x),
                Math.round(sprite.y));
        // Hidden while the sprite is hidden, and shown again when it is.
        visible = sprite.visible;
    }

}
