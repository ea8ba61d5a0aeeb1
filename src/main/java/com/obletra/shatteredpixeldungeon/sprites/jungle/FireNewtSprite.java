/*
 * Reuses RainNewtSprite's setup with firenewt.png as the sheet.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

public class FireNewtSprite extends RainNewtSprite {
    public FireNewtSprite() {
        super("firenewt.png");
    }
}
