/*
 * Builds the combat rows of the hero stat summary: accuracy, attack speed, damage range, defense
 * range and evasion, each returned as a StatEntry holding a shown value, a base text and a list of
 * per-source terms. Each builder starts from a base value, applies modifiers in a fixed order, and
 * after each step records the change in the rounded value in a TermAccumulator. Rounding drift
 * therefore lands on the step that caused it instead of piling up. Accuracy and evasion feed
 * HeroStatPipeline steps into the shared Bless/Hex/Daze helper, and damage runs the pipeline's
 * attack damage modifiers last. The builders keep no state and can be called in any order.
 */
package com.obletra.shatteredpixeldungeon.windows.stats;

import com.obletra.shatteredpixeldungeon.actors.buffs.Adrenaline;
import com.obletra.shatteredpixeldungeon.actors.buffs.ArtifactRecharge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barkskin;
import com.obletra.shatteredpixeldungeon.actors.buffs.Berserk;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bless;
import com.obletra.shatteredpixeldungeon.actors.buffs.Combo;
import com.obletra.shatteredpixeldungeon.actors.buffs.Daze;
import com.obletra.shatteredpixeldungeon.actors.buffs.Fury;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hex;
import com.obletra.shatteredpixeldungeon.actors.buffs.HoldFast;
import com.obletra.shatteredpixeldungeon.actors.buffs.MonkEnergy;
import com.obletra.shatteredpixeldungeon.actors.buffs.PhysicalEmpower;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.actors.buffs.Weakness;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.warrior.Endure;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.TimeErosion;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.ArmorBite;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;
import com.obletra.shatteredpixeldungeon.items.relics.Spool;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfForce;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfFuror;
import com.obletra.shatteredpixeldungeon.items.traits.FogStalkerTrait;
import com.obletra.shatteredpixeldungeon.items.traits.InstantSpellbladeTrait;
import com.obletra.shatteredpixeldungeon.items.traits.VengefulPressureTrait;
import com.obletra.shatteredpixeldungeon.items.trinkets.FerretTuft;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.RoundShield;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Scimitar;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.stats.HeroStatPipeline;
import com.obletra.shatteredpixeldungeon.mechanics.stats.HeroStatPipeline.AccuracyEvalResult;
import com.obletra.shatteredpixeldungeon.mechanics.stats.HeroStatPipeline.StatEvalResult;
import com.obletra.shatteredpixeldungeon.mechanics.stats.HeroStatPipeline.StatStep;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary.SourceRef;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary.SourceTerm;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary.StatEntry;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary.TermAccumulator;

import java.util.List;

import static com.obletra.shatteredpixeldungeon.windows.stats.StatCollectorSupport.applyRingMultiplierPct;
import static com.obletra.shatteredpixeldungeon.windows.stats.StatCollectorSupport.findEquippedRing;
import static com.obletra.shatteredpixeldungeon.windows.stats.StatCollectorSupport.findRelic;
import static com.obletra.shatteredpixeldungeon.windows.stats.StatCollectorSupport.findTrait;
import static com.obletra.shatteredpixeldungeon.windows.stats.StatCollectorSupport.rangeText;
import static com.obletra.shatteredpixeldungeon.windows.stats.StatCollectorSupport.stepToSourceRef;

public final class CombatStatCollectors {

	/**
	 * Private constructor, so the class is used only through its static builders.
	 */
	private CombatStatCollectors() {
	}

	/**
	 * Applies Bless (x1.25), Hex (x0.8) and Daze (x0.5) in that order to the unrounded value and
	 * returns the last rounded result. The float is carried unrounded between steps, and each term
	 * is the new rounded value minus the previous one. For example, starting at 10.0: Bless gives
	 * 12.5, which rounds to 13 (+3); Hex gives 10.0 (-3); Daze gives 5 (-5); the method returns 5.
	 * Callers must pass currentRounded equal to Math.round(current), so the first term measures
	 * only that buff.
	 */
	private static int applyBlessHexDaze(Hero hero, float current, int currentRounded, TermAccumulator acc) {
		{
			Bless bless = hero.buff(Bless.class);
			if (bless != null) {
				current *= 1.25f;
				int rounded = Math.round(current);
				acc.addInt(SourceRef.buff(bless), rounded - currentRounded);
				currentRounded = rounded;
			}
		}
		{
			Hex hex = hero.buff(Hex.class);
			if (hex != null) {
				current *= 0.8f;
				int rounded = Math.round(current);
				acc.addInt(SourceRef.buff(hex), rounded - currentRounded);
				currentRounded = rounded;
			}
		}
		{
			Daze daze = hero.buff(Daze.class);
			if (daze != null) {
				// Daze is the last step, so the float is not updated here; only the rounded result
				// matters afterwards.
				int rounded = Math.round(current * 0.5f);
				acc.addInt(SourceRef.buff(daze), rounded - currentRounded);
				currentRounded = rounded;
			}
		}
		return currentRounded;
	}

	public static StatEntry buildAccuracy(Hero hero) {
		TermAccumulator acc = new TermAccumulator();
		// The pipeline supplies the base value, the ordered modifier steps, the final value and a
		// flag for guaranteed hits.
		AccuracyEvalResult result = HeroStatPipeline.evaluateAccuracy(hero);
		StatEvalResult eval = result.eval;

		// Each step's term is its rounded afterValue minus the previous rounded value. With base
		// 10, a step to 11.4 gives +1 and a following step to 12.6 gives +2.
		int current = Math.round(eval.baseValue);
		for (StatStep step : eval.steps) {
			int rounded = Math.round(step.afterValue);
			acc.addInt(stepToSourceRef(step), rounded - current);
			current = rounded;
		}

		// Negative values are clamped before the buff multipliers, so Bless, Hex and Daze always
		// work on a value of zero or more.
		float floatCurrent = Math.max(0f, eval.finalValue);
		int currentRounded = Math.round(floatCurrent);
		current = applyBlessHexDaze(hero, floatCurrent, currentRounded, acc);
		current = Math.max(0, current);

		// A guaranteed hit shows an infinity sign and a note, while the base text still shows the
		// rounded pipeline base.
		return new StatEntry(Messages.get(HeroStatSummary.class, "stat_accuracy"),
				result.infinite ? "\u221e" : Integer.toString(current),
				Integer.toString(Math.round(eval.baseValue)),
				acc.buildIntTerms(""),
				result.infinite ? Messages.get(CombatStatCollectors.class, "guaranteed_hit") : null, false);
	}

	/**
	 * Shows attack speed as a percentage of normal, where speed is the reciprocal of attack delay.
	 * currentVal holds the float multiplier and current holds the rounded percent from which the
	 * next term is measured.
	 */
	public static StatEntry buildAttackSpeed(Hero hero) {
		TermAccumulator acc = new TermAccumulator();
		int current = 100;
		float currentVal = 1f;

		KindOfWeapon weapon = hero.belongings != null ? hero.belongings.attackingWeapon() : null;

		// Takes the armed path only when belongings exist and the hero is not fighting unarmed;
		// otherwise speed starts from the unarmed 1x.
		if (hero.belongings != null && !RingOfForce.fightingUnarmed(hero)) {
			if (weapon instanceof Weapon) {
				Weapon weap = (Weapon) weapon;
				float base = weap.weaponBaseDelay(hero);
				// Skips delays of about 1 so that no zero term is recorded, and skips delays of
				// zero or less, which would divide by zero or flip the sign. A base delay of 0.8
				// gives 1.25, shown as 125% (+25).
				if (base > 0f && Math.abs(base - 1f) > 0.001f) {
					float delta = 1f / base;
					int next = Math.round(delta * 100f);
					acc.addInt(SourceRef.item(weap), next - current);
					currentVal = delta;
					current = next;
				}

				currentVal = applyRingMultiplierPct(
						hero,
						RingOfFuror.class,
						RingOfFuror.Furor.class,
						1.09051,
						currentVal,
						current,
						acc
				);
				// Brings the integer percent back in line with the multiplier the ring helper
				// returned, so the next term measures from it.
				current = Math.round(currentVal * 100f);

				Scimitar.SwordDance dance = hero.buff(Scimitar.SwordDance.class);
				if (dance != null) {
					float superFuror = RingOfFuror.attackSpeedMultiplier(hero);
					// Sword Dance scales speed by (0.6 + F) / F, where F is the Furor attack speed
					// multiplier, and the 0.01 floor prevents division by zero. With F = 1, 100%
					// becomes 160% (+60).
					currentVal *= (0.6f + superFuror) / Math.max(0.01f, superFuror);
					int next = Math.round(currentVal * 100f);
					acc.addInt(SourceRef.buff(dance), next - current);
					current = next;
				}
			} else if (weapon != null) {
				// Attacking items that are not Weapon subclasses report their own delayFactor,
				// which is turned into speed the same way.
				float delay = weapon.delayFactor(hero);
				if (delay > 0f && Math.abs(delay - 1f) > 0.001f) {
					float delta = 1f / delay;
					int next = Math.round(delta * 100f);
					acc.addInt(SourceRef.item(weapon), next - current);
					currentVal = delta;
					current = next;
				}
			}
		} else {
			// Unarmed speed starts at 1x and 100%. The equipped weapon's augment affects it only
			// when unarmedGetsWeaponAugment allows it. An augment delay of 0.8 would give 125% and
			// a +25 term measured from 100.
			float customValue = 1f;
			int customPct = 100;
			if (RingOfForce.unarmedGetsWeaponAugment(hero)
					&& hero.belongings != null
					&& hero.belongings.weapon instanceof Weapon) {
				Weapon aug = (Weapon) hero.belongings.weapon;
				float augDelay = aug.augment.delayFactor(1f);
				if (augDelay != 1f) {
					customValue = 1f / augDelay;
					customPct = Math.round(customValue * 100f);
					acc.addInt(SourceRef.item(aug), customPct - 100);
				}
			}

			currentVal = applyRingMultiplierPct(
					hero,
					RingOfFuror.class,
					RingOfFuror.Furor.class,
					1.09051,
					customValue,
					customPct,
					acc
			);
			current = Math.round(currentVal * 100f);

			Scimitar.SwordDance dance = hero.buff(Scimitar.SwordDance.class);
			if (dance != null) {
				float superFuror = RingOfFuror.attackSpeedMultiplier(hero);
				currentVal *= (0.6f + superFuror) / Math.max(0.01f, superFuror);
				int next = Math.round(currentVal * 100f);
				acc.addInt(SourceRef.buff(dance), next - current);
				current = next;
			}
		}

		Adrenaline adrenaline = hero.buff(Adrenaline.class);
		if (adrenaline != null) {
			currentVal *= 1.5f;
			int next = Math.round(currentVal * 100f);
			acc.addInt(SourceRef.buff(adrenaline), next - current);
			current = next;
		}

		InstantSpellbladeTrait.InstantSpellbladeBuff spellbladeBuff = hero.buff(InstantSpellbladeTrait.InstantSpellbladeBuff.class);
		// An armed Spellblade buff doubles speed unless the attacking weapon is a missile weapon.
		if (spellbladeBuff != null && spellbladeBuff.armed) {
			if (!(weapon instanceof MissileWeapon)) {
				currentVal *= 2f;
				int next = Math.round(currentVal * 100f);
				acc.addInt(SourceRef.buff(spellbladeBuff), next - current);
				current = next;
			}
		}

		// The action time scale is applied last, and the result is floored at 1% so the row never
		// shows zero or a negative speed.
		current = VitalAndUtilityStatCollectors.applyActionTimeScalePct(hero, currentVal, current, acc);
		current = Math.max(1, current);

		return new StatEntry(
				Messages.get(HeroStatSummary.class, "stat_atk_spd"),
				current + "%",
				"100%",
				acc.buildIntTerms("%"),
				null,
				false
		);
	}

	/**
	 * Builds the shown min-max damage. The base comes from the attacking weapon, from unarmed Ring
	 * of Force damage, or from bare fists. Flat bonuses are added next, then the multiplicative
	 * buffs in a fixed order, and the pipeline's modifiers last.
	 */
	public static StatEntry buildDamage(Hero hero) {
		TermAccumulator acc = new TermAccumulator();

		KindOfWeapon weapon = hero.belongings != null ? hero.belongings.attackingWeapon() : null;
		// A hero without belongings counts as unarmed.
		boolean unarmed = hero.belongings == null || RingOfForce.fightingUnarmed(hero);
		String baseOverride = null;
		int min;
		int max;

		if (!unarmed && weapon != null) {
			min = weapon.min();
			max = weapon.max();
			acc.addRange(SourceRef.item(weapon), min, max, true);

			// The armed strength bonus is flat and is added equally to both ends of the range.
			int strBonus = RingOfForce.armedDamageBonus(hero);
			if (strBonus != 0) {
				RingOfForce ring = findEquippedRing(hero, RingOfForce.class);
				// If no equipped Ring of Force is found, the term is labelled with the ring's name
				// and a backpack icon.
				SourceRef ref = ring != null ? SourceRef.item(ring) : SourceRef.text(Messages.get(RingOfForce.class, "name"), Icons.BACKPACK);
				min += strBonus;
				max += strBonus;
				acc.addRange(ref, strBonus, strBonus, false);
			}
		} else if (Ring.getBuffedBonus(hero, RingOfForce.Force.class) > 0) {
			min = RingOfForce.minDamage(hero);
			max = RingOfForce.maxDamage(hero);
			// When allowed, the equipped weapon's augment scales the unarmed ring damage before it
			// is recorded as the base range.
			if (RingOfForce.unarmedGetsWeaponAugment(hero) && weapon instanceof Weapon) {
				Weapon aug = (Weapon) weapon;
				min = aug.augment.damageFactor(min);
				max = aug.augment.damageFactor(max);
			}
			RingOfForce ring = findEquippedRing(hero, RingOfForce.class);
			SourceRef ref = ring != null ? SourceRef.item(ring) : SourceRef.text(Messages.get(RingOfForce.class, "name"), Icons.BACKPACK);
			acc.addRange(ref, min, max, true);
		} else {
			// With no weapon and no Force bonus, fists deal 1 to STR-8, never below 1: STR 10
			// gives 1-2 and STR 8 gives 1-1. This is shown as base text rather than as a term.
			baseOverride = rangeText(1, Math.max(hero.STR() - 8, 1));
			min = 1;
			max = Math.max(hero.STR() - 8, 1);
		}

		PhysicalEmpower empower = hero.buff(PhysicalEmpower.class);
		if (empower != null && empower.dmgBoost != 0) {
			min += empower.dmgBoost;
			max += empower.dmgBoost;
			acc.addRange(SourceRef.buff(empower), empower.dmgBoost, empower.dmgBoost, false);
		}

		if (hero.heroClass != HeroClass.DUELIST && hero.hasTalent(Talent.WEAPON_RECHARGING)
				&& (hero.buff(Recharging.class) != null || hero.buff(ArtifactRecharge.class) != null)) {
			// Non-Duelists with the talent and an active recharge buff get 1.025 + 0.025 per
			// talent point. With 2 points the factor is 1.075, and 10-20 becomes 11-22 (+1/+2,
			// since 21.5 rounds up).
			float speedMultiplier = hero.pointsInTalent(Talent.WEAPON_RECHARGING) * 0.025f + 1.025f;
			int nextMin = Math.round(min * speedMultiplier);
			int nextMax = Math.round(max * speedMultiplier);
			acc.addRange(SourceRef.talent(Talent.WEAPON_RECHARGING), nextMin - min, nextMax - max, false);
			min = nextMin;
			max = nextMax;
		}

		{
			Berserk berserk = hero.buff(Berserk.class);
			if (berserk != null) {
				int nextMin = Math.round(berserk.damageFactor(min));
				int nextMax = Math.round(berserk.damageFactor(max));
				// Berserk and Endure add a term only if rounding actually changes an end. Fury,
				// Weakness and the others always record one, even if it is zero.
				if (nextMin != min || nextMax != max) {
					acc.addRange(SourceRef.buff(berserk), nextMin - min, nextMax - max, false);
					min = nextMin;
					max = nextMax;
				}
			}
		}
		{
			Fury fury = hero.buff(Fury.class);
			if (fury != null) {
				int nextMin = Math.round(min * 1.5f);
				int nextMax = Math.round(max * 1.5f);
				acc.addRange(SourceRef.buff(fury), nextMin - min, nextMax - max, false);
				min = nextMin;
				max = nextMax;
			}
		}
		{
			Endure.EndureTracker endure = hero.buff(Endure.EndureTracker.class);
			if (endure != null) {
				int nextMin = Math.round(endure.damageFactor(min));
				int nextMax = Math.round(endure.damageFactor(max));
				if (nextMin != min || nextMax != max) {
					acc.addRange(SourceRef.buff(endure), nextMin - min, nextMax - max, false);
					min = nextMin;
					max = nextMax;
				}
			}
		}
		{
			Weakness weakness = hero.buff(Weakness.class);
			if (weakness != null) {
				// Weakness keeps 67% of damage, so 3-6 becomes 2-4.
				int nextMin = Math.round(min * 0.67f);
				int nextMax = Math.round(max * 0.67f);
				acc.addRange(SourceRef.buff(weakness), nextMin - min, nextMax - max, false);
				min = nextMin;
				max = nextMax;
			}
		}
		{
			VengefulPressureTrait.VengefulPressureBuff pressure = hero.buff(VengefulPressureTrait.VengefulPressureBuff.class);
			if (pressure != null && pressure.stacks > 0) {
				// Each pressure stack adds 10%, so 3 stacks multiply by 1.3.
				float factor = 1f + pressure.stacks * 0.1f;
				int nextMin = Math.round(min * factor);
				int nextMax = Math.round(max * factor);
				acc.addRange(SourceRef.buff(pressure), nextMin - min, nextMax - max, false);
				min = nextMin;
				max = nextMax;
			}
		}
		// The Fog Stalker bonus applies only while fog weather is active, and is labelled by the
		// found trait or by a fallback name and icon.
		if (WeatherManager.has(WeatherType.FOG) && FogStalkerTrait.has(hero)) {
			FogStalkerTrait fog = findTrait(hero, FogStalkerTrait.class);
			SourceRef ref = fog != null ? SourceRef.trait(fog) : SourceRef.traitIcon(Messages.get(FogStalkerTrait.class, "name"), 44);
			int nextMin = Math.round(min * 1.1f);
			int nextMax = Math.round(max * 1.1f);
			acc.addRange(ref, nextMin - min, nextMax - max, false);
			min = nextMin;
			max = nextMax;
		}

		// The pipeline is evaluated separately for min and max. Steps are paired by index up to
		// the shorter list, and each pair is labelled from the max step's source.
		StatEvalResult minEval = HeroStatPipeline.evaluateAttackDamageModifiers(hero, min);
		StatEvalResult maxEval = HeroStatPipeline.evaluateAttackDamageModifiers(hero, max);
		int stepCount = Math.min(minEval.steps.size(), maxEval.steps.size());
		for (int i = 0; i < stepCount; i++) {
			StatStep minStep = minEval.steps.get(i);
			StatStep maxStep = maxEval.steps.get(i);
			int nextMin = Math.round(minStep.afterValue);
			int nextMax = Math.round(maxStep.afterValue);
			acc.addRange(stepToSourceRef(maxStep), nextMin - min, nextMax - max, false);
			min = nextMin;
			max = nextMax;
		}

		// The final clamp keeps min at zero or more and max at least min. These clamps record no
		// term.
		min = Math.max(0, min);
		max = Math.max(min, max);

		return new StatEntry(
				Messages.get(HeroStatSummary.class, "stat_damage"),
				rangeText(min, max),
				baseOverride,
				acc.buildRangeTerms(),
				null,
				false
		);
	}

	/**
	 * Sums the defense range from armor, inner armor and weapon blocking, then adds flat buff
	 * bonuses to max and finally applies reductions to both ends.
	 */
	public static StatEntry buildDefense(Hero hero) {
		TermAccumulator acc = new TermAccumulator();
		int min = 0;
		int max = 0;

		Armor armor = hero.belongings != null ? hero.belongings.armor() : null;
		if (armor != null) {
			// Each missing strength point costs 2 armor, so STR 10 against a requirement of 12
			// costs 4 at both ends.
			int aEnc = hero.STR() < armor.STRReq()
					? (armor.STRReq() - hero.STR()) * 2
					: 0;
			Spool spool = findRelic(hero, Spool.class);
			int armorCap = spool != null ? spool.armorDRMaxBonus(hero, armor, armor.buffedLvl()) : 0;
			int aMin = Math.max(0, armor.DRMin() - aEnc);
			int aMax = Math.max(0, armor.DRMax() - aEnc);
			// The Spool's cap is taken off the armor's shown max and shown as its own term, but
			// the shown armor max never drops below the armor min. With aMin 2, aMax 10 and cap 3,
			// armor shows 2-7 and the Spool shows +3. With cap 9, armor shows 2-2 and the Spool
			// shows +8.
			int aDisplayMax = Math.max(aMin, aMax - armorCap);
			int spoolBonus = Math.max(0, aMax - aDisplayMax);
			min += aMin;
			max += aDisplayMax;
			acc.addRange(SourceRef.item(armor), aMin, aDisplayMax, true);
			if (spoolBonus > 0 && spool != null) {
				max += spoolBonus;
				acc.addRange(SourceRef.item(spool), 0, spoolBonus, false);
			}
		}

		InnerArmor inner = hero.belongings != null ? hero.belongings.innerArmor() : null;
		// Inner armor counts only while its durability is above zero. Its min is clamped to its
		// max, and it is skipped entirely when its max is 0.
		if (inner != null && inner.durability > 0f) {
			int enc = hero.STR() < inner.STRReq() ? (inner.STRReq() - hero.STR()) * 2 : 0;
			int innerMin = Math.max(0, inner.effectiveDRMin() - enc);
			int innerMax = Math.max(0, inner.effectiveDRMax() - enc);
			if (innerMin > innerMax) {
				innerMin = innerMax;
			}
			if (innerMax > 0) {
				min += innerMin;
				max += innerMax;
				acc.addRange(SourceRef.item(inner), innerMin, innerMax, true);
			}
		}

		KindOfWeapon weapon = hero.belongings != null ? hero.belongings.weapon() : null;
		// Weapon blocking counts only when the hero is not fighting unarmed. It loses 2 per
		// missing strength point and adds only to max, and only when positive.
		if (weapon != null && !RingOfForce.fightingUnarmed(hero)) {
			int wepDR = weapon.defenseFactor(hero);
			if (weapon instanceof Weapon && hero.STR() < ((Weapon) weapon).STRReq()) {
				wepDR -= (((Weapon) weapon).STRReq() - hero.STR()) * 2;
			}
			if (wepDR > 0) {
				max += wepDR;
				acc.addRange(SourceRef.item(weapon), 0, wepDR, false);
			}
		}

		Barkskin barkskin = hero.buff(Barkskin.class);
		int barkskinLevel = Barkskin.currentLevel(hero);
		if (barkskin != null && barkskinLevel > 0) {
			max += barkskinLevel;
			acc.addRange(SourceRef.buff(barkskin), 0, barkskinLevel, false);
		}

		HoldFast holdFast = hero.buff(HoldFast.class);
		if (holdFast != null && holdFast.armorBonus() > 0) {
			int bonus = holdFast.armorBonus();
			max += bonus;
			acc.addRange(SourceRef.buff(holdFast), 0, bonus, false);
		}

		ArmorBite bite = hero.buff(ArmorBite.class);
		int reduction = ArmorBite.reduction(hero);
		// Armor Bite takes a flat amount off both ends, floored at 0, so the term can be smaller
		// than the full reduction.
		if (bite != null && reduction > 0) {
			int nextMin = Math.max(0, min - reduction);
			int nextMax = Math.max(0, max - reduction);
			acc.addRange(SourceRef.buff(bite), nextMin - min, nextMax - max, false);
			min = nextMin;
			max = nextMax;
		}

		TimeErosion erosion = hero.buff(TimeErosion.class);
		if (erosion != null && erosion.percent > 0) {
			// Time Erosion is applied to each end through its own apply method, so the term is
			// whatever that method removes.
			int nextMin = TimeErosion.apply(hero, min);
			int nextMax = TimeErosion.apply(hero, max);
			acc.addRange(SourceRef.buff(erosion), nextMin - min, nextMax - max, false);
			min = nextMin;
			max = nextMax;
		}

		List<SourceTerm> terms = acc.buildRangeTerms();
		// With no source terms at all, the base text shows "0".
		String baseText = terms.isEmpty() ? "0" : null;
		return new StatEntry(Messages.get(HeroStatSummary.class, "stat_defense"), rangeText(min, max), baseText, terms, null, false);
	}

	/**
	 * Evaluates the pipeline's defense skill steps, then the Ferret Tuft multiplier, then
	 * Bless/Hex/Daze. Any guaranteed-dodge buff replaces the value with an infinity sign and a
	 * note.
	 */
	public static StatEntry buildEvasion(Hero hero) {
		TermAccumulator acc = new TermAccumulator();
		StatEvalResult eval = HeroStatPipeline.evaluateDefenseSkill(hero);

		int current = Math.round(eval.baseValue);
		for (StatStep step : eval.steps) {
			int rounded = Math.round(step.afterValue);
			acc.addInt(stepToSourceRef(step), rounded - current);
			current = rounded;
		}

		float floatCurrent = eval.finalValue;

		FerretTuft tuft = hero.belongings != null ? hero.belongings.getItem(FerretTuft.class) : null;
		// When no tuft is carried, -1 is passed as the level. A term is added only when the
		// resulting multiplier differs from 1.
		int perStack = tuft != null ? tuft.buffedLvl() : -1;
		float mult = FerretTuft.evasionMultiplier(perStack);
		if (mult != 1f) {
			SourceRef ref = tuft != null ? SourceRef.item(tuft) : SourceRef.text(Messages.get(FerretTuft.class, "name"), Icons.BACKPACK);
			floatCurrent *= mult;
			int rounded = Math.round(floatCurrent);
			// current is left unchanged here because currentRounded is recomputed from the float
			// before the Bless step, so that step measures from the tuft-adjusted value.
			acc.addInt(ref, rounded - current);
		}

		Talent.LiquidAgilEVATracker evaBuff = hero.buff(Talent.LiquidAgilEVATracker.class);
		// Evasion counts as guaranteed while parrying, guarding or focusing, or with the Liquid
		// Agility tracker at 2 talent points.
		boolean guaranteed = hero.buff(Combo.ParryTracker.class) != null
				|| hero.buff(RoundShield.GuardTracker.class) != null
				|| hero.buff(MonkEnergy.MonkAbility.Focus.FocusBuff.class) != null
				|| (evaBuff != null && hero.pointsInTalent(Talent.LIQUID_AGILITY) == 2);

		// Clamping before the buff helper keeps Bless, Hex and Daze from working on a negative
		// evasion.
		floatCurrent = Math.max(0f, floatCurrent);
		int currentRounded = Math.round(floatCurrent);
		current = applyBlessHexDaze(hero, floatCurrent, currentRounded, acc);
		current = Math.max(0, current);

		return new StatEntry(Messages.get(HeroStatSummary.class, "stat_evasion"),
				guaranteed ? "\u221e" : Integer.toString(current),
				Integer.toString(Math.round(eval.baseValue)),
				acc.buildIntTerms(""),
				guaranteed ? Messages.get(CombatStatCollectors.class, "guaranteed_dodge") : null,
				false);
	}
}
