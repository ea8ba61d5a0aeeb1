package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

/**
 * The hero's hunger: it grows by one each turn, shows as hungry from HUNGRY on and as starving at
 * STARVING, where the hero starts losing health. Eating lowers it (satisfy).
 */
public class Hunger extends Buff implements Hero.Doom {

	public static final float HUNGRY	= 300f;
	public static final float STARVING	= 450f;

	private float level;
	// Starvation damage builds up here until it reaches whole points.
	private float partialDamage;

	{
		// Hunger takes its turn before other buffs, so it is counted every turn.
		actPriority = BUFF_PRIO + 1;
	}

	@Override
	public boolean act() {

		if (Dungeon.level != null && target.isAlive() && target instanceof Hero) {

			Hero hero = (Hero)target;

			if (isStarving()) {

				// Starving costs about a fiftieth of the hero's health per turn.
				partialDamage += target.HT / 50f;
				if (partialDamage > 1) {
					int dmg = (int)partialDamage;
					partialDamage -= dmg;
					target.damage( dmg, this );
				}

			} else {

				float newLevel = level + 1f;
				if (newLevel >= STARVING) {

					GLog.n( Messages.get( this, "onstarving" ) );
					hero.interrupt();
					newLevel = STARVING;

				} else if (newLevel >= HUNGRY && level < HUNGRY) {

					GLog.w( Messages.get( this, "onhungry" ) );

				}
				level = newLevel;
				BuffIndicator.refreshHero();

			}

			spend( TICK );

		} else {

			diactivate();

		}

		return true;
	}

	// Eating: lowers the hunger by energy (never below 0).
	public void satisfy( float energy ) {
		affectHunger( energy, false );
	}

	public void affectHunger( float energy ) {
		affectHunger( energy, false );
	}

	// Lowers the hunger by energy (a negative energy raises it); overrideLimits lets it go below 0.
	public void affectHunger( float energy, boolean overrideLimits ) {

		level -= energy;
		if (level < 0 && !overrideLimits) {
			level = 0;
		} else if (level > STARVING) {
			// What goes past starving is taken from the hero's health at once.
			float excess = level - STARVING;
			level = STARVING;
			partialDamage += excess * (target.HT / 1000f);
			if (partialDamage > 1f) {
				int dmg = (int)partialDamage;
				partialDamage -= dmg;
				target.damage( dmg, this );
			}
		}

		BuffIndicator.refreshHero();
	}

	public boolean isStarving() {
		return level >= STARVING;
	}

	public boolean isHungry() {
		return level >= HUNGRY;
	}

	public int hunger() {
		return (int)Math.ceil( level );
	}

	@Override
	public int icon() {
		if (level < HUNGRY) {
			return BuffIndicator.NONE;
		} else if (level < STARVING) {
			return 106;
		} else {
			return 107;
		}
	}

	@Override
	public String name() {
		if (level < STARVING) {
			return Messages.get( this, "hungry" );
		} else {
			return Messages.get( this, "starving" );
		}
	}

	@Override
	public String desc() {
		String result;
		if (level < STARVING) {
			result = Messages.get( this, "desc_intro_hungry" );
		} else {
			result = Messages.get( this, "desc_intro_starving" );
		}
		result += Messages.get( this, "desc" );
		return result;
	}

	@Override
	public void onDeath() {
		Dungeon.fail( this );
		GLog.n( Messages.get( this, "ondeath" ) );
	}

	private static final String LEVEL			= "level";
	private static final String PARTIALDAMAGE	= "partialDamage";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEVEL, level );
		bundle.put( PARTIALDAMAGE, partialDamage );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		level = bundle.getFloat( LEVEL );
		partialDamage = bundle.getFloat( PARTIALDAMAGE );
	}
}
