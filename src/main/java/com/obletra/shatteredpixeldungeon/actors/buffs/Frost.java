package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

/**
 * Frozen solid: the char cannot act until it thaws.
 */
public class Frost extends FlavourBuff {

	// The usual duration; the icon fades over it.
	public static final float DURATION	= 10f;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public int icon() {
		return 94;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dispTurns() );
	}

	@Override
	public boolean attachTo( Char target ) {
		// Ice puts out any fire on the char.
		Buff.detach( target, Burning.class );

		if (super.attachTo( target )) {
			target.paralysed++;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void detach() {
		if (target != null && target.paralysed > 0) target.paralysed--;
		super.detach();
	}

	@Override
	public void fx( boolean on ) {
		if (on) target.sprite.add( CharSprite.State.FROZEN );
		else target.sprite.remove( CharSprite.State.FROZEN );
	}
}
