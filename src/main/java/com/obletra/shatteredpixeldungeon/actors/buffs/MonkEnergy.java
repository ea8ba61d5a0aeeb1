package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

/**
 * The monk's energy, spent on her abilities. The abilities that last beyond one action are
 * tracked by the buffs nested in MonkAbility.
 */
public class MonkEnergy extends Buff {

	public float energy;

	{
		type = buffType.POSITIVE;
		revivePersists = true;
	}

	private static final int MAX_ENERGY = 10;

	@Override
	public int icon() {
		return 120;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( (int)energy );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", (int)energy, MAX_ENERGY );
	}

	private static final String ENERGY = "energy";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( ENERGY, energy );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		energy = bundle.getFloat( ENERGY );
	}

	public static abstract class MonkAbility {

		// Marks an attack made by an unarmed ability, so weapon bonuses are left out.
		public static class UnarmedAbilityTracker extends FlavourBuff {}

		// Focus: the monk readies herself to parry the next attack.
		public static class Focus extends MonkAbility {

			// While held, the next attack on the monk is parried (the buff is used up then).
			public static class FocusBuff extends Buff {

				{
					type = buffType.POSITIVE;
					announced = true;
				}

				@Override
				public int icon() {
					return 121;
				}
			}
		}
	}
}
