package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfWarding;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Callback;

/**
 * Sprite of the crystal ward. It grows through four stages (one row of its sheet each); its zap
 * sends a crystal bolt whose landing fires the ward's zap and ends its turn.
 */
public class CrystalWardSprite extends MobSprite {

	// Frames in one row of the sheet
	private static final int ROW_FRAMES = 6;

	public CrystalWardSprite() {
		super();

		texture( "sprites/crystal_ward.png" );

		updateGrowth( 0 );
	}

	// Shows the ward at a growth stage (0-3).
	public void updateGrowth( int level ) {
		int c = Math.max( 0, Math.min( 3, level ) ) * ROW_FRAMES;

		TextureFilm frames = new TextureFilm( texture, 16, 16 );

		idle = new Animation( 2, true );
		idle.frames( frames, c + 0, c + 0, c + 1 );

		run = idle.clone();

		attack = new Animation( 12, false );
		attack.frames( frames, c + 2, c + 3, c + 0 );

		zap = attack.clone();

		die = new Animation( 8, false );
		die.frames( frames, c + 4, c + 5 );

		play( idle, true );
	}

	@Override
	public void zap( int cell ) {

		super.zap( cell );

		MagicMissile.boltFromChar( parent,
				8,
				this,
				cell,
				new Callback() {
					@Override
					public void call() {
						((WandOfWarding.Ward)ch).zap();
						ch.next();
					}
				} );
	}

	@Override
	public int blood() {
		return 0xFF88CCFF;
	}
}
