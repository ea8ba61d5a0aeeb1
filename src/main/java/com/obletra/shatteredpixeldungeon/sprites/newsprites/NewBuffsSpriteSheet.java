/*
 * Picks one of two buff icon sheets for an image: a BuffIcon that is not large gets 7-pixel frames
 * from the small sheet, and any other image gets 16-pixel frames from the full sheet. Both films
 * are built lazily on first use and cached in static fields.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;

import Easing2.Interpolation;

public class NewBuffsSpriteSheet {

	private static TextureFilm smallFilm;

	private static TextureFilm film;

	public static void applyIcon(Image img, int index) {
		if (img instanceof BuffIcon && !((BuffIcon) img).isLarge()){
			img.texture("fpd/png/newbuffs_small.png");
			Interpolation.applyFrame(index, getSmallFilm(), img);
		} else {
			img.texture("fpd/png/newbuffs.png");
			Interpolation.applyFrame(index, getFilm(), img);
		}
		// Scale is reset to 1 after the frame is applied, whichever sheet was chosen.
		img.scale.set(1);
	}

	public static TextureFilm getFilm() {
		if (film == null) {
			film = new TextureFilm("fpd/png/newbuffs.png", 16, 16);
		}
		return film;
	}

	public static TextureFilm getSmallFilm() {
		if (smallFilm == null) {
			smallFilm = new TextureFilm("fpd/png/newbuffs_small.png", 7, 7);
		}
		return smallFilm;

	}

}
