package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

/**
 * Implemented by items that draw an additional layer over their sprite.
 */
public interface ItemOverlay {
    // texture, film and frame of the overlay layer
    class Layer{
        /**
         * Typed as Object, so it is not fixed to one texture class.
         */
        public final Object texture;
        public final TextureFilm film;
        /**
         * The frame index is looked up in the film.
         */
        public final int frame;

        public Layer(Object texture, TextureFilm film, int frame){
            this.texture = texture;
            this.film = film;
            this.frame = frame;
        }
    }

    /**
     * Returns the layer drawn over the item's sprite.
     */
    Layer itemOverlay();
}
