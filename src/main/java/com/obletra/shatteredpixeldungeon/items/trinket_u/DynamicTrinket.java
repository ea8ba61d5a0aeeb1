/*
 * Makes a trinket kind with an active ability, so updateTrinketUI puts it on the shared trigger
 * button. Its sprite comes from the dynamic-type sheet and texture.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u;

import visuals.EnhancedItemVisuals;

import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.watabou.noosa.TextureFilm;

/**
 * 动态类饰品：带主动能力。
 */
public abstract class DynamicTrinket extends EquipTrinket implements CustomItemTexture {
    @Override
    public boolean hasActiveAbility() {
        return true;
    }

    @Override
    public TextureFilm itemFilm() {
        return TrinketUDSpriteSheet.film;
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/trinket_u_d.png";
    }

    /**
     * These five visual hooks are final, so subclasses cannot change them; each value is looked up
     * in EnhancedItemVisuals for this instance.
     */
    @Override public final float itemSpriteScale() { return EnhancedItemVisuals.spriteScale(this); }
    @Override public final float itemMissileScale() { return EnhancedItemVisuals.missileScale(this); }
    @Override public final float itemDrawOffsetX() { return EnhancedItemVisuals.drawOffsetX(this); }
    @Override public final float itemDrawOffsetY() { return EnhancedItemVisuals.drawOffsetY(this); }
    @Override public final boolean suppressSlotEmitter() { return EnhancedItemVisuals.suppressSlotEmitter(this); }
}
