package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.mobs.ZappingMob;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;

/**
 * Sprite of a mob that zaps from afar: its sheet has the usual layout, the zap plays as the
 * attack does, and its zap sends a bolt of its kind whose landing lands the mob's zap.
 */
public abstract class ZappingMobSprite extends MobSprite {

	private final int boltType;

	public ZappingMobSprite( String sheet, int width, int height, int boltType ) {
		super();

		this.boltType = boltType;

		usualFrames( sheet, width, height );

		zap = attack.clone();

		play( idle );
	}

	@Override
	public void zap( int cell ) {

		super.zap( cell );

		MagicMissile.boltFromChar( parent,
				boltType,
				this,
				cell,
				new Callback() {
					@Override
					public void call() {
						((ZappingMob)ch).onZapComplete();
					}
				} );
		Sample.INSTANCE.play( "sounds/zap.mp3" );
	}
}
