/*
 * Base for clock-tower mob sprites that load frames from one sheet folder and delay a zapping
 * character's shot until its zap animation ends. zap stores the target cell, then onComplete
 * returns to idle and hands that cell to the character's Shooter.onShoot.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.jungle.JungleSprite;
import com.watabou.noosa.MovieClip;

public abstract class ClockSprite extends JungleSprite {
	
	public void clockSheet( String sheet ){
		sheetAt( "fpd/png/clocktower_mobs/" + sheet, 24, 20);
	}

	/**
	 * Stays -1 until zap(cell) is first called; onShoot receives whatever was last stored.
	 */
	private int zapCell = -1;
	public interface Shooter {
		void onShoot(ClockSprite sprite, int cell);
	}
	
	@Override
	public void onComplete( MovieClip.Animation anim ) {
		if (anim == zap) {
			idle();
			Char ch = this.ch;
			// Characters that do not implement Shooter get only the return to idle.
			if (ch instanceof Shooter) ((Shooter)ch).onShoot(this, zapCell);
			
		} else {
			super.onComplete( anim );
		}
	}
	
	@Override
	public void zap( int cell ) {
		zapCell = cell;
		super.zap(cell);
	}
}
