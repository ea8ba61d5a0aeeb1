package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Artifacts recharge while it lasts (checked by the artifacts and the weapon recharging talent).
 */
public class ArtifactRecharge extends FlavourBuff {

	// The usual duration; the icon fades over it.
	public static final float DURATION	= 30f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public int icon() {
		return 61;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dispTurns() );
	}
}
