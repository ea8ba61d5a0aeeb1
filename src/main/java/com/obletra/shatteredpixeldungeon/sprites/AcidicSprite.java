package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the acidic scorpio: the scorpio's shots, from the second row of its sheet.
 */
public class AcidicSprite extends ScorpioSprite {

	public AcidicSprite() {
		super();

		setFrames( 14 );

		play( idle, true );
	}

	@Override
	public int blood() {
		return 0xFF66BB00;
	}
}
