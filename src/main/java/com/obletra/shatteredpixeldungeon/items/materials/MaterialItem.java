/*
 * Base for stackable material items that always report themselves as identified. Subclasses set an
 * image index. This class supplies the shared texture file and sprite film, and takes sprite
 * scale, missile scale, draw offsets and slot-emitter suppression from EnhancedItemVisuals.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

import visuals.EnhancedItemVisuals;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.MaterialSpriteSheet;
import com.watabou.noosa.TextureFilm;

public abstract class MaterialItem extends Item implements CustomItemTexture {

    {
        stackable = true;
    }

    @Override
    public boolean isIdentified() {
        return true;
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/crafting_materials.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return MaterialSpriteSheet.film;
    }

    /**
     * The visual hooks are final, so no material can override them; each one passes the item
     * itself to EnhancedItemVisuals.
     */
    @Override
    public final float itemSpriteScale() {
        return EnhancedItemVisuals.spriteScale(this);
    }

    @Override
    public final float itemMissileScale() {
        return EnhancedItemVisuals.missileScale(this);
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
    public final boolean suppressSlotEmitter() {
        return EnhancedItemVisuals.suppressSlotEmitter(this);
    }

    /**
     * Worth 15 per item, so a stack of 4 sells for 60.
     */
    @Override
    public int value() {
        return 15 * quantity();
    }

}
