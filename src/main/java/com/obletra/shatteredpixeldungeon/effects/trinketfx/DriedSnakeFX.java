package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;

/**
 * Hides a char's sprite and redraws it rising out of the ground through a SpriteClip, while the raster
 * draws a crack at its feet and dust thrown to the sides.
 */
public class DriedSnakeFX extends RasterFX {

    private CharSprite sprite;
    private SpriteClip clip;
    private boolean restored;

    private DriedSnakeFX() {
        super(new DriedSnakeRaster());
    }

    /**
     * The sprite may have left the scene before this ran. Since show() already hid it, it has to
     * be made visible again here.
     */
    private static void showOnRenderThread(CharSprite sprite, int cell) {
        if (sprite.parent == null) {
            sprite.alpha(1f);
            return;
        }

        DriedSnakeFX fx = new DriedSnakeFX();
        fx.sprite = sprite;
        int frameW = SpriteClip.frameWidth(sprite);
        int frameH = SpriteClip.frameHeight(sprite);
        // This is the pixel x of the cell's centre, with 16 px per cell. For example, a level 32
        // wide and cell 70 give column 6, so x is 104.
        int cellX = cell % Dungeon.level.width() * 16 + 8;
        int spriteX = Math.round(sprite.x);
        int spriteY = Math.round(sprite.y);
        ((DriedSnakeRaster) fx.raster).reset(cellX, spriteX, spriteY, frameW, frameH, sprite.flipHorizontal);

        fx.clip = new SpriteClip(sprite);
        GameScene.effect(fx.clip);
        fx.start();
    }

    public static void showAt(CharSprite sprite, int cell) {
        showOnRenderThread(sprite, cell);
    }

    private void restore() {
        // restore() is called from both onTime and onFinish, so this flag makes the clip removal
        // and colour reset happen once.
        if (restored) return;
        restored = true;
        if (clip != null) clip.killAndErase();
        if (sprite != null) sprite.resetColor();
    }

    /**
     * Plays the effect on the char's sprite if the hero can see its cell. The sprite is hidden at once and
     * shown again when the effect ends.
     */
    public static void show(Char target) {
        if (target == null || target.sprite == null || Dungeon.level == null) return;
        if (!Dungeon.level.heroFOV[target.pos]) return;
        CharSprite sprite = target.sprite;
        int pos = target.pos;
        sprite.alpha(0f);
        Game.runOnRenderThread(() -> showOnRenderThread(sprite, pos));
    }

    @Override
    public void onFinish() {
        restore();
    }

    @Override
    public void onTime(float time) {
        if (restored) return;
        // The rise ends at 0.33 s, before the raster's 0.6 s, so the real sprite comes back while
        // the dust is still drawn. It also ends early if the sprite leaves the scene.
        if (sprite == null || sprite.parent == null || time >= 0.33) {
            restore();
            return;
        }
        // This runs every frame, so the real sprite stays hidden while the clip stands in for it.
        sprite.alpha(0f);

        int h = SpriteClip.frameHeight(sprite);
        int w = SpriteClip.frameWidth(sprite);
        int rows = DriedSnakeRaster.riseRows(time, h);
        if (rows <= 0) {
            clip.visible = false;
            return;
        }
        clip.sync(h - rows, h, 0, w);

        float a = (float) DriedSnakeRaster.ghost(time);
        clip.resetColor();
        // The tint fades with ghost(). When a is 1 the strength is 1. When a is 0.66 it is 1 -
        // 0.34 * 0.82, about 0.72.
        clip.tint(0xC8F5D0, 1f - (1f - a) * 0.82f);
    }

}
