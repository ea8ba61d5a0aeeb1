package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.ui.Window;

/**
 * Only the texts of this window are used in this game (they are looked up by its class); the game
 * opens no such window.
 */
public class WndHeroInfo extends Window {
}
