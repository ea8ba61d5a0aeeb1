/*
 * Applies a parasite that damages its host once per tick, branching on whether the host is the
 * hero or another character. Before any damage, act detaches the buff if the host has died or
 * carries a fire buff; attachTo uses the same fire check to refuse attachment. For non-heroes,
 * each tick also scales the host's defense multiplier by 0.7, and the running product is kept so
 * detach can undo every reduction with one division. For the hero, fractional damage is stored
 * until it reaches a whole point. Both values persist through the bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.DandelionFluffGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FireImbue;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ex.RunawayCombustion;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import Easing2.Interpolation;

/**
 * 寄生 (Parasite)
 *
 * 机制:
 * - 敌人: 每回合按当前生命值 (0.15 倍) 造成伤害，并使其防御倍率乘以 0.7，脱离时恢复。
 * - 玩家: 每回合累积 1% 最大生命值的伤害，累积满 1 点时结算。
 * - 蒲公英协同: 处于蒲公英绒毛气体中时，玩家每回合累积的伤害翻倍。
 *
 * 限制:
 * - 身上存在 Burning/RunawayCombustion/FireImbue 时无法附着。
 * - 附着后若出现上述效果，会在下一回合被烧掉。
 */
public class Parasite extends Buff {

	/**
	 * Product of every 0.7 applied so far: 0.7, 0.49, 0.343 after one, two and three mob ticks. It
	 * stays 1 on the hero, and detach divides the host's multiplier by it.
	 */
	public float currentDefenseFactor;

	// Accumulates fractional damage per turn for the player so that
	// sub-1 amounts are not lost; it is dealt in whole-number chunks.
	public float accumulatedHeroDmg;

	{
		type = buffType.NEGATIVE;
		announced = true;
		currentDefenseFactor = 1f;
		accumulatedHeroDmg = 0f;
	}

	/**
	 * Returns false for null, so callers need no null check of their own.
	 */
	public static boolean hasFireBuff(Char ch) {
		if (ch == null) return false;
		return ch.buff(Burning.class) != null ||
			   ch.buff(RunawayCombustion.class) != null ||
			   ch.buff(FireImbue.class) != null;
	}

	/**
	 * Order matters here: the alive check comes first so a dead host is never damaged, and the
	 * fire check comes second so a burning host takes no further damage that tick.
	 */
	@Override
	public boolean act() {
		if (target == null || !target.isAlive()) {
			detach();
			return true;
		}

		if (hasFireBuff(target)) {
			if (target.sprite != null && target.sprite.visible) {
				Splash.at(target.sprite.center(), -1.5707963f, 0.52359873f, 0xFFFF4400, 6);
				if (target instanceof Hero) {
					GLog.w(Messages.get(this, "burned_off"));
				}
			}
			detach();
			return true;
		}

		if (target instanceof Hero) {
			float dungeonMultiplier = 1f;
			// The level and blob map are null-checked because act can run while no level is
			// loaded. The gas counts only if it is present on the host's own cell.
			if (Dungeon.level != null && Dungeon.level.blobs != null) {
				Blob fluff = Dungeon.level.blobs.get(DandelionFluffGas.class);
				if (fluff != null && fluff.volume > 0 && fluff.cur[target.pos] > 0) {
					dungeonMultiplier = 2f;
				}
			}

			// Example with HT 50 and no gas: 0.5 per tick, so ticks alternate between no damage
			// and 1 damage, with a remainder of 0. With HT 250: 2.5, then 2 is dealt and 0.5 kept;
			// next tick 3.0, so 3 is dealt and 0 is kept.
			float dmgRaw = target.HT * 0.01f * dungeonMultiplier;
			accumulatedHeroDmg += dmgRaw;
			if (accumulatedHeroDmg >= 1f) {
				int dmgInt = (int) accumulatedHeroDmg;
				accumulatedHeroDmg -= dmgInt;

				target.damage(dmgInt, this);

				if (target.sprite != null && target.sprite.visible) {
					// The particle count uses integer division and is clamped to 1..10. For
					// example, 1 damage against HT 50 computes 0 and is raised to 1.
					Splash.at(target.sprite.center(), -1.5707963f, 0.52359873f,
							  0xFF882222, Math.min(10, Math.max(1, dmgInt * 10 / Math.max(1, target.HT))));
				}
			}
			spend(TICK);
		} else {
			// Damage is recomputed each tick from current HP, not max HP, through
			// Interpolation.scaledAtLeast with factor 0.15 and floor argument 1.
			int dmg = Interpolation.scaledAtLeast(target.HP, 0.15f, 1);
			target.damage(dmg, this);

			if (target.sprite != null && target.sprite.visible) {
				Splash.at(target.sprite.center(), -1.5707963f, 0.52359873f, 0xFF882222, Math.min(10, Math.max(1, dmg * 10 / Math.max(1, target.HT))));
			}

			// The reduction compounds with no lower bound: after five ticks the factor is 0.7^5,
			// about 0.168.
			float defenseMul = 0.7f;
			target.multiplyDefenseMultiplier(defenseMul);
			currentDefenseFactor *= defenseMul;

			spend(TICK);
		}
		
		return true;
	}

	@Override
	public boolean attachTo(Char target) {
		if (hasFireBuff(target)) return false;
		return super.attachTo(target);
	}

	/**
	 * The restore runs only for living non-heroes, and the > 0 guard avoids division by zero.
	 * Example: a multiplier of 1.0 becomes 0.343 after three ticks, and 0.343 / 0.343 restores
	 * 1.0. Changes other sources made in the meantime are kept proportionally.
	 */
	@Override
	public void detach() {
		super.detach();
		
		if (target != null && target.isAlive() && currentDefenseFactor > 0) {
			if (!(target instanceof Hero)) {
				float current = target.getDefenseMultiplier();
				target.setDefenseMultiplier(current / currentDefenseFactor);
			}
		}
	}

	@Override
	public int icon() {
		return 54;
	}

	@Override
	public float iconFadePercent() {
		// Parasite has no finite duration, so the icon stays at full opacity.
		return 0;
	}

	/**
	 * The hero always shows "1%", even while gas doubles the rate. For a mob, a factor of 0.49
	 * displays "51%", and nothing is shown before the first tick.
	 */
	@Override
	public String iconTextDisplay() {
		if (target instanceof Hero) {
			return "1%";
		}
		// Mob branch: show live accumulated defense penalty.
		int pct = Math.round((1f - currentDefenseFactor) * 100);
		return pct > 0 ? pct + "%" : "";
	}

	@Override
	public void tintIcon(Image icon) {
		icon.texture("fpd/png/newbuffs.png");
		Interpolation.applyFrame(0, NewBuffsSpriteSheet.getFilm(), icon);
		// Only small BuffIcon instances are scaled down; other images keep their natural size.
		if (icon instanceof com.obletra.shatteredpixeldungeon.ui.BuffIcon
			&& !((com.obletra.shatteredpixeldungeon.ui.BuffIcon) icon).isLarge()) {
			icon.scale.set(0.4375f); // 14/32
		} else {
			icon.scale.set(1f);
		}
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	/**
	 * The turn count ignores gas doubling and any damage already stored. Example: HT 30 gives 0.3
	 * per turn and ceil(3.33) = 4 turns. An HT of 0 or less falls back to 100.
	 */
	@Override
	public String desc() {
		if (target instanceof Hero) {
			// Shows the max HP and how many turns until the accumulator
			// deals the first point of damage.
			float perTurn = target.HT * 0.01f;
			int ticksUntilFirstHit = perTurn > 0 ? (int) Math.ceil(1f / perTurn) : 100;
			return Messages.get(this, "desc_hero",
					target.HT,
					ticksUntilFirstHit);
		}
		int dmg = (target != null) ? Interpolation.scaledAtLeast(target.HP, 0.15f, 1) : 0;
		int currentEff = Math.round((1f - currentDefenseFactor) * 100);
		return Messages.get(this, "desc_mob", dmg, currentEff);
	}

	private static final String DEF_FACTOR = "def_factor";
	private static final String HERO_DMG   = "hero_dmg";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(DEF_FACTOR, currentDefenseFactor);
		bundle.put(HERO_DMG,   accumulatedHeroDmg);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		currentDefenseFactor = bundle.getFloat(DEF_FACTOR);
		accumulatedHeroDmg   = bundle.getFloat(HERO_DMG);
	}
}
