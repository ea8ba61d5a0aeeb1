/*
 * Registers eight trimmed frames along the first row of a trinket sheet when the class loads, with
 * col and row turning cell numbers into pixel edges at 16 pixels per cell.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class TrinketUDSpriteSheet {

	public static final TextureFilm film = new TextureFilm( "fpd/png/trinket_u_d.png");

	private static float col( int c ){
		return c * 16;
	}

	private static float row( int r ){
		return r * 16;
	}

	static {
		//Row 0
		film.add( 0, col( 0 ), row(0), col( 0 )+ 13,row(0) + 12);//蜘蛛利爪
		// Id 1 runs from x 16 to 31 and y 0 to 16, a 15-by-16 box in the second cell.
		film.add( 1, col( 1 ) , row(0) , col( 1 ) + 15,row(0) + 16);//活木
		film.add( 2, col( 2 ) , row(0) , col( 2 )+14,row(0)+15 );//水浸鸟羽
		film.add( 3, col( 3 ) , row(0) , col( 3 )+14,row(0)+16 );//腐木
		film.add( 4, col( 4 ) , row(0) , col( 4 )+12,row(0)+16 );//耸立峰尖
		film.add( 5, col( 5 ) , row(0) , col( 5 )+15,row(0)+14 );//深邃之眼
		film.add( 6, col( 6 ) , row(0) , col( 6 )+14,row(0)+13 );//无光之火
		film.add( 7, col( 7 ) , row(0) , col( 7 )+12,row(0)+15 );//灌能电次
	}
}
