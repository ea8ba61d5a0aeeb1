package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Callback;

/**
 * Sprite of the scorpio. An attack on a cell that is not next to it becomes a shot: the zap
 * animation, then a stinger flying to the cell, whose landing completes the attack.
 */
public class ScorpioSprite extends MobSprite {

	private int cellToAttack;

	public ScorpioSprite() {
		super();

		texture( "sprites/scorpio.png" );

		setFrames( 0 );

		play( idle );
	}

	// Builds the animations from the frames starting at first.
	protected void setFrames( int first ) {
		TextureFilm frames = new TextureFilm( texture, 18, 17 );

		idle = new Animation( 12, true );
		idle.frames( frames, first + 0, first + 0, first + 0, first + 0, first + 0, first + 0, first + 0, first + 0, first + 1, first + 2, first + 1, first + 2, first + 1, first + 2 );

		run = new Animation( 8, true );
		run.frames( frames, first + 5, first + 5, first + 6, first + 6 );

		attack = new Animation( 15, false );
		attack.frames( frames, first + 0, first + 3, first + 4 );

		zap = attack.clone();

		die = new Animation( 12, false );
		die.frames( frames, first + 0, first + 7, first + 8, first + 9, first + 10 );
	}

	@Override
	public int blood() {
		return 0xFF44FF22;
	}

	@Override
	public void attack( int cell ) {
		if (ch != null && !Dungeon.level.adjacent( cell, ch.pos )) {

			cellToAttack = cell;
			zap( cell );

		} else {

			super.attack( cell );

		}
	}

	@Override
	public void onComplete( Animation anim ) {
		if (anim == zap) {
			idle();

			((MissileSprite)parent.recycle( MissileSprite.class )).
					reset( this, cellToAttack, new ScorpioShot(), new Callback() {
						@Override
						public void call() {
							ch.onAttackComplete();
						}
					} );
		} else {
			super.onComplete( anim );
		}
	}

	// The stinger the scorpio shoots, as the item the missile sprite shows.
	public static class ScorpioShot extends Item {
		{
			image = ItemSpriteSheet.FISHING_SPEAR;
		}
	}
}
