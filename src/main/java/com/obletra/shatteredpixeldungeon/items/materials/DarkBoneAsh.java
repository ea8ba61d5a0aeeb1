/*
 * A material item drawn with image 6 from the material sprite sheet.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class DarkBoneAsh extends MaterialItem{
    {
        image = 6;
    }
}
