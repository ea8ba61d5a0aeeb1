/*
 * Restores health from a pool over several turns. setHeal fills healingLeft and sets the per-turn
 * rates. Each act takes currentTickHeal from the pool, passes it to GameHooks.triggerHealing, and
 * adds whatever that returns to HP, capped at HT. The pool shrinks by the planned amount even when
 * the returned amount differs. healingLeft and both rates are saved and restored under their own
 * keys.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.utils.Bundle;

/**
 * Heals a pool of health over several turns: each turn a share of what is left (at least a flat
 * amount) is restored, until the pool is empty.
 */
public class Healing extends Buff {

	private int healingLeft;

	private float percentHealPerTick;
	private int flatHealPerTick;

	{
		type = buffType.POSITIVE;
	}

	@Override
	public boolean act() {

		if (target.isAlive()) {
			int healingThisTick = currentTickHeal();
			healingLeft -= healingThisTick;

			int healed = GameHooks.triggerHealing( target, healingThisTick );
			target.HP = Math.min( target.HT, target.HP + healed );

			if (healed > 0 && target.sprite != null) {
				target.sprite.showStatus( CharSprite.POSITIVE, Integer.toString( healed ) );
			}
		}

		// The check comes after healing, so the turn that empties the pool still heals; spend only
		// runs while the buff goes on.
		if (!target.isAlive() || healingLeft <= 0) {
			detach();
		} else {
			spend( TICK );
		}

		return true;
	}

	// Health restored on the next turn.
	public int currentTickHeal() {
		// Example: with 20 left, 0.25 per tick and a flat 3, this gives round(5) = 5, so 5 is
		// healed. With 2 left it gives max(3, round(0.5) = 1) = 3, and min caps that at 2, so the
		// last tick never takes more than the pool holds.
		return Math.min( healingLeft,
				Math.max( flatHealPerTick, Math.round( percentHealPerTick * healingLeft ) ) );
	}

	// Sets the pool; a larger pool already running is kept.
	public void setHeal( int amount, float percentPerTick, int flatPerTick ) {
		// The rates are always replaced, even when an older, larger pool is kept, so a weaker call
		// can change how fast a big pool drains.
		healingLeft = Math.max( healingLeft, amount );
		percentHealPerTick = percentPerTick;
		flatHealPerTick = flatPerTick;
	}

	@Override
	public void fx( boolean on ) {
		if (on) target.sprite.add( CharSprite.State.HEALING );
		else target.sprite.remove( CharSprite.State.HEALING );
	}

	@Override
	public int icon() {
		return 108;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( healingLeft );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", currentTickHeal(), healingLeft );
	}

	private static final String LEFT = "left";
	private static final String PERCENT = "percent";
	private static final String FLAT = "flat";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEFT, healingLeft );
		bundle.put( PERCENT, percentHealPerTick );
		bundle.put( FLAT, flatHealPerTick );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		healingLeft = bundle.getInt( LEFT );
		percentHealPerTick = bundle.getFloat( PERCENT );
		flatHealPerTick = bundle.getInt( FLAT );
	}
}
