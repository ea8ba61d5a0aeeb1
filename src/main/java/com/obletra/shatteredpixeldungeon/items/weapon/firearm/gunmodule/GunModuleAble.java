package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule;

import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;

/**
 * Marker interface for gun modules; their item textures come from
 * {@link CustomItemTexture}.
 */
public interface GunModuleAble extends CustomItemTexture {
}
