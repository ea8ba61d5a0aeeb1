/*
 * A gem for enhancing melee weapons via GemItem; its image is 52.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

public class Onyx extends GemItem{
    {
        image = 52;
    }
}
