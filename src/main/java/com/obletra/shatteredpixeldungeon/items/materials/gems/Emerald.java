/*
 * A gem material using GemItem's weapon-enhancing action; its image is 51.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

public class Emerald extends GemItem{
    {
        image = 51;
    }
}
