package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.trinkets.SaltCube;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.stats.HeroStatPipeline;
import com.watabou.utils.Bundle;

/**
 * The hero's natural healing: a tenth of a point of health each turn, scaled by the salt cube,
 * the cold and the healing multiplier. It stops while the hero starves, while a locked floor
 * holds it back, and when a hook forbids it.
 */
public class Regeneration extends Buff {

	// Health regained per turn before any multiplier.
	public static final float BASE_REGEN = 0.1f;

	private float partialRegen = 0;

	@Override
	public boolean act() {
		if (target.isAlive()) {

			if (target.HP < target.HT && target instanceof Hero) {
				Hero hero = (Hero)target;
				if (!hero.isStarving() && regenOn() && GameHooks.canNaturalRegen( hero )) {
					float regen = BASE_REGEN * SaltCube.healthRegenMultiplier();

					Temperature temp = hero.buff( Temperature.class );
					if (temp != null && temp.isColdOrFreezing() && hero.buff( WarmBelly.class ) == null) {
						regen *= 0.75f;
					}
					regen *= HeroStatPipeline.evaluateHealingMultiplier( hero ).finalValue;

					partialRegen += regen;
					if (partialRegen >= 1) {
						int heal = (int)partialRegen;
						partialRegen -= heal;
						heal = GameHooks.triggerHealing( hero, heal );
						hero.HP = Math.min( hero.HT, hero.HP + heal );
						if (hero.HP == hero.HT) {
							partialRegen = 0;
							hero.resting = false;
						}
					}
				}
			}

			spend( TICK );

		} else {

			diactivate();

		}

		return true;
	}

	// Whether natural healing runs: a locked floor can stop it.
	public static boolean regenOn() {
		if (Dungeon.hero == null) return true;
		LockedFloor lock = Dungeon.hero.buff( LockedFloor.class );
		return lock == null || lock.regenOn();
	}

	private static final String PARTIAL = "partial_regen";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( PARTIAL, partialRegen );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		partialRegen = bundle.getFloat( PARTIAL );
	}
}
