/*
 * activate() gets a target from findTarget(), then hit() deals 1 to 4 damage; subclasses override
 * hit() to add effects. The char on the trap cell comes first. Otherwise the nearest living,
 * visible char within range that a projectile line reaches unblocked is chosen. If there is none,
 * nothing happens.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

/**
 * Shoots an old dart at whoever stands on it, or else at the nearest one it has a clear line to
 * within sight.
 */
public class WornDartTrap extends Trap {

	{
		color = GREY;
		shape = CROSSHAIR;

		canBeHidden = false;
		avoidsHallways = true;
	}

	// the one the dart flies at, or null
	protected Char findTarget() {
		Char target = Actor.findChar( pos );
		if (target != null) return target;

		// The range is at least 6, and longer on floors with a greater view distance.
		int range = Math.max( 6, Dungeon.level.viewDistance );
		float closestDist = Float.MAX_VALUE;
		for (Char ch : Actor.chars()) {
			if (!ch.isAlive() || ch.invisible > 0) continue;
			float curDist = Dungeon.level.trueDistance( pos, ch.pos );
			// The line must stop exactly on the char, so a wall or another char in between rules
			// it out; because the test is strictly less, a tie keeps the first char found.
			if (curDist <= range && curDist < closestDist
					&& new Ballistica( pos, ch.pos, Ballistica.PROJECTILE ).collisionPos == ch.pos) {
				target = ch;
				closestDist = curDist;
			}
		}
		return target;
	}

	@Override
	public void activate() {
		Char target = findTarget();
		if (target == null) return;

		hit( target );

		if (Dungeon.level.heroFOV[pos] || Dungeon.level.heroFOV[target.pos]) {
			Sample.INSTANCE.play( "sounds/hit.mp3" );
		}
	}

	protected void hit( Char target ) {
		int dmg = Random.NormalIntRange( 1, 4 );
		target.damage( dmg, this );
		// Only a hero killed by the dart records the trap as the cause of failure and logs the
		// death message.
		if (target == Dungeon.hero && !target.isAlive()) {
			Dungeon.fail( this );
			GLog.n( Messages.get( this, "ondeath" ) );
		}
		if (target == Dungeon.hero && target.isAlive()) {
			((Hero) target).interrupt();
		}
	}
}
