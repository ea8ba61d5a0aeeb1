package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Routes all Danmaku weapon strings through {@link Messages}.
 */
public final class DanmakuText {
	private DanmakuText() {}

	/**
	 * Looks up key in this class's message group and formats args into it.
	 */
	public static String get(String key, Object... args) {
		return Messages.get(DanmakuText.class, key, args);
	}
}
