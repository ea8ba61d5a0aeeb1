/*
 * Forwards an int from a shared control to a settings window, using selector to pick both the
 * window type to cast to and the method to call. Selectors 0 to 5 each map to one tool's window,
 * and any other value, such as the 6 passed by TestTrinket, goes to TestTrinket's applyLevel. A
 * selector that does not match the window's real type makes the cast throw a ClassCastException.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.ui.Window;

import java.util.function.IntConsumer;

public final class WindowSettingsConsumer implements IntConsumer {
    public final int selector; public final Window outer;
    public WindowSettingsConsumer(Window outer, int selector) {
        this.selector = selector;
        this.outer = outer;
    }
    @Override public void accept(int v) {
        switch (selector) {
            case 0: ((DanmakuTestTool.SettingsWindow) outer).applyValue(v); return;
            case 1: ((TestArmor.SettingsWindow) outer).applyValue(v); return;
            case 2: ((TestArtifact.SettingsWindow) outer).onLevelSelected(v); return;
            case 3: ((TestMaterial.SettingsWindow) outer).applyQuantity(v); return;
            case 4: ((TestPotion.SettingsWindow) outer).applyValue(v); return;
            case 5: ((TestRing.SettingsWindow) outer).applyValue(v); return;
            default: ((TestTrinket.SettingsWindow) outer).applyLevel(v); return;
        }
    }
}
