package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ShamanSprite;
import com.watabou.utils.Random;

/**
 * A caster that hurls bolts of earth at its enemies from afar and fights weakly up close.
 */
public class Shaman extends ZappingMob {

	{
		spriteClass = ShamanSprite.class;

		HP = HT = 35;
		defenseSkill = 15;

		EXP = 8;
		maxLvl = 16;

		loot = Generator.Category.WAND;
		lootChance = 0.03f;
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
		return super.drRoll() + Random.NormalIntRange( 0, 6 );
	}

	// The damage source of the Shaman's ranged attack: a bolt of earth.
	public static class EarthenBolt {}

	@Override
	protected int zapDamage() {
		return Random.NormalIntRange( 6, 15 );
	}

	@Override
	protected Object zapSource() {
		return new EarthenBolt();
	}

	@Override
	protected String zapKillMessage() {
		return Messages.get( this, "bolt_kill" );
	}
}
