/*
 * Sets up the king's animations from 16x16 frames and starts it idle. run, attack and die are each
 * built by Interpolation.framesAndNext from the animation before them.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;

import Easing2.Interpolation;

public class KingSprite extends MobSprite {
	
	public KingSprite() {
		super();
		
		texture( "sprites/king.png" );
		
		TextureFilm frames = new TextureFilm( texture, 16, 16 );
		
		idle = new MovieClip.Animation( 12, true );
		run = Interpolation.framesAndNext( idle, frames, new Object[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2 }, 15, true );
		
		attack = Interpolation.framesAndNext( run, frames, new Object[]{ 3, 4, 5, 6, 7, 8 }, 15, false );
		
		die = Interpolation.framesAndNext( attack, frames, new Object[]{ 9, 10, 11 }, 8, false );
		
		// die's frames are then replaced with frames 12 to 15.
		die.frames( frames, 12, 13, 14, 15 );
		
		play( idle );
	}
}
