package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.mobs.ZappingMob;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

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

		// a bolt that an inversion field turns back flies only to its gate, midway to the hero,
		// and lands while the hero is shielded
		final PointF gate = GameHooks.tryBeginBeamIntercept( ch, cell, center(), null );
		((MagicMissile)parent.recycle( MagicMissile.class )).reset( boltType,
				this,
				gate != null ? gate : DungeonTilemap.raisedTileCenterToWorld( cell ),
				new Callback() {
					@Override
					public void call() {
						if (gate != null) GameHooks.runProtectedInterceptCallback( ch, ((ZappingMob)ch)::onZapComplete );
						else ((ZappingMob)ch).onZapComplete();
					}
				} );
		Sample.INSTANCE.play( "sounds/zap.mp3" );
	}
}
