/*
 * Makes a trinket kind with an active ability that shares one exclusive slot. forcedReplacement
 * treats every HeavyTrinket as a rival, so equipping one unequips any other equipped heavy
 * trinket. Its sprite comes from the heavy-type sheet.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u;

import visuals.EnhancedItemVisuals;

import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUHSpriteSheet;
import com.watabou.noosa.TextureFilm;

/**
 * 重型饰品：带主动能力，同时只能装备一个。
 */
public abstract class HeavyTrinket extends EquipTrinket implements CustomItemTexture {

    @Override
    public boolean hasActiveAbility() {
        return true;
    }

    @Override
    public TextureFilm itemFilm() {
        return TrinketUHSpriteSheet.film;
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/trinket_u_h.png";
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
