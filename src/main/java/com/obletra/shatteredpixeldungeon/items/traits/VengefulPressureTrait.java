/*
 * Builds up pressure stacks when the hero is hurt by an adjacent attacker, then spends them all on
 * the hero's next weapon hit. modifyHPDamage adds stacks through a buff on the hero without
 * changing the damage taken. onWeaponHit reads that buff to boost damage and roll a crit, then
 * removes it.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public class VengefulPressureTrait extends Trait implements CombatHook {

	private static final float DAMAGE_PER_STACK = 0.1f;
	private static final float CRIT_CHANCE_PER_STACK = 0.06f;

	@Override
	public int onWeaponHit(Hero hero,
	                       Weapon weapon,
	                       Char enemy,
	                       int damage,
	                       boolean lethal) {
		if (!isActive() || hero == null || enemy == null) return damage;

		VengefulPressureBuff pressure = hero.buff(VengefulPressureBuff.class);
		if (pressure == null) return damage;

		// With 4 stacks, a 20-damage hit becomes round(20 × 1.4) = 28, and a successful 24% crit
		// roll raises it to 42.
		damage = Math.round(damage * (1f + DAMAGE_PER_STACK * pressure.stacks));
		if (Random.Float() < CRIT_CHANCE_PER_STACK * pressure.stacks) {
			damage = Math.round(damage * 1.5f);
			if (hero.sprite != null) pop(hero);
			Sample.INSTANCE.play("sounds/hit_strong.mp3");
			GameHooks.triggerHeroCrit(hero, enemy);
		}

		// The buff is removed after every boosted hit, crit or not, so the stacks must be rebuilt.
		pressure.detach();
		return damage;
	}

	@Override
	public int modifyHPDamage(Char ch, Object src, int amt) {
		// Only positive damage to the hero counts, and only from a Char standing next to it; the
		// damage itself passes through unchanged.
		if (!isActive() || amt <= 0 || ch != Dungeon.hero || Dungeon.hero == null) return amt;
		if (!(src instanceof Char) || Dungeon.level == null) return amt;
		if (!Dungeon.level.adjacent(ch.pos, ((Char) src).pos)) return amt;

		VengefulPressureBuff pressure = ch.buff(VengefulPressureBuff.class);
		// A new buff starts at one stack, and each further qualifying hit adds one, up to a cap of
		// four.
		if (pressure == null) {
			new VengefulPressureBuff().attachTo(ch);
		} else if (pressure.stacks < 4) {
			pressure.stacks++;
		}

		if (ch.sprite != null) popThrottled(Dungeon.hero);
		return amt;
	}

	@Override
	public int icon() {
		return 35;
	}

	public static class VengefulPressureBuff extends Buff {

		public int stacks = 1;

		@Override
		public int icon() {
			return 18;
		}

		@Override
		public void tintIcon(Image icon) {
			NewBuffsSpriteSheet.applyIcon(icon, 46);
		}

		@Override
		public String desc() {
			// The percentages shown are stacks times 10 and stacks times 6, matching the damage
			// and crit constants.
			return Messages.get(this, "desc", stacks, stacks * 10, stacks * 6);
		}

		private static final String STACKS = "stacks";

		@Override
		public void storeInBundle(Bundle bundle) {
			super.storeInBundle(bundle);
			bundle.put(STACKS, stacks);
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			super.restoreFromBundle(bundle);
			// Reads back the count written by storeInBundle.
			stacks = bundle.getInt(STACKS);
		}
	}
}
