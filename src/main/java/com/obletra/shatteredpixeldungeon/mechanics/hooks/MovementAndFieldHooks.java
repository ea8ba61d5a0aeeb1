/*
 * Static helpers send position, movement and terrain events to hooks taken from a hero's GameHooks
 * snapshot, and also to the acting character's own buffs and the level's blobs. Numeric queries
 * pass a value through each hook in snapshot order and clamp only the final result. Most boolean
 * queries stop at the first hook that returns true, but triggerStep calls every hook. Several
 * methods read the shared Dungeon.hero and Dungeon.level rather than taking them as arguments, and
 * FOV post-processing passes along the last move deltas stored in GameHooks.
 */
package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BindBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StickyBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpinCrush;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;

import java.util.Iterator;

/**
 * 把与"位置 / 移动 / 地形"相关的 hook 求值路径集中在这里。
 * 涉及：视野距离聚合、FOV 后处理、动作时间缩放、移动钩子链、穿透移动、陷阱与草地、怪物移动覆盖。
 */
final class MovementAndFieldHooks {

	/* ---------- FieldHook 求值 ---------- */

	/** 任一 FieldHook 允许英雄穿透 {@code cell} 即返回 true。 */
	public static boolean canHeroPhaseThrough(Hero hero, int cell) {
		// A null hero returns false without taking a snapshot, so no hook is asked.
		if (hero == null) return false;
		for (FieldHook hook : GameHooks.snapshot(hero).fieldHooks) {
			if (hook.canHeroPhaseThroughCell(hero, cell)) return true;
		}
		return false;
	}

	/**
	 * 聚合视野距离。先走一遍非 bonus-only 的 {@link MovementHook}，再进 StatProvider 结算，
	 * 最后若 {@code onlyBonus} 为 true，再把 bonus-only 钩子补上。统一下限为 1。
	 */
	public static int evalViewDistance(Hero hero, int baseDist, boolean onlyBonus) {
		int dist = baseDist;
		HookSnapshot snap = GameHooks.snapshot(hero);
		// The first pass covers only hooks that are not bonus-only, so base modifiers shape the
		// value before stat providers see it.
		for (MovementHook hook : snap.movementHooks) {
			if (hook.isBonusViewDistanceOnly()) continue;
			dist = hook.modifyViewDistance(hero, dist);
		}
		for (StatProvider provider : snap.statProviders) {
			StatAccumulator acc = new StatAccumulator(dist);
			provider.contributeStats(hero, StatType.VIEW_DISTANCE, acc);
			// Each provider gets a new accumulator seeded with the current distance, and the
			// result is rounded and floored after every provider, so providers compound. For
			// example, 8 becoming 7.6 rounds back to 8, and a result of 0.3 becomes 1, not 0.
			dist = Math.max(1, Math.round(acc.finalValue()));
		}
		// When onlyBonus is false, bonus-only hooks are skipped entirely rather than deferred.
		if (onlyBonus) {
			for (MovementHook hook : snap.movementHooks) {
				if (!hook.isBonusViewDistanceOnly()) continue;
				dist = hook.modifyViewDistance(hero, dist);
			}
		}
		// The floor is applied again because bonus-only hooks may lower the distance after the
		// provider pass.
		return Math.max(1, dist);
	}

	/* ---------- 移动钩子链 ---------- */

	/**
	 * 通知 FieldHook：{@code ch} 被位移了。{@code ch} 或英雄为 null 时跳过。
	 */
	public static void onDisplacementInField(Char ch, Object source) {
		if (ch == null || Dungeon.hero == null) return;
		// ch can be any character, so the hero's snapshot supplies the field hooks.
		for (FieldHook hook : GameHooks.snapshot(Dungeon.hero).fieldHooks) {
			hook.onDisplacementInField(ch, source);
		}
	}

	/** 链式调用每个 FieldHook 的 onHeroPhaseStepCell。 */
	public static float onHeroPhaseStep(Hero hero, int cell, float cost) {
		// A cost of zero or less is returned untouched. Otherwise each hook receives the previous
		// hook's result, whatever its sign.
		if (hero == null || cost <= 0) return cost;
		for (FieldHook hook : GameHooks.snapshot(hero).fieldHooks) {
			cost = hook.onHeroPhaseStepCell(hero, cell, cost);
		}
		return cost;
	}

	/**
	 * 给当前 hero 的 FOV 后处理遍历一遍 {@link MovementHook}。
	 * hero、层数有任何缺失时短路，正常情况走完整条钩子链。
	 */
	public static void postProcessHeroFOV(boolean[] visible, boolean[] current, int viewDistance,
	                                      int fieldOfView) {
		Hero hero = Dungeon.hero;
		if (hero == null || Dungeon.level == null) return;
		for (MovementHook hook : GameHooks.snapshot(hero).movementHooks) {
			hook.postProcessHeroFOV(hero, visible, current, viewDistance, fieldOfView,
					GameHooks.lastMovedDx, GameHooks.lastMovedDy);
		}
	}

	/* ---------- 地格效果 ---------- */

	/**
	 * 英雄存活且站在 {@code pos} 时，任一 FieldHook 声明敌方射线停在此格即返回 true。
	 */
	public static boolean stopsEnemyBeamAt(int pos) {
		Hero hero = Dungeon.hero;
		// The check applies only to a living hero who stands exactly on pos, so beams aimed at
		// other cells never reach the hooks.
		if (hero == null || hero.pos != pos || !hero.isAlive()) return false;
		for (FieldHook hook : GameHooks.snapshot(hero).fieldHooks) {
			if (hook.stopsEnemyBeamAt(hero, pos)) return true;
		}
		return false;
	}

	/**
	 * 计算 {@code ch} 的动作时间缩放：先应用粘滞 / 束缚（旋转中不受束缚影响），
	 * 再依次过 StatProvider 与 {@link MovementHook}，下限为 0.01。
	 * 非英雄角色只收自身 buff，以及友方时英雄身上非 Buff 的提供者。
	 */
	public static float triggerActionTimeScale(Char ch, float scale) {
		// ch is used directly, so callers must pass a non-null character.
		StickyBuff sticky = ch.buff(StickyBuff.class);
		if (sticky != null) {
			scale *= sticky.speedFactor();
		}
		BindBuff bind = ch.buff(BindBuff.class);
		SpinCrush spin = ch.buff(SpinCrush.class);
		boolean spinning = spin != null && spin.isSpinningNow;
		// Sticky and bind factors multiply, and bind is ignored only while a SpinCrush buff
		// reports isSpinningNow.
		if (bind != null && !spinning) {
			scale *= bind.speedFactor();
		}
		boolean isHero = ch instanceof Hero;
		Hero hero;
		// The hook source depends on the actor: the hero uses itself, an ally borrows
		// Dungeon.hero, and any other character gets a null hero and only its own buffs.
		if (isHero) {
			hero = (Hero) ch;
		} else if (ch.alignment == Char.Alignment.ALLY) {
			hero = Dungeon.hero;
		} else {
			hero = null;
		}
		HookSnapshot snap = GameHooks.snapshot(hero);
		if (isHero) {
			for (StatProvider provider : snap.statProviders) {
				StatAccumulator acc = new StatAccumulator(scale);
				provider.contributeStats(ch, StatType.ACTION_TIME_SCALE, acc);
				scale = acc.finalValue();
			}
		} else {
			// A non-hero character applies its own StatProvider buffs first, then the hero's
			// providers if it is an ally.
			for (Buff b : ch.buffs()) {
				if (b instanceof StatProvider) {
					StatProvider provider = (StatProvider) b;
					StatAccumulator acc = new StatAccumulator(scale);
					provider.contributeStats(ch, StatType.ACTION_TIME_SCALE, acc);
					scale = acc.finalValue();
				}
			}
			if (hero != null) {
				for (StatProvider provider : snap.statProviders) {
					// Buff providers from the hero's snapshot are left out, so the hero's buffs do
					// not change an ally's timing.
					if (!(provider instanceof Buff)) {
						StatAccumulator acc = new StatAccumulator(scale);
						provider.contributeStats(ch, StatType.ACTION_TIME_SCALE, acc);
						scale = acc.finalValue();
					}
				}
			}
		}
		if (isHero) {
			for (MovementHook hook : snap.movementHooks) {
				scale = hook.modifyActionTimeScale(ch, scale);
			}
		} else {
			// The character's own movement hooks come from collectCharHooks, not from the hero's
			// snapshot.
			for (Iterator<?> it = GameHooks.collectCharHooks(ch, MovementHook.class).iterator(); it.hasNext();) {
				MovementHook hook = (MovementHook) it.next();
				scale = hook.modifyActionTimeScale(ch, scale);
			}
			if (hero != null) {
				for (MovementHook hook : snap.movementHooks) {
					if (!(hook instanceof Buff)) {
						scale = hook.modifyActionTimeScale(ch, scale);
					}
				}
			}
		}
		// The 0.01 floor keeps the scale positive whatever the hooks return.
		return Math.max(0.01f, scale);
	}

	/**
	 * 分发 Char 位移事件：先通知 {@code ch} 自身的 MovementHook buff，
	 * 再通知英雄快照里非 Buff 的 MovementHook。
	 */
	public static void triggerCharMove(Char ch, int from, int to) {
		if (ch == null) return;
		// The moving character's own MovementHook buffs are told first, for heroes and non-heroes
		// alike.
		for (Buff b : ch.buffs()) {
			if (b instanceof MovementHook) {
				((MovementHook) b).onCharMove(ch, from, to);
			}
		}
		Hero hero;
		if (ch instanceof Hero) {
			hero = (Hero) ch;
		} else {
			// Every non-hero, including enemies, reaches the hero's non-Buff hooks here, unlike
			// triggerActionTimeScale, which limits this to allies.
			hero = Dungeon.hero;
		}
		if (hero != null) {
			for (MovementHook hook : GameHooks.snapshot(hero).movementHooks) {
				// Buff instances are skipped here, so only non-Buff hooks from the snapshot are
				// notified in this loop.
				if (!(hook instanceof Buff)) {
					hook.onCharMove(ch, from, to);
				}
			}
		}
	}

	/**
	 * 链式调用每个 {@link FieldHook#modifyGrassLootChance}，最终结果按 [0,1] 钳制。
	 */
	public static float triggerGrassLootChance(Char ch, GameHooks.GrassLoot loot, float baseChance) {
		float chance = baseChance;
		for (FieldHook hook : GameHooks.snapshot(Dungeon.hero).fieldHooks) {
			chance = hook.modifyGrassLootChance(ch, loot, chance);
		}
		// Hooks may push the chance outside [0,1] along the way; only the final value is clamped.
		// For example, 1.3 becomes 1 and -0.2 becomes 0.
		return Math.max(0f, Math.min(1f, chance));
	}

	/** 英雄移动后依次通知每个 MovementHook。 */
	public static void triggerHeroMoved(Hero hero) {
		for (MovementHook hook : GameHooks.snapshot(hero).movementHooks) {
			hook.onHeroMoved(hero);
		}
	}

	/**
	 * 任一 FieldHook 要求保留 {@code cell} 的高草即返回 true；除英雄外不会成功。
	 */
	public static boolean triggerPreserveTallGrass(Char ch, int cell) {
		// Any non-hero character returns false at once.
		if (!(ch instanceof Hero)) return false;
		for (FieldHook hook : GameHooks.snapshot((Hero) ch).fieldHooks) {
			if (hook.preserveTallGrass(ch, cell)) return true;
		}
		return false;
	}

	/**
	 * 英雄走一步的事件。聚合语义是 <em>OR</em>：每个 hook 都会被调用，任一返回 true 则结果为 true。
	 */
	public static boolean triggerStep(Hero hero) {
		boolean handled = false;
		for (MovementHook hook : GameHooks.snapshot(hero).movementHooks) {
			// There is no early return, so every hook sees the step even after one has handled it.
			if (hook.onStep(hero)) {
				handled = true;
			}
		}
		return handled;
	}

	/* ---------- 陷阱 ---------- */

	/**
	 * 英雄触发陷阱时分发给各个 FieldHook。
	 * 聚合语义是 <em>OR</em>：任一 hook 声称接手即返回 true。
	 */
	public static boolean triggerTrapTrigger(Hero hero, Trap trap, int pos) {
		if (hero == null) return false;
		for (FieldHook hook : GameHooks.snapshot(hero).fieldHooks) {
			// The first hook to return true ends the loop, so later field hooks are not notified
			// of the trap.
			if (hook.onTrapTrigger(hero, trap, pos)) return true;
		}
		return false;
	}

	/**
	 * 询问 FieldHook 是否覆盖怪物的移动，返回第一个非 PASS 的结果。
	 */
	public static GameHooks.MoveOverride tryOverrideMobMove(Mob mob, int currentPos, boolean rangedOnly) {
		if (mob == null) return GameHooks.MoveOverride.PASS;
		// 先查关卡上的 blob
		Level level = Dungeon.level;
		if (level != null && level.blobs != null) {
			// toArray copies the blob values, so a hook that changes level.blobs does not disturb
			// this loop.
			for (Object blobObj : level.blobs.values().toArray()) {
				if (blobObj instanceof FieldHook) {
					FieldHook fh = (FieldHook) blobObj;
					GameHooks.MoveOverride ov = fh.onOverrideMobMove(mob, currentPos, rangedOnly);
					// Blobs are checked before the mob's buffs, and the first non-PASS answer
					// wins.
					if (ov != GameHooks.MoveOverride.PASS) return ov;
				}
			}
		}
		// 再查怪物自身的 buff
		for (Buff b : mob.buffs()) {
			if (b instanceof FieldHook) {
				FieldHook fh = (FieldHook) b;
				GameHooks.MoveOverride ov = fh.onOverrideMobMove(mob, currentPos, rangedOnly);
				if (ov != GameHooks.MoveOverride.PASS) return ov;
			}
		}
		return GameHooks.MoveOverride.PASS;
	}

}
