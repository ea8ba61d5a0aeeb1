package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.mobs.YogFist;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Callback;

/**
 * Sprite of a demonic fist; each kind of fist has its own row of the sheet and bolt. The zap
 * sends the bolt, whose landing lands the fist's ranged strike.
 */
public abstract class YogFistSprite extends MobSprite {

	// Frames in one row of the sheet
	private static final int ROW_FRAMES = 12;

	public YogFistSprite() {
		super();

		texture( "sprites/yog_fists.png" );

		int c = row() * ROW_FRAMES;

		TextureFilm frames = new TextureFilm( texture, 24, 17 );

		idle = new Animation( 3, true );
		idle.frames( frames, c + 0, c + 0, c + 1 );

		run = new Animation( 12, true );
		run.frames( frames, c + 0, c + 1 );

		attack = new Animation( 12, false );
		attack.frames( frames, c + 2, c + 3, c + 4 );

		zap = attack.clone();

		die = new Animation( 10, false );
		die.frames( frames, c + 5, c + 6, c + 7 );

		play( idle );
	}

	// The row of the sheet this fist is drawn from.
	protected abstract int row();

	// The kind of bolt this fist sends.
	protected abstract int boltType();

	@Override
	public void zap( int cell ) {

		super.zap( cell );

		MagicMissile.boltFromChar( parent,
				boltType(),
				this,
				cell,
				new Callback() {
					@Override
					public void call() {
						((YogFist)ch).onZapComplete();
					}
				} );
	}

	public static class Bright extends YogFistSprite {

		@Override
		protected int row() {
			return 0;
		}

		@Override
		protected int boltType() {
			return 1;
		}

		@Override
		public int blood() {
			return 0xFFFFFFFF;
		}
	}

	public static class Dark extends YogFistSprite {

		@Override
		protected int row() {
			return 1;
		}

		@Override
		protected int boltType() {
			return 5;
		}

		@Override
		public int blood() {
			return 0xFF4A2F53;
		}
	}
}
