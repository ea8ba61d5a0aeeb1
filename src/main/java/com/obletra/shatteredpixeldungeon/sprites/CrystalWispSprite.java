package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.mobs.CrystalWisp;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;

/**
 * Sprite of the crystal wisp; its zap sends the beam of light that lands the wisp's attack.
 */
public class CrystalWispSprite extends MobSprite {

	public CrystalWispSprite() {
		super();

		texture( "sprites/crystal_wisp.png" );

		TextureFilm frames = new TextureFilm( texture, 12, 14 );

		idle = new Animation( 2, true );
		idle.frames( frames, 0, 0, 0, 1 );

		run = new Animation( 10, true );
		run.frames( frames, 2, 3, 4, 5, 6, 7 );

		attack = new Animation( 15, false );
		attack.frames( frames, 8, 9, 10, 0 );

		die = new Animation( 10, false );
		die.frames( frames, 11, 12, 13, 14 );

		zap = new Animation( 15, false );
		zap.frames( frames, 8, 9, 10, 0 );

		play( idle );
	}

	@Override
	public void zap( int cell ) {

		super.zap( cell );

		MagicMissile.boltFromChar( parent,
				1,
				this,
				cell,
				new Callback() {
					@Override
					public void call() {
						((CrystalWisp)ch).onZapComplete();
					}
				} );
		Sample.INSTANCE.play( "sounds/zap.mp3" );
	}
}
