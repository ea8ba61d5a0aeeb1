package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

/**
 * Lit: the char sees at least 6 cells far in the dark.
 */
public class Light extends FlavourBuff {

	// The usual duration; the icon fades over it.
	public static final float DURATION	= 250f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public int icon() {
		return 76;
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
	public void fx( boolean on ) {
		if (on) target.sprite.add( CharSprite.State.ILLUMINATED );
		else target.sprite.remove( CharSprite.State.ILLUMINATED );
	}
}
