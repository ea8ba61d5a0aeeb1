/*
 * Lets a prop report whether a given cell is solid.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

public interface SolidProp {
    boolean solidAt(int cell);
}
