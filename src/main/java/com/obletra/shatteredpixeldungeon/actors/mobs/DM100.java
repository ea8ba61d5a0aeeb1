package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.DM100Sprite;
import com.watabou.utils.Random;

/**
 * A small mining machine that shocks its enemies with lightning from afar.
 */
public class DM100 extends ZappingMob {

	{
		spriteClass = DM100Sprite.class;

		HP = HT = 20;
		defenseSkill = 8;

		EXP = 6;
		maxLvl = 13;

		properties.add( Property.ELECTRIC );
		properties.add( Property.INORGANIC );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 2, 8 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 11;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, 4 );
	}

	// The damage source of the DM100's ranged attack: a bolt of lightning.
	public static class LightningBolt {}

	@Override
	protected int zapDamage() {
		return Random.NormalIntRange( 3, 10 );
	}

	@Override
	protected Object zapSource() {
		return new LightningBolt();
	}

	@Override
	protected String zapKillMessage() {
		return Messages.get( this, "zap_kill" );
	}
}
