/*
 * Draws the DM201 mob from 21×18 frames of the dm200 sheet and turns its zap into a bolt whose
 * arrival hands control back to the mob. Zap starts the zap animation, fires the bolt, plays a
 * sound and logs a warning straight away; the mob's onZapComplete runs only later, when the bolt
 * lands.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.mobs.DM201;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;

public class DM201Sprite extends MobSprite {
	
	public DM201Sprite() {
		super();
		
		texture( "sprites/dm200.png" );
		
		TextureFilm frames = new TextureFilm( texture, 21, 18 );
		
		idle = new MovieClip.Animation( 2, true );
		idle.frames( frames, 12, 13 );
		
		// Running reuses the idle clip, so the mob shows the same two-frame loop whether it moves
		// or stands.
		run = idle.clone();
		
		attack = new MovieClip.Animation( 15, false );
		attack.frames( frames, 16, 17, 18 );
		
		zap = new MovieClip.Animation( 15, false );
		zap.frames( frames, 19, 20, 20, 19 );
		
		die = new MovieClip.Animation( 8, false );
		die.frames( frames, 21, 22, 23 );
		
		play( idle );
	}
	
	@Override
	public int blood() {
		return 0xFFFFFF88;
	}
	
	@Override
	public void die() {
		emitter().burst( Speck.factory( 7 ), 8 );
		super.die();
	}
	
	@Override
	public void onComplete( MovieClip.Animation anim ) {
		// Zap does not loop, so without this the sprite would stay on its last zap frame.
		if (anim == zap) {
			idle();
		}
		super.onComplete( anim );
	}
	
	@Override
	public void place( int cell ) {
		// Moving the sprite to the top of its parent group before placing it keeps it drawn above
		// its sibling sprites.
		if (parent != null) parent.bringToFront(this);
		super.place( cell );
	}
	
	@Override
	public void zap( int cell ) {
		
		super.zap( cell );
		
		MagicMissile.boltFromChar( parent,
				3,
				this,
				cell,
				new Callback() {
					@Override
					public void call() {
						// This runs on the bolt's arrival, after zap has returned, and the cast
						// assumes the sprite belongs to a DM201.
						Sample.INSTANCE.play("sounds/gas.mp3");
						((DM201)ch).onZapComplete();
					}
				} );
		Sample.INSTANCE.play("sounds/miss.mp3", 1, 1.5f);
		
		GLog.w( Messages.get(DM201.class, "vent") );
		
	}
	
}
