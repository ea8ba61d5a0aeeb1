/*
 * Position of a child within its cell: START, CENTER, END, or STRETCH to fill the cell.
 */
package com.obletra.shatteredpixeldungeon.ui.layout;

public enum LayoutAlign {
    START,
    CENTER,
    END,
    STRETCH
}
