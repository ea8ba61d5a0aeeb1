/*
 * When obtained, picks up to three distinct potion classes at random from Potion.getUnknown, and
 * for each one identifies a new instance and gives it to the hero, dropping it at the hero's cell
 * if collect fails. keepAfterObtain returns false.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

public class TestTubeRack extends Relic {

	{
		image = 10;
	}

	@Override
	public boolean keepAfterObtain() { return false; }


	@Override
	public void onObtain(Hero hero) {
		// Copied so that removing picks leaves the list Potion returns unchanged.
		ArrayList<Class<? extends Potion>> vessels =
				new ArrayList<>(Potion.getUnknown());
		if (vessels.isEmpty()) {
			GLog.i(Messages.get(this, "nothing"));
			return;
		}
		// Only potions actually created count towards the three given.
		int i = 0;
		while (i < 3 && !vessels.isEmpty()) {
			// Removing each pick keeps the potions distinct and ends the loop once classes run
			// out, so fewer than three may be given.
			Class<? extends Potion> cls =
					vessels.remove(Random.Int(vessels.size()));
			Potion vessel = Reflection.newInstance(cls);
			if (vessel == null) continue;
			vessel.identify();
			if (!vessel.collect()) {
				Heap heap = Dungeon.level.drop(vessel, hero.pos);
				if (heap != null) {
					ItemSprite sprite = heap.sprite;
					if (sprite != null) sprite.drop();
				}
			}
			GLog.p(Messages.get(this, "gave", vessel.name()));
			i++;
		}
		GLog.i(Messages.get(this, "vanish"));
	}
}
