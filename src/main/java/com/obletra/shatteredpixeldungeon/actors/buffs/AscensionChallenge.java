package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

/**
 * The curse of the ascent: the hero carries stacks that make enemies stronger (statModifier) and,
 * when high, slow the hero down. Each stack adds a tenth to the enemies' stats.
 */
public class AscensionChallenge extends Buff {

	// Stacks from which the hero is slowed.
	private static final float SLOW_STACKS = 8f;

	private float stacks = 0;

	{
		type = buffType.NEGATIVE;
		revivePersists = true;
	}

	public void addStacks( float amount ) {
		stacks = Math.max( 0, stacks + amount );
	}

	// Multiplier of an enemy's accuracy, evasion and damage while the hero holds the curse.
	public static float statModifier( Char ch ) {
		if (Dungeon.hero == null || ch == null || ch instanceof Hero
				|| ch.alignment != Char.Alignment.ENEMY) {
			return 1f;
		}
		AscensionChallenge chal = Dungeon.hero.buff( AscensionChallenge.class );
		if (chal == null) {
			return 1f;
		}
		return 1f + 0.1f * chal.stacks;
	}

	// The hero's move speed under the curse.
	public static float modifyHeroSpeed( float speed ) {
		if (Dungeon.hero == null) {
			return speed;
		}
		AscensionChallenge chal = Dungeon.hero.buff( AscensionChallenge.class );
		if (chal != null && chal.stacks >= SLOW_STACKS) {
			return speed * 2f / 3f;
		}
		return speed;
	}

	@Override
	public int icon() {
		return 59;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( (int)stacks );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", (int)stacks, Math.round( 10 * stacks ) );
	}

	private static final String STACKS = "stacks";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( STACKS, stacks );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		stacks = bundle.getFloat( STACKS );
	}
}
