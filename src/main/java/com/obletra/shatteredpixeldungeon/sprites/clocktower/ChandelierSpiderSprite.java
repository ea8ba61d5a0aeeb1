/*
 * Spider sprite with a looping disguise animation and a one-shot unfold. While the disguised flag
 * is set, idle() replays the disguise rather than the normal idle, so returning to rest keeps the
 * spider hidden.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

public class ChandelierSpiderSprite extends ClockSprite {
	
	private Animation disguise;
	private Animation unfold;
	
	{
		clockSheet( "spider.png" );
		
		disguise = row( 3, true, 0, 2 );
		
		unfold = oneShot( frames( 8, false, 1, 0, 0 ) );
		
		idle = row( 4, true, 2, 2 );
		
		run = row( 12, true, 3, 4 );
		
		attack = row( 12, false, 4, 3 );
		zap = attack.clone();
		
		die = row( 10, false, 5, 4 );
		
		play( idle );
	}

	private boolean disguised = false;
	
	public void disguise(boolean dis){
		// Stored before play so any later idle() call picks the matching animation.
		disguised = dis;
		play(dis ? disguise : unfold);
	}
	
	@Override
	public void idle() {
		if (disguised){
			play(disguise);
		} else {
			super.idle();
		}
	}
}
