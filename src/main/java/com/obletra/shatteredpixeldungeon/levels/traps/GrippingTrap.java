/*
 * Damages and cripples a non-flying char on the trap cell, then stays armed for the next one,
 * playing the hit sound when the hero sees the cell.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

/**
 * Jaws that bite whoever steps in and grip them, crippling them. They stay set after biting.
 */
public class GrippingTrap extends Trap {

	{
		color = GREY;
		shape = DOTS;

		// Stays armed after biting.
		disarmedByActivation = false;
		avoidsHallways = true;
	}

	@Override
	public void activate() {

		Char c = Actor.findChar( pos );

		if (c != null && !c.flying) {
			// Damage grows with depth: at scaling depth 10 the range is 1 to 7, since 2 + 10/2 =
			// 7.
			int damage = Random.NormalIntRange( 1, 2 + scalingDepth() / 2 );
			c.damage( damage, this );
			// Cripple lasts half its standard duration.
			Buff.prolong( c, Cripple.class, Cripple.DURATION / 2f );
			if (c == Dungeon.hero) {
				((Hero) c).interrupt();
			}
			if (Dungeon.level.heroFOV[pos]) {
				Sample.INSTANCE.play( "sounds/hit.mp3" );
			}
		}
	}
}
