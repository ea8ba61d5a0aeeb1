/*
 * Forwards an int setting to a TestFirearm settings window, choosing the target by selector: 0
 * calls applyLevel and any other value calls applyQuantity, so one class can serve two controls.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import java.util.function.IntConsumer;

public final class FirearmSettingsConsumer implements IntConsumer {
    public final int selector; public final TestFirearm.SettingsWindow outer;
    public FirearmSettingsConsumer(TestFirearm.SettingsWindow outer, int selector) {
        this.selector = selector;
        this.outer = outer;
    }
    @Override public void accept(int v) {
        switch (selector) {
            case 0: outer.applyLevel(v); return;
            default: outer.applyQuantity(v); return;
        }
    }
}
