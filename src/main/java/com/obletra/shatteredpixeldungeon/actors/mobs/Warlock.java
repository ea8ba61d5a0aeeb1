package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.WarlockSprite;
import com.watabou.utils.Random;

/**
 * A dark caster of the deep city that strikes from afar with bolts of dark magic.
 */
public class Warlock extends ZappingMob {

	{
		spriteClass = WarlockSprite.class;

		HP = HT = 70;
		defenseSkill = 18;

		EXP = 11;
		maxLvl = 21;

		loot = Generator.Category.POTION;
		lootChance = 0.5f;
		properties.add( Property.UNDEAD );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 12, 18 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 25;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, 8 );
	}

	// The damage source of the Warlock's ranged attack: a bolt of dark magic.
	public static class DarkBolt {}

	@Override
	protected int zapDamage() {
		return Random.NormalIntRange( 12, 18 );
	}

	@Override
	protected Object zapSource() {
		return new DarkBolt();
	}

	@Override
	protected String zapKillMessage() {
		return Messages.get( this, "bolt_kill" );
	}
}
