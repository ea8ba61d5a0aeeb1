/*
 * When a kill is credited to a hero wand, adds one charge to each other wand in the hero's
 * belongings that is below its maximum. This includes a wand held in a MagesStaff.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

public class EnergySiphonTrait extends Trait implements CombatHook {
	
	@Override
	public int icon() { return 31; }

	@Override
	public void onEnemyKilled(Hero hero, Char victim, Object cause, GameHooks.KillSource source) {
		if (!isActive() || hero == null || hero.belongings == null) return;
		if (source != GameHooks.KillSource.HERO_WAND) return;

		boolean any = false;
		for (Item i : hero.belongings) {
			Wand w = null;
			if (i instanceof Wand) w = (Wand) i;
			else if (i instanceof MagesStaff) w = ((MagesStaff) i).wand();
			if (w == null) continue;
			// Skips only the Wand object equal to cause, so the wand that made the kill gets no
			// charge from it.
			if (w == cause) continue;

			if (w.curCharges < w.maxCharges) {
				w.curCharges++;
				any = true;
			}
		}
		if (any) {
			// The status text and pop need a sprite. The sound and quickslot refresh run whenever
			// at least one wand gained a charge.
			if (hero.sprite != null) {
				hero.sprite.showStatus(CharSprite.POSITIVE, Messages.get(this, "charge_status"));
				pop(hero);
			}
			com.watabou.noosa.audio.Sample.INSTANCE.play(Assets.Sounds.CHARGEUP);
			Item.updateQuickslot();
		}
	}
}
