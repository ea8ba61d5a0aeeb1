package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

/**
 * Sprite of the living statue. Its sheet has one row per armor tier; setArmor picks the row.
 */
public class StatueSprite extends MobSprite {

	// Frames in one row of the sheet
	private static final int ROW_FRAMES = 11;

	public StatueSprite() {
		super();

		texture( "sprites/statue.png" );

		setArmor( 0 );
	}

	// Shows the statue in the armor of the given tier (0-6).
	public void setArmor( int tier ) {
		int c = Math.max( 0, Math.min( 6, tier ) ) * ROW_FRAMES;

		TextureFilm frames = new TextureFilm( texture, 12, 15 );

		idle = new Animation( 2, true );
		idle.frames( frames, c + 0, c + 0, c + 0, c + 0, c + 0, c + 1, c + 1 );

		run = new Animation( 15, true );
		run.frames( frames, c + 2, c + 3, c + 4, c + 5, c + 6, c + 7 );

		attack = new Animation( 12, false );
		attack.frames( frames, c + 8, c + 9, c + 10 );

		die = new Animation( 5, false );
		die.frames( frames, c + 0 );

		play( idle, true );
	}

	@Override
	public int blood() {
		return 0xFFcdcdb7;
	}
}
