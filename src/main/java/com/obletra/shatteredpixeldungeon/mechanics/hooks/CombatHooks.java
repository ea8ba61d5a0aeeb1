/*
 * Routes combat events from the game to CombatHook implementations, drawing hooks from two
 * sources: the hero's cached snapshot via GameHooks.snapshot, or the hooks tied to one character
 * via GameHooks.collectCharHooks. Value-modifying triggers pass the running value through each
 * hook in list order, so every hook sees the previous hook's output. Boolean queries stop at the
 * first hook that answers true, and notifications call every hook. Ally, kill and knockback events
 * read Dungeon.hero and do nothing while it is null.
 */
package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;

import com.badlogic.gdx.Gdx;

/**
 * 战斗 hook 分发（击杀/伤害等），见 {@link CombatHook}。
 */
final class CombatHooks {

	/**
	 * Only hero targets are checked. The attacker is passed to each hook as its first argument and
	 * the hero as its second, and the first hook that returns true ends the scan.
	 */
	public static boolean isInterceptHitGuaranteed(Char attacker, Char target) {
		if (attacker == null || !(target instanceof Hero)) return false;
		for (CombatHook h : GameHooks.snapshot((Hero) target).combatHooks) {
			if (h.isInterceptHitGuaranteed(attacker, (Hero) target)) return true;
		}
		return false;
	}


	/**
	 * The hooks come from the current Dungeon.hero's snapshot, not from the ally. Damage is
	 * chained: 10, then a hook adding 5 gives 15, then a doubling hook gives 30. There is no
	 * clamp, so a hook may return zero or a negative value.
	 */
	public static int triggerAllyAttack(Char ally, Char target, int dmg) {
		if (ally == null || target == null) return dmg;
		Hero hero = Dungeon.hero;
		if (hero == null) return dmg;
		for (CombatHook h : GameHooks.snapshot(hero).combatHooks) {
			dmg = h.onAllyAttack(ally, target, dmg);
		}
		return dmg;
	}

	/**
	 * 英雄流血坠落伤害修改。
	 */
	public static int triggerBleedFallDamage(Hero hero, int damage) {
		// The hero is not null-checked here; the result is not clamped.
		for (CombatHook h : GameHooks.snapshot(hero).combatHooks) {
			damage = h.modifyBleedFallDamage(hero, damage);
		}
		return damage;
	}


	public static void triggerAllyDealtDamage(Char ally, Char enemy, int scaledDmg) {
		// The ally hit is recorded in TraitPool before the hooks run, and only once all three null
		// checks pass.
		if (ally == null || enemy == null || Dungeon.hero == null) return;
		// 记录队友造成的伤害
		com.obletra.shatteredpixeldungeon.items.traits.TraitPool
			.recordAllyDamage(ally);
		for (CombatHook h : GameHooks.snapshot(Dungeon.hero).combatHooks) {
			h.onAllyDealtDamage(ally, enemy, scaledDmg);
		}
	}

	/**
	 * 角色死亡时触发，任一 hook 返回 true 即返回 true。
	 */
	public static boolean triggerCharDie(Char ch, Object src) {
		if (ch == null) return false;
		for (CombatHook h : GameHooks.collectCharHooks(ch, CombatHook.class, false)) {
			if (h.onCharDie(ch, src)) return true;
		}
		return false;
	}

	/**
	 * 英雄造成伤害时修改伤害。
	 */
	public static int triggerDamageDealt(Hero hero, Char target, int damage) {
		// Hooks run first. Then each stat provider gets a fresh accumulator seeded with the
		// current damage for ATTACK_DAMAGE, and the result is rounded. For example, 10 raised to
		// 12 by hooks, then a provider yielding 14.6, gives 15. Negative totals are clamped to 0.
		HookSnapshot snapshot = GameHooks.snapshot(hero);
		for (CombatHook h : snapshot.combatHooks)
			damage = h.modifyDamageDealt(hero, target, damage);
		for (com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider provider : snapshot.statProviders) {
			com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator acc =
				new com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator(damage);
			provider.contributeStats(hero,
				com.obletra.shatteredpixeldungeon.mechanics.stats.StatType.ATTACK_DAMAGE,
				acc);
			damage = Math.round(acc.finalValue());
		}
		return Math.max(0, damage);
	}

	/**
	 * 获取额外最大生命。
	 */
	public static int getExtraHP(Char ch) {
		if (ch == null) return 0;
		// Sums every hook's extra maximum HP with no clamp; a character with no hooks gets 0.
		int extra = 0;
		for (CombatHook h : GameHooks.collectCharHooks(ch, CombatHook.class, false))
			extra += h.getExtraMaxHP(ch);
		return extra;
	}

	/**
	 * 是否免疫位移。
	 */
	public static boolean isDisplacementImmune(Char ch, Object src) {
		if (ch == null) return false;
		for (CombatHook h : GameHooks.collectCharHooks(ch, CombatHook.class, false)) {
			if (h.isDisplacementImmune(ch, src)) return true;
		}
		return false;
	}

	/**
	 * 英雄受到伤害时修改。返回 0 可拦截（如无敌）。
	 *
	 * <p>使用优先级排序快照。</p>
	 */
	public static int triggerDamageTaken(Hero hero, Object src, int damage) {
		// Non-positive damage skips all hooks. A hook that drives damage to 0 or below ends the
		// chain only when GameHooks.isHeroDamageIntercepted() reports true; otherwise later hooks
		// still receive the non-positive value.
		if (damage <= 0) return damage;
		// Unlike most triggers here, this one uses the priority-ordered list, so hook order
		// decides which reduction applies first.
		for (CombatHook h : GameHooks.snapshot(hero).combatHooksByPriority) {
			damage = h.modifyDamageTaken(hero, src, damage);
			if (damage <= 0 && GameHooks.isHeroDamageIntercepted()) return 0;
		}
		return damage;
	}

	/**
	 * 弹幕命中后。
	 */
	public static void triggerDanmakuHit(com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard card,
	                                Hero hero, Char enemy, int raw, boolean drop) {
		if (hero == null) return;
		for (CombatHook h : GameHooks.snapshot(hero).combatHooks) {
			h.onDanmakuHit(hero, card, enemy, raw, drop);
		}
	}

	/**
	 * 敌人被击杀。
	 */
	public static void triggerEnemyKilled(Char enemy, Object source) {
		Hero hero = Dungeon.hero;
		if (hero == null || enemy == null) return;
		// The kill source is classified once and the same value is shared by every hook.
		GameHooks.KillSource killSource = GameHooks.killSourceOf(source);
		for (CombatHook h : GameHooks.snapshot(hero).combatHooks) {
			h.onEnemyKilled(hero, enemy, source, killSource);
		}
	}

	/**
	 * 额外最大生命增加后。
	 */
	public static void triggerExtraHPAdded(Char ch, int amount) {
		// Zero or negative amounts fire no notification.
		if (ch == null || amount <= 0) return;
		for (CombatHook h : GameHooks.collectCharHooks(ch, CombatHook.class, false)) {
			h.onExtraHPAdded(ch, amount);
		}
	}

	/**
	 * 额外最大生命减少时。
	 */
	public static void triggerExtraHPLost(Char ch, int amount) {
		if (ch == null || amount <= 0) return;
		for (CombatHook h : GameHooks.collectCharHooks(ch, CombatHook.class, false)) {
			h.onExtraHPLost(ch, amount);
		}
	}

	/**
	 * 最终伤害修正。
	 */
	public static int triggerFinalDamage(Char ch, Object src, int damage) {
		// Uses the damaged character's own hooks and applies no clamp to the result.
		if (ch == null || damage <= 0) return damage;
		for (CombatHook h : GameHooks.collectCharHooks(ch, CombatHook.class, false)) {
			damage = h.modifyFinalDamageTaken(ch, src, damage);
		}
		return damage;
	}

	/**
	 * 英雄暴击时。
	 */
	public static void triggerHeroCrit(Hero hero, Char target) {
		if (hero == null) return;
		for (CombatHook h : GameHooks.snapshot(hero).combatHooks) {
			h.onHeroCrit(hero, target);
		}
	}

	/**
	 * 英雄造成伤害后。
	 */
	public static void triggerHeroDealtDamage(Hero hero, Char target, int damage) {
		for (CombatHook h : GameHooks.snapshot(hero).combatHooks) {
			h.onHeroDealtDamage(hero, target, damage);
		}
	}

	/**
	 * 英雄防御时。
	 */
	public static int triggerHeroDefend(Hero hero, Char source, int damage) {
		for (CombatHook h : GameHooks.snapshot(hero).combatHooks) {
			damage = h.onHeroDefend(hero, source, damage);
		}
		return Math.max(0, damage);
	}

	/**
	 * 英雄闪避。
	 */
	public static void triggerHeroDodge(Hero hero, Char attacker) {
		// 拥有 EIV_T3_B 天赋时，闪避缩短积尘充能冷却
		if (hero != null && hero.hasTalent(com.obletra.shatteredpixeldungeon.actors.hero.Talent.EIV_T3_B)) {
			// The buff is attached on demand only for the EI_V class. A hero of another class who
			// has the talent but lacks the buff gets no cooldown reduction and no effect.
			com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff dustBuff =
					hero.buff(com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff.class);
			if (dustBuff == null && hero.heroClass == com.obletra.shatteredpixeldungeon.actors.hero.HeroClass.EI_V) {
				dustBuff = com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff.getOrAttach(hero);
			}
			if (dustBuff != null) {
				// The reduction is talent points × 8 + 2, so 1 point gives 10 and 3 points give
				// 26.
				dustBuff.reduceCooldown(hero.pointsInTalent(
						com.obletra.shatteredpixeldungeon.actors.hero.Talent.EIV_T3_B) * 8 + 2);
				// 仅在图形环境可用时播放特效
				if (Gdx.app != null) {
					com.obletra.shatteredpixeldungeon.effects.skillfx.EivTalentBurstFx.playDustDodge(hero, attacker);
				}
			}
		}
		// Dodge hooks run whether or not the talent branch applied.
		for (CombatHook h : GameHooks.snapshot(hero).combatHooks) {
			h.onHeroDodge(hero, attacker);
		}
	}

	/**
	 * 英雄 HP 减少。
	 */
	public static void triggerHeroHPLost(Hero hero, Object src, int amount) {
		if (hero == null || amount <= 0) return;
		for (CombatHook h : GameHooks.snapshot(hero).combatHooks) {
			h.onHeroHPLost(hero, src, amount);
		}
	}

	/**
	 * 英雄击杀角色。
	 */
	public static void triggerHeroKill(Hero hero, Char target) {
		if (hero == null || target == null) return;
		for (CombatHook h : GameHooks.snapshot(hero).combatHooks) {
			h.onHeroKill(hero, target);
		}
	}

	/**
	 * 检测角色移除生命后。
	 */
	public static void triggerHeroRemovedHP(Hero hero, Char target, int amount) {
		if (hero == null || amount <= 0) return;
		for (CombatHook h : GameHooks.snapshot(hero).combatHooks) {
			h.onHeroRemovedHP(hero, target, amount);
		}
	}

	/**
	 * 击退碰撞后。
	 */
	public static void triggerKnockbackCollision(Char victim, Object source) {
		if (victim == null) return;
		// 从 Dungeon.hero 收集
		Hero hero = Dungeon.hero;
		if (hero == null) return;
		for (CombatHook h : GameHooks.snapshot(hero).combatHooks) {
			h.onKnockbackCollision(victim, source);
		}
	}

	/**
	 * 获取最小生命值，默认 0。
	 */
	public static int triggerMinHP(Char ch) {
		if (ch == null) return 0;
		// The floor starts at 0 and is passed through each hook's modifyMinHP as the running
		// value. The final value is the minimum HP, so with no hooks it is 0.
		int floor = 0;
		for (CombatHook h : GameHooks.collectCharHooks(ch, CombatHook.class, false)) {
			floor = h.modifyMinHP(ch, floor);
		}
		return floor;
	}

	/**
	 * 投掷武器命中后。
	 */
	public static void triggerMissileHit(com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon weapon,
	                                Char attacker, Char defender) {
		// Non-hero attackers, including null, fire nothing.
		if (!(attacker instanceof Hero)) return;
		Hero hero = (Hero) attacker;
		for (CombatHook h : GameHooks.snapshot(hero).combatHooks) {
			h.onMissileHit(hero, weapon, defender);
		}
	}

	/**
	 * 修正生命扣减（伤害实际到达 HP 时）。
	 */
	public static int triggerModifyHPDamage(Char ch, Object src, int damage) {
		if (ch == null || damage <= 0) return damage;
		for (CombatHook h : GameHooks.collectCharHooks(ch, CombatHook.class, false)) {
			damage = h.modifyHPDamage(ch, src, damage);
		}
		return damage;
	}

	/**
	 * 防止击退。
	 */
	public static boolean triggerPreventKnockback(Char ch, Object src) {
		if (ch == null) return false;
		for (CombatHook h : GameHooks.collectCharHooks(ch, CombatHook.class, false)) {
			if (h.preventKnockback(ch, src)) return true;
		}
		return false;
	}

	/**
	 * 护盾吸收（护盾吸收伤害时）。
	 */
	public static int triggerShieldAbsorption(Char ch, Object src, int damage) {
		// Returns 0 as soon as any hook absorbs everything, so later hooks are not consulted.
		if (ch == null || damage <= 0) return damage;
		for (CombatHook h : GameHooks.collectCharHooks(ch, CombatHook.class, false)) {
			damage = h.modifyShieldAbsorption(ch, src, damage);
			// 伤害被完全吸收
			if (damage <= 0) return 0;
		}
		return damage;
	}

	/**
	 * 修正护盾值（加盾时）。
	 */
	public static int triggerShieldingValue(Char ch, int shield) {
		// The shield value is neither clamped nor skipped when it is zero.
		if (ch == null) return shield;
		for (CombatHook h : GameHooks.collectCharHooks(ch, CombatHook.class, false)) {
			shield = h.modifyShieldingValue(ch, shield);
		}
		return shield;
	}

	/**
	 * 魔杖命中后。
	 */
	public static void triggerWandHit(com.obletra.shatteredpixeldungeon.items.wands.Wand wand,
	                                  Char attacker, Char target, int damage) {
		if (!(attacker instanceof Hero)) return;
		Hero hero = (Hero) attacker;
		for (CombatHook h : GameHooks.snapshot(hero).combatHooks) {
			h.onWandHit(hero, wand, target, damage);
		}
	}

	/**
	 * 武器充能时间修改。
	 */
	public static float triggerWeaponChargeTime(Hero hero, Weapon weapon, float time) {
		for (CombatHook h : GameHooks.snapshot(hero).combatHooks) {
			time = h.modifyWeaponChargeTime(hero, weapon, time);
		}
		// Clamped to at least 0.1f, so a chain ending at -0.5 yields 0.1.
		return Math.max(0.1f, time);
	}

	/**
	 * 武器命中后触发。
	 *
	 * @return 修改后的伤害
	 */
	public static int triggerWeaponHit(Weapon weapon, Char attacker, Char target, int damage) {
		if (!(attacker instanceof Hero)) return damage;
		Hero hero = (Hero) attacker;
		// isDirect is true for missile weapons, firearms, or any class whose simple name contains
		// "bow" in any case, such as "Crossbow". A null weapon fails all three tests.
		boolean isDirect = weapon instanceof com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon
			|| weapon instanceof com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm
			|| (weapon != null && weapon.getClass().getSimpleName().toLowerCase().contains("bow"));
		// 记录武器命中
		com.obletra.shatteredpixeldungeon.items.traits.TraitPool
			.recordWeaponHit(hero, weapon);
		for (CombatHook h : GameHooks.snapshot(hero).combatHooks) {
			damage = h.onWeaponHit(hero, weapon, target, damage, isDirect);
		}
		return Math.max(0, damage);
	}

	/**
	 * 远程物理攻击拦截检查。
	 *
	 * @return true 表示成功拦截
	 */
	public static boolean tryInterceptEnemyRangedPhysical(Char enemy, Hero hero, float baseDamage, float rangedMultiplier) {
		// The first hook that intercepts wins; the base damage and ranged multiplier are handed to
		// each hook unchanged.
		if (enemy == null || hero == null) return false;
		for (CombatHook h : GameHooks.snapshot(hero).combatHooks) {
			if (h.tryInterceptEnemyRangedPhysical(enemy, hero, baseDamage, rangedMultiplier)) return true;
		}
		return false;
	}
}
