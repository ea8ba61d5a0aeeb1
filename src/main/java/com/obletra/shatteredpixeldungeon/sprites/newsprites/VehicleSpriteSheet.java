/*
 * Defines a 32-pixel grid film over the vehicle sheet and a public xy that turns a 1-based column
 * and row into a frame id through gridIndex, passing 8 where the 16-pixel sheets pass 16.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import app.util.random.LevelEffectCallback;

import com.watabou.noosa.TextureFilm;

public class VehicleSpriteSheet {

	public static final TextureFilm film = new TextureFilm( "fpd/png/vehicle.png", 32, 32 );

	public static int xy(int x, int y) {
		return LevelEffectCallback.gridIndex( y, -1, 8, x-1 );
	}

	public static final int YALI_X5 = xy(1, 1);

}
