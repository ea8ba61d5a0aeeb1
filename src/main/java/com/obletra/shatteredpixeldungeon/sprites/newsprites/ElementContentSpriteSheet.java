/*
 * Shows element icons from a 16px sheet. applyIcon sets the texture and picks the frame by rank.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;

public class ElementContentSpriteSheet {

    public static TextureFilm film;

    public static void applyIcon(Image image, int rank) {
        image.texture("fpd/png/element_content.png");
        image.frame(getFilm().get(rank));
        if (image instanceof BuffIcon && !((BuffIcon) image).isLarge()){
            // A small buff icon draws the 16px frame at about 7px.
            image.scale.set(7/16f);
        }
    }

    /**
     * Built lazily on first use and then reused; assigning the public field null forces a rebuild.
     */
    public static TextureFilm getFilm() {
        if (film == null) {
            film = new TextureFilm("fpd/png/element_content.png", 16, 16);
        }
        return film;
    }
}
