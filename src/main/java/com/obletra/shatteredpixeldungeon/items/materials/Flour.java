/*
 * A material item drawn with image 76 from the material sprite sheet.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class Flour extends MaterialItem {
    {
        image = 76;
    }
}
