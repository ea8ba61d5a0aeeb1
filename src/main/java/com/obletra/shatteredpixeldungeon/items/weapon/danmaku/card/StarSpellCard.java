/*
 * The basic star bullet has range 3 and deals 1 to 6+level damage. Its crit chance grows with
 * level and doubles damage, and from level 1 up it may fire extra shots. prepareLaunch rolls a
 * random temporary element, which colours the projectile and is reported as the element when none
 * is infused. rollDamage records whether the roll crit so that onHit can show it. When the card
 * has both an infused and a temporary element, each hit adds a half-damage hit in the temporary
 * element.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Random;

public class StarSpellCard extends SpellCard {

	{
		image = 0;
	}

	/**
	 * transient, so it is not saved; it stays null until the first prepareLaunch.
	 */
	public transient ElementalInfusionStone.ElementType tempElement = null;
	/**
	 * Written by rollDamage and read by the next onHit, so for a given shot the roll must come
	 * before the hit.
	 */
	private transient boolean lastRollCrit = false;

	@Override
	public int range() {
		return 3;
	}

	@Override
	public String getElement() {
		// An infused element always wins; the temporary one is used only when none is infused.
		if (element == null && tempElement != null) {
			return tempElement.elementStr;
		}
		return super.getElement();
	}

	@Override
	public void prepareLaunch() {
		rollTempElement();
	}

	@Override
	public void onHit(Char shooter, Char target, int damage) {
		if (lastRollCrit) {
			target.sprite.showStatus(0x00FF00, Messages.get(StarSpellCard.class, "crit"));
		}
		// 已注入元素且有临时元素时，以临时元素追加一半伤害并提示
		if (element != null && tempElement != null) {
			// The extra hit is half the damage rounded down, with a floor of 1: damage 7 adds 3,
			// and damage 1 adds 1.
			target.damage(Math.max(1, damage / 2), new Elements() {
				@Override
				public String getElement() {
					return tempElement.elementStr;
				}
			});
			target.sprite.showStatus(0xFF0000, Messages.get(StarSpellCard.class, "convert"));
		}
	}

	@Override
	public int rollShotCount() {
		float roll = Random.Float();
		int lv = level();
		// One roll decides the count. Level 0 or below: always 1. Level 1: 10% for 2. Level 2: 5%
		// for 3 and 15% for 2. Level 3 and up: 11% for 3 and 22% for 2.
		if (lv <= 0) return 1;
		else if (lv == 1) return roll < 0.10f ? 2 : 1;
		else if (lv == 2) {
			if (roll < 0.05f) return 3;
			else if (roll < 0.20f) return 2;
			return 1;
		} else {
			if (roll < 0.11f) return 3;
			else if (roll < 0.33f) return 2;
			return 1;
		}
	}

	public void rollTempElement() {
		ElementalInfusionStone.ElementType[] types = ElementalInfusionStone.ElementType.values();
		// Picks uniformly from every element type.
		tempElement = types[Random.Int(types.length)];
	}

	@Override
	public int maxDamage() {
		// minDamage is inherited as 1, so level 2 rolls 1 to 8.
		return 6 + level();
	}



	@Override
	public SpellAction getAction() {
		return new SpellAction() {
			@Override
			public void execute(CastContext ctx) {
				// 弹幕模块：增加施法延迟
				ctx.totalDelay += 0.25f;
			}
		};
	}

	@Override
	public int rollDamage() {
		int dmg = Random.IntRange(minDamage(), maxDamage());
		lastRollCrit = false;
		// The chance is 30% at level 0 and rises 10 points per level, so level 2 has a 50% chance.
		float critChance = 0.30f + 0.10f * level();
		if (Random.Float() < critChance) {
			// Doubles the rolled value, so a top level 0 roll of 6 becomes 12.
			dmg *= 2;
			lastRollCrit = true;
		}
		return dmg;
	}

	@Override
	public DanmakuShotStyle shotStyle() {
		return DanmakuShotStyle.STAR;
	}

	@Override
	public String desc() {
		float critChance = 0.30f + 0.10f * level();
		int critPercent = (int) (critChance * 100);
		String shots;
		// Level is capped at 3, so every higher level shares the shots_3 text, as it shares level
		// 3's odds in rollShotCount.
		int lv = Math.min(level(), 3);
		shots = Messages.get(this, "shots_" + lv);
		return danmakuDesc("0.25", 3, txt("effect", critPercent, shots));
	}

	@Override
	public void styleProjectile(DanmakuProjectile projectile) {
		if (tempElement != null) {
			projectile.elementColor = tempElement.color;
		}
		projectile.emitStars = true;
		// Clears the trail that the base style would set and emits stars instead.
		projectile.trail = false;
	}
}
