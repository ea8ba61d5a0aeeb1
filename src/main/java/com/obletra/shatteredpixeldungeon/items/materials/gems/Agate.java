/*
 * A gem that takes all its behavior from GemItem; its image is 58.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

public class Agate extends GemItem{
    {
        image = 58;
    }
}
