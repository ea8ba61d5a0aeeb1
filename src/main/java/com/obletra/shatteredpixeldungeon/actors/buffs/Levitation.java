/*
 * Makes the target fly for the buff's time. Attaching sets target.flying and removes Roots.
 * Detaching rebuilds flying from the buffs that remain. speedFactor is set through
 * setEnhancedSpeed and saved under its own key.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FlightBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Weightlessness;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundle;

/**
 * Floating: the char flies over chasms, traps and water and cannot be rooted. When it ends the
 * char lands on its cell.
 */
public class Levitation extends FlavourBuff {

	public static final float DURATION	= 20f;

	// Multiplies the char's move speed while floating (1 = unchanged).
	public float speedFactor = 1f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	public void setEnhancedSpeed( float factor ) {
		speedFactor = factor;
	}

	@Override
	public boolean attachTo( Char target ) {
		if (super.attachTo( target )) {
			target.flying = true;
			Buff.detach( target, Roots.class );
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void detach() {
		// The char is captured before super.detach, so the flight checks and the landing below
		// work on it whatever the call does to the field.
		Char target = this.target;
		super.detach();
		if (target == null) return;

		boolean flying = false;
		// Only other Levitation, FlightBuff or Weightlessness buffs count. If one of them is still
		// present, flying stays true and the char does not land.
		for (Buff buff : target.buffs()) {
			// Another source of flight keeps the char aloft.
			if (buff != this && (buff instanceof Levitation
					|| buff instanceof FlightBuff
					|| buff instanceof Weightlessness)) {
				flying = true;
				break;
			}
		}
		target.flying = flying;
		// Landing, through occupyCell, happens only when the char is no longer flying, the game
		// scene is showing, a level is loaded and the char is alive. A dead char or a non-game
		// scene just has its flag cleared.
		if (!flying && Game.scene() instanceof GameScene && Dungeon.level != null && target.isAlive()) {
			Dungeon.level.occupyCell( target );
		}
	}

	@Override
	public int icon() {
		return 105;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public void fx( boolean on ) {
		if (on) target.sprite.add( CharSprite.State.LEVITATING );
		else target.sprite.remove( CharSprite.State.LEVITATING );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dispTurns() );
	}

	private static final String SPEED = "speed_factor";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( SPEED, speedFactor );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		// A bundle without the key leaves speedFactor at its default of 1.
		if (bundle.contains( SPEED )) speedFactor = bundle.getFloat( SPEED );
	}
}
