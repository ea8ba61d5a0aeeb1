/*
 * Sets up the DM-200 animations from the 21x18 sheet and overrides zap. The zap plays the
 * animation through CharSprite, then launches a magic-missile bolt of type 3 toward the cell.
 * Sound and log run right away, and the bolt's landing callback calls DM200.onZapComplete.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.mobs.DM200;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;

/**
 * Sprite of the DM-200: frames 0 to 11 of the dm200 sheet. Its zap vents gas that flies to the
 * target and lands the vent.
 */
public class DM200Sprite extends MobSprite {

	public DM200Sprite() {
		super();

		texture( "sprites/dm200.png" );

		TextureFilm frames = new TextureFilm( texture, 21, 18 );

		idle = new Animation( 10, true );
		idle.frames( frames, 0, 1 );

		run = new Animation( 10, true );
		run.frames( frames, 2, 3 );

		attack = new Animation( 15, false );
		attack.frames( frames, 4, 5, 6 );

		zap = new Animation( 15, false );
		// Frame 8 is listed twice, so the vent pose holds one extra frame at 15 fps.
		zap.frames( frames, 7, 8, 8, 7 );

		die = new Animation( 8, false );
		die.frames( frames, 9, 10, 11 );

		play( idle );
	}

	@Override
	public void zap( int cell ) {

		// No callback is passed, so when the animation ends CharSprite only goes back to idle; the
		// bolt's callback carries the rest of the zap.
		super.zap( cell );

		MagicMissile.boltFromChar( parent,
				3,
				this,
				cell,
				new Callback() {
					@Override
					public void call() {
						// Runs when the bolt lands, which is later than the sound and log lines
						// below.
						Sample.INSTANCE.play( "sounds/gas.mp3" );
						((DM200)ch).onZapComplete();
					}
				} );
		Sample.INSTANCE.play( "sounds/miss.mp3", 1, 1.5f );

		GLog.w( Messages.get( DM200.class, "vent" ) );
	}

	@Override
	public int blood() {
		// ARGB, in the same format as CharSprite.blood().
		return 0xFFFFFF88;
	}
}
