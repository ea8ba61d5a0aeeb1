/*
 * Builds an Image from a tinted white solid texture with its scale set to w and h; px, py, isCore
 * and isDynamic are only stored, never read here.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.Image;

// A solid-colour block scaled to the given size
class GradientBlock extends Image {
	public float px, py;
	public boolean isCore;
	public boolean isDynamic;
	
	public GradientBlock(float w, float h, float px, float py, boolean isCore, boolean isDynamic, int solidCol) {
		super(TextureCache.createSolid(0xFFFFFFFF));
		scale.set(w, h);
		origin.set(0, 0);
		this.px = px;
		this.py = py;
		this.isCore = isCore;
		this.isDynamic = isDynamic;
		color(solidCol);
	}
}
