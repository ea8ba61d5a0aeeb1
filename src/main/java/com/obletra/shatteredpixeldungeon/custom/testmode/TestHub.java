package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

/**
 * 能打开测试 Hub 窗口的测试道具所实现的接口。
 */
public interface TestHub {

	/**
	 * 打开 Hub 窗口。
	 */
	void openHub( Hero hero );
}
