/*
 * Computes the hero's derived stats (accuracy, evasion, movement speed, strength, view distance,
 * healing multiplier, attack damage and action time scale) by starting from a base value and
 * passing it through a fixed order of modifiers from items, buffs, traits, talents, weather and
 * hooks. Each modifier goes through recordStep, which logs a StatStep with the value before and
 * after whenever the value changes, so the returned StatEvalResult carries both the final number
 * and a breakdown of how it was reached. Every evaluator passes its running value through
 * applyStatProviders, which chains the stat providers from the current GameHooks snapshot. Order
 * matters because flat additions and multiplications are mixed: a bonus added early is scaled by
 * every later multiplier. A null hero yields a neutral result with no steps.
 */
package com.obletra.shatteredpixeldungeon.mechanics.stats;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Steam;
import com.obletra.shatteredpixeldungeon.actors.buffs.Adrenaline;
import com.obletra.shatteredpixeldungeon.actors.buffs.AdrenalineSurge;
import com.obletra.shatteredpixeldungeon.actors.buffs.AscensionChallenge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dread;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dry;
import com.obletra.shatteredpixeldungeon.actors.buffs.FrostStiff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Haste;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.actors.buffs.Light;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.buffs.Momentum;
import com.obletra.shatteredpixeldungeon.actors.buffs.MonkEnergy;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.buffs.Speed;
import com.obletra.shatteredpixeldungeon.actors.buffs.Stamina;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BindBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StickyBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StrengthBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StrengthDown;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.huntress.NaturesPower;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Stone;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfAccuracy;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfEvasion;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfForce;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfHaste;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfMight;
import com.obletra.shatteredpixeldungeon.items.traits.DivinityTrait;
import com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.trinkets.EyeOfNewt;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Crossbow;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Flail;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Quarterstaff;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Scimitar;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.Predator;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.HookSnapshot;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import Easing2.Interpolation;

/**
 * Holds only static evaluators and nested result types; nothing is cached between calls, so each
 * call rebuilds its step list from the hero's current state and takes a fresh hook snapshot.
 */
public final class HeroStatPipeline {

	/**
	 * Tags where a step's change came from; accumulate picks TRAIT, BUFF, ITEM or HOOK from a
	 * provider's source type, while BUFF_ICON and TEXT steps carry a null source and are
	 * identified by their label.
	 */
	public enum StepKind {
		ITEM,
		BUFF,
		BUFF_ICON,
		TRAIT,
		TALENT,
		WEATHER,
		HOOK,
		TEXT
	}

	/**
	 * One recorded change made by a single modifier. sourceRaw is the responsible object when one
	 * is at hand (buff, item, trait, talent, weather type, hook or provider); when it is null,
	 * label names the effect instead, and the divinity and dust fallbacks store an Integer as
	 * source together with a label.
	 */
	public static final class StatStep {
		public final StepKind kind;
		public final Object sourceRaw;
		public final String label;
		public final int iconIndex;
		public final float beforeValue;
		public final float afterValue;

		public StatStep(StepKind kind, Object sourceRaw, String label, int iconIndex, float beforeValue, float afterValue) {
			this.kind = kind;
			this.sourceRaw = sourceRaw;
			this.label = label;
			this.iconIndex = iconIndex;
			this.beforeValue = beforeValue;
			this.afterValue = afterValue;
		}
	}

	/**
	 * baseValue is the starting point before any step and finalValue the clamped, sometimes
	 * rounded result, so the last step's afterValue need not equal finalValue. The steps list is a
	 * read-only view kept in the order the modifiers ran.
	 */
	public static final class StatEvalResult {
		public final float baseValue;
		public final float finalValue;
		public final List<StatStep> steps;

		public StatEvalResult(float baseValue, float finalValue, List<StatStep> steps) {
			this.baseValue = baseValue;
			this.finalValue = finalValue;
			this.steps = Collections.unmodifiableList(steps);
		}
	}

	/**
	 * infinite reports a guaranteed hit independently of eval; the numeric accuracy is still
	 * computed and returned when it is true.
	 */
	public static final class AccuracyEvalResult {
		public final StatEvalResult eval;
		public final boolean infinite;

		public AccuracyEvalResult(StatEvalResult eval, boolean infinite) {
			this.eval = eval;
			this.infinite = infinite;
		}
	}

	/**
	 * Accuracy runs from baseAttackSkill through divinity, accuracy rings, the Precise Assault and
	 * Liquid Agility talents, sword dance, wet and dry, dust manipulation, stat providers and
	 * finally the attacking weapon's factor. Several conditions set infinite instead of changing
	 * the value, and nothing later clears it.
	 */
	public static AccuracyEvalResult evaluateAccuracy(Hero hero) {
		if (hero == null) {
			return new AccuracyEvalResult(new StatEvalResult(0, 0, Collections.emptyList()), false);
		}

		float baseValue = hero.baseAttackSkill();
		float value = baseValue;
		ArrayList<StatStep> steps = new ArrayList<>();
		// An invisible hero that can surprise attack starts out with a guaranteed hit.
		boolean infinite = hero.invisible > 0 && hero.canSurpriseAttack();

		// The divinity bonus is flat and comes before the ring multiplier, so the ring scales it
		// too.
		int divinityBonus = DivinityTrait.skillBonus(hero);
		if (divinityBonus != 0) {
			Trait divinity = findTrait(hero, DivinityTrait.class);
			if (divinity != null) {
				value = recordStep(steps, StepKind.TRAIT, divinity, null, divinity.icon(), value, value + divinityBonus);
			} else {
				value = recordStep(steps, StepKind.TRAIT, Integer.valueOf(49), "divinity", 49, value,
						value + divinityBonus);
			}
		}

		// Each point of accuracy ring bonus multiplies by 1.3, so a total bonus of 2 gives value *
		// 1.69.
		value = applyRingMultiplier(hero, RingOfAccuracy.class, RingOfAccuracy.Accuracy.class, 1.3, value, steps);

		KindOfWeapon wep = hero.belongings != null ? hero.belongings.attackingWeapon() : null;
		// Null belongings counts as fighting unarmed, which skips the weapon factor at the end.
		boolean meleeunarmed = hero.belongings == null || RingOfForce.fightingUnarmed(hero);
		// Talent bonuses need a non-missile attacking weapon that is not the ability weapon, and
		// no unarmed monk ability in progress.
		if (!(wep instanceof MissileWeapon) && (hero.hasTalent(Talent.PRECISE_ASSAULT) || hero.hasTalent(Talent.LIQUID_AGILITY))
				&& (hero.belongings == null || hero.belongings.abilityWeapon != wep)
				&& hero.buff(MonkEnergy.MonkAbility.UnarmedAbilityTracker.class) == null) {
			// Duelists do not get this passive Precise Assault step; the tracker-driven branch
			// below is not class-gated and still applies to them.
			if (hero.hasTalent(Talent.PRECISE_ASSAULT) && hero.heroClass != HeroClass.DUELIST) {
				value = recordStep(steps, StepKind.TALENT, Talent.PRECISE_ASSAULT, null, 127, value,
						Interpolation.scaleByPoints(hero.pointsInTalent(Talent.PRECISE_ASSAULT), 0.10f, 1.0f, value));
			}

			// The tracker multipliers are skipped while a flail spin or a crossbow charged shot is
			// active; those cases can set infinite in the weapon check at the end instead.
			if (!((wep instanceof Flail && hero.buff(Flail.SpinAbilityTracker.class) != null)
					|| (wep instanceof Crossbow && hero.buff(Crossbow.ChargedShot.class) != null))) {
				if (hero.buff(Talent.PreciseAssaultTracker.class) != null) {
					// With 2 points the tracker multiplies by 5, with fewer by 2; at 3 or more
					// points the hit is guaranteed and value is left alone. Example: value 40 at 2
					// points becomes 200.
					if (hero.pointsInTalent(Talent.PRECISE_ASSAULT) < 3) {
						float mul = (hero.pointsInTalent(Talent.PRECISE_ASSAULT) == 2) ? 5f : 2f;
						value = recordStep(steps, StepKind.TALENT, Talent.PRECISE_ASSAULT, null, 127, value, value * mul);
					} else {
						infinite = true;
					}
				} else if (hero.buff(Talent.LiquidAgilACCTracker.class) != null) {
					// Any point count other than 2 triples the value (40 becomes 120); exactly 2
					// points gives a guaranteed hit instead.
					if (hero.pointsInTalent(Talent.LIQUID_AGILITY) != 2) {
						value = recordStep(steps, StepKind.TALENT, Talent.LIQUID_AGILITY, null, 127, value, value * 3f);
					} else {
						infinite = true;
					}
				}
			}
		}

		Scimitar.SwordDance swordDance = hero.buff(Scimitar.SwordDance.class);
		if (swordDance != null) {
			value = recordStep(steps, StepKind.BUFF, swordDance, null, 127, value, value * 1.5f);
		}

		// Wet and Dry each apply their own accuracy factor, and both apply in sequence if both are
		// present.
		Wet wet = hero.buff(Wet.class);
		if (wet != null) {
			value = recordStep(steps, StepKind.BUFF, wet, null, 127, value, value * wet.accuracyFactor());
		}

		Dry dry = hero.buff(Dry.class);
		if (dry != null) {
			value = recordStep(steps, StepKind.BUFF, dry, null, 127, value, value * dry.accuracyFactor());
		}

		// Dust manipulation affects non-missile attacks only; it can grant a guaranteed hit and,
		// separately, scale the value.
		if (!(wep instanceof MissileWeapon)) {
			if (DustManipulationTrait.guaranteedHit(hero)) {
				infinite = true;
			}
			float dustAccMul = DustManipulationTrait.accuracyMultiplier(hero);
			// An exact multiplier of 1 adds no step; any other value is credited to the active
			// trait, or recorded under a label when none is found.
			if (Float.compare(dustAccMul, 1.0f) != 0) {
				Trait dust = findTrait(hero, DustManipulationTrait.class);
				if (dust != null) {
					value = recordStep(steps, StepKind.TRAIT, dust, null, dust.icon(), value, value * dustAccMul);
				} else {
					value = recordStep(steps, StepKind.TRAIT, 50, "dust_manipulation",
							50, value, value * dustAccMul);
				}
			}
		}

		// Stat providers run before the weapon factor, so the weapon multiplies whatever the
		// providers contributed.
		value = applyStatProviders(hero, StatType.ACCURACY, value, steps);

		if (!meleeunarmed && wep instanceof Weapon) {
			Weapon weapon = (Weapon) wep;
			// A spinning flail, a charged crossbow or a Predator at max stacks makes the hit
			// guaranteed and skips the weapon's accuracy factor entirely.
			if ((weapon instanceof Flail && hero.buff(Flail.SpinAbilityTracker.class) != null)
					|| (weapon instanceof Crossbow && hero.buff(Crossbow.ChargedShot.class) != null)
					|| (weapon instanceof Predator && ((Predator) weapon).hasMaxStacks())) {
				infinite = true;
			} else {
				float factor = weapon.baseAccuracyFactor(hero);
				if (Float.compare(factor, 1.0f) != 0) {
					value = recordStep(steps, StepKind.ITEM, weapon, null, 127, value, value * factor);
				}
			}
		}

		// Only the numeric value is floored at 0; infinite is reported alongside it.
		return new AccuracyEvalResult(new StatEvalResult(baseValue, Math.max(0, value), steps), infinite);
	}

	/**
	 * Evasion runs from baseDefenseSkill through divinity, evasion rings, Liquid Agility,
	 * defensive stance and paralysis, then armor, the dust evasion talent, combat hooks and stat
	 * providers.
	 */
	public static StatEvalResult evaluateDefenseSkill(Hero hero) {
		if (hero == null) {
			return new StatEvalResult(0, 0, Collections.emptyList());
		}

		float baseValue = hero.baseDefenseSkill();
		float value = baseValue;
		ArrayList<StatStep> steps = new ArrayList<>();

		int divinityBonus = DivinityTrait.skillBonus(hero);
		if (divinityBonus != 0) {
			Trait divinity = findTrait(hero, DivinityTrait.class);
			if (divinity != null) {
				value = recordStep(steps, StepKind.TRAIT, divinity, null, divinity.icon(), value, value + divinityBonus);
			} else {
				value = recordStep(steps, StepKind.TRAIT, Integer.valueOf(49), "divinity", 49, value,
						value + divinityBonus);
			}
		}

		// Each evasion ring bonus point multiplies by 1.125, so a bonus of 2 gives about 1.27
		// times.
		value = applyRingMultiplier(hero, RingOfEvasion.class, RingOfEvasion.Evasion.class, 1.125, value,
				steps);

		Talent.LiquidAgilEVATracker liquidagil = hero.buff(Talent.LiquidAgilEVATracker.class);
		// Only exactly 1 point of Liquid Agility triples evasion while the tracker is present;
		// other point counts leave evasion unchanged here.
		if (liquidagil != null && hero.pointsInTalent(Talent.LIQUID_AGILITY) == 1) {
			value = recordStep(steps, StepKind.TALENT, Talent.LIQUID_AGILITY, null, 127, value, value * 3f);
		}

		Quarterstaff.DefensiveStance defensiveStance = hero.buff(Quarterstaff.DefensiveStance.class);
		if (defensiveStance != null) {
			value = recordStep(steps, StepKind.BUFF, defensiveStance, null, 127, value, value * 3f);
		}

		// Paralysis halves the value rather than zeroing it.
		if (hero.paralysed > 0) {
			value = recordStep(steps, StepKind.BUFF_ICON, null, "paralysis", 4, value, value / 2);
		}

		Armor armor = hero.belongings != null ? hero.belongings.armor() : null;

		// With Armor.testingNoArmDefSkill set, the armor has no effect on evasion at all.
		if (armor != null && !Armor.testingNoArmDefSkill) {
			// The Stone glyph drops evasion to 0 and skips encumbrance, momentum and augment;
			// later steps such as hooks and stat providers start from 0 and may still raise it.
			if (armor.hasGlyph(Stone.class, hero) && !Stone.testingEvasion()) {
				value = recordStep(steps, StepKind.ITEM, armor, null, 127, value, 0);
			} else {
				// positive when the armor needs more strength than the hero has
				int aEnc = armor.STRReq() - hero.STR();
				if (aEnc > 0) {
					// Each point of missing strength divides by 1.5: with STRReq 14 and STR 12,
					// aEnc is 2 and the value is divided by 2.25.
					value = recordStep(steps, StepKind.ITEM, armor, null, 127, value, (float)(value / Math.pow(1.5, aEnc)));
				}

				Momentum momentum = hero.buff(Momentum.class);
				if (momentum != null) {
					// Momentum receives the excess strength, never negative: STR 16 against STRReq
					// 14 passes 2, while an encumbered hero passes 0.
					int bonus = momentum.evasionBonus(hero.lvl, Math.max(0, -aEnc));
					if (bonus != 0) {
						value = recordStep(steps, StepKind.BUFF, momentum, null, 127, value, value + bonus);
					}
				}

				// The augment's flat bonus depends on the armor's buffed level and is added after
				// momentum, so it is not divided by encumbrance.
				int augBonus = armor.augment.evasionFactor(armor.buffedLvl());
				if (augBonus != 0) {
					value = recordStep(steps, StepKind.ITEM, armor, null, 127, value, value + augBonus);
				}
			}
		}

		float dustEvasionMultiplier = Talent.dustEvasionMultiplier(hero);
		if (Float.compare(dustEvasionMultiplier, 1.0f) != 0) {
			value = recordStep(steps, StepKind.TALENT, Talent.EIV_T3_B, null, 127, value, value * dustEvasionMultiplier);
		}

		// Each combat hook receives the running value in snapshot order and returns a replacement;
		// recordStep logs it only when the hook changed it.
		for (CombatHook hook : GameHooks.snapshot(hero).combatHooks) {
			float before = value;
			value = hook.modifyEvasion(hero, value);
			recordStep(steps, StepKind.HOOK, hook, null, 127, before, value);
		}

		// Providers see evasion after all hooks; the result is floored at 0.
		value = applyStatProviders(hero, StatType.EVASION, value, steps);
		return new StatEvalResult(baseValue, Math.max(0, value), steps);
	}

	/**
	 * Speed is a multiplier chain from baseSpeed through slowing and hasting buffs, deep snow,
	 * haste rings, armor, momentum, Nature's Power, firearms, the ascension challenge, binding,
	 * movement hooks and stat providers, floored at 0.10.
	 */
	public static StatEvalResult evaluateMoveSpeed(Hero hero) {
		if (hero == null) {
			return new StatEvalResult(1, 1, Collections.emptyList());
		}

		float baseValue = hero.baseSpeed();
		float value = baseValue;
		ArrayList<StatStep> steps = new ArrayList<>();

		Cripple cripple = hero.buff(Cripple.class);
		if (cripple != null) {
			value = recordStep(steps, StepKind.BUFF, cripple, null, 127, value, value / 2f);
		}

		FrostStiff frostStiff = hero.buff(FrostStiff.class);
		if (frostStiff != null) {
			value = recordStep(steps, StepKind.BUFF, frostStiff, null, 127, value, value * 0.9f);
		}

		Stamina stamina = hero.buff(Stamina.class);
		if (stamina != null) {
			value = recordStep(steps, StepKind.BUFF, stamina, null, 127, value, value * 1.5f);
		}

		Adrenaline adrenaline = hero.buff(Adrenaline.class);
		if (adrenaline != null) {
			value = recordStep(steps, StepKind.BUFF, adrenaline, null, 127, value, value * 2f);
		}

		Haste haste = hero.buff(Haste.class);
		if (haste != null) {
			value = recordStep(steps, StepKind.BUFF, haste, null, 127, value, value * 3f);
		}

		Dread dread = hero.buff(Dread.class);
		if (dread != null) {
			value = recordStep(steps, StepKind.BUFF, dread, null, 127, value, value * 2f);
		}

		Levitation levitation = hero.buff(Levitation.class);
		// Levitation only counts when it speeds the hero up; a factor of 1 or less is ignored
		// here.
		if (levitation != null && levitation.speedFactor > 1f) {
			value = recordStep(steps, StepKind.BUFF, levitation, null, 127, value, value * levitation.speedFactor);
		}

		// Deep snow slows by 15% only for a grounded hero on a valid position in a loaded level;
		// levitation of any factor exempts the hero.
		if (!hero.flying
				&& levitation == null
				&& hero.pos >= 0
				&& Dungeon.level != null
				&& WeatherManager.hasDeepSnow(hero.pos)) {
			value = recordStep(steps, StepKind.BUFF_ICON, null, "deep_snow",
					15, value, value * 0.85f);
		}

		// Each haste ring bonus point multiplies by 1.175.
		value = applyRingMultiplier(hero, RingOfHaste.class, RingOfHaste.Haste.class, 1.175, value, steps);

		Armor hasteArmor = hero.belongings != null ? hero.belongings.armor() : null;
		if (hasteArmor != null) {
			// Armor.speedFactor receives the current value and its return becomes the new value,
			// rather than being multiplied in.
			value = recordStep(steps, StepKind.ITEM, hasteArmor, null, 127, value, hasteArmor.speedFactor(hero, value));
		}

		Momentum momentum = hero.buff(Momentum.class);
		if (momentum != null) {
			float before = value;
			value *= momentum.speedMultiplier();
			recordStep(steps, StepKind.BUFF, momentum, null, 127, before, value);
		}

		NaturesPower.naturesPowerTracker power = hero.buff(NaturesPower.naturesPowerTracker.class);
		if (power != null) {
			// The result from scaleByPoints, computed from the GROWING_POWER points and the
			// current speed, replaces the value outright.
			float mult = Interpolation.scaleByPoints(hero.pointsInTalent(Talent.GROWING_POWER), 0.25f, 2f, value);
			value = recordStep(steps, StepKind.BUFF, power, null, 127, value, mult);
		}

		// Uses the equipped weapon, not attackingWeapon as accuracy does; only a firearm applies
		// its encumbrance factor.
		KindOfWeapon wep = hero.belongings != null ? hero.belongings.weapon() : null;
		if (wep instanceof Firearm) {
			float before = value;
			value *= ((Firearm) wep).encumbranceSpeedFactor();
			recordStep(steps, StepKind.ITEM, wep, null, 127, before, value);
		}

		// modifyHeroSpeed returns a replacement speed whether or not the hero has the buff; a
		// changed value is credited to the buff if present, else recorded under a label.
		float mult = AscensionChallenge.modifyHeroSpeed(value);
		if (Float.compare(mult, value) != 0) {
			AscensionChallenge challenge = hero.buff(AscensionChallenge.class);
			if (challenge != null) {
				value = recordStep(steps, StepKind.BUFF, challenge, null, 127, value, mult);
			} else {
				value = recordStep(steps, StepKind.BUFF_ICON, null, "ascension", 59,
						value, mult);
			}
		}

		BindBuff bindBuff = hero.buff(BindBuff.class);
		if (bindBuff != null) {
			value = recordStep(steps, StepKind.BUFF, bindBuff, null, 127, value, value * bindBuff.speedFactor());
		}

		// Movement hooks run after every built-in modifier and before stat providers.
		for (MovementHook hook : GameHooks.snapshot(hero).movementHooks) {
			float before = value;
			value = hook.modifySpeed(hero, value);
			recordStep(steps, StepKind.HOOK, hook, null, 127, before, value);
		}

		value = applyStatProviders(hero, StatType.SPEED, value, steps);
		// The floor keeps speed at 0.10 or above even when several halving effects stack.
		return new StatEvalResult(baseValue, Math.max(0.10f, value), steps);
	}

	/**
	 * Strength starts from the raw STR field; the ring of might bonus is split between equipped
	 * rings and a remainder, then adrenaline surge, strength buffs, the Strongman talent and
	 * providers follow. The result is rounded and kept at least 1.
	 */
	public static StatEvalResult evaluateStrength(Hero hero) {
		if (hero == null) {
			return new StatEvalResult(0, 0, Collections.emptyList());
		}

		float baseValue = hero.STR;
		float value = baseValue;
		ArrayList<StatStep> steps = new ArrayList<>();

		// Magic immunity disables the ring of might bonus entirely.
		if (hero.buff(MagicImmune.class) == null) {
			int mightBonus = Ring.getBonus(hero, RingOfMight.Might.class);
			if (mightBonus != 0) {
				// Example: a total might bonus of 3 with an equipped ring whose solo bonus is 2
				// records +2 for that ring and +1 under the ring_of_might label.
				int countedRingBonus = 0;
				if (hero.belongings != null) {
					Ring ring = hero.belongings.ring();
					if (ring instanceof RingOfMight) {
						int bonus = ring.soloBonus();
						if (bonus != 0) {
							value = recordStep(steps, StepKind.ITEM, ring, null, 127, value, value + bonus);
							countedRingBonus += bonus;
						}
					}
					if (hero.belongings.misc() instanceof RingOfMight) {
						Ring miscRing = (Ring) hero.belongings.misc();
						int bonus = miscRing.soloBonus();
						if (bonus != 0) {
							value = recordStep(steps, StepKind.ITEM, miscRing, null, 127, value, value + bonus);
							countedRingBonus += bonus;
						}
					}
				}
				// remaining bonus not attributable to an equipped ring
				if (mightBonus - countedRingBonus != 0) {
					value = recordStep(steps, StepKind.BUFF_ICON, null, "ring_of_might", 50, value,
							value + (mightBonus - countedRingBonus));
				}
			}
		}

		AdrenalineSurge adrenalineSurge = hero.buff(AdrenalineSurge.class);
		if (adrenalineSurge != null && adrenalineSurge.boost() != 0) {
			value = recordStep(steps, StepKind.BUFF, adrenalineSurge, null, 127, value, value + adrenalineSurge.boost());
		}

		StrengthBuff strengthBuff = hero.buff(StrengthBuff.class);
		if (strengthBuff != null && strengthBuff.intensity != 0) {
			value = recordStep(steps, StepKind.BUFF, strengthBuff, null, 127, value, value + strengthBuff.intensity);
		}

		StrengthDown down = hero.buff(StrengthDown.class);
		if (down != null && down.intensity != 0) {
			// StrengthDown intensity is subtracted, so a positive intensity lowers strength.
			value = recordStep(steps, StepKind.BUFF, down, null, 127, value, value - down.intensity);
		}

		if (hero.hasTalent(Talent.STRONGMAN)) {
			// The Strongman bonus is computed from base STR, not the running value, and floored to
			// a whole number, so earlier bonuses do not feed into it.
			int warriorBonus = (int) Math.floor(Interpolation.scaleByPoints(
					hero.pointsInTalent(Talent.STRONGMAN), 0.05f, 0.03f, hero.STR));
			if (warriorBonus != 0) {
				value = recordStep(steps, StepKind.TALENT, Talent.STRONGMAN, null, 127, value, value + warriorBonus);
			}
		}

		// Rounding happens only after providers; intermediate steps may hold fractional values.
		int finalValue = Math.max(1, Math.round(applyStatProviders(hero, StatType.STRENGTH, value, steps)));
		return new StatEvalResult(baseValue, finalValue, steps);
	}

	/**
	 * View distance starts from the level's viewDistance (8 when no level is loaded), not from
	 * anything on the hero.
	 */
	public static StatEvalResult evaluateViewDistance(Hero hero) {
		if (hero == null) {
			return new StatEvalResult(8, 8, Collections.emptyList());
		}

		int defaultValue = Dungeon.level != null ? Dungeon.level.viewDistance : 8;
		float llevelViewDistance = defaultValue;
		float value = llevelViewDistance;
		ArrayList<StatStep> steps = new ArrayList<>();

		Light light = hero.buff(Light.class);
		// Light raises the distance to 6 only if the level gives less; it never lowers it.
		if (light != null && 6 > llevelViewDistance) {
			value = recordStep(steps, StepKind.BUFF, light, null, 127, value, 6);
		}

		// Example with level distance 8: steam halves it to 4, fog then gives 4 * 0.67 = 2.68,
		// which rounds to 3 before the hooks.
		if (Dungeon.level != null && Blob.volumeAt(hero.pos, Steam.class) > 0) {
			value = recordStep(steps, StepKind.BUFF_ICON, null, "steam", 16, value, value / 2f);
		}
		if (WeatherManager.has(WeatherType.FOG)) {
			value = recordStep(steps, StepKind.WEATHER, WeatherType.FOG, "fog", 127, value, value * 0.67f);
		}

		if (hero.hasTalent(Talent.FARSIGHT)) {
			value = recordStep(steps, StepKind.TALENT, Talent.FARSIGHT, null, 127, value,
					Interpolation.scaleByPoints(hero.pointsInTalent(Talent.FARSIGHT), 0.25f, 1f, value));
		}

		EyeOfNewt eye = hero.belongings != null ? hero.belongings.getItem(EyeOfNewt.class) : null;
		// -1 is passed when no Eye of Newt is held; if the multiplier still differs from 1, the
		// step is recorded as text with no item.
		float visionMul = EyeOfNewt.visionRangeMultiplier(eye != null ? eye.buffedLvl() : -1);
		if (Float.compare(visionMul, 1.0f) != 0) {
			value = eye != null ? recordStep(steps, StepKind.ITEM, eye, null, 127, value, value * visionMul)
					: recordStep(steps, StepKind.TEXT, null, "eye_of_newt", 127, value, value * visionMul);
		}

		// Hooks work on whole numbers, so the float chain is rounded once here.
		int base = Math.round(value);
		HookSnapshot mods = GameHooks.snapshot(hero);
		int postHooks = base;
		// regular hooks apply before stat providers, bonus-only hooks after them
		for (MovementHook hook : mods.movementHooks) {
			if (hook.isBonusViewDistanceOnly()) {
				continue;
			}
			int modified = hook.modifyViewDistance(hero, postHooks);
			if (modified != postHooks) {
				recordStep(steps, StepKind.HOOK, hook, null, 127, postHooks, modified);
				postHooks = modified;
			}
		}

		// Providers receive the post-hook integer; their result is rounded and kept at least 1
		// before the bonus-only hooks apply on top.
		int finalValue = Math.max(1, Math.round(applyStatProviders(hero, StatType.VIEW_DISTANCE, postHooks, steps)));
		for (MovementHook hook : mods.movementHooks) {
			if (!hook.isBonusViewDistanceOnly()) {
				continue;
			}
			int modified = hook.modifyViewDistance(hero, finalValue);
			if (modified != finalValue) {
				recordStep(steps, StepKind.HOOK, hook, null, 127, finalValue, modified);
				finalValue = modified;
			}
		}

		// The returned base is the level distance, and the final value is clamped to 1 again
		// because bonus-only hooks may lower it.
		return new StatEvalResult(llevelViewDistance, Math.max(1, finalValue), steps);
	}

	/**
	 * The healing multiplier has no built-in modifiers; it is 1 passed through stat providers and
	 * floored at 0.
	 */
	public static StatEvalResult evaluateHealingMultiplier(Hero hero) {
		if (hero == null) {
			return new StatEvalResult(1, 1, Collections.emptyList());
		}

		ArrayList<StatStep> steps = new ArrayList<>();
		float value = applyStatProviders(hero, StatType.HEALING_MULTIPLIER, 1f, steps);
		return new StatEvalResult(1f, Math.max(0f, value), steps);
	}

	/**
	 * The caller supplies the damage; only stat providers modify it, the result is floored at 0,
	 * and baseValue echoes the input.
	 */
	public static StatEvalResult evaluateAttackDamageModifiers(Hero hero, float baseDamage) {
		if (hero == null) {
			return new StatEvalResult(baseDamage, baseDamage, Collections.emptyList());
		}

		ArrayList<StatStep> steps = new ArrayList<>();
		float value = applyStatProviders(hero, StatType.ATTACK_DAMAGE, baseDamage, steps);
		return new StatEvalResult(baseDamage, Math.max(0f, value), steps);
	}

	/**
	 * Action time scale starts at 1. Slow sets it to 0.5 outright and, when present, suppresses
	 * Chill; Speed, sticky and bind then multiply in before providers, and the result is floored
	 * at 0.01.
	 */
	public static StatEvalResult evaluateActionTimeScale(Hero hero) {
		if (hero == null) {
			return new StatEvalResult(1f, 1f, Collections.emptyList());
		}

		ArrayList<StatStep> steps = new ArrayList<>();
		float value = 1f;
		Slow slow = hero.buff(Slow.class);
		Chill chill = hero.buff(Chill.class);
		if (slow != null) {
			value = recordStep(steps, StepKind.BUFF, slow, null, 127, value, 0.5f);
		} else if (chill != null) {
			value = recordStep(steps, StepKind.BUFF, chill, null, 127, value, value * chill.speedFactor());
		}

		Speed speed = hero.buff(Speed.class);
		if (speed != null) {
			value = recordStep(steps, StepKind.BUFF, speed, null, 127, value, value * 2f);
		}

		StickyBuff sticky = hero.buff(StickyBuff.class);
		if (sticky != null) {
			value = recordStep(steps, StepKind.BUFF, sticky, null, 127, value, value * sticky.speedFactor());
		}

		BindBuff bind = hero.buff(BindBuff.class);
		if (bind != null) {
			value = recordStep(steps, StepKind.BUFF, bind, null, 127, value, value * bind.speedFactor());
		}
		value = applyStatProviders(hero, StatType.ACTION_TIME_SCALE, value, steps);

		return new StatEvalResult(1f, Math.max(0.01f, value), steps);
	}

	/**
	 * Returns the first trait of the class that is also active; inactive traits of the same class
	 * are passed over. Null belongings or a null trait list yield null, which callers handle with
	 * a labelled fallback.
	 */
	private static <T extends Trait> T findTrait(Hero hero, Class<T> traitClass) {
		if (hero.belongings == null || hero.belongings.traits == null) {
			return null;
		}
		for (Trait trait : hero.belongings.traits) {
			if (traitClass.isInstance(trait) && trait.isActive()) {
				return traitClass.cast(trait);
			}
		}
		return null;
	}

	// Records equipped rings separately; any remaining ring bonus is recorded as a generic ring effect.
	private static <R extends Ring, B extends Ring.RingBuff> float applyRingMultiplier(Hero hero, Class<R> ringClass,
																						 Class<B> buffClass, double multiplierPerBonus,
																						 float value, List<StatStep> steps) {
		// Magic immunity or null belongings skip ring effects. getBuffedBonus gives the total
		// bonus, and each ring of the class in the main or misc slot is credited with
		// pow(multiplierPerBonus, solo).
		if (hero.buff(MagicImmune.class) != null || hero.belongings == null) {
			return value;
		}

		int bonus = Ring.getBuffedBonus(hero, buffClass);
		if (bonus == 0) {
			return value;
		}

		int countedBonus = 0;
		Ring main = hero.belongings.ring();
		if (ringClass.isInstance(main)) {
			int solo = main.soloBuffedBonus();
			if (solo != 0) {
				value = recordStep(steps, StepKind.ITEM, main, null, 127, value,
						value * (float)Math.pow(multiplierPerBonus, solo));
				countedBonus += solo;
			}
		}
		if (ringClass.isInstance(hero.belongings.misc())) {
			Ring misc = (Ring) hero.belongings.misc();
			int solo = misc.soloBuffedBonus();
			if (solo != 0) {
				value = recordStep(steps, StepKind.ITEM, misc, null, 127, value,
						value * (float)Math.pow(multiplierPerBonus, solo));
				countedBonus += solo;
			}
		}

		// Example at 1.3 per point: a total bonus of 3 with a main ring solo of 2 multiplies by
		// 1.69 for the ring, and the leftover 1 multiplies by 1.3 under ring_effect. Because
		// powers multiply, the split matches pow(1.3, 3) up to float rounding.
		if (bonus - countedBonus != 0) {
			value = recordStep(steps, StepKind.TEXT, null, "ring_effect", 127, value,
					value * (float)Math.pow(multiplierPerBonus, bonus - countedBonus));
		}

		return value;
	}

	// Adds a step only when the value actually changed; always returns the new value.
	private static float recordStep(List<StatStep> steps, StepKind kind, Object sourceRaw, String label, int iconIndex,
									   float beforeValue, float afterValue) {
		// Float.compare treats NaN as equal to NaN and separates 0.0 from -0.0, so a move between
		// the two zeros counts as a change.
		if (Float.compare(beforeValue, afterValue) != 0) {
			steps.add(new StatStep(kind, sourceRaw, label, iconIndex, beforeValue, afterValue));
		}
		return afterValue;
	}

	private static float applyStatProviders(Hero hero, StatType type, float value, List<StatStep> steps) {
		// Providers are chained: each sees the value left by the previous one, through a fresh
		// accumulator seeded from it.
		for (StatProvider provider : GameHooks.snapshot(hero).statProviders) {
			StatAccumulator accumulator = new StatAccumulator(value);
			provider.contributeStats(hero, type, accumulator);
			value = accumulate(steps, value, accumulator, provider);
		}
		return value;
	}

	private static float accumulate(List<StatStep> steps, float beforeValue, StatAccumulator accumulator, StatProvider provider) {
		// The step's kind follows its source: traits, buffs and items map to their own kinds, and
		// anything else, including the provider itself, maps to HOOK. Only traits supply their own
		// icon.
		float afterValue = accumulator.finalValue();
		if (Float.compare(beforeValue, afterValue) != 0) {
			Object sourceRaw = resolveContributionSource(accumulator, provider);
			StepKind kind;
			if (sourceRaw instanceof Trait) {
				kind = StepKind.TRAIT;
			} else if (sourceRaw instanceof Buff) {
				kind = StepKind.BUFF;
			} else if (sourceRaw instanceof Item) {
				kind = StepKind.ITEM;
			} else {
				kind = StepKind.HOOK;
			}
			int iconIndex = sourceRaw instanceof Trait ? ((Trait) sourceRaw).icon() : 127;
			recordStep(steps, kind, sourceRaw, null, iconIndex, beforeValue, afterValue);
		}
		return afterValue;
	}

	// The most recent non-base contribution with a source wins; otherwise the provider itself is the source.
	private static Object resolveContributionSource(StatAccumulator accumulator, StatProvider provider) {
		List<StatContribution> contributions = accumulator.contributions();
		// BASE entries and entries without a source are skipped, so each provider's step is
		// credited to a single source even when several contributed.
		for (int i = contributions.size() - 1; i >= 0; i--) {
			StatContribution contribution = contributions.get(i);
			if (contribution.kind != StatContribution.Kind.BASE && contribution.source != null) {
				return contribution.source;
			}
		}
		return provider;
	}
}
