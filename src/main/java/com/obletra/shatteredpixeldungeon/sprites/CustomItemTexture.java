package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.watabou.noosa.TextureFilm;

import visuals.EnhancedItemVisuals;

/**
 * An item (or item-like thing) drawn from its own sheet instead of the shared item sheet.
 * ItemSprite uses the texture and film only when both are present; the other members tune how
 * the frame is scaled, offset and whether the slot shows the item's emitter.
 */
public interface CustomItemTexture {

	/**
	 * The texture key of the item's sheet. Every implementor names its own sheet, except the gun
	 * modules (GunModuleAble), whose frames are on the firearm sheet: that is the default here.
	 */
	default Object itemTexture() {
		return "fpd/png/itemsfire.png";
	}

	/** The film that cuts the item's sheet; see itemTexture(). */
	default TextureFilm itemFilm() {
		return Firearms.film;
	}

	default float itemSpriteScale() {
		return EnhancedItemVisuals.spriteScale(this);
	}

	default float itemMissileScale() {
		return EnhancedItemVisuals.missileScale(this);
	}

	default float itemDrawOffsetX() {
		return EnhancedItemVisuals.drawOffsetX(this);
	}

	default float itemDrawOffsetY() {
		return EnhancedItemVisuals.drawOffsetY(this);
	}

	default boolean suppressSlotEmitter() {
		return EnhancedItemVisuals.suppressSlotEmitter(this);
	}
}
