/*
 * Makes a trinket kind with only passive effects. Because hasActiveAbility is false,
 * updateTrinketUI leaves it off the shared trigger button. Its sprite comes from the static-type
 * sheet and texture.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u;

import visuals.EnhancedItemVisuals;

import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUSSpriteSheet;
import com.watabou.noosa.TextureFilm;

/**
 * 静态类饰品：仅被动效果，无主动能力。
 */
public abstract class StaticTrinket extends EquipTrinket implements CustomItemTexture {

    @Override
    public boolean hasActiveAbility() {
        return false;
    }

    @Override
    public TextureFilm itemFilm() {
        return TrinketUSSpriteSheet.film;
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/trinket_u_s.png";
    }

    /**
     * Final visual hooks; each value is looked up in EnhancedItemVisuals for this instance.
     */
    @Override public final float itemSpriteScale() { return EnhancedItemVisuals.spriteScale(this); }
    @Override public final float itemMissileScale() { return EnhancedItemVisuals.missileScale(this); }
    @Override public final float itemDrawOffsetX() { return EnhancedItemVisuals.drawOffsetX(this); }
    @Override public final float itemDrawOffsetY() { return EnhancedItemVisuals.drawOffsetY(this); }
    @Override public final boolean suppressSlotEmitter() { return EnhancedItemVisuals.suppressSlotEmitter(this); }
}
