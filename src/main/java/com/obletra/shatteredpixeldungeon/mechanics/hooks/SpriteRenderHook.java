package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;

/**
 * 视觉渲染挂钩：允许修改英雄 Sprite 的外观。
 */
public interface SpriteRenderHook extends GameHook {

	/**
	 * 英雄 Sprite 更新时调用。
	 */
	default void onSpriteUpdate(HeroSprite sprite) { }
}
