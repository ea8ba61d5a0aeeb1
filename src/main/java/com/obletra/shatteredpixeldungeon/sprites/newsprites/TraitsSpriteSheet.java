/*
 * Lazily builds a 16-by-16 grid film over the traits sheet on the first getFilm call and caches
 * it.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class TraitsSpriteSheet {

	private static TextureFilm film;

	public static TextureFilm getFilm() {
		if (film == null) {
			film = new TextureFilm("fpd/png/traits.png", 16, 16);
		}
		return film;
	}

}
