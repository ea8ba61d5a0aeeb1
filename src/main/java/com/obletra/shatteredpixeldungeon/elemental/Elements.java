/*
 * Lets an object report the element key string it damages with.
 */
package com.obletra.shatteredpixeldungeon.elemental;

public interface Elements {
    String getElement();
}
