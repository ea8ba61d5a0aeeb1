/*
 * An ice shield buff that keeps its own shield count rather than extending ShieldBuff.
 * absorbDamage takes damage out of the shield and detaches at zero. reflectChill turns damage into
 * Chill turns on a living attacker. affect creates the buff with a starting amount or adds to an
 * existing one. incShield, setShield and absorbDamage flag target.needsShieldUpdate, and the count
 * is saved under the key shield.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import Easing2.Interpolation;

public class FrostBarrier extends Buff {

	public int shield = 0;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	public int shielding() {
		return shield;
	}

	public void incShield(int amt) {
		shield += amt;
		if (target != null) target.needsShieldUpdate = true;
	}

	public void setShield(int amt) {
		shield = amt;
		if (target != null) target.needsShieldUpdate = true;
	}

	/**
	 * 吸收一次伤害，返回剩余伤害。
	 */
	public int absorbDamage(int dmg, Object source) {
		// Absorption can be partial. Shield 8 with dmg 5 leaves 3 and returns 0, while dmg 12
		// returns 4, empties the shield and detaches. A shield of 0 passes damage through
		// unchanged.
		if (dmg <= 0) return dmg;
		if (shield > 0) {
			int absorbed = Math.min(dmg, shield);
			shield -= absorbed;
			dmg -= absorbed;
			if (shield <= 0) detach();
			if (target != null) target.needsShieldUpdate = true;
		}
		return dmg;
	}

	/**
	 * 将 dmg 换算为寒冷回合数，对 source 施加 Chill 减速。
	 * 若 source 为 null 则不触发（无需反弹）。
	 */
	public void reflectChill(int dmg, Object source) {
		if (dmg <= 0) return;
		// 每 (层级 × 5) 点伤害 = 寒冷 1 回合
		int floor = Dungeon.level != null ? Math.max(1, (Dungeon.depth - 1) / 5 + 1) : 1;
		// Example at depth 7: the tier is (7-1)/5+1 = 2, so 10 damage buys one turn, and dmg 13
		// gives ceil(1.3) = 2 turns. Without a loaded level the tier is 1.
		int turns = (int)Math.ceil((float)dmg / (floor*5f));
		// Only a living Char source is chilled and shown three specks. Any other source, including
		// null, gets nothing.
		if (source instanceof Char && turns > 0) {
			Char attacker = (Char) source;
			if (attacker.isAlive()) {
				Buff.prolong(attacker, Chill.class, (float)turns);
				if (attacker.sprite != null) {
					attacker.sprite.emitter().burst(Speck.factory(2), 3);
				}
			}
		}
	}

	@Override
	public String desc() {
		// Uses the same tier as reflectChill, so the description shows the damage needed per chill
		// turn next to the current shield.
		int floor = Dungeon.level != null ? Math.max(1, (Dungeon.depth - 1) / 5 + 1) : 1;
		return Messages.get(this, "desc", shield, floor * 5);
	}

	@Override
	public int icon() {
		return 15;
	}

	@Override
	public void tintIcon(Image icon) {
		icon.texture("fpd/png/newbuffs.png");
		Interpolation.applyFrame(14, NewBuffsSpriteSheet.getFilm(), icon);
		// Small buff-bar icons are scaled to 0.4375, and large ones are reset to 1.
		if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
			icon.scale.set(0.4375f);
		} else {
			icon.scale.set(1.0f);
		}
	}

	@Override
	public String iconTextDisplay() {
		// An empty shield shows no number on the icon.
		return shield > 0 ? String.valueOf(shield) : "";
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	private static final String SHIELD = "shield";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(SHIELD, shield);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		shield = bundle.getInt(SHIELD);
	}

	/**
	 * 静态工厂：对 ch 施加或刷新 FrostBarrier，冰盾量累加。
	 */
	public static FrostBarrier affect(Char ch, int amount) {
		// A new buff starts at exactly amount, while an existing one adds amount, so two calls
		// with 5 leave 10.
		FrostBarrier b = ch.buff(FrostBarrier.class);
		if (b == null) {
			b = Buff.affect(ch, FrostBarrier.class);
			b.setShield(amount);
		} else {
			b.incShield(amount);
		}
		return b;
	}
}
