/*
 * When used, plays an alert sound and shows a speck effect at the hero's cell. It then beckons
 * each enemy mob within distance 10 to the hero's position. The logged message depends on whether
 * any mob was beckoned, and the use costs the hero one time unit.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

public class PlainWhistle extends Relic {
	{
		image = 12;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void use(Hero hero) {
		if (!canUse(hero)) {
			return;
		}

		Sample.INSTANCE.play("sounds/alert.mp3");
		// The emitter is started only when the hero has a sprite, though it is placed by hero.pos.
		if (hero.sprite != null) {
			CellEmitter.center(hero.pos).start(Speck.factory(5), 0.3f, 3);
		}

		int beckoned = 0;
		// Looping over an array copy keeps iteration unaffected if the mob list changes during
		// beckon calls.
		for (Mob mob : Dungeon.level.mobs.toArray(new Mob[0])) {
			if (mob.alignment == Char.Alignment.ENEMY
					&& Dungeon.level.distance(hero.pos, mob.pos) <= 10) {
				mob.beckon(hero.pos);
				beckoned++;
			}
		}

		GLog.w(Messages.get(this, beckoned > 0 ? "blown_heard" : "blown"));
		hero.spendAndNext(1f);
	}

	@Override
	public String useName() {
		return Messages.get(this, "blow");
	}
}
