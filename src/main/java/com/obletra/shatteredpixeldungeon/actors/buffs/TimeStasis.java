/*
 * Hides and freezes its target for its duration by raising the target's invisible and paralysed
 * counters on attach and lowering them on detach. Field of view is recomputed at both ends, and
 * each spend() charges hunger for the time the stasis will last.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

public class TimeStasis extends FlavourBuff {
	
	{
		type = buffType.POSITIVE;
		actPriority = -33;
	}

	@Override
	public boolean attachTo( Char target ) {
		if (super.attachTo( target )) {
			// These are counters shared with other effects, so the buff adds one and later removes
			// only its own.
			target.invisible++;
			target.paralysed++;
			// Ends the target's current turn now that it is paralysed.
			target.next();
			if (Dungeon.hero != null) Dungeon.observe();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void detach() {
		// The guards keep the counters from going negative.
		if (target.invisible > 0) target.invisible--;
		if (target.paralysed > 0) target.paralysed--;
		super.detach();
		Dungeon.observe();
	}
	
	@Override
	public void fx(boolean on) {
		if (target == null || target.sprite == null) return;
		if (on){
			target.sprite.add(CharSprite.State.PARALYSED);
		} else {
			// Sprite states are removed only when no other effect still holds the counter.
			if (target.paralysed == 0)
				target.sprite.remove(CharSprite.State.PARALYSED);
			if (target.invisible == 0)
				target.sprite.remove(CharSprite.State.INVISIBLE);
		}
	}
	
	@Override
	public void spend( float time ){
		super.spend(time);

		// affect() creates Hunger if absent, and hunger is charged with the remaining cooldown
		// unless already starving.
		Hunger hunger = Buff.affect(target, Hunger.class);
		if (hunger != null && !hunger.isStarving()){
			hunger.affectHunger(cooldown(), true);
		}
	}
}
