/*
 * Base for these foods that points item rendering at a separate food texture and its frame film,
 * so each subclass's image index picks a frame from that sheet. Sprite scale, draw offsets,
 * missile scale and slot-emitter suppression are all delegated to EnhancedItemVisuals. These
 * overrides are final, so no subclass can change them.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import visuals.EnhancedItemVisuals;

import com.obletra.shatteredpixeldungeon.items.food.Food;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.FoodSpriteSheet;
import com.watabou.noosa.TextureFilm;

public abstract class NewFood extends Food implements CustomItemTexture {

    @Override
    public Object itemTexture() {
        return "fpd/png/food_items.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return FoodSpriteSheet.film;
    }

    @Override
    public final float itemSpriteScale() {
        return EnhancedItemVisuals.spriteScale(this);
    }

    @Override
    public final float itemDrawOffsetX() {
        return EnhancedItemVisuals.drawOffsetX(this);
    }

    @Override
    public final float itemDrawOffsetY() {
        return EnhancedItemVisuals.drawOffsetY(this);
    }

    @Override
    public final float itemMissileScale() {
        return EnhancedItemVisuals.missileScale(this);
    }

    @Override
    public final boolean suppressSlotEmitter() {
        return EnhancedItemVisuals.suppressSlotEmitter(this);
    }
}
