/*
 * An active relic with 9 charges. Each use spends one charge, plays a sound, applies MindVision
 * for 5.0 and refreshes the hero's view and the fog so the result shows at once. Each use also
 * costs the hero one time unit. On the use that spends the last charge, the relic puts a
 * PlainWhistle in its place in the hero's relic list.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.MindVision;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

public class HunterWhistle extends Relic {
	{
		image = 3;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public int maxCharges() {
		return 9;
	}

	@Override
	public void use(Hero hero) {
		if (!canUse(hero)) {
			return;
		}

		// canUse has already required charges above 0, so this never takes charges below zero.
		charges--;
		Sample.INSTANCE.play("sounds/alert.mp3", 0.6f, 1.5f);
		if (hero.sprite != null) {
			hero.sprite.centerEmitter().start(Speck.factory(9), 0.3f, 3);
		}
		Buff.affect(hero, MindVision.class, 5.0f);
		Dungeon.observe();
		GameScene.updateFog();
		GLog.i(Messages.get(this, "blown"));

		// The swap happens before spendAndNext, so the turn ends with the PlainWhistle already in
		// this relic's slot.
		if (charges <= 0) {
			replaceWith(hero, new PlainWhistle());
			GLog.w(Messages.get(this, "worn_out"));
		}

		hero.spendAndNext(1f);
	}

	@Override
	public String useName() {
		return Messages.get(this, "blow");
	}
}
