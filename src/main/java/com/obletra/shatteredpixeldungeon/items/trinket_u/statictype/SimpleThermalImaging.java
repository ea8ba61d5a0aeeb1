/*
 * Each hero act, marks living characters within 6 cells that the hero cannot see, through
 * ThermalImagingFX, and re-syncs them when they move while still hidden. lastMarked keeps the time
 * of each character's first mark. An entry expires once 3 time units have passed, or when the
 * clock is earlier than the stored time, and the next act then starts a fresh first ring.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.ThermalImagingFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SimpleThermalImaging extends StaticTrinket implements WorldAndDropHook, MovementHook {

	{
		image = 7;
	}

	/**
	 * Character id mapped to the Actor.now() value of its last first ring.
	 */
	private final transient HashMap<Integer, Float> lastMarked = new HashMap<>();

	@Override
	public void activate(Char ch) {}

	@Override
	public void onDetach() {
		super.onDetach();
		lastMarked.clear();
		ThermalImagingFX.dismissAll(this);
	}

	@Override
	public void onHeroAct(Hero hero) {
		if (!isEquipped(hero)) {
			return;
		}
		if (Dungeon.level == null) {
			return;
		}
		float t = Actor.now();
		// Expiry runs before marking: an entry stored at 10 is removed at 13, so a hidden
		// character at 13 gets firstRing true again.
		Iterator<Map.Entry<Integer, Float>> it = lastMarked.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Float> e = it.next();
			if (t - e.getValue() >= 3f || t < e.getValue()) {
				it.remove();
			}
		}
		// Any living non-hero character qualifies, with no check on hostility.
		for (Char ch : Actor.chars()) {
			if (ch == hero || !ch.isAlive()) {
				continue;
			}
			if (Dungeon.level.distance(hero.pos, ch.pos) > 6) {
				continue;
			}
			if (Dungeon.level.heroFOV[ch.pos]) {
				continue;
			}
			boolean firstRing = !lastMarked.containsKey(ch.id());
			if (firstRing) {
				lastMarked.put(ch.id(), t);
			}
			ThermalImagingFX.markOrSustain(this, ch, firstRing);
		}
	}

	@Override
	public void onCharMove(Char character, int fromPos, int toPos) {
		Hero hero = Dungeon.hero;
		if (hero == null || Dungeon.level == null || character == null || character == hero || !character.isAlive()) {
			return;
		}
		if (!isEquipped(hero)) {
			return;
		}
		// Only moves that end hidden and within 6 cells are synced; moves into sight are left to
		// the normal view.
		if (Dungeon.level.heroFOV[toPos]) {
			return;
		}
		if (Dungeon.level.distance(hero.pos, toPos) > 6) {
			return;
		}
		ThermalImagingFX.syncMovedTarget(this, character);
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc");
	}
}
