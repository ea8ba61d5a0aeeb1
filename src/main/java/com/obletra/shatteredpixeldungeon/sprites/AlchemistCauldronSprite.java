package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.noosa.TextureFilm;

/**
 * Sprite of the alchemist's cauldron: it bubbles, and bubbles over darker once the cauldron has
 * lost half its health.
 */
public class AlchemistCauldronSprite extends MobSprite {

	private Animation healthy;
	private Animation damaged;

	public AlchemistCauldronSprite() {
		super();

		texture( "fpd/png/alchemist_cauldron.png" );

		TextureFilm frames = new TextureFilm( texture, 16, 16 );

		healthy = new Animation( 6, true );
		healthy.frames( frames, 0, 1, 2 );

		damaged = new Animation( 8, true );
		damaged.frames( frames, 3, 4, 5 );

		idle = healthy;

		run = healthy.clone();

		die = new Animation( 8, false );
		die.frames( frames, 6, 7 );

		play( idle );
	}

	@Override
	public void link( Char ch ) {
		super.link( ch );
		updateState();
	}

	// Shows the look that fits the cauldron's health.
	public void updateState() {
		Animation next = ch != null && ch.HP <= ch.HT / 2 ? damaged : healthy;
		if (idle != next) {
			boolean wasIdle = curAnim == idle;
			idle = next;
			if (wasIdle) play( idle );
		}
	}
}
