/*
 * A danmaku shot drawn as an item sprite that is always shown as identified. Its texture and film
 * come from the danmaku sprite sheet, and its draw offsets are looked up there by the current
 * image index. Scale and slot-emitter choices go to EnhancedItemVisuals. Public fields hold the
 * look, trail, glow, homing and distance settings for the shot, and other code sets them after it
 * builds the projectile.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine;

import visuals.EnhancedItemVisuals;

import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuLook;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.PointF;

public class DanmakuProjectile extends Item implements
        CustomItemTexture {
    public DanmakuProjectile() {
        levelKnown = true;
        cursedKnown = true;
    }

    public transient DanmakuLook look = null;

    @Override
    public boolean isIdentified() {
        return true;
    }

    // Custom item texture and offset hooks.
    @Override
    public Object itemTexture() {
        return "fpd/png/basic_danmaku_projectiles.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return DanmakuSpriteSheet.film;
    }

    /**
     * The offset follows the current image() result, so changing image also changes where the
     * sprite is drawn.
     */
    @Override
    public float itemDrawOffsetX() {
        return DanmakuSpriteSheet.offsetX(image());
    }

    @Override
    public float itemDrawOffsetY() {
        return DanmakuSpriteSheet.offsetY(image());
    }

    @Override
    public final float itemMissileScale() {
        return EnhancedItemVisuals.missileScale(this);
    }

    @Override
    public final float itemSpriteScale() {
        return EnhancedItemVisuals.spriteScale(this);
    }

    @Override
    public final boolean suppressSlotEmitter() {
        return EnhancedItemVisuals.suppressEmitter(this);
    }

    // Glow color for the projectile; null falls back to super.glowing().
    public Integer elementColor = null;

    @Override
    public ItemSprite.Glowing glowing() {
        // A non-null element colour replaces the inherited glow, and 1.5f is passed as the glow's
        // second argument.
        if (elementColor != null) {
            return new ItemSprite.Glowing(elementColor, 1.5f);
        }
        return super.glowing();
    }

    public boolean trail = true;

    public float speedMult = 1f;

    public boolean afterimage = false;
    public boolean emitStars = false;
    public boolean rotate = false;

    /**
     * Calls this() first so the known flags are set before the sprite index is assigned.
     */
    public DanmakuProjectile(int image) {
        this();
        this.image = image;
    }

    public int echoCount = 0;
    public float splitScale = 1f;

    public boolean isHoming = false;

    /**
     * These are the same three homing points that CastContext holds.
     */
    public PointF homingStart = null;
    public PointF homingTarget = null;
    public PointF homingControl = null;

    public int startTraveled = 0;
    public int segmentDistance = 0;
    public int maxRange = 0;
}
