/*
 * Sets the wisp's stats in an instance initializer and fills the zap hooks inherited from
 * ZappingMob with its beam damage, damage source and kill message.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CrystalWispSprite;
import com.watabou.utils.Random;

/**
 * A small floating crystal spirit that shoots beams of light.
 */
public class CrystalWisp extends ZappingMob {

	{
		spriteClass = CrystalWispSprite.class;

		HP = HT = 30;
		defenseSkill = 16;

		EXP = 7;
		maxLvl = 15;

		flying = true;

		properties.add( Property.INORGANIC );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 5, 10 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 18;
	}

	@Override
	public int drRoll() {
		// Armour adds 0 to 5 on top of Mob's base roll.
		return super.drRoll() + Random.NormalIntRange( 0, 5 );
	}

	// The damage source of the wisp's beam of light.
	public static class LightBeam {}

	@Override
	protected int zapDamage() {
		return Random.NormalIntRange( 5, 10 );
	}

	@Override
	protected Object zapSource() {
		// A new LightBeam for each zap; it holds no state, only its class.
		return new LightBeam();
	}

	@Override
	protected String zapKillMessage() {
		return Messages.get( this, "beam_kill" );
	}
}
