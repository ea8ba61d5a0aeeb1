/*
 * Registers one 12-by-13 frame, id 0, at the top-left corner of a trinket sheet when the class
 * loads; col and row scale cell numbers by 16.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class TrinketUHSpriteSheet {

	public static final TextureFilm film = new TextureFilm( "fpd/png/trinket_u_h.png");

	private static float col( int c ){
		return c * 16;
	}

	private static float row( int r ){
		return r * 16;
	}

	static {
		//Row 0
		film.add( 0, col( 0 ), row(0), col( 0 )+ 12,row(0) + 13);//烈魂石像
	}
}
