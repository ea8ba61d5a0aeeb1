/*
 * Static helpers that resolve the hero's side of combat. They cover attack delay, on-hit effects,
 * accuracy, reach, damage rolls, incoming-damage handling, defense messages, damage reduction and
 * one full melee attack turn. Every method takes the hero explicitly and reads its buffs, talents,
 * subclass and belongings. Several of them consume or detach one-shot buffs such as trackers,
 * empower charges and parries, so calling one twice for a single attack changes the result.
 * GameHooks lets other systems adjust accuracy, damage reduction and incoming damage.
 */
package com.obletra.shatteredpixeldungeon.actors.hero;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Adrenaline;
import com.obletra.shatteredpixeldungeon.actors.buffs.ArtifactRecharge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Berserk;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Combo;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dry;
import com.obletra.shatteredpixeldungeon.actors.buffs.HoldFast;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.MonkEnergy;
import com.obletra.shatteredpixeldungeon.actors.buffs.PhysicalEmpower;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.actors.buffs.SnipersMark;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Madness;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.PendulumMark;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Weightlessness;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mimic;
import com.obletra.shatteredpixeldungeon.actors.mobs.Monk;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfAccuracy;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfForce;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfFuror;
import com.obletra.shatteredpixeldungeon.items.traits.DivinityTrait;
import com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait;
import com.obletra.shatteredpixeldungeon.items.traits.WeaponArtsTrait;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfLivingEarth;
import com.obletra.shatteredpixeldungeon.items.weapon.SpiritBow;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Crossbow;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Flail;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.RoundShield;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sai;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Scimitar;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.AttackIndicator;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

import com.badlogic.gdx.Gdx;

import Easing2.Interpolation;

public final class HeroCombatResolver {

	/**
	 * Returns the turns an attack costs. A LethalMomentumTracker makes this attack free and is
	 * detached at once. Unarmed attacks start at 1 and are divided by a combined speed multiplier.
	 * Armed attacks return the weapon's delayFactor unchanged.
	 */
	public static float attackDelay(Hero hero) {
		float delay;
		if (hero.buff( Talent.LethalMomentumTracker.class ) != null){
			hero.buff( Talent.LethalMomentumTracker.class).detach();
			return 0;
		}

		if (RingOfForce.fightingUnarmed(hero)) {
			delay = 1f;
		} else {
			delay = hero.belongings.attackingWeapon().delayFactor(hero);
		}

		// SwordDance adds to the multiplier after Adrenaline multiplies it. With a Furor
		// multiplier of 1, Adrenaline and SwordDance give 1*1.5+0.6 = 2.1, so the delay is 1/2.1 ≈
		// 0.48.
		if (RingOfForce.fightingUnarmed(hero)) {
			float multiplier = RingOfFuror.attackSpeedMultiplier( hero );
			if (hero.buff(Adrenaline.class) != null){
				multiplier *= 1.5f;
			}
			if (hero.buff(Scimitar.SwordDance.class) != null) {
				multiplier += 0.6f;
			}
			if (RingOfForce.unarmedGetsWeaponAugment(hero)){
				// The weapon augment replaces the base delay of 1 but is still divided by the
				// multiplier below.
				delay = ((Weapon) hero.belongings.weapon).augment.delayFactor(1f);
			}
			return delay / multiplier;

		} else {
			return delay;
		}
	}

	/**
	 * Applies on-hit effects and returns the adjusted damage. Talent procs run first, then the
	 * weapon's own proc, then melee-only bonuses. After that it schedules the sniper mark and
	 * notifies Madness.
	 */
	public static int attackProc( Hero hero, Char enemy, int damage) {
		final KindOfWeapon wep;

		// An unarmed hero keeps the weapon's proc only if the ring grants enchantments; otherwise
		// wep is null and no weapon proc runs.
		if (RingOfForce.fightingUnarmed(hero) && !RingOfForce.unarmedGetsWeaponEnchantment(hero)){
			wep = null;
		} else {
			wep = hero.belongings.attackingWeapon();
		}

		damage = Talent.onAttackProc( hero, enemy, damage);

		if (wep != null) damage = wep.proc( hero, enemy, damage );

		// A null wep is not a MissileWeapon, so unarmed hits count as melee and receive the
		// Pendulum and dust bonuses.
		boolean isRanged = wep instanceof MissileWeapon;
		if (!isRanged) {
			damage = PendulumMark.consumeDamageBonus(hero, enemy, damage);
			damage = DustManipulationTrait.applyMeleeDustProc(hero, enemy, damage);
		}
		switch (hero.subClass) {
			case SNIPER:
				if (isRanged
						&& !(wep instanceof SpiritBow.SpiritArrow)
						&& enemy != hero) {
					KindOfWeapon finalWep = wep;
					// The mark is applied by a one-shot actor instead of directly, so it runs on a
					// later scheduler step and marks only a target that survived the hit. The
					// actor removes itself after acting once.
					Actor.add(new Actor() {

						{
							actPriority = 100;
						}

						@Override
						public boolean act() {
							if (enemy.isAlive()) {
								int markBonus = 0;
								if (hero.hasTalent(Talent.SHARED_UPGRADES)) {
									markBonus = finalWep.buffedLvl();
								}
								// The mark lasts 4 turns plus, with SHARED_UPGRADES, the weapon's
								// buffed level; a +3 weapon gives 7 turns and a mark bonus of 3.
								Buff.prolong(hero, SnipersMark.class, 4f + markBonus).set(enemy.id(), markBonus);
							}
							Actor.remove( this );
							return true;
						}
					});
				}
				break;
			default:
				break;
		}

		// Madness reacts only to hostile targets or neutral mimics. The weapon check admits melee,
		// missile and unarmed hits alike.
		if (enemy != null && (enemy.alignment == Char.Alignment.ENEMY || (enemy instanceof Mimic && enemy.alignment == Char.Alignment.NEUTRAL))){
			Madness madness = hero.buff(Madness.class);
			if (madness != null && (wep instanceof MeleeWeapon || isRanged || wep == null)) {
				madness.onAttackHit(enemy);
			}
		}

		return damage;
	}

	/**
	 * Builds a hit chance as a product of float multipliers applied to the hero's base skill, then
	 * truncates it to int. Some branches consume accuracy trackers as a side effect, even when the
	 * attack later misses.
	 */
	public static int attackSkill( Hero hero, Char target) {
		KindOfWeapon wep = hero.belongings.attackingWeapon();

		float accuracy = 1f;
		accuracy *= RingOfAccuracy.accuracyMultiplier(hero);

		if (wep instanceof MissileWeapon) {
			// Adjacent thrown attacks take their accuracy from POINT_BLANK points through
			// Interpolation.scaleByPoints. Non-adjacent thrown attacks get a flat 1.5x.
			if (Dungeon.level.adjacent( hero.pos, target.pos )) {
				accuracy = Interpolation.scaleByPoints(hero.pointsInTalent(Talent.POINT_BLANK), 0.2f,  0.5f, accuracy);
			} else {
				accuracy *= 1.5f;
			}
		} else if ((hero.hasTalent(Talent.PRECISE_ASSAULT) || hero.hasTalent(Talent.LIQUID_AGILITY))
				&& hero.belongings.abilityWeapon != wep && hero.buff(MonkEnergy.MonkAbility.UnarmedAbilityTracker.class) == null ){

			// Duelists skip the passive PRECISE_ASSAULT scaling but can still use the tracker
			// bonus below.
			if (hero.heroClass != HeroClass.DUELIST) {
				accuracy = Interpolation.scaleByPoints(hero.pointsInTalent(Talent.PRECISE_ASSAULT), 0.1f,  1f, accuracy);
			}
			if ((wep instanceof Flail && hero.buff(Flail.SpinAbilityTracker.class) != null)
					|| (wep instanceof Crossbow && hero.buff(Crossbow.ChargedShot.class) != null)){
				//do nothing, no bonus for charged shot or spin attack
			} else if (hero.buff(Talent.PreciseAssaultTracker.class) != null){
				switch (hero.pointsInTalent(Talent.PRECISE_ASSAULT)){
					case 1: default:
						accuracy *= 2f;
						break;
					case 2:
						accuracy *= 5f;
						break;
					case 3:
						// An infinite multiplier makes the final (int) cast yield
						// Integer.MAX_VALUE, so the hit is effectively certain.
						accuracy *= Float.POSITIVE_INFINITY;
						break;
				}
				// The tracker is spent on this accuracy roll whatever its outcome.
				hero.buff(Talent.PreciseAssaultTracker.class).detach();
			} else if (hero.buff(Talent.LiquidAgilACCTracker.class) != null){
				switch (hero.pointsInTalent(Talent.LIQUID_AGILITY)){
					case 1: default:
						accuracy *= 3f;
						break;
					case 2:
						accuracy *= Float.POSITIVE_INFINITY;
						break;
				}
				Talent.LiquidAgilACCTracker tracker = hero.buff(Talent.LiquidAgilACCTracker.class);
				// LiquidAgilACCTracker carries a number of uses; each roll spends one, and the
				// tracker is detached when none remain.
				tracker.uses--;
				if (tracker.uses <= 0){
					tracker.detach();
				}
			}
		}

		if (hero.buff(Scimitar.SwordDance.class) != null) {
			accuracy *= 1.5f;
		}

		Wet wet = hero.buff(Wet.class);
		if (wet != null) {
			accuracy *= wet.accuracyFactor();
		}
		Dry dry = hero.buff(Dry.class);
		if (dry != null){
			accuracy *= dry.accuracyFactor();
		}

		if (!(wep instanceof MissileWeapon)) {
			// Melee guaranteed hits return before the Divinity bonus, stat providers and weapon
			// accuracy factor apply.
			if (DustManipulationTrait.guaranteedHit(hero) || PendulumMark.isGuaranteedHit(hero, target)) {
				return Char.INFINITE_ACCURACY;
			}
			accuracy *= DustManipulationTrait.accuracyMultiplier(hero);
		}

		int dwexStat = hero.attackSkill;
		float accURStatMult = dwexStat + DivinityTrait.skillBonus( hero );
		// Base skill plus Divinity bonus, times the multipliers: skill 10, bonus 2 and accuracy
		// 1.5 give 18.
		float skillURStatMult = accuracy * accURStatMult;

		// 依次应用各 StatProvider 对命中的修正
		float skillGStatAcc = skillURStatMult;
		// Each provider receives a fresh accumulator seeded with the running value, so providers
		// stack in snapshot order.
		for (StatProvider p : GameHooks.snapshot(hero).statProviders) {
			StatAccumulator acc = new StatAccumulator(skillGStatAcc);
			p.contributeStats(hero, StatType.ACCURACY, acc);
			skillGStatAcc = acc.finalValue();
		}

		// When armed, wep comes from attackingWeapon and its accuracy factor for this target is
		// applied last.
		if (!RingOfForce.fightingUnarmed(hero)){
			return (int)(skillGStatAcc * wep.accuracyFactor(hero, target));
		} else {
			return (int)(skillGStatAcc);
		}
	}

	/**
	 * Fails for a null target, the hero's own cell, or a char not registered with the actor
	 * system. Distant targets can be reached through dust or through the weapon's own reach.
	 * Adjacent targets go through Weightlessness with the weapon's reach factor, or 1 when there
	 * is no weapon.
	 */
	public static boolean canAttack( Hero hero, Char enemy) {
		if (enemy == null || hero.pos == enemy.pos || !Actor.chars().contains(enemy)){
			return false;
		}

		KindOfWeapon wep = Dungeon.hero.belongings.attackingWeapon();

		if (!Dungeon.level.adjacent( hero.pos, enemy.pos )){

			if (DustManipulationTrait.canDustReach(hero, enemy)) {
				return true;
			}

			if (wep != null) {
				return wep.canReach(hero, enemy.pos);
			} else {
				return false;
			}

		} else {
			int reach = wep != null ? wep.reachFactor(hero) : 1;
			return Weightlessness.canReach(hero, enemy, reach);
		}
	}

	/**
	 * Rolls raw outgoing damage before the target's defenses. The result is clamped at 0 because
	 * strength and augment penalties can drive it negative.
	 */
	public static int damageRoll( Hero hero) {
		KindOfWeapon wep = hero.belongings.attackingWeapon();
		int dmg;

		if (!RingOfForce.fightingUnarmed(hero)) {
			dmg = wep.damageRoll( hero );
			//apply ring bonus to melee weapons
			if (!(wep instanceof MissileWeapon)) {
				// Only melee weapons get the Ring of Force bonus; thrown weapons keep their own
				// roll.
				dmg += RingOfForce.armedDamageBonus(hero);
			}
		} else {
			dmg = RingOfForce.damageRoll(hero);
			if (RingOfForce.unarmedGetsWeaponAugment(hero)){
				dmg = ((Weapon)hero.belongings.attackingWeapon()).augment.damageFactor(dmg);
			}
		}

		PhysicalEmpower empower = hero.buff( PhysicalEmpower.class );
		if (empower != null){
			// Each attack spends one empower charge for a flat bonus; the buff is detached when
			// its charges run out.
			dmg += empower.dmgBoost;
			empower.left--;
			if (empower.left <= 0){
				empower.detach();
			}

			Sample.INSTANCE.play("sounds/hit_strong.mp3", 0.75f, 1.2f);
		}

		//weapon recharging talent boosts damage while recharging
		if (hero.heroClass != HeroClass.DUELIST && hero.hasTalent(Talent.WEAPON_RECHARGING)
				&& (hero.buff(Recharging.class) != null || hero.buff(ArtifactRecharge.class) != null)){
			// Applies only while a Recharging or ArtifactRecharge buff is active, and never for
			// Duelists.
			dmg = BufferUtils2.roundScaled(hero.pointsInTalent(Talent.WEAPON_RECHARGING), 0.025f, dmg * 1.025f);
		}

		return Math.max( 0, dmg );
	}

	/**
	 * Processes damage the hero takes, in order. Berserk rage and the inner-armor hook see the raw
	 * damage. Armor procs and Rock Armor absorption then reduce it, and the final hook may change
	 * the value returned.
	 */
	public static int defenseProc( Hero hero, Char enemy, int damage) {
		// Only positive damage feeds Berserk; zero or blocked hits add no rage.
		if (damage > 0 && hero.subClass == HeroSubClass.BERSERKER) {
			Berserk berserk = Buff.affect(hero, Berserk.class);
			berserk.damage(damage);
		}

		GameHooks.triggerInnerArmorTakeDamage(hero, enemy, damage);

		if (hero.belongings.armor() != null) {
			damage = hero.belongings.armor().proc( enemy, hero, damage );
		}

		WandOfLivingEarth.RockArmor rockArmor = hero.buff(WandOfLivingEarth.RockArmor.class);
		if (rockArmor != null) {
			damage = rockArmor.absorb(damage);
		}

		return GameHooks.triggerHeroDefend(hero, enemy, damage);
	}

	/**
	 * Returns a custom message for a blocked attack, or null for the default verb. It checks parry
	 * first, then guard, then Monk focus, and only the first match takes effect.
	 */
	public static String defenseVerb( Hero hero) {
		Combo.ParryTracker parry = hero.buff( Combo.ParryTracker.class );
		if (parry != null){
			parry.parried = true;
			// A parry persists only with at least 9 combo and 2 points in ENHANCED_COMBO;
			// otherwise one parry consumes it.
			if (hero.buff(Combo.class).getComboCount() < 9
					|| hero.pointsInTalent(Talent.ENHANCED_COMBO) < 2) {
				parry.detach();
			}
			return Messages.get(Monk.class, "parried");
		}
		else if (hero.buff(RoundShield.GuardTracker.class) != null){
			hero.buff(RoundShield.GuardTracker.class).hasBlocked = true;
			BuffIndicator.refreshHero();
			Sample.INSTANCE.play("sounds/hit_parry.mp3", 1, Random.Float(0.96f, 1.05f));
			return Messages.get(RoundShield.GuardTracker.class, "guarded");
		}
		else if (hero.buff(MonkEnergy.MonkAbility.Focus.FocusBuff.class) != null){
			hero.buff(MonkEnergy.MonkAbility.Focus.FocusBuff.class).detach();
			if (hero.sprite != null && hero.sprite.visible) Sample.INSTANCE.play("sounds/hit_parry.mp3", 1, Random.Float(0.96f, 1.05f));
			return Messages.get(Monk.class, "parried");
		}

		return null;
	}

	/**
	 * Adds rolled armor, hook, weapon and HoldFast reductions onto the passed-in dr.
	 */
	public static int drRoll( Hero hero, int dr)  {
		if (hero.belongings.armor() != null) {
			int armDr = Random.NormalIntRange( hero.belongings.armor().DRMin(), hero.belongings.armor().DRMax());
			if (hero.STR() < hero.belongings.armor().STRReq()){
				// Each point of missing strength costs 2 reduction: STR 12 against a requirement
				// of 14 turns a roll of 5 into 1. A negative roll adds nothing rather than
				// lowering dr.
				armDr -= 2*(hero.belongings.armor().STRReq() - hero.STR());
			}
			if (armDr > 0) dr += armDr;
		}

		int gameHookDR = GameHooks.triggerInnerArmorDR(hero,GameHooks.getCurrentAttacker());
		dr += gameHookDR;
		// Weapon blocking applies only when attacking with the weapon, not while fighting unarmed
		// through the ring.
		if (hero.belongings.weapon() != null  && !RingOfForce.fightingUnarmed(hero))  {
			int wepDr = Random.NormalIntRange( 0 , hero.belongings.weapon().defenseFactor( hero ) );
			if (hero.STR() < ((Weapon)hero.belongings.weapon()).STRReq()){
				wepDr -= 2*(((Weapon)hero.belongings.weapon()).STRReq() - hero.STR());
			}
			if (wepDr > 0) dr += wepDr;
		}

		if (hero.buff(HoldFast.class) != null){
			dr += hero.buff(HoldFast.class).armorBonus();
		}

		return dr;
	}

	/**
	 * Performs one melee attack on hero.enemy, spends its time and grants combo on success. It
	 * returns whether the attack hit. curAction is cleared on every path, so the hero does not
	 * repeat the action.
	 */
	public static boolean resolveSyncedMeleeAttack( Hero hero) {
		if (hero.enemy == null) {
			hero.curAction = null;
			return false;
		}

		// The attack indicator is updated only when a libGDX application is running.
		if (Gdx.app != null) {
			//point the attack indicator at the target
			AttackIndicator.target(hero.enemy);
		}

		// Hostility is recorded before the attack, so the combo checks below use the target's
		// alignment as it was when struck.
		boolean madMight = hero.enemy.alignment == Char.Alignment.ENEMY
				|| (hero.enemy instanceof Mimic && hero.enemy.alignment == Char.Alignment.NEUTRAL);
		boolean attackSucceeded = hero.attack( hero.enemy );
		Invisibility.dispel();

		// A running dust combo fixes the cost at one turn instead of the normal attack delay.
		if (DustManipulationTrait.isComboRunning(hero)){
			hero.spendAction(1f);
		} else {
			hero.spendAction(hero.attackDelay());
		}

		// Gladiator Combo and Sai combo strikes count only successful hits on hostile targets.
		if (attackSucceeded && hero.subClass == HeroSubClass.GLADIATOR && madMight) {
			Buff.affect(hero, Combo.class).hit(hero.enemy);
		}
		if (attackSucceeded && WeaponArtsTrait.has(hero) && madMight) {
			Buff.affect(hero, Sai.ComboStrikeTracker.class).addHit();
		}

		hero.curAction = null;
		return attackSucceeded;
	}
}
