/*
 * A material item drawn with image 7 from the material sprite sheet.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class LargeBone extends MaterialItem {
    {
        image = 7;
    }
}
