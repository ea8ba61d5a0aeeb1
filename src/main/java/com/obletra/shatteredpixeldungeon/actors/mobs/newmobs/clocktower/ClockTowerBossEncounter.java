/*
 * Runs the clock tower twin-boss fight as a turn-based state machine, with two spirits, a pendulum
 * phase cycle and telegraphed area hazards on a bridge grid 23 cells wide. Each spirit's turn
 * calls performTwinTurn, which moves the spirit and queues a TelegraphHazard, and addHazardSafe
 * trims its cells so the hero keeps somewhere to stand. The EncounterTicker actor calls tickRound
 * once per round; that counts the hazards down, resolves those due, and decays the per-cell ink,
 * drift-paper and origami-wall timers. Damage taken by the spirits passes through
 * modifyIncomingDamage, which feeds the origami shield and the beat counter that triggers
 * PENDULUM_ZERO. The hazard list is shared and guarded by hazardLock, and the full state is saved
 * and restored through Bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ClockTowerTwinSpiritSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Music;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import com.badlogic.gdx.Gdx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Holds all encounter state outside the two spirit mobs. Cell indices are row * 23 + column
 * throughout, and the per-cell arrays have 782 slots.
 */
public class ClockTowerBossEncounter implements Bundlable {

	/**
	 * Ascendant phases alternate through PENDULUM_ZERO while both twins live. The P2 phases are
	 * entered once one twin is dead, and the survivor stays ascendant.
	 */
	public enum Phase {
		INACTIVE,
		PAPER_ASCENDANT,
		INK_ASCENDANT,
		PENDULUM_ZERO,
		P2_PAPER_INKED,
		P2_PEN_TORN
	}

	public enum HazardKind {
		PAPER_TIDE,
		BOOK_CLAP,
		BINDING_FOLD,
		PAPER_GUST,
		PAPER_SCATTER,
		PEN_LINE,
		PEN_CRESCENT,
		PEN_BACKFLICK,
		SPLIT_NIB_RAILS,
		SLIT_PLUNGE,
		NIB_PIN_DROP,
		INK_PAPER_CROSS,
		SKY_NIB_LOCK,
		MANUSCRIPT_ODD,
		MANUSCRIPT_EVEN,
		CHAIN_BREAKER,
		MERIDIAN_BEAT1,
		MERIDIAN_BEAT2,
		P2_INKED_TIDE,
		P2_TORN_CRESCENT
	}

	/**
	 * A pending area attack: it fires when turnsRemaining reaches zero in tickRound and hits the
	 * hero only if the hero stands on one of its cells. What paramA and paramB mean depends on
	 * kind. For example, they hold the safe block and edge cells for PAPER_TIDE, and the packed
	 * start and end rows for SPLIT_NIB_RAILS.
	 */
	public static class TelegraphHazard implements Bundlable {
		public HazardKind kind = HazardKind.PAPER_TIDE;
		public int turnsRemaining = 1;
		/**
		 * Keeps the starting countdown so a caller can compare it with turnsRemaining. Nothing in
		 * this class reads it back except for saving.
		 */
		public int initialTurns = 1;
		public int minDmg = 18;
		public int maxDmg = 24;
		public int paramA = 0;
		public int paramB = 0;
		/**
		 * Flow direction in cell steps. It is stored and saved here, but its effect on resolution
		 * lies outside the code shown.
		 */
		public int flowDx = 0;
		public int flowDy = 0;
		/**
		 * Endpoints of a drawn stroke, in cell units with +0.5 for the cell centre. They are used
		 * only to build VFX parameters, never for hit tests.
		 */
		public float lineX0 = 0f;
		public float lineY0 = 0f;
		public float lineX1 = 0f;
		public float lineY1 = 0f;
		public float bowSign = 0f;
		/**
		 * When set, the next tickRound clears the flag without counting down, so a one-turn hazard
		 * fires one round later.
		 */
		public boolean skipNextTick = false;
		/**
		 * Hit cells; dealHazardDamage tests the hero's position with contains. This list can be
		 * trimmed after construction by enforceSafeReachableTile.
		 */
		public final ArrayList<Integer> cells = new ArrayList<>();

		public TelegraphHazard() {
		}

		/**
		 * Copies the given cells into the hazard's own list, and a null collection yields an empty
		 * hazard. Such a hazard is later dropped by addHazardSafe.
		 */
		public TelegraphHazard(HazardKind kind, int turns, int minDmg, int maxDmg, Collection<Integer> cells) {
			this.kind = kind;
			this.turnsRemaining = turns;
			this.initialTurns = turns;
			this.minDmg = minDmg;
			this.maxDmg = maxDmg;
			if (cells != null) {
				this.cells.addAll(cells);
			}
		}

		/**
		 * True on the last counted turn. A hazard with skipNextTick still set reports urgent one
		 * round early.
		 */
		public boolean isUrgent() {
			return turnsRemaining <= 1;
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			kind = bundle.getEnum("kind", HazardKind.class);
			turnsRemaining = bundle.getInt("turns");
			initialTurns = bundle.getInt("init_turns");
			minDmg = bundle.getInt("min_dmg");
			maxDmg = bundle.getInt("max_dmg");
			paramA = bundle.getInt("param_a");
			paramB = bundle.getInt("param_b");
			flowDx = bundle.getInt("flow_dx");
			flowDy = bundle.getInt("flow_dy");
			// Line coordinates are restored only when exactly four floats were saved, otherwise
			// the defaults stay. skip_next_tick is read only if present, so bundles without the
			// key load as false.
			float[] lines = bundle.getFloatArray("line_coords");
			if (lines != null && lines.length == 4) {
				lineX0 = lines[0];
				lineY0 = lines[1];
				lineX1 = lines[2];
				lineY1 = lines[3];
			}
			bowSign = bundle.getFloat("bow_sign");
			skipNextTick = bundle.contains("skip_next_tick") && bundle.getBoolean("skip_next_tick");
			cells.clear();
			int[] saved = bundle.getIntArray("cells");
			if (saved != null) {
				for (int cell : saved) {
					cells.add(cell);
				}
			}
		}

		@Override
		public void storeInBundle(Bundle bundle) {
			bundle.put("kind", kind);
			bundle.put("turns", turnsRemaining);
			bundle.put("init_turns", initialTurns);
			bundle.put("min_dmg", minDmg);
			bundle.put("max_dmg", maxDmg);
			bundle.put("param_a", paramA);
			bundle.put("param_b", paramB);
			bundle.put("flow_dx", flowDx);
			bundle.put("flow_dy", flowDy);
			// The four line endpoints are packed into one float array in x0, y0, x1, y1 order,
			// which restoreFromBundle expects.
			bundle.put("line_coords", new float[]{lineX0, lineY0, lineX1, lineY1});
			bundle.put("bow_sign", bowSign);
			bundle.put("skip_next_tick", skipNextTick);
			int[] saved = new int[cells.size()];
			for (int i = 0; i < cells.size(); i++) {
				saved[i] = cells.get(i);
			}
			bundle.put("cells", saved);
		}
	}

	public enum VfxType {
		PAGE_TIDE,
		INKED_PAGE_TIDE,
		BOOK_CLAP,
		BINDING_BLADES,
		ORIGAMI_SHATTER,
		PEN_LINE_SLASH,
		GRAND_CRESCENT,
		TORN_PAGE_CRESCENT,
		SPLIT_NIB_RAILS,
		SLIT_PLUNGE,
		SKY_NIB_PLUNGE,
		INK_PAPER_CROSS,
		MANUSCRIPT_SHRED_ODD,
		MANUSCRIPT_SHRED_EVEN,
		CHAIN_WHIP_ROW,
		MERIDIAN_SWEEP_1,
		MERIDIAN_SWEEP_2,
		PULLEY_SWAP,
		CHAIN_SNAP_P2_PAPER,
		CHAIN_SNAP_P2_PEN
	}

	/**
	 * Not saved; after a load it is filled lazily by getLevel from Dungeon.level.
	 */
	private transient ClockTowerBossLevel level;

	private Phase phase = Phase.INACTIVE;
	/**
	 * The ascendant phase to switch to when the PENDULUM_ZERO combo finishes.
	 * executePulleySideSwap can override it when the HP gap is large.
	 */
	private Phase nextAscendantAfterZero = Phase.INK_ASCENDANT;
	/**
	 * Counts toward PENDULUM_ZERO at 6. Strong moves add 1, every 30 damage on the strong twin
	 * adds 1, and a melee shield break adds 2.
	 */
	private int pendulumBeats = 0;
	/**
	 * Leftover damage below 30 carried between hits, so small hits still add up to beats.
	 */
	private int strongSideDamageAcc = 0;
	private int paperMoveIndex = 0;
	private int penMoveIndex = 0;
	/**
	 * Rotates through the three zero-phase combos, as comboIndex % 3.
	 */
	private int comboIndex = 0;
	/**
	 * Parity picks between a strong move (even) and a light cadence move (odd) on ascendant turns,
	 * and it is reset to 0 on each phase change.
	 */
	private int cadenceCounter = 0;
	/**
	 * Set once the zero-phase combo has been queued. tickRound waits for it and for the combo
	 * hazards to clear before swapping sides.
	 */
	private boolean zeroComboQueued = false;

	/**
	 * The paper twin's shield pool, set to 36 by the barrier move. It only absorbs while
	 * origamiShieldTurns is also positive.
	 */
	private int origamiShieldHP = 0;
	private int origamiShieldTurns = 0;
	private int manuscriptTurns = 0;
	private boolean manuscriptOddCut = false;
	private boolean manuscriptEvenCut = false;

	/**
	 * The default cell is also the centre cell used as a fallback anchor and as the VFX origin
	 * elsewhere in this class.
	 */
	private int fallenTwinCell = 379;
	/**
	 * Rounds of wet ink left per cell. Stepping on it adds ink-mark stacks, and paper hazards
	 * absorb it for a 1.25x damage bonus.
	 */
	public final int[] wetInkTurns = new int[782];
	public final int[] driftPaperTurns = new int[782];
	/**
	 * Slide offset per cell, applied as a cell delta in slideHeroSafely; 1 moves the hero one
	 * column right.
	 */
	public final int[] driftPaperDir = new int[782];
	/**
	 * Rounds left on an origami wall per cell. Walls block boss landings and standing candidates,
	 * and soaked walls stop decaying.
	 */
	public final int[] origamiWallTurns = new int[782];
	public final boolean[] origamiInkSoaked = new boolean[782];

	private final ArrayList<TelegraphHazard> hazards = new ArrayList<>();
	/**
	 * Guards hazards. The methods shown nest synchronized blocks on it, which Java allows because
	 * monitor locks are reentrant.
	 */
	private final Object hazardLock = new Object();
	/**
	 * Re-entry guard for the drift-paper slide in onHeroStepOnCell.
	 */
	private transient boolean slidingHero = false;
	/**
	 * Last variant index played per sound channel key 0 to 9, with -1 meaning none yet. It is used
	 * by playVariantSound to avoid back-to-back repeats.
	 */
	private final transient int[] lastSfxVariantIdx = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	private transient long lastOrigamiRiseSfxMs = 0L;
	private transient long lastOrigamiSoakSfxMs = 0L;

	public ClockTowerBossEncounter() {
	}

	public void attachLevel(ClockTowerBossLevel level) {
		this.level = level;
	}

	/**
	 * Re-resolves the level after a load, when the transient field is null. It returns null
	 * outside this level, and most methods return early when that happens.
	 */
	public ClockTowerBossLevel getLevel() {
		if (level == null && Dungeon.level instanceof ClockTowerBossLevel) {
			level = (ClockTowerBossLevel) Dungeon.level;
		}
		return level;
	}

	public Phase getPhase() {
		return phase;
	}

	public int getManuscriptTurns() {
		return manuscriptTurns;
	}

	public int getOrigamiShieldTurns() {
		return origamiShieldTurns;
	}

	public boolean isManuscriptOddCut() {
		return manuscriptOddCut;
	}

	public boolean isManuscriptEvenCut() {
		return manuscriptEvenCut;
	}

	public boolean isChainBroken() {
		return phase == Phase.P2_PAPER_INKED || phase == Phase.P2_PEN_TORN;
	}

	/**
	 * Overload needs both twins alive and an HP gap above 77; for example 300 against 220 gives 80
	 * and counts. It boosts hazard damage by 15% and enables the weak twin's support attacks.
	 */
	public boolean isOverloaded() {
		Char paper = findPaper();
		Char pen = findPen();
		if (paper == null || !paper.isAlive() || pen == null || !pen.isAlive()) {
			return false;
		}
		return Math.abs(paper.HP - pen.HP) > 77;
	}

	/**
	 * Ascendant status comes from the phase alone, and in PENDULUM_ZERO neither twin is ascendant.
	 */
	public boolean isAscendant(ClockTowerTwinBoss entity) {
		if (entity == null) {
			return false;
		}
		if (entity instanceof DraftPaperSpirit) {
			return phase == Phase.PAPER_ASCENDANT || phase == Phase.P2_PAPER_INKED;
		}
		if (entity instanceof PenNibSpirit) {
			return phase == Phase.INK_ASCENDANT || phase == Phase.P2_PEN_TORN;
		}
		return false;
	}

	/**
	 * Returns the first matching mob in the level's list, or null if the level is not resolved or
	 * the spirit is gone.
	 */
	public DraftPaperSpirit findPaper() {
		ClockTowerBossLevel level = getLevel();
		if (level == null || level.mobs == null) {
			return null;
		}
		for (Mob mob : level.mobs) {
			if (mob instanceof DraftPaperSpirit) {
				return (DraftPaperSpirit) mob;
			}
		}
		return null;
	}

	public PenNibSpirit findPen() {
		ClockTowerBossLevel level = getLevel();
		if (level == null || level.mobs == null) {
			return null;
		}
		for (Mob mob : level.mobs) {
			if (mob instanceof PenNibSpirit) {
				return (PenNibSpirit) mob;
			}
		}
		return null;
	}

	/**
	 * Copies under the lock so callers can iterate without holding hazardLock while tickRound
	 * mutates the list. The TelegraphHazard objects themselves are shared, not cloned.
	 */
	public ArrayList<TelegraphHazard> copyHazardsSnapshot() {
		synchronized (hazardLock) {
			return new ArrayList<>(hazards);
		}
	}

	/**
	 * The returned actor must be added to the actor system for tickRound to run; the ticker can
	 * also find the encounter by itself after a load.
	 */
	public Actor createTicker() {
		EncounterTicker ticker = new EncounterTicker();
		ticker.attach(this);
		return ticker;
	}

	/**
	 * Idempotent start: it does nothing before entrance stage 2, once a phase is set, while either
	 * twin is under cinematic control, or with no twins. A lone living twin skips straight to its
	 * P2 phase, and otherwise paper starts ascendant on the bridge while the pen waits in its
	 * airspace.
	 */
	public void ensureCombatStarted() {
		ClockTowerBossLevel level = getLevel();
		if (level == null || level.getEntranceStage() < 2) {
			return;
		}
		if (phase != Phase.INACTIVE) {
			return;
		}
		DraftPaperSpirit paper = findPaper();
		PenNibSpirit pen = findPen();
		if (paper == null && pen == null) {
			return;
		}
		if ((paper != null && paper.isCinematicControlled()) || (pen != null && pen.isCinematicControlled())) {
			return;
		}
		if (paper != null && paper.isAlive() && (pen == null || !pen.isAlive())) {
			phase = Phase.P2_PAPER_INKED;
			pullSpiritToBridge(paper, true);
			return;
		}
		if (pen != null && pen.isAlive() && (paper == null || !paper.isAlive())) {
			phase = Phase.P2_PEN_TORN;
			pullSpiritToBridge(pen, false);
			return;
		}
		phase = Phase.PAPER_ASCENDANT;
		nextAscendantAfterZero = Phase.INK_ASCENDANT;
		pendulumBeats = 0;
		strongSideDamageAcc = 0;
		cadenceCounter = 0;
		if (paper != null && paper.isAlive()) {
			pullSpiritToBridge(paper, true);
		}
		if (pen != null && pen.isAlive()) {
			pullSpiritToChasm(pen, false);
		}
	}

	/**
	 * Called from each twin's act. Every path spends exactly one turn and returns true, so the
	 * twins never act twice in a round. Pendulum zero queues one combo per cycle, the ascendant
	 * twin alternates strong and cadence moves, and the other twin only harasses when overloaded.
	 */
	public boolean performTwinTurn(ClockTowerTwinBoss entity) {
		ensureCombatStarted();
		ClockTowerBossLevel level = getLevel();
		Hero hero = Dungeon.hero;
		if (level == null || hero == null || !hero.isAlive() || phase == Phase.INACTIVE) {
			entity.spend(1f);
			return true;
		}
		if (entity.sprite != null) {
			entity.sprite.turnTo(entity.pos, hero.pos);
		}

		if (phase == Phase.PENDULUM_ZERO) {
			maintainPhasePosition(entity);
			// Both twins run this branch, and the flag stops the second twin from queuing a second
			// combo in the same cycle.
			if (!zeroComboQueued && !hasMajorComboHazardPending()) {
				queueNextZeroCombo(hero);
				zeroComboQueued = true;
				playAttackAnim(entity, hero.pos);
			}
			entity.spend(1f);
			return true;
		}

		if (isAscendant(entity)) {
			maintainPhasePosition(entity);
			boolean isPaper = entity instanceof DraftPaperSpirit;
			// The strong twin waits while one of its own major hazards is still pending, so its
			// telegraphs never stack.
			if (hasPrimaryHazardFor(isPaper)) {
				entity.spend(1f);
				return true;
			}
			// The parity check reads the counter before the increment. Counter 0 gives a strong
			// move, 1 a cadence move, 2 a strong move, and so on, while overload or phase 2 forces
			// strong moves every turn.
			boolean useCadenceMove = !isOverloaded()
					&& phase != Phase.P2_PAPER_INKED
					&& phase != Phase.P2_PEN_TORN
					&& (cadenceCounter % 2 == 1);
			cadenceCounter++;
			if (useCadenceMove) {
				if (isPaper) {
					queueSinglePageCut(hero, false);
				} else {
					queueNibPinDrop(hero);
				}
			} else if (phase == Phase.P2_PAPER_INKED) {
				executeP2PaperMove(hero);
			} else if (phase == Phase.P2_PEN_TORN) {
				executeP2PenMove(hero);
			} else if (isPaper) {
				// Only strong moves in phase 1 advance the pendulum, so with no damage dealt it
				// takes six strong moves to reach zero.
				executePaperStrongMove(hero);
				pendulumBeats++;
				checkEnterPendulumZero();
			} else {
				executePenStrongMove(hero);
				pendulumBeats++;
				checkEnterPendulumZero();
			}
			playAttackAnim(entity, hero.pos);
			entity.spend(1f);
			return true;
		}

		// The non-ascendant twin repositions, and adds one weak support hazard only when
		// overloaded and none is pending.
		maintainPhasePosition(entity);
		if (isOverloaded() && !hasWeakSupportHazard()) {
			if (entity instanceof DraftPaperSpirit) {
				queueWeakPaperScatter(hero);
			} else {
				queueWeakPenEscapeBlock(hero, hero.pos);
			}
			playAttackAnim(entity, hero.pos);
		}
		entity.spend(1f);
		return true;
	}

	/**
	 * Returns the damage to apply to a twin after the origami shield and adds to the beat counter.
	 * Shield hits from non-adjacent sources pass 30% through, at least 1, and drain the rest from
	 * the shield, at least 4. For example, 20 ranged damage passes 6 and drains 14, taking the
	 * shield from 36 to 22.
	 */
	public int modifyIncomingDamage(ClockTowerTwinBoss entity, int damage, Object source) {
		if (damage <= 0 || entity == null) {
			return damage;
		}
		ClockTowerBossLevel level = getLevel();
		boolean entityIsPaper = entity instanceof DraftPaperSpirit;
		if (entityIsPaper && origamiShieldTurns > 0 && origamiShieldHP > 0) {
			// Only adjacent melee hits really break the shield; anything else is mostly deflected
			boolean fromHeroMelee;
			Hero hero = Dungeon.hero;
			if (level != null && hero != null
					&& (source == hero || (hero.belongings != null && source == hero.belongings.weapon()))) {
				fromHeroMelee = (hero.belongings == null || hero.belongings.thrownWeapon == null)
						&& level.adjacent(hero.pos, entity.pos);
			} else if (source instanceof Char && level != null) {
				fromHeroMelee = level.adjacent(((Char) source).pos, entity.pos);
			} else {
				fromHeroMelee = false;
			}
			if (!fromHeroMelee) {
				int passed = Math.max(1, Math.round(damage * 0.30f));
				int deflected = Math.max(4, damage - passed);
				origamiShieldHP -= deflected;
				notifyShieldFlash();
				if (origamiShieldHP <= 0) {
					shatterOrigamiShield(entity.pos, false);
				} else {
					playSoundJitter("fpd/mp3/boss/ct_origami_deflect.mp3",
							0.90f, 1.00f, 0.05f);
				}
				damage = passed;
			} else {
				// An adjacent melee hit is not reduced but drains 1.5 times its damage, at least
				// 12; for example 20 damage drains 30. Breaking the shield this way adds two
				// pendulum beats.
				int shieldDamage = Math.max(12, Math.round(damage * 1.5f));
				origamiShieldHP -= shieldDamage;
				notifyShieldFlash();
				if (origamiShieldHP <= 0) {
					shatterOrigamiShield(entity.pos, true);
				}
			}
		}

		// Only damage to the currently strong twin builds beats. For example, 65 damage with 0
		// stored adds 2 beats and leaves 5 stored.
		if ((phase == Phase.PAPER_ASCENDANT && entityIsPaper)
				|| (phase == Phase.INK_ASCENDANT && entity instanceof PenNibSpirit)) {
			strongSideDamageAcc += damage;
			while (strongSideDamageAcc >= 30) {
				strongSideDamageAcc -= 30;
				pendulumBeats++;
			}
			checkEnterPendulumZero();
		}
		return damage;
	}

	/**
	 * Called when a twin dies. Shield and manuscript timers reset and the fall cell is kept as the
	 * chain-snap VFX origin. With both twins dead, all hazards and cell timers clear and the phase
	 * returns to INACTIVE. Otherwise the survivor enters its P2 phase.
	 */
	public void onTwinSlain(ClockTowerTwinBoss slain) {
		if (slain == null) {
			return;
		}
		fallenTwinCell = slain.pos;
		origamiShieldHP = 0;
		origamiShieldTurns = 0;
		manuscriptTurns = 0;
		DraftPaperSpirit paper = findPaper();
		PenNibSpirit pen = findPen();
		boolean paperAlive = paper != null && paper != slain && paper.isAlive();
		boolean penAlive = pen != null && pen != slain && pen.isAlive();
		if (!paperAlive && !penAlive) {
			synchronized (hazardLock) {
				hazards.clear();
			}
			Arrays.fill(wetInkTurns, 0);
			Arrays.fill(driftPaperTurns, 0);
			Arrays.fill(origamiWallTurns, 0);
			Arrays.fill(origamiInkSoaked, false);
			// The dynamic arena flags are re-synced after the wall timers are zeroed, so cells
			// held by walls become normal again.
			if (getLevel() != null) {
				getLevel().syncDynamicArenaFlags();
			}
			phase = Phase.INACTIVE;
			playSound("fpd/mp3/boss/ct_boss_defeat.mp3", 1f, 1f);
			return;
		}

		if (paperAlive) {
			phase = Phase.P2_PAPER_INKED;
			cadenceCounter = 0;
			pullSpiritToBridge(paper, true);
			emitVfx(VfxType.CHAIN_SNAP_P2_PAPER, fallenTwinCell, paper.pos, 0f);
			logBossEvent("p2_paper_inked");
		} else {
			phase = Phase.P2_PEN_TORN;
			cadenceCounter = 0;
			pullSpiritToBridge(pen, false);
			emitVfx(VfxType.CHAIN_SNAP_P2_PEN, fallenTwinCell, pen.pos, 0f);
			logBossEvent("p2_pen_torn");
		}
		playSound("fpd/mp3/boss/ct_chain_snap_p2.mp3", 1f, 1f);
		shakeScreen(3.5f, 0.42f);
		// Music calls are posted to the render thread, and the finale track starts only in the
		// fade-out callback, so the two tracks never overlap.
		if (Gdx.app != null) {
			// fade the current track out, then start the finale track
			Game.runOnRenderThread(() -> Music.INSTANCE.fadeOut(0.5f,
					() -> Music.INSTANCE.play("music/clocktower_boss_finale.ogg", true)));
		}
	}

	/**
	 * Bridge rows are 6 to 27, excluding pit and solid cells. This is looser than the boss-landing
	 * test, which also checks passability, walls and occupants.
	 */
	public boolean isOnWalkableBridge(int cell) {
		ClockTowerBossLevel level = getLevel();
		if (level == null || !level.insideMap(cell)) {
			return false;
		}
		int y = cell / 23;
		return y >= 6 && y <= 27 && !level.pit[cell] && !level.solid[cell];
	}

	/**
	 * Resolves floor effects after the hero moves. Drift paper is consumed before the slide, so it
	 * fires once. The wet-ink check then uses the cell the hero ended on, which may be the slide
	 * destination.
	 */
	public void onHeroStepOnCell(Hero hero) {
		ClockTowerBossLevel level = getLevel();
		if (level == null || hero == null || !hero.isAlive() || hero.flying) {
			return;
		}
		int cell = hero.pos;
		if (cell < 0 || cell >= 782) {
			return;
		}
		if (!slidingHero && driftPaperTurns[cell] > 0 && driftPaperDir[cell] != 0) {
			int dir = driftPaperDir[cell];
			driftPaperTurns[cell] = 0;
			driftPaperDir[cell] = 0;
			slidingHero = true;
			try {
				slideHeroSafely(hero, dir);
			} finally {
				slidingHero = false;
			}
			cell = hero.pos;
		}
		if (wetInkTurns[cell] > 0) {
			InkMarkBuff mark = Buff.affect(hero, InkMarkBuff.class);
			// addStack returning true escalates to a sky-nib lock on the current cell. Otherwise a
			// wet-ink step sound plays, pitched higher from two stacks upward.
			if (mark.addStack()) {
				queueSkyNibLockOn(cell);
			} else {
				float pitch = mark.getStacks() >= 2 ? 1.12f : 0.96f;
				playVariantSound(Assets.Sounds.FPD_CT_WET_INK_STEPS,
						8, 0.86f, pitch, 0.04f);
			}
			markVisualsDirty();
		}
	}

	// Trims cells from a new hazard so the hero keeps enough reachable tiles that nothing hits on the same turn
	public void enforceSafeReachableTile(int anchorCell, int anchorSteps, TelegraphHazard hz) {
		// Trimming makes sure that, among bridge cells reachable within maxSteps of the anchor,
		// enough are untouched both by this hazard and by any other hazard firing on the same
		// round. Cells are removed from this hazard until that count is met.
		ClockTowerBossLevel level = getLevel();
		if (level == null || hz == null || hz.cells.isEmpty()) {
			return;
		}
		if (!level.insideMap(anchorCell)) {
			return;
		}
		// Reach is the hazard's countdown clamped to 1 to 3 steps. For example, a 2-turn hazard
		// gives 2 steps and needs 2 safe tiles, while a 1-turn hazard needs only 1.
		int maxSteps = Math.max(1, Math.min(3, anchorSteps));
		int needSafe = maxSteps >= 2 ? 2 : 1;
		boolean[] occupiedOtherSameTurn = new boolean[782];
		// The effective firing round counts the extra skipped tick, so a 1-turn hazard with
		// skipNextTick lines up with 2-turn hazards.
		int targetTurns = hz.turnsRemaining + (hz.skipNextTick ? 1 : 0);
		synchronized (hazardLock) {
			for (TelegraphHazard other : hazards) {
				int otherTurns = other.turnsRemaining + (other.skipNextTick ? 1 : 0);
				if (otherTurns != targetTurns) {
					continue;
				}
				for (int cell : other.cells) {
					if (cell >= 0 && cell < 782) {
						occupiedOtherSameTurn[cell] = true;
					}
				}
			}
		}
		ArrayList<Integer> reachable = findReachableBridgeTiles(anchorCell, maxSteps);
		if (reachable.isEmpty()) {
			return;
		}

		int safeTiles = 0;
		for (int reachCell : reachable) {
			if (!occupiedOtherSameTurn[reachCell] && !hz.cells.contains(reachCell)) {
				safeTiles++;
			}
		}
		if (safeTiles >= needSafe) {
			return;
		}

		// The first pass frees cells other than the anchor, so the hero is pushed to move. The
		// second pass may also free the anchor if that is still not enough. Cells covered by a
		// same-round hazard are never counted as safe.
		for (int reachCell : reachable) {
			if (safeTiles >= needSafe) {
				break;
			}
			if (reachCell == anchorCell || occupiedOtherSameTurn[reachCell]) {
				continue;
			}
			if (hz.cells.contains(reachCell)) {
				hz.cells.remove(Integer.valueOf(reachCell));
				safeTiles++;
			}
		}
		for (int reachCell : reachable) {
			if (safeTiles >= needSafe) {
				break;
			}
			if (occupiedOtherSameTurn[reachCell]) {
				continue;
			}
			if (hz.cells.contains(reachCell)) {
				hz.cells.remove(Integer.valueOf(reachCell));
				safeTiles++;
			}
		}
	}

	/**
	 * The hero removes an origami wall by chopping it. Any pending ink-paper cross tied to that
	 * wall is cancelled too, since paramA holds the wall cell. It returns false when no wall is
	 * present.
	 */
	public boolean chopOrigamiWall(Hero hero, int cell) {
		ClockTowerBossLevel level = getLevel();
		if (level == null || cell < 0 || cell >= 782) {
			return false;
		}
		if (origamiWallTurns[cell] <= 0) {
			return false;
		}
		origamiWallTurns[cell] = 0;
		origamiInkSoaked[cell] = false;
		synchronized (hazardLock) {
			for (int i = hazards.size() - 1; i >= 0; i--) {
				TelegraphHazard hz = hazards.get(i);
				if (hz.kind == HazardKind.INK_PAPER_CROSS && hz.paramA == cell) {
					hazards.remove(i);
				}
			}
		}
		level.syncDynamicArenaFlags();
		emitVfx(VfxType.ORIGAMI_SHATTER, cell, 0, 0f);
		playVariantSound(Assets.Sounds.FPD_CT_INK_PAPER_CROSSES,
				6, 0.88f, 1.16f, 0.05f);
		if (hero != null && hero.sprite != null) {
			hero.sprite.showStatus(0xFFFF00, Messages.get(ClockTowerBossEncounter.class, "chop_status"));
		}
		markVisualsDirty();
		return true;
	}

	/**
	 * Cycles Manuscript, Chain Breaker, Meridian Sweep in that order, advancing once per pendulum
	 * zero.
	 */
	private void queueNextZeroCombo(Hero hero) {
		int combo = comboIndex % 3;
		comboIndex++;
		switch (combo) {
			case 0:
				queueComboC1Manuscript(hero);
				break;
			case 1:
				queueComboC2ChainBreaker(hero);
				break;
			default:
				queueComboC3MeridianSweep(hero);
				break;
		}
	}

	/**
	 * On the sixth beat it records the opposite side as next ascendant and clamps the beats to 6.
	 * It also clears the combo flag, so the next twin turn queues a combo.
	 */
	private void checkEnterPendulumZero() {
		if ((phase != Phase.PAPER_ASCENDANT && phase != Phase.INK_ASCENDANT) || pendulumBeats < 6) {
			return;
		}
		nextAscendantAfterZero = phase == Phase.PAPER_ASCENDANT ? Phase.INK_ASCENDANT : Phase.PAPER_ASCENDANT;
		phase = Phase.PENDULUM_ZERO;
		pendulumBeats = 6;
		zeroComboQueued = false;
		playSoundJitter("fpd/mp3/boss/ct_pendulum_zero.mp3",
				0.94f, 1.00f, 0.02f);
	}

	/**
	 * Ends pendulum zero. It resets the per-phase counters and moves the spirits to bridge or
	 * chasm for the new sides. If a twin has died in the meantime, it goes to the survivor's P2
	 * phase instead.
	 */
	private void executePulleySideSwap(Phase targetAscendantPhase) {
		DraftPaperSpirit paper = findPaper();
		PenNibSpirit pen = findPen();
		if (paper == null || !paper.isAlive() || pen == null || !pen.isAlive()) {
			if (paper != null && paper.isAlive()) {
				phase = Phase.P2_PAPER_INKED;
				pullSpiritToBridge(paper, true);
			} else if (pen != null && pen.isAlive()) {
				phase = Phase.P2_PEN_TORN;
				pullSpiritToBridge(pen, false);
			}
			return;
		}

		int paperHp = paper.HP;
		int penHp = pen.HP;
		// A gap above 77 HP forces the healthier twin to be ascendant, overriding the alternation.
		// For example, paper 250 against pen 160 always gives PAPER_ASCENDANT.
		if (paperHp - penHp > 77) {
			targetAscendantPhase = Phase.PAPER_ASCENDANT;
		} else if (penHp - paperHp > 77) {
			targetAscendantPhase = Phase.INK_ASCENDANT;
		}

		phase = targetAscendantPhase;
		nextAscendantAfterZero = targetAscendantPhase == Phase.PAPER_ASCENDANT ? Phase.INK_ASCENDANT : Phase.PAPER_ASCENDANT;
		pendulumBeats = 0;
		strongSideDamageAcc = 0;
		zeroComboQueued = false;
		cadenceCounter = 0;
		// The shield belongs to the paper side, so it is dropped whenever paper is not taking the
		// bridge.
		if (phase != Phase.PAPER_ASCENDANT) {
			origamiShieldHP = 0;
			origamiShieldTurns = 0;
		}

		if (phase == Phase.PAPER_ASCENDANT) {
			pullSpiritToBridge(paper, true);
			pullSpiritToChasm(pen, false);
			logBossEvent("pulley_paper_ascendant");
		} else {
			pullSpiritToBridge(pen, false);
			pullSpiritToChasm(paper, true);
			logBossEvent("pulley_ink_ascendant");
		}
		emitVfx(VfxType.PULLEY_SWAP, 379, 0, 0f);
		playSoundJitter(phase == Phase.PAPER_ASCENDANT
				? "fpd/mp3/boss/ct_pulley_chain_swap.mp3"
				: "fpd/mp3/boss/ct_pulley_chain_swap_2.mp3",
				0.96f, 1.00f, 0.03f);
	}

	/**
	 * Cadence attack for paper: a one-turn cut across the hero's row on columns 9 to 13. It is
	 * skipped when none of those cells is a valid bridge hazard cell.
	 */
	private void queueSinglePageCut(Hero hero, boolean inked) {
		int row = hero.pos / 23;
		ArrayList<Integer> cells = new ArrayList<>();
		for (int col = 9; col <= 13; col++) {
			int cell = row * 23 + col;
			if (isValidHazardBridgeCell(cell)) {
				cells.add(cell);
			}
		}
		if (cells.isEmpty()) {
			return;
		}
		HazardKind kind = inked ? HazardKind.P2_INKED_TIDE : HazardKind.PAPER_SCATTER;
		TelegraphHazard hz = new TelegraphHazard(kind, 1, 14, 20, cells);
		hz.flowDx = 1;
		addHazardSafe(hero.pos, hz);
	}

	/**
	 * Cadence attack for pen: a one-turn stroke along the hero's row, from two columns right to
	 * one column left, clamped to 8 to 14. For example, column 11 gives columns 13 down to 10.
	 */
	private void queueNibPinDrop(Hero hero) {
		int col = hero.pos % 23;
		int row = hero.pos / 23;
		int startX = Math.min(14, col + 2);
		int endX = Math.max(8, col - 1);
		addPenStrokeHazard(hero.pos, 1, startX, row, endX, row, 15, 21, 0.35f);
	}

	/**
	 * Targets only the cell one column left of the hero, clamped to 9 to 13. For example, a hero
	 * on column 9 clamps back to their own cell, which is dropped, and nothing is queued.
	 */
	private void queueWeakPaperScatter(Hero hero) {
		ArrayList<Integer> cells = new ArrayList<>();
		int col = hero.pos % 23;
		int row = hero.pos / 23;
		int stepCol = clampInt(col - 1, 9, 13);
		int cell = row * 23 + stepCol;
		if (isValidHazardBridgeCell(cell) && cell != hero.pos) {
			cells.add(cell);
		}
		if (cells.isEmpty()) {
			return;
		}
		TelegraphHazard hz = new TelegraphHazard(HazardKind.PAPER_SCATTER, 1, 14, 19, cells);
		addHazardSafe(hero.pos, hz);
	}

	/**
	 * Draws a stroke across the whole bridge width two rows below the given row. If that passes
	 * row 26, it uses two rows above instead. For example, row 25 gives row 23.
	 */
	private void queueWeakPenEscapeBlock(Hero hero, int cell) {
		int row = cell / 23;
		int blockRow = row + 2;
		if (blockRow > 26) {
			row -= 2;
			blockRow = Math.max(7, row);
		}
		addPenStrokeHazard(hero.pos, 1, bridgeRightCol(blockRow), blockRow, bridgeLeftCol(blockRow), blockRow, 15, 21, -0.3f);
	}

	/**
	 * Rotates tide, fold and barrier, with the index persisted, so the sequence resumes after a
	 * load.
	 */
	private void executePaperStrongMove(Hero hero) {
		int move = paperMoveIndex % 3;
		paperMoveIndex++;
		switch (move) {
			case 0:
				queueMoveL1PageTide(hero, false);
				break;
			case 1:
				queueMoveL2BindingFold(hero, false);
				break;
			default:
				queueMoveL3OrigamiBarrier(hero);
				break;
		}
	}

	private void executePenStrongMove(Hero hero) {
		int move = penMoveIndex % 3;
		penMoveIndex++;
		switch (move) {
			case 0:
				queueMoveR1ThreeStrokes(hero);
				break;
			case 1:
				queueMoveR2GrandCrescent(hero, false);
				break;
			default:
				queueMoveR3SplitNib(hero);
				break;
		}
	}

	/**
	 * In phase 2, paper alternates a wall one row up and one column toward the middle, followed by
	 * an inked tide, with a dual-collapse fold. For example, a hero at column 10, row 12 gets a
	 * wall at column 11, row 11.
	 */
	private void executeP2PaperMove(Hero hero) {
		int move = paperMoveIndex % 2;
		paperMoveIndex++;
		if (move == 0) {
			int col = hero.pos % 23;
			int stepCol = col <= 11 ? col + 1 : col - 1;
			stepCol = clampInt(stepCol, 9, 13);
			int row = hero.pos / 23;
			int stepRow = clampInt(row - 1, 8, 25);
			int cell = stepRow * 23 + stepCol;
			placeOrigamiWall(cell, 3);
			queueMoveL1PageTide(hero, true);
		} else {
			queueMoveL2BindingFold(hero, true);
		}
	}

	private void executeP2PenMove(Hero hero) {
		int move = penMoveIndex % 2;
		penMoveIndex++;
		if (move == 0) {
			queueMoveR2GrandCrescent(hero, true);
		} else {
			queueMoveR3SplitNib(hero);
		}
	}

	/**
	 * Three-row tide around the hero with two gaps: blockCell near the hero and edgeCell one row
	 * over, four columns across. For example, a hero at column 10, row 15 leaves cells 355 and 13
	 * + 14 * 23 = 335 free. Those two cells then become a book clap when the tide resolves.
	 */
	public void queueMoveL1PageTide(Hero hero, boolean inked) {
		int centerY = clampInt(hero.pos / 23, 8, 25);
		int centerX = clampInt(hero.pos % 23, 9, 13);
		int blockCell = centerY * 23 + centerX;
		if (!isValidHazardBridgeCell(blockCell)) {
			blockCell = centerY * 23 + 11;
		}
		// The target row goes up except at the top clamp row 8, where it goes down, so edgeCell
		// always stays inside the clamped band.
		int targetY = centerY > 8 ? centerY - 1 : centerY + 1;
		int targetX = centerX <= 10 ? Math.min(13, centerX + 4) : centerX == 11 ? bridgeLeftCol(targetY) : Math.max(9, centerX - 4);
		int edgeCell = targetY * 23 + targetX;
		if (!isValidHazardBridgeCell(edgeCell) || edgeCell == blockCell) {
			int fallbackX = centerX <= 11 ? 13 : 9;
			edgeCell = targetY * 23 + fallbackX;
		}

		// Loops over the wide bridge columns 8 to 14; isValidHazardBridgeCell drops columns that
		// are not bridge on the narrow rows.
		ArrayList<Integer> cells = new ArrayList<>();
		for (int y = centerY - 1; y <= centerY + 1; y++) {
			for (int x = 8; x <= 14; x++) {
				int cell = y * 23 + x;
				if (cell == blockCell || cell == edgeCell) {
					continue;
				}
				if (isValidHazardBridgeCell(cell)) {
					cells.add(cell);
				}
			}
		}
		HazardKind kind = inked ? HazardKind.P2_INKED_TIDE : HazardKind.PAPER_TIDE;
		TelegraphHazard hz = new TelegraphHazard(kind, 2, inked ? 24 : 20, inked ? 31 : 26, cells);
		hz.paramA = blockCell;
		hz.paramB = edgeCell;
		hz.flowDx = 1;
		hz.flowDy = 0;
		addHazardSafe(hero.pos, hz);
	}

	/**
	 * Vertical blades seven rows tall on alternating columns. An odd hero column gives 9, 11 and
	 * 13, so even columns are safe; an even one gives 8, 10, 12 and 14. paramB set to 1 marks the
	 * dual collapse, which soaks the new wall when the fold resolves.
	 */
	public void queueMoveL2BindingFold(Hero hero, boolean dualCollapse) {
		int centerX = hero.pos % 23;
		int centerY = hero.pos / 23;
		centerX = clampInt(centerX, 9, 13);
		centerY = clampInt(centerY, 9, 24);
		int[] columns = centerX % 2 == 1 ? new int[] { 9, 11, 13 } : new int[] { 8, 10, 12, 14 };
		ArrayList<Integer> cells = new ArrayList<>();
		for (int x : columns) {
			for (int y = centerY - 3; y <= centerY + 3; y++) {
				int cell = y * 23 + x;
				if (isValidHazardBridgeCell(cell)) {
					cells.add(cell);
				}
			}
		}
		TelegraphHazard hz = new TelegraphHazard(HazardKind.BINDING_FOLD, 2, 20, 26, cells);
		hz.paramA = centerY;
		hz.paramB = dualCollapse ? 1 : 0;
		hz.flowDx = 0;
		hz.flowDy = 1;
		addHazardSafe(hero.pos, hz);
	}

	/**
	 * Gives paper a 36-point shield for 3 rounds and queues a one-turn gust on paper's neighbours
	 * with lower column numbers. The gust pushes a hit hero one column right.
	 */
	public void queueMoveL3OrigamiBarrier(Hero hero) {
		Char paper = findPaper();
		origamiShieldHP = 36;
		origamiShieldTurns = 3;
		playSoundJitter("fpd/mp3/boss/ct_origami_rise.mp3",
				0.92f, 1.00f, 0.04f);
		if (paper != null && paper.isAlive()) {
			ArrayList<Integer> cells = new ArrayList<>();
			for (int offset : PathFinder.NEIGHBOURS8) {
				int cell = paper.pos + offset;
				// The column test keeps neighbours on the left side only. Because of it, neighbour
				// offsets that wrap to the far edge of the previous row are excluded too.
				if (cell % 23 < paper.pos % 23 && isValidHazardBridgeCell(cell)) {
					cells.add(cell);
				}
			}
			if (!cells.isEmpty()) {
				TelegraphHazard hz = new TelegraphHazard(HazardKind.PAPER_GUST, 1, 16, 22, cells);
				hz.flowDx = 1;
				addHazardSafe(hero.pos, hz);
			}
		}
		markVisualsDirty();
	}

	/**
	 * Three staggered strokes firing after 1, 2 and 3 rounds: a diagonal from the top row to the
	 * middle, a reverse diagonal, then a flat bottom row. Opposite bow signs make the drawn arcs
	 * curve differently.
	 */
	public void queueMoveR1ThreeStrokes(Hero hero) {
		int centerX = clampInt(hero.pos % 23, 9, 13);
		int centerY = clampInt(hero.pos / 23, 8, 25);
		int topRow = Math.max(7, centerY - 1);
		int midRow = centerY;
		int bottomRow = Math.min(26, centerY + 1);

		addPenStrokeHazard(hero.pos, 1, bridgeRightCol(topRow), topRow, bridgeLeftCol(midRow), midRow, 18, 24, 1f);
		int topInner = Math.max(7, topRow + 1);
		int innerEnd = Math.max(7, topRow - 1);
		addPenStrokeHazard(hero.pos, 2, bridgeRightCol(topInner), topInner, bridgeLeftCol(innerEnd), innerEnd, 18, 24, -1f);
		addPenStrokeHazard(hero.pos, 3, bridgeRightCol(bottomRow), bottomRow, bridgeLeftCol(bottomRow), bottomRow, 19, 25, 0.55f);

		// When paper lives, it adds two scatter cells on the side away from the hero. For example,
		// a hero at column 12 or more gets cells on columns 9 and 10.
		Char paper = findPaper();
		if (paper != null && paper.isAlive()) {
			ArrayList<Integer> scatter = new ArrayList<>();
			int away = centerX >= 11 ? 9 : 12;
			int sideA = centerY * 23 + away;
			int sideB = Math.max(7, centerY - 2) * 23 + (away + 1);
			if (isValidHazardBridgeCell(sideA)) {
				scatter.add(sideA);
			}
			if (isValidHazardBridgeCell(sideB)) {
				scatter.add(sideB);
			}
			if (!scatter.isEmpty()) {
				TelegraphHazard hz = new TelegraphHazard(HazardKind.PAPER_SCATTER, 2, 15, 20, scatter);
				addHazardSafe(hero.pos, hz);
			}
		}
	}

	/**
	 * A crescent wedge of five rows around the pen's row, columns 10 to 14, narrowing to 11 to 14
	 * on the outer rows. In phase 1 with paper alive, an origami wall also rises two rows below
	 * the hero on column 9.
	 */
	public void queueMoveR2GrandCrescent(Hero hero, boolean tornCorner) {
		Char pen = findPen();
		int pivotY = pen != null ? pen.pos / 23 : hero.pos / 23;
		pivotY = clampInt(pivotY, 8, 25);
		if (!tornCorner && findPaper() != null && findPaper().isAlive()) {
			int cell = clampInt(hero.pos / 23 + 2, 8, 25)
					* 23 + 9;
			if (cell != hero.pos) {
				placeOrigamiWall(cell, 3);
			}
		}
		ArrayList<Integer> cells = new ArrayList<>();
		for (int y = pivotY - 2; y <= pivotY + 2; y++) {
			int minX = Math.abs(y - pivotY) == 2 ? 11 : 10;
			for (int x = minX; x <= 14; x++) {
				int cell = y * 23 + x;
				if (isValidHazardBridgeCell(cell)) {
					cells.add(cell);
				}
			}
		}
		HazardKind kind = tornCorner ? HazardKind.P2_TORN_CRESCENT : HazardKind.PEN_CRESCENT;
		TelegraphHazard hz = new TelegraphHazard(kind, 2, 24, 30, cells);
		hz.paramA = pivotY;
		addHazardSafe(hero.pos, hz);
	}

	/**
	 * The pen hops to the top of the hero's column, unless that cell is blocked or is the hero's.
	 * Then rails are telegraphed on both neighbouring columns, which on resolve leads to a plunge
	 * down the centre column.
	 */
	public void queueMoveR3SplitNib(Hero hero) {
		int centerX = clampInt(hero.pos % 23, 9, 13);
		int centerY = clampInt(hero.pos / 23, 9, 25);
		int startY = Math.max(7, centerY - 3);
		int endY = Math.min(26, centerY + 2);

		PenNibSpirit pen = findPen();
		if (pen != null && pen.isAlive()) {
			int landing = startY * 23 + centerX;
			if (isValidBossBridgeLanding(landing, pen) && landing != hero.pos) {
				relocateSpirit(pen, landing);
			}
		}

		ArrayList<Integer> cells = new ArrayList<>();
		for (int y = startY; y <= endY; y++) {
			int leftCell = y * 23 + (centerX - 1);
			int rightCell = y * 23 + (centerX + 1);
			if (isValidHazardBridgeCell(leftCell)) {
				cells.add(leftCell);
			}
			if (isValidHazardBridgeCell(rightCell)) {
				cells.add(rightCell);
			}
		}
		TelegraphHazard hz = new TelegraphHazard(HazardKind.SPLIT_NIB_RAILS, 2, 22, 28, cells);
		hz.paramA = centerX;
		// start row in the high byte, end row in the low byte
		hz.paramB = (startY << 8) | (endY & 0xff);
		addHazardSafe(hero.pos, hz);
	}

	/**
	 * Manuscript combo: it cuts odd rows 13, 15, 17 and 19 now, and even rows 14, 16 and 18 follow
	 * when this resolves. A hero outside rows 13 to 19 gets a stroke on their own row, so there is
	 * no safe spot outside.
	 */
	public void queueComboC1Manuscript(Hero hero) {
		manuscriptTurns = 4;
		manuscriptOddCut = false;
		manuscriptEvenCut = false;
		ArrayList<Integer> cells = new ArrayList<>();
		for (int y = 13; y <= 19; y++) {
			if ((y & 1) == 1) {
				for (int x = bridgeLeftCol(y); x <= bridgeRightCol(y); x++) {
					int cell = y * 23 + x;
					if (isValidHazardBridgeCell(cell)) {
						cells.add(cell);
					}
				}
			}
		}
		TelegraphHazard odd = new TelegraphHazard(HazardKind.MANUSCRIPT_ODD, 2, 20, 26, cells);
		odd.paramA = 13;
		odd.paramB = 19;
		addHazardSafe(hero.pos, odd);

		int row = hero.pos / 23;
		if (row < 13 || row > 19) {
			int startX = bridgeRightCol(row);
			int endX = bridgeLeftCol(row);
			addPenStrokeHazard(hero.pos, 1, startX, row, endX, row, 18, 24, 0.25f);
		}
	}

	/**
	 * The spirits are pulled to the chasm beside the hero's row, clamped to 14 to 18. Walls rise
	 * at columns 9 and 13 one row up. The strike covers the centre row, the three rows below, and
	 * column 11 up to three rows above.
	 */
	public void queueComboC2ChainBreaker(Hero hero) {
		int centerY = clampInt(hero.pos / 23, 14, 18);
		DraftPaperSpirit paper = findPaper();
		PenNibSpirit pen = findPen();
		if (paper != null && paper.isAlive()) {
			int paperCell = centerY * 23 + 6;
			// Each relocation needs the target to be in that twin's airspace and empty; otherwise
			// the twin stays where it is.
			if (getLevel() != null && getLevel().isLeftAirspace(paperCell) && Actor.findChar(paperCell) == null) {
				relocateSpirit(paper, paperCell);
			}
		}
		if (pen != null && pen.isAlive()) {
			int penCell = centerY * 23 + 16;
			if (getLevel() != null && getLevel().isRightAirspace(penCell) && Actor.findChar(penCell) == null) {
				relocateSpirit(pen, penCell);
			}
		}

		int wallY = centerY - 1;
		int wallA = wallY * 23 + 9;
		int wallB = wallY * 23 + 13;
		if (wallA != hero.pos) {
			placeOrigamiWall(wallA, 3);
		}
		if (wallB != hero.pos) {
			placeOrigamiWall(wallB, 3);
		}
		ArrayList<Integer> cells = new ArrayList<>();
		for (int x = 8; x <= 14; x++) {
			int cell = centerY * 23 + x;
			if (isValidHazardBridgeCell(cell)) {
				cells.add(cell);
			}
		}
		for (int y = centerY + 1; y <= centerY + 3; y++) {
			for (int x = 8; x <= 14; x++) {
				int cell = y * 23 + x;
				if (isValidHazardBridgeCell(cell) && !cells.contains(cell)) {
					cells.add(cell);
				}
			}
		}
		for (int y = centerY - 3; y <= centerY; y++) {
			int cell = y * 23 + 11;
			if (isValidHazardBridgeCell(cell) && !cells.contains(cell)) {
				cells.add(cell);
			}
		}
		TelegraphHazard hz = new TelegraphHazard(HazardKind.CHAIN_BREAKER, 2, 24, 30, cells);
		hz.paramA = centerY;
		addHazardSafe(hero.pos, hz);
	}

	public void queueComboC3MeridianSweep(Hero hero) {
		ArrayList<Integer> cells = buildMeridianCells(false);
		TelegraphHazard beat1 = new TelegraphHazard(HazardKind.MERIDIAN_BEAT1, 2, 22, 28, cells);
		addHazardSafe(hero.pos, beat1);
	}

	/**
	 * Cells within radius 4 of the centre at column 11, row 16, in the quarter with columns to the
	 * right and rows above, plus the main diagonal where dx equals dy. The inverse takes the
	 * quarter below and the anti-diagonal. For example, dx 2 and dy -3 gives 4 + 9 = 13, which is
	 * within 16.
	 */
	private ArrayList<Integer> buildMeridianCells(boolean inverse) {
		ArrayList<Integer> cells = new ArrayList<>();
		int centerX = 11;
		int centerY = 16;
		for (int y = 12; y <= 20; y++) {
			for (int x = 8; x <= 14; x++) {
				int cell = y * 23 + x;
				if (!isValidHazardBridgeCell(cell)) {
					continue;
				}
				int dx = x - centerX;
				int dy = y - centerY;
				boolean inWedge;
				if (!inverse) {
					inWedge = (dx >= 0 && dy <= 0 && (dx * dx + dy * dy) <= 16) || Math.abs(dx - dy) == 0;
				} else {
					inWedge = (dx >= 0 && dy >= 0 && (dx * dx + dy * dy) <= 16) || Math.abs(dx + dy) == 0;
				}
				if (inWedge) {
					cells.add(cell);
				}
			}
		}
		return cells;
	}

	/**
	 * Returns at once if the spirit is already on the bridge on its own half, column 11 or less
	 * for paper and 11 or more for pen. Otherwise it teleports to the free landing closest to its
	 * side column and the hero's row. For example, paper at column 10, row 19 with the hero on row
	 * 20 scores 1.6 + 1.2 = 2.8.
	 */
	public void pullSpiritToBridge(ClockTowerTwinBoss entity, boolean paperSide) {
		ClockTowerBossLevel level = getLevel();
		if (level == null || entity == null || !entity.isAlive()) {
			return;
		}
		if (isOnWalkableBridge(entity.pos)) {
			boolean onHomeSide = paperSide
					? (entity.pos % 23) <= 11
					: (entity.pos % 23) >= 11;
			if (onHomeSide) {
				return;
			}
		}
		Char heroChar = Dungeon.hero;
		int targetCenter = Math.max(8, Math.min(25, heroChar != null ? heroChar.pos / 23 : 16));
		int bestCell = -1;
		float bestScore = Float.MAX_VALUE;
		for (int y = 7; y <= 26; y++) {
			for (int x = 8; x <= 14; x++) {
				int cell = y * 23 + x;
				if (!isValidBossBridgeLanding(cell, entity)) {
					continue;
				}
				float colTarget = paperSide ? 9 : 13;
				// In phase 2 the target column moves half a step toward the centre, so the lone
				// twin stands nearer the middle.
				if (phase == Phase.P2_PAPER_INKED || phase == Phase.P2_PEN_TORN) {
					colTarget = paperSide ? 9.5f : 12.5f;
				}
				float score = Math.abs(x - colTarget) * 1.6f + Math.abs(y - targetCenter) * 1.2f;
				Char currentHero = Dungeon.hero;
				if (currentHero == null || cell != currentHero.pos) {
					if (score < bestScore) {
						bestScore = score;
						bestCell = cell;
					}
				}
			}
		}
		if (bestCell != -1 && bestCell != entity.pos) {
			relocateSpirit(entity, bestCell);
		}
	}

	/**
	 * Moves a twin to the empty cell of its own airspace closest to column 6 for paper or 16 for
	 * pen, on the hero's row clamped to 8 to 25. Column distance is weighted 1.8 against row
	 * distance 1.
	 */
	public void pullSpiritToChasm(ClockTowerTwinBoss entity, boolean paperSide) {
		ClockTowerBossLevel level = getLevel();
		if (level == null || entity == null || !entity.isAlive()) {
			return;
		}
		boolean sameAirspace = paperSide ? level.isLeftAirspace(entity.pos) : level.isRightAirspace(entity.pos);
		if (sameAirspace) {
			return;
		}
		Char heroChar = Dungeon.hero;
		int targetRow = Math.max(8, Math.min(25, heroChar != null ? heroChar.pos / 23 : 16));
		int preferredCol = paperSide ? 6 : 16;
		int bestCell = -1;
		float bestScore = Float.MAX_VALUE;
		for (int y = 7; y <= 26; y++) {
			for (int x = 2; x < 21; x++) {
				int cell = y * 23 + x;
				boolean validAir = paperSide ? level.isLeftAirspace(cell) : level.isRightAirspace(cell);
				if (!validAir || (Actor.findChar(cell) != null && Actor.findChar(cell) != entity)) {
					continue;
				}
				float score = Math.abs(x - preferredCol) * 1.8f + Math.abs(y - targetRow);
				if (score < bestScore) {
					bestScore = score;
					bestCell = cell;
				}
			}
		}
		if (bestCell != -1 && bestCell != entity.pos) {
			relocateSpirit(entity, bestCell);
		}
	}

	/**
	 * Samples the segment at twice the longer axis length and rounds each point to a cell, so
	 * lines stay continuous without duplicates. For example, from column 13, row 7 to column 9,
	 * row 8 it uses 8 steps. Wall cells are included even when they are not valid bridge cells, so
	 * strokes can soak them.
	 */
	private ArrayList<Integer> rasterizeGridLine(int startX, int startY, int endX, int endY) {
		ArrayList<Integer> cells = new ArrayList<>();
		int dx = endX - startX;
		int dy = endY - startY;
		int steps = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)) * 2);
		for (int i = 0; i <= steps; i++) {
			float t = i / (float) steps;
			int x = Math.round(startX + dx * t);
			int y = Math.round(startY + dy * t);
			int cell = y * 23 + x;
			if (isValidHazardBridgeCell(cell) && !cells.contains(cell)) {
				cells.add(cell);
			}
			if (cell >= 0 && cell < 782 && origamiWallTurns[cell] > 0 && !cells.contains(cell)) {
				cells.add(cell);
			}
		}
		return cells;
	}

	/**
	 * Rows 13 to 19 are the wide section from column 8 to 14; other rows span 9 to 13.
	 */
	private static int bridgeLeftCol(int y) {
		return (y >= 13 && y <= 19) ? 8 : 9;
	}

	private static int bridgeRightCol(int y) {
		return (y >= 13 && y <= 19) ? 14 : 13;
	}

	/**
	 * Landings must be on rows 7 to 26, passable, not pit, solid or walled, not one of two
	 * excluded terrain ids, and empty or already held by this spirit.
	 */
	private boolean isValidBossBridgeLanding(int cell, ClockTowerTwinBoss entity) {
		ClockTowerBossLevel level = getLevel();
		if (level == null || !level.insideMap(cell)) {
			return false;
		}
		int y = cell / 23;
		if (y < 7 || y > 26 || level.pit[cell] || level.solid[cell] || !level.passable[cell] || origamiWallTurns[cell] > 0) {
			return false;
		}
		int terrain = level.map[cell];
		if (terrain == 25 || terrain == 33) {
			return false;
		}
		Char occupant = Actor.findChar(cell);
		return occupant == null || occupant == entity;
	}

	/**
	 * Hazards may cover rows 6 to 27 on four terrain ids, with no check for solidity or occupants.
	 * Wall cells pass too when their terrain matches.
	 */
	public boolean isValidHazardBridgeCell(int cell) {
		ClockTowerBossLevel level = getLevel();
		if (level == null || !level.insideMap(cell)) {
			return false;
		}
		int y = cell / 23;
		if (y < 6 || y > 27 || level.pit[cell]) {
			return false;
		}
		int terrain = level.map[cell];
		return terrain == 1
				|| terrain == 20
				|| terrain == 14
				|| terrain == 11;
	}

	/**
	 * Like a boss landing but on rows 6 to 27, with no terrain-id exclusions, and the hero's own
	 * cell counts as free.
	 */
	private boolean isSafeStandingCandidate(int cell) {
		ClockTowerBossLevel level = getLevel();
		if (level == null || !level.insideMap(cell)) {
			return false;
		}
		int y = cell / 23;
		if (y < 6 || y > 27 || level.pit[cell] || level.solid[cell] || !level.passable[cell] || origamiWallTurns[cell] > 0) {
			return false;
		}
		Char occupant = Actor.findChar(cell);
		return occupant == null || occupant == Dungeon.hero;
	}

	/**
	 * Breadth-first search over 8 neighbours up to maxSteps moves, through safe standing cells
	 * only. The start is reported only if it is itself safe, but the search always expands from
	 * it.
	 */
	private ArrayList<Integer> findReachableBridgeTiles(int startCell, int maxSteps) {
		ArrayList<Integer> reachable = new ArrayList<>();
		Level level = getLevel();
		if (level == null || !level.insideMap(startCell)) {
			return reachable;
		}
		int[] dist = new int[782];
		Arrays.fill(dist, -1);
		ArrayDeque<Integer> openQueue = new ArrayDeque<>();
		dist[startCell] = 0;
		openQueue.add(startCell);
		if (isSafeStandingCandidate(startCell)) {
			reachable.add(startCell);
		}
		while (!openQueue.isEmpty()) {
			int current = openQueue.poll();
			int currentDist = dist[current];
			if (currentDist >= maxSteps) {
				continue;
			}
			for (int offset : PathFinder.NEIGHBOURS8) {
				int next = current + offset;
				if (!level.insideMap(next) || dist[next] != -1) {
					continue;
				}
				// Rejects offsets whose column jumps by more than one; those are wrap-arounds to
				// the opposite edge of the grid.
				if (Math.abs((next % 23) - (current % 23)) > 1) {
					continue;
				}
				if (!isSafeStandingCandidate(next)) {
					continue;
				}
				dist[next] = currentDist + 1;
				reachable.add(next);
				openQueue.add(next);
			}
		}
		return reachable;
	}

	/**
	 * Every queued hazard goes through here. It trims cells for the hero's escape, and drops the
	 * hazard if trimming left nothing. It runs under the lock, so the same-round check sees a
	 * stable list.
	 */
	private void addHazardSafe(int anchorCell, TelegraphHazard hz) {
		if (hz == null || hz.cells.isEmpty()) {
			return;
		}
		synchronized (hazardLock) {
			enforceSafeReachableTile(anchorCell, hz.turnsRemaining, hz);
			if (!hz.cells.isEmpty()) {
				hazards.add(hz);
				markVisualsDirty();
			}
		}
	}

	/**
	 * Builds a PEN_LINE hazard along the rasterised segment. Line endpoints get +0.5 so the VFX
	 * line runs through cell centres.
	 */
	private void addPenStrokeHazard(int anchorCell, int turns, int startX, int startY, int endX, int endY, int minDmg, int maxDmg, float bowSign) {
		ArrayList<Integer> cells = rasterizeGridLine(startX, startY, endX, endY);
		if (cells.isEmpty()) {
			return;
		}
		TelegraphHazard hz = new TelegraphHazard(HazardKind.PEN_LINE, turns, minDmg, maxDmg, cells);
		hz.lineX0 = startX + 0.5f;
		hz.lineY0 = startY + 0.5f;
		hz.lineX1 = endX + 0.5f;
		hz.lineY1 = endY + 0.5f;
		hz.bowSign = bowSign;
		addHazardSafe(anchorCell, hz);
	}

	/**
	 * The ascendant twin stays on the bridge within 3 cells of the hero, stepping one cell at a
	 * time. The other twin stays in its airspace and drifts toward the hero's row, staying within
	 * 2 cells of column 6 or 16.
	 */
	private void maintainPhasePosition(ClockTowerTwinBoss entity) {
		ClockTowerBossLevel level = getLevel();
		Char hero = Dungeon.hero;
		if (level == null || hero == null) {
			return;
		}
		boolean paper = entity instanceof DraftPaperSpirit;
		if (isAscendant(entity)) {
			if (!isOnWalkableBridge(entity.pos)) {
				pullSpiritToBridge(entity, paper);
				return;
			}
			if (level.distance(entity.pos, hero.pos) <= 3) {
				return;
			}
			stepBossOnBridgeToward(entity, hero.pos, paper);
			return;
		}
		boolean sameAirspace = paper ? level.isLeftAirspace(entity.pos) : level.isRightAirspace(entity.pos);
		if (!sameAirspace) {
			pullSpiritToChasm(entity, paper);
			return;
		}
		int targetRow = Math.max(8, Math.min(25, hero.pos / 23));
		int targetCell = targetRow * 23 + (paper ? 6 : 16);
		if (level.distance(entity.pos, targetCell) < 2) {
			return;
		}
		stepBossInAirspaceToward(entity, targetCell, paper);
	}

	/**
	 * Greedy one-cell step. A neighbour is taken only if it is at least 0.05 closer than the
	 * current cell after a 0.35-per-column penalty for crossing past column 11 into the other
	 * twin's half. For example, paper moving to column 13 pays 0.7.
	 */
	private void stepBossOnBridgeToward(ClockTowerTwinBoss entity, int targetCell, boolean paperSide) {
		Level level = getLevel();
		if (level == null) {
			return;
		}
		int bestCell = -1;
		float bestDist = level.trueDistance(entity.pos, targetCell);
		for (int offset : PathFinder.NEIGHBOURS8) {
			int cell = entity.pos + offset;
			if (!isValidBossBridgeLanding(cell, entity) || (Dungeon.hero != null && cell == Dungeon.hero.pos)) {
				continue;
			}
			int column = cell % 23;
			int centerBias = paperSide ? column - 11 : 11 - column;
			float bias = Math.max(0, centerBias) * 0.35f;
			float dist = level.trueDistance(cell, targetCell) + bias;
			if (dist + 0.05f < bestDist) {
				bestDist = dist;
				bestCell = cell;
			}
		}
		if (bestCell != -1) {
			relocateSpirit(entity, bestCell);
		}
	}

	/**
	 * Same greedy step inside the twin's airspace, without a side penalty. Any occupied cell is
	 * skipped.
	 */
	private void stepBossInAirspaceToward(ClockTowerTwinBoss entity, int targetCell, boolean paperSide) {
		ClockTowerBossLevel level = getLevel();
		if (level == null) {
			return;
		}
		int bestCell = -1;
		float bestDist = level.trueDistance(entity.pos, targetCell);
		for (int offset : PathFinder.NEIGHBOURS8) {
			int cell = entity.pos + offset;
			boolean validAir = paperSide ? level.isLeftAirspace(cell) : level.isRightAirspace(cell);
			if (!validAir || Actor.findChar(cell) != null) {
				continue;
			}
			float dist = level.trueDistance(cell, targetCell);
			if (dist + 0.05f < bestDist) {
				bestDist = dist;
				bestCell = cell;
			}
		}
		if (bestCell != -1) {
			relocateSpirit(entity, bestCell);
		}
	}

	/**
	 * Teleports by setting pos directly, so no movement rules apply. The sprite animation runs
	 * only when a libGDX application exists, and fog of view is recomputed when this level is the
	 * current one.
	 */
	private void relocateSpirit(ClockTowerTwinBoss entity, int targetCell) {
		int oldPos = entity.pos;
		entity.pos = targetCell;
		if (entity.sprite != null && Gdx.app != null) {
			entity.sprite.move(oldPos, targetCell);
		}
		if (Dungeon.level == level && Dungeon.hero != null) {
			Dungeon.observe();
		}
	}

	/**
	 * The pen's strokes count as a primary hazard only while they still have two or more turns
	 * left, so single-turn strokes do not hold up the next strong move.
	 */
	private boolean hasPrimaryHazardFor(boolean paperSide) {
		synchronized (hazardLock) {
			for (TelegraphHazard hazard : hazards) {
				if (paperSide) {
					if (hazard.kind == HazardKind.PAPER_TIDE
							|| hazard.kind == HazardKind.BOOK_CLAP
							|| hazard.kind == HazardKind.BINDING_FOLD
							|| hazard.kind == HazardKind.P2_INKED_TIDE) {
						return true;
					}
				} else if (hazard.kind == HazardKind.PEN_CRESCENT
						|| hazard.kind == HazardKind.PEN_BACKFLICK
						|| hazard.kind == HazardKind.SPLIT_NIB_RAILS
						|| hazard.kind == HazardKind.SLIT_PLUNGE
						|| hazard.kind == HazardKind.P2_TORN_CRESCENT
						|| (hazard.kind == HazardKind.PEN_LINE && hazard.turnsRemaining >= 2)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Pendulum zero waits on these five kinds; both queuing the next combo and the pulley swap
	 * check this.
	 */
	private boolean hasMajorComboHazardPending() {
		synchronized (hazardLock) {
			for (TelegraphHazard hazard : hazards) {
				if (hazard.kind == HazardKind.MANUSCRIPT_ODD
						|| hazard.kind == HazardKind.MANUSCRIPT_EVEN
						|| hazard.kind == HazardKind.CHAIN_BREAKER
						|| hazard.kind == HazardKind.MERIDIAN_BEAT1
						|| hazard.kind == HazardKind.MERIDIAN_BEAT2) {
					return true;
				}
			}
			return false;
		}
	}

	private boolean hasPendingHazardOfKind(HazardKind kind) {
		synchronized (hazardLock) {
			for (TelegraphHazard hazard : hazards) {
				if (hazard.kind == kind) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Any pending scatter, pin drop or pen line stops the weak twin from stacking another support
	 * attack.
	 */
	private boolean hasWeakSupportHazard() {
		synchronized (hazardLock) {
			for (TelegraphHazard hazard : hazards) {
				if (hazard.kind == HazardKind.PAPER_SCATTER
						|| hazard.kind == HazardKind.NIB_PIN_DROP
						|| hazard.kind == HazardKind.PEN_LINE) {
					return true;
				}
			}
			return false;
		}
	}

	private void playAttackAnim(ClockTowerTwinBoss entity, int targetCell) {
		if (entity == null || !(entity.sprite instanceof ClockTowerTwinSpiritSprite)) {
			return;
		}
		if (Gdx.app == null || GameScene.scene == null) {
			return;
		}
		((ClockTowerTwinSpiritSprite) entity.sprite).playBossCastAnim(targetCell);
	}

	/**
	 * Presentation hooks: this one and the ones below do nothing without a running libGDX
	 * application, so the logic can run without graphics.
	 */
	private void markVisualsDirty() {
		ClockTowerBossLevel level = getLevel();
		if (level != null && Gdx.app != null) {
			level.getDirector().markCombatDirty();
		}
	}

	private void notifyShieldFlash() {
		ClockTowerBossLevel level = getLevel();
		if (level != null && Gdx.app != null) {
			level.getDirector().triggerShieldFlash();
		}
	}

	private void emitVfx(VfxType type, int paramA, int paramB, float paramC) {
		ClockTowerBossLevel level = getLevel();
		if (level != null && Gdx.app != null) {
			level.getDirector().pushCombatBurst(type, paramA, paramB, paramC);
		}
	}

	private void logBossEvent(String key) {
		if (Gdx.app != null) {
			GLog.w(Messages.get(ClockTowerBossEncounter.class, key));
		}
	}

	private void shakeScreen(float magnitude, float duration) {
		if (Gdx.app != null) {
			PixelScene.shake(magnitude, duration);
		}
	}

	private void playSound(String sfx, float volume, float pitch) {
		if (Gdx.app != null) {
			Sample.INSTANCE.play(sfx, volume, pitch);
		}
	}

	private void playSoundJitter(String sfx, float volume, float basePitch, float jitter) {
		if (Gdx.app != null) {
			float pitch = basePitch * Random.Float(1f - jitter, 1f + jitter);
			Sample.INSTANCE.play(sfx, volume, pitch);
		}
	}

	/**
	 * Suppresses repeats within 90 ms, so several walls raised in one move play one rise sound.
	 */
	private void playOrigamiRiseDebounced() {
		if (Gdx.app == null) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastOrigamiRiseSfxMs < 90L) {
			return;
		}
		lastOrigamiRiseSfxMs = now;
		playSoundJitter("fpd/mp3/boss/ct_origami_rise.mp3", 0.86f, 1.04f, 0.05f);
	}

	private void playOrigamiInkSoakDebounced() {
		if (Gdx.app == null) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastOrigamiSoakSfxMs < 90L) {
			return;
		}
		lastOrigamiSoakSfxMs = now;
		playSoundJitter("fpd/mp3/boss/ct_origami_ink_soak.mp3", 0.90f, 1.00f, 0.04f);
	}

	// Picks a variant, avoiding an immediate repeat of the last one played on the same channel
	private void playVariantSound(String[] variants, int channelKey, float volume, float basePitch, float jitter) {
		if (Gdx.app == null || variants == null || variants.length == 0) {
			return;
		}
		int choice = 0;
		if (variants.length == 1) {
			choice = 0;
		} else {
			// The random pick ranges over one fewer option and shifts past the last index. For
			// example, with 4 variants and last 2, Random.Int(3) returning 2 becomes 3, so index 2
			// is never picked again in a row.
			int last = channelKey >= 0 && channelKey < lastSfxVariantIdx.length ? lastSfxVariantIdx[channelKey] : -1;
			choice = Random.Int(variants.length - (last < 0 ? 0 : 1));
			if (last >= 0 && choice >= last) {
				choice++;
			}
			if (channelKey >= 0 && channelKey < lastSfxVariantIdx.length) {
				lastSfxVariantIdx[channelKey] = choice;
			}
		}
		float pitch = basePitch * Random.Float(1f - jitter, 1f + jitter);
		Sample.INSTANCE.play(variants[choice], volume, pitch);
	}

	/**
	 * readyComboBoost is passed only for melee breaks. It adds 2 beats during an ascendant phase,
	 * which can trigger pendulum zero at once.
	 */
	private void shatterOrigamiShield(int cell, boolean readyComboBoost) {
		origamiShieldHP = 0;
		origamiShieldTurns = 0;
		emitVfx(VfxType.ORIGAMI_SHATTER, cell, cell, 1f);
		playVariantSound(Assets.Sounds.FPD_CT_INK_PAPER_CROSSES,
				6, 0.96f, 1.08f, 0.04f);
		if (readyComboBoost && (phase == Phase.PAPER_ASCENDANT || phase == Phase.INK_ASCENDANT)) {
			pendulumBeats += 2;
			logBossEvent("origami_shield_shattered");
			checkEnterPendulumZero();
		}
	}

	/**
	 * Wall cells and invalid cells get no paper. Repeated placement keeps the longer timer but
	 * takes the newest direction.
	 */
	public void placeDriftPaper(int cell, int dir, int turns) {
		if (!isValidHazardBridgeCell(cell) || origamiWallTurns[cell] > 0) {
			return;
		}
		driftPaperTurns[cell] = Math.max(driftPaperTurns[cell], turns);
		driftPaperDir[cell] = dir;
		markVisualsDirty();
	}

	/**
	 * Refuses occupied cells, two fixed cells and terrain outside three ids. A new wall wipes the
	 * cell's ink and drift timers and keeps the longer of old and new duration.
	 */
	public boolean placeOrigamiWall(int cell, int turns) {
		ClockTowerBossLevel level = getLevel();
		if (level == null || !isValidHazardBridgeCell(cell) || cell == 126 || cell == 655) {
			return false;
		}
		if (Actor.findChar(cell) != null) {
			return false;
		}
		if (level.map[cell] != 1
				&& level.map[cell] != 20
				&& level.map[cell] != 14) {
			return false;
		}
		// A max keeps a re-raised wall from being shortened. The soaked flag resets, so the wall
		// decays normally again.
		origamiWallTurns[cell] = Math.max(origamiWallTurns[cell], turns);
		origamiInkSoaked[cell] = false;
		wetInkTurns[cell] = 0;
		driftPaperTurns[cell] = 0;
		level.syncDynamicArenaFlags();
		markVisualsDirty();
		playOrigamiRiseDebounced();
		return true;
	}

	public void placeWetInk(int cell, int turns) {
		if (!isValidHazardBridgeCell(cell) || origamiWallTurns[cell] > 0) {
			return;
		}
		wetInkTurns[cell] = Math.max(wetInkTurns[cell], turns);
		markVisualsDirty();
	}

	/**
	 * Soaking happens once per wall. It freezes the wall's decay with at least 2 turns left and
	 * queues a one-turn cross on the wall and its four orthogonal neighbours; when that fires, it
	 * destroys the wall.
	 */
	public void soakOrigamiWallWithInk(int cell) {
		if (cell < 0 || cell >= 782 || origamiWallTurns[cell] <= 0 || origamiInkSoaked[cell]) {
			return;
		}
		origamiInkSoaked[cell] = true;
		origamiWallTurns[cell] = Math.max(2, origamiWallTurns[cell]);
		ArrayList<Integer> cells = new ArrayList<>();
		cells.add(cell);
		int[] offsets = new int[] { -1, 1, -23, 23 };
		for (int off : offsets) {
			int target = cell + off;
			// The column test drops left or right neighbours that would wrap to another row.
			if (Math.abs((target % 23) - (cell % 23)) > 1) {
				continue;
			}
			if (isValidHazardBridgeCell(target) || (target >= 0 && target < 782 && origamiWallTurns[target] > 0)) {
				cells.add(target);
			}
		}
		// The hero's cell anchors the escape-tile check; without a hero the centre cell is used.
		int anchor = Dungeon.hero != null ? Dungeon.hero.pos : 379;
		TelegraphHazard cross = new TelegraphHazard(HazardKind.INK_PAPER_CROSS, 1, 20, 26, cells);
		cross.paramA = cell;
		addHazardSafe(anchor, cross);
		logBossEvent("origami_ink_soaked");
		playOrigamiInkSoakDebounced();
		markVisualsDirty();
	}

	// Soaks walls hit by the stroke and leaves a little wet ink behind
	private void triggerInkReactionsAndResidue(ArrayList<Integer> cells, int maxResidue) {
		// Residue is placed only at the indices size/2 and size/3, up to maxResidue cells. For
		// example, 9 cells place ink at index 3 and then 4, and with a cap of 1 only index 3 gets
		// ink. Wall cells are soaked instead.
		int placed = 0;
		for (int idx = 0; idx < cells.size(); idx++) {
			int cell = cells.get(idx);
			if (cell >= 0 && cell < 782) {
				if (origamiWallTurns[cell] > 0) {
					soakOrigamiWallWithInk(cell);
				} else if (placed < maxResidue && (idx == cells.size() / 2 || idx == cells.size() / 3)) {
					placeWetInk(cell, 3);
					placed++;
				}
			}
		}
		// If every candidate was a wall or out of range, the middle cell gets ink unless it is
		// walled.
		if (placed == 0 && !cells.isEmpty()) {
			int cell = cells.get(cells.size() / 2);
			if (origamiWallTurns[cell] <= 0) {
				placeWetInk(cell, 3);
			}
		}
	}

	/**
	 * Moves the hero one offset step only if the target is open, unwalled and empty; otherwise the
	 * slide is lost. No turn is spent, and the sprite's current motion is interrupted first.
	 */
	private void slideHeroSafely(Hero hero, int dirDx) {
		Level level = getLevel();
		if (level == null || hero == null) {
			return;
		}
		int direct = hero.pos + dirDx;
		if (!level.insideMap(direct)) {
			return;
		}
		if (Math.abs((direct % 23) - (hero.pos % 23)) > 1) {
			return;
		}
		if (!level.pit[direct] && !level.solid[direct] && level.passable[direct] && origamiWallTurns[direct] <= 0 && Actor.findChar(direct) == null) {
			int oldHeroPos = hero.pos;
			hero.pos = direct;
			playVariantSound(Assets.Sounds.FPD_CT_DRIFT_PAPER_SLIDES,
					9, 0.88f, 1.00f, 0.05f);
			if (hero.sprite != null && Gdx.app != null) {
				hero.sprite.interruptMotion();
				hero.sprite.move(oldHeroPos, hero.pos);
			}
			if (Dungeon.level == level && Dungeon.hero == hero) {
				Dungeon.observe();
			}
			return;
		}
	}

	private static int clampInt(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	/**
	 * At most one lock may be pending. Its skipped first tick gives the hero two rounds to leave
	 * the cell. The line coordinates draw a vertical nib falling from about four rows above the
	 * cell to just below its centre.
	 */
	public void queueSkyNibLockOn(int cell) {
		if (hasPendingHazardOfKind(HazardKind.SKY_NIB_LOCK)) {
			return;
		}
		ArrayList<Integer> cells = new ArrayList<>();
		if (isValidHazardBridgeCell(cell)) {
			cells.add(cell);
		}
		if (cells.isEmpty()) {
			return;
		}
		TelegraphHazard lock = new TelegraphHazard(HazardKind.SKY_NIB_LOCK, 1, 26, 34, cells);
		lock.paramA = cell;
		lock.skipNextTick = true;
		lock.lineX0 = (cell % 23) + 0.5f;
		lock.lineY0 = (cell / 23) - 4.2f;
		lock.lineX1 = lock.lineX0;
		lock.lineY1 = (cell / 23) + 0.6f;
		addHazardSafe(cell, lock);
		playSound("fpd/mp3/boss/ct_sky_nib_lock_warn.mp3", 0.95f, 1.00f);
		logBossEvent("sky_nib_lock");
	}

	/**
	 * Zero-fills first, so a shorter or missing saved array leaves no stale values.
	 */
	private static void copyArray(int[] source, int[] target) {
		Arrays.fill(target, 0);
		if (source != null) {
			System.arraycopy(source, 0, target, 0, Math.min(source.length, target.length));
		}
	}

	/**
	 * One encounter round: count down hazards and collect those due, then resolve them, age the
	 * cell timers, shield and manuscript, and finally swap sides once a queued zero combo has
	 * played out.
	 */
	public void tickRound() {
		ClockTowerBossLevel level = getLevel();
		if (level == null || level.getEntranceStage() < 2) {
			return;
		}
		ensureCombatStarted();
		if (phase == Phase.INACTIVE) {
			return;
		}

		ArrayList<TelegraphHazard> firing = new ArrayList<>();
		synchronized (hazardLock) {
			for (int i = 0; i < hazards.size(); i++) {
				TelegraphHazard hz = hazards.get(i);
				// A skipped tick neither counts down nor fires the hazard this round.
				if (hz.skipNextTick) {
					hz.skipNextTick = false;
					continue;
				}
				hz.turnsRemaining--;
				if (hz.turnsRemaining <= 0) {
					firing.add(hz);
				}
			}
			// Due hazards leave the list before any resolve, so follow-up hazards queued during
			// resolution are not counted down in this round.
			hazards.removeAll(firing);
		}
		for (TelegraphHazard hz : firing) {
			resolveHazard(hz);
		}

		boolean wallsChanged = false;
		for (int i = 0; i < 782; i++) {
			if (wetInkTurns[i] > 0) {
				wetInkTurns[i]--;
			}
			if (driftPaperTurns[i] > 0) {
				driftPaperTurns[i]--;
				if (driftPaperTurns[i] <= 0) {
					driftPaperDir[i] = 0;
				}
			}
			// Soaked walls are excluded, so they last until their cross fires or the hero chops
			// them.
			if (origamiWallTurns[i] > 0 && !origamiInkSoaked[i]) {
				origamiWallTurns[i]--;
				if (origamiWallTurns[i] <= 0) {
					wallsChanged = true;
				}
			}
		}
		if (origamiShieldTurns > 0) {
			origamiShieldTurns--;
			if (origamiShieldTurns <= 0) {
				origamiShieldHP = 0;
			}
		}
		if (manuscriptTurns > 0) {
			manuscriptTurns--;
			if (manuscriptTurns <= 0) {
				manuscriptOddCut = false;
				manuscriptEvenCut = false;
			}
		}
		if (wallsChanged) {
			level.syncDynamicArenaFlags();
		}

		// The swap waits until the combo has been queued and all its chained beats have fired,
		// including follow-ups like MERIDIAN_BEAT2.
		if (phase == Phase.PENDULUM_ZERO && zeroComboQueued && !hasMajorComboHazardPending()) {
			executePulleySideSwap(nextAscendantAfterZero);
		}
		markVisualsDirty();
	}

	/**
	 * Applies a due hazard: damage if the hero stands on it, cell side effects, follow-up hazards,
	 * then VFX and sound. Every hit is scaled by 1.15 while overloaded.
	 */
	private void resolveHazard(TelegraphHazard hz) {
		ClockTowerBossLevel level = getLevel();
		Hero hero = Dungeon.hero;
		if (level == null) {
			return;
		}
		float scale = isOverloaded() ? 1.15f : 1f;
		switch (hz.kind) {
			case PAPER_TIDE:
			case P2_INKED_TIDE: {
				boolean inkedTide = hz.kind == HazardKind.P2_INKED_TIDE;
				boolean absorbedInk = false;
				for (int cell : hz.cells) {
					if (cell >= 0 && cell < 782 && wetInkTurns[cell] > 0) {
						wetInkTurns[cell] = 0;
						absorbedInk = true;
					}
				}
				// Tides soak up wet ink under them for 1.25 times damage; with overload that gives
				// 1.15 × 1.25 ≈ 1.44.
				if (absorbedInk) {
					scale *= 1.25f;
					logBossEvent("paper_absorbs_ink");
					inkedTide = true;
				}
				dealHazardDamage(hz, scale, false, 0);
				// Drift paper is left at a third and two thirds of the cell list, both pushing one
				// column right for 3 rounds.
				if (hz.cells.size() >= 3) {
					placeDriftPaper(hz.cells.get(hz.cells.size() / 3), 1, 3);
					placeDriftPaper(hz.cells.get((hz.cells.size() * 2) / 3), 1, 3);
				}
				// The phase-2 tide leaves ink in its middle and soaks every standing wall, which
				// queues a cross per wall.
				if (hz.kind == HazardKind.P2_INKED_TIDE) {
					if (!hz.cells.isEmpty()) {
						placeWetInk(hz.cells.get(hz.cells.size() / 2), 3);
					}
					for (int i = 0; i < 782; i++) {
						if (origamiWallTurns[i] > 0) {
							soakOrigamiWallWithInk(i);
						}
					}
				}
				emitVfx(inkedTide ? VfxType.INKED_PAGE_TIDE : VfxType.PAGE_TIDE,
						hz.paramA, hz.paramB, 0f);
				playVariantSound(Assets.Sounds.FPD_CT_PAPER_TIDES,
						1, 0.98f, inkedTide ? 0.93f : 1.00f, 0.04f);
				// Only the phase-1 tide follows up, with a clap on the two gap cells the hero was
				// meant to use and a pen stroke two rows from the block row. The cell > 0 test
				// skips an unset paramA or paramB.
				if (hero != null && hero.isAlive() && hz.kind == HazardKind.PAPER_TIDE) {
					ArrayList<Integer> clap = new ArrayList<>();
					for (int cell : new int[] { hz.paramA, hz.paramB }) {
						if (cell > 0 && isValidHazardBridgeCell(cell) && !clap.contains(cell)) {
							clap.add(cell);
						}
					}
					if (!clap.isEmpty()) {
						TelegraphHazard clapHz = new TelegraphHazard(HazardKind.BOOK_CLAP, 1, 22, 28, clap);
						clapHz.paramA = hz.paramA;
						clapHz.paramB = hz.paramB;
						clapHz.flowDx = 0;
						clapHz.flowDy = 1;
						addHazardSafe(hero.pos, clapHz);
					}
					if (findPen() != null && findPen().isAlive()) {
						queueWeakPenEscapeBlock(hero, hz.paramA);
					}
				}
				break;
			}
			case BOOK_CLAP:
				dealHazardDamage(hz, scale, false, 0);
				emitVfx(VfxType.BOOK_CLAP, hz.paramA, hz.paramB, 0f);
				playVariantSound(Assets.Sounds.FPD_CT_BOOK_CLAPS,
						4, 1.00f, 1.00f, 0.04f);
				shakeScreen(2f, 0.22f);
				break;
			case BINDING_FOLD: {
				dealHazardDamage(hz, scale, false, 0);
				emitVfx(VfxType.BINDING_BLADES, hz.paramA, 0, 0f);
				playVariantSound(Assets.Sounds.FPD_CT_PAPER_BLADES,
						0, 0.94f, 1.03f, 0.05f);
				// Walls rise a row above at column 11 and a row below at column 9. If the hero
				// stands on either, that wall moves to column 13 instead of failing.
				int collapseRow = clampInt(hz.paramA, 8, 25);
				int topRow = Math.max(8, collapseRow - 1);
				int bottomRow = Math.min(25, collapseRow + 1);
				int topWall = topRow * 23 + 11;
				int bottomWall = bottomRow * 23 + 9;
				if (hero != null && topWall == hero.pos) {
					topWall = (collapseRow - 1) * 23 + 13;
				}
				if (hero != null && bottomWall == hero.pos) {
					bottomWall = (collapseRow + 1) * 23 + 13;
				}
				boolean wallA = placeOrigamiWall(topWall, 3);
				placeOrigamiWall(bottomWall, 3);
				// The top wall is soaked only if it was actually placed and either the fold was a
				// dual collapse or the pen lives.
				if (wallA && (hz.paramB == 1 || (findPen() != null && findPen().isAlive()))) {
					soakOrigamiWallWithInk(topWall);
				}
				break;
			}
			case PAPER_GUST:
				// The last argument slides a surviving hero one cell by +1, which pushes them off
				// the paper.
				dealHazardDamage(hz, scale, false, 1);
				emitVfx(VfxType.PAGE_TIDE, hz.cells.isEmpty() ? 379 : hz.cells.get(0), 0, 0f);
				playVariantSound(Assets.Sounds.FPD_CT_PAPER_BLADES,
						0, 0.88f, 1.02f, 0.05f);
				break;
			case PAPER_SCATTER:
				boolean draftInked = false;
				for (int cell : hz.cells) {
					if (cell >= 0 && cell < 782 && wetInkTurns[cell] > 0) {
						wetInkTurns[cell] = 0;
						draftInked = true;
					}
				}
				if (draftInked) {
					scale *= 1.25f;
				}
				dealHazardDamage(hz, scale, false, 0);
				if (!hz.cells.isEmpty()) {
					placeDriftPaper(hz.cells.get(0), 1, 3);
					emitVfx(draftInked ? VfxType.INKED_PAGE_TIDE : VfxType.PAGE_TIDE,
							hz.cells.get(0), 0, 0f);
					playVariantSound(Assets.Sounds.FPD_CT_PAPER_BLADES,
							0, 0.86f, draftInked ? 0.94f : 1.06f, 0.05f);
				}
				break;
			case PEN_LINE:
			case PEN_BACKFLICK:
			case NIB_PIN_DROP:
				// Strokes deal damage, react with walls and ink, then send VFX with packed
				// endpoints. For example, lineX0 13.5 and lineY0 7.5 become 216 and 120, giving
				// 120 << 16 | 216.
				dealHazardDamage(hz, scale, false, 0);
				triggerInkReactionsAndResidue(hz.cells, 2);
				// line endpoints packed as x and y in 1/16 cell units, y in the high half
				emitVfx(VfxType.PEN_LINE_SLASH,
						(Math.round(hz.lineX0 * 16f) | (Math.round(hz.lineY0 * 16f) << 16)),
						(Math.round(hz.lineX1 * 16f) | (Math.round(hz.lineY1 * 16f) << 16)),
						hz.bowSign);
				playVariantSound(Assets.Sounds.FPD_CT_PEN_STROKES,
						2, 0.94f, 1.02f, 0.05f);
				break;
			case PEN_CRESCENT:
			case P2_TORN_CRESCENT: {
				boolean tornCorner = hz.kind == HazardKind.P2_TORN_CRESCENT;
				// Only crescents are heavy hits: a hero that survives is crippled for 2 more
				// turns.
				dealHazardDamage(hz, scale, true, 0);
				triggerInkReactionsAndResidue(hz.cells, 3);
				Char crestPen = findPen();
				int emitFrom = crestPen != null ? crestPen.pos : hz.paramA * 23 + 13;
				emitVfx(tornCorner ? VfxType.TORN_PAGE_CRESCENT : VfxType.GRAND_CRESCENT,
						emitFrom, hz.paramA, 0f);
				playVariantSound(Assets.Sounds.FPD_CT_PEN_CRESCENTS,
						3, 1.00f, tornCorner ? 0.95f : 1.00f, 0.04f);
				shakeScreen(2.6f, 0.28f);
				if (hero != null && hero.isAlive()) {
					// The release stroke runs from the right edge one row below the pivot up to
					// the left edge two rows above it, firing next round.
					int backFlickY = Math.min(26, hz.paramA + 1);
					int releaseRow = Math.max(7, hz.paramA - 2);
					int backFlickStartX = Math.min(13, bridgeRightCol(backFlickY));
					int backFlickEndX = bridgeLeftCol(releaseRow);
					ArrayList<Integer> backFlick = rasterizeGridLine(backFlickStartX, backFlickY,
							backFlickEndX, releaseRow);
					TelegraphHazard release = new TelegraphHazard(HazardKind.PEN_BACKFLICK, 1, 18, 24, backFlick);
					release.lineX0 = backFlickStartX + 0.6f;
					release.lineY0 = backFlickY + 0.5f;
					release.lineX1 = backFlickEndX + 0.2f;
					release.lineY1 = releaseRow + 0.5f;
					release.bowSign = -0.55f;
					addHazardSafe(hero.pos, release);
				}
				break;
			}
			case SPLIT_NIB_RAILS: {
				dealHazardDamage(hz, scale, false, 0);
				triggerInkReactionsAndResidue(hz.cells, 2);
				emitVfx(VfxType.SPLIT_NIB_RAILS, hz.paramA, hz.paramB, 0f);
				playVariantSound(Assets.Sounds.FPD_CT_PEN_CRESCENTS,
						3, 0.96f, 1.04f, 0.04f);
				shakeScreen(2.8f, 0.28f);
				if (hero != null && hero.isAlive()) {
					int startX = hz.paramA;
					// Unpacks the rows stored by queueMoveR3SplitNib. For example, paramB 3089
					// gives top row 12 and bottom row 17, and the plunge covers the centre column
					// between them.
					int topY = (hz.paramB >>> 8) & 0xff;
					int bottomY = hz.paramB & 0xff;
					ArrayList<Integer> plunge = new ArrayList<>();
					for (int y = topY; y <= bottomY; y++) {
						int cell = y * 23 + startX;
						if (isValidHazardBridgeCell(cell)) {
							plunge.add(cell);
						}
					}
					if (!plunge.isEmpty()) {
						TelegraphHazard slit = new TelegraphHazard(HazardKind.SLIT_PLUNGE, 1, 22, 28, plunge);
						slit.paramA = startX;
						slit.paramB = hz.paramB;
						slit.lineX0 = startX + 0.5f;
						slit.lineY0 = topY + 0.2f;
						slit.lineX1 = startX + 0.5f;
						slit.lineY1 = bottomY + 0.8f;
						addHazardSafe(hero.pos, slit);
					}
				}
				break;
			}
			case SLIT_PLUNGE: {
				dealHazardDamage(hz, scale, false, 0);
				triggerInkReactionsAndResidue(hz.cells, 1);
				emitVfx(VfxType.SLIT_PLUNGE, hz.paramA, hz.paramB, 0f);
				playVariantSound(Assets.Sounds.FPD_CT_SKY_NIB_PLUNGES,
						5, 0.94f, 1.06f, 0.04f);
				PenNibSpirit penSlit = findPen();
				if (penSlit != null && penSlit.isAlive()) {
					int landingCol = hz.paramA;
					// The pen lands on the plunge column near the hero's row. Without a hero it
					// uses the middle of the packed row span.
					int landingRow = hero != null
							? hero.pos / 23
							: ((hz.paramB >>> 8) + (hz.paramB & 0xff)) / 2;
					// Tries row offsets 0, 0, 1, -1, 2 and -2 in turn. Setting dist to 99 ends the
					// outer loop after the first valid landing.
					for (int dist = 0; dist <= 2; dist++) {
						int[] offsets = new int[] { dist, -dist };
						for (int offset : offsets) {
							int candidateRow = clampInt(landingRow + offset, 7, 26);
							int candidate = candidateRow * 23 + landingCol;
							if (isValidBossBridgeLanding(candidate, penSlit) && (hero == null || candidate != hero.pos)) {
								relocateSpirit(penSlit, candidate);
								dist = 99;
								break;
							}
						}
					}
				}
				break;
			}
			case INK_PAPER_CROSS:
				// The cross removes its own wall before dealing damage, so the cell becomes
				// walkable again.
				if (hz.paramA >= 0 && hz.paramA < 782) {
					origamiWallTurns[hz.paramA] = 0;
					origamiInkSoaked[hz.paramA] = false;
					level.syncDynamicArenaFlags();
				}
				dealHazardDamage(hz, scale, false, 0);
				emitVfx(VfxType.INK_PAPER_CROSS, hz.paramA, 0, 0f);
				playVariantSound(Assets.Sounds.FPD_CT_INK_PAPER_CROSSES,
						6, 1.00f, 0.98f, 0.04f);
				shakeScreen(2.2f, 0.24f);
				break;
			case SKY_NIB_LOCK:
				dealHazardDamage(hz, scale, false, 0);
				// The lock leaves a short 2-round ink patch and clears all ink-mark stacks, so the
				// count starts over.
				if (hz.paramA >= 0 && hz.paramA < 782) {
					placeWetInk(hz.paramA, 2);
				}
				if (hero != null) {
					InkMarkBuff mark = hero.buff(InkMarkBuff.class);
					if (mark != null) {
						mark.clearStacks();
					}
				}
				emitVfx(VfxType.SKY_NIB_PLUNGE, hz.paramA, 0, 0f);
				playVariantSound(Assets.Sounds.FPD_CT_SKY_NIB_PLUNGES,
						5, 1.00f, 0.96f, 0.03f);
				shakeScreen(3f, 0.3f);
				break;
			case MANUSCRIPT_ODD:
				manuscriptOddCut = true;
				dealHazardDamage(hz, scale, false, 0);
				triggerInkReactionsAndResidue(hz.cells, 2);
				emitVfx(VfxType.MANUSCRIPT_SHRED_ODD, hz.paramA, hz.paramB, 0f);
				playVariantSound(Assets.Sounds.FPD_CT_PEN_STROKES,
						2, 0.96f, 1.04f, 0.04f);
				// The odd-row cut schedules the even rows in the same band for the next round; it
				// checks the whole width from column 8 to 14.
				if (hero != null && hero.isAlive()) {
					ArrayList<Integer> even = new ArrayList<>();
					for (int y = hz.paramA; y <= hz.paramB; y++) {
						if ((y & 1) == 0) {
							for (int x = 8; x <= 14; x++) {
								int cell = y * 23 + x;
								if (isValidHazardBridgeCell(cell)) {
									even.add(cell);
								}
							}
						}
					}
					TelegraphHazard evenHz = new TelegraphHazard(HazardKind.MANUSCRIPT_EVEN, 1, 20, 26, even);
					evenHz.paramA = hz.paramA;
					evenHz.paramB = hz.paramB;
					addHazardSafe(hero.pos, evenHz);
				}
				break;
			case MANUSCRIPT_EVEN:
				manuscriptEvenCut = true;
				dealHazardDamage(hz, scale, false, 0);
				triggerInkReactionsAndResidue(hz.cells, 2);
				emitVfx(VfxType.MANUSCRIPT_SHRED_EVEN, hz.paramA, hz.paramB, 0f);
				playVariantSound(Assets.Sounds.FPD_CT_PEN_STROKES,
						2, 0.96f, 0.96f, 0.04f);
				break;
			// Ink is left one and two rows below the centre row on column 11, where the strike
			// covered the rows below.
			case CHAIN_BREAKER:
				dealHazardDamage(hz, scale, false, 0);
				int centerRow = hz.paramA;
				int wetNear = (centerRow + 1) * 23 + 11;
				int wetFar = (centerRow + 2) * 23 + 11;
				placeWetInk(wetNear, 3);
				placeWetInk(wetFar, 3);
				emitVfx(VfxType.CHAIN_WHIP_ROW, hz.paramA, 0, 0f);
				playVariantSound(Assets.Sounds.FPD_CT_PULLEY_CHAIN_SWAPS,
						7, 1.00f, 0.92f, 0.03f);
				playSound("sounds/rocks.mp3", 0.65f, 1.02f);
				shakeScreen(3.8f, 0.36f);
				break;
			case MERIDIAN_BEAT1:
				dealHazardDamage(hz, scale, false, 0);
				// Both beats leave ink on fixed cells; beat 1 then queues the mirrored wedge for
				// the next round.
				placeWetInk(355, 3);
				placeWetInk(427, 3);
				emitVfx(VfxType.MERIDIAN_SWEEP_1, 379, 0, 0f);
				playSoundJitter("fpd/mp3/boss/ct_meridian_chime_sweep.mp3",
						1.00f, 1.00f, 0.015f);
				shakeScreen(2.6f, 0.28f);
				if (hero != null && hero.isAlive()) {
					ArrayList<Integer> inverse = buildMeridianCells(true);
					TelegraphHazard beat2 = new TelegraphHazard(HazardKind.MERIDIAN_BEAT2, 1, 22, 28, inverse);
					addHazardSafe(hero.pos, beat2);
				}
				break;
			case MERIDIAN_BEAT2:
				dealHazardDamage(hz, scale, false, 0);
				placeWetInk(401, 3);
				placeWetInk(335, 3);
				emitVfx(VfxType.MERIDIAN_SWEEP_2, 379, 0, 0f);
				playSoundJitter("fpd/mp3/boss/ct_meridian_chime_sweep_2.mp3",
						1.00f, 1.00f, 0.015f);
				shakeScreen(2.6f, 0.28f);
				break;
			default:
				break;
		}
	}

	/**
	 * Rolls within the range, scales it, then subtracts half the hero's defense roll, with at
	 * least 1 at each step. For example, a roll of 23 × 1.15 gives 26, and a defense roll of 8
	 * leaves 22.
	 */
	private void dealHazardDamage(TelegraphHazard hz, float scale, boolean heavyHit, int offsetShiftDir) {
		Hero hero = Dungeon.hero;
		if (hero == null || !hero.isAlive() || !hz.cells.contains(hero.pos)) {
			return;
		}
		int dmg = Random.NormalIntRange(hz.minDmg, hz.maxDmg);
		dmg = Math.max(1, Math.round(dmg * scale));
		dmg = Math.max(1, dmg - Math.round(Char.effectiveDefenseRoll(hero) * 0.5f));
		Char source = resolveDamageSource(hz.kind);
		// Damage is attributed to the twin that owns the hazard; the encounter object is the
		// source only when neither twin is found.
		hero.damage(dmg, source == null ? this : source);
		if (heavyHit && hero.isAlive()) {
			Buff.prolong(hero, Cripple.class, 2f);
		}
		if (offsetShiftDir != 0 && hero.isAlive()) {
			slideHeroSafely(hero, offsetShiftDir);
		}
	}

	/**
	 * Paper hazard kinds credit paper and all other kinds credit pen, each falling back to the
	 * other twin when the owner is missing.
	 */
	private Char resolveDamageSource(HazardKind kind) {
		DraftPaperSpirit paper = findPaper();
		PenNibSpirit pen = findPen();
		switch (kind) {
			case PAPER_TIDE:
			case P2_INKED_TIDE:
			case BOOK_CLAP:
			case BINDING_FOLD:
			case PAPER_GUST:
			case PAPER_SCATTER:
				return paper != null ? paper : pen;
			default:
				return pen != null ? pen : paper;
		}
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		// Missing phase keys fall back to the initial state, so saves made before the fight load
		// as not started.
		phase = bundle.contains("enc_phase") ? bundle.getEnum("enc_phase", Phase.class) : Phase.INACTIVE;
		nextAscendantAfterZero = bundle.contains("enc_next_asc") ? bundle.getEnum("enc_next_asc", Phase.class) : Phase.INK_ASCENDANT;
		pendulumBeats = bundle.getInt("enc_beats");
		strongSideDamageAcc = bundle.getInt("enc_dmg_acc");
		paperMoveIndex = bundle.getInt("enc_paper_idx");
		penMoveIndex = bundle.getInt("enc_pen_idx");
		comboIndex = bundle.getInt("enc_combo_idx");
		cadenceCounter = bundle.getInt("enc_cadence");
		zeroComboQueued = bundle.getBoolean("enc_zero_queued");
		origamiShieldHP = bundle.getInt("enc_shield_hp");
		origamiShieldTurns = bundle.getInt("enc_shield_turns");
		manuscriptTurns = bundle.getInt("enc_manuscript_turns");
		manuscriptOddCut = bundle.getBoolean("enc_ms_odd");
		manuscriptEvenCut = bundle.getBoolean("enc_ms_even");
		fallenTwinCell = bundle.getInt("enc_fallen_cell");
		copyArray(bundle.getIntArray("enc_wet_ink"), wetInkTurns);
		copyArray(bundle.getIntArray("enc_drift_paper"), driftPaperTurns);
		copyArray(bundle.getIntArray("enc_drift_dir"), driftPaperDir);
		copyArray(bundle.getIntArray("enc_origami_wall"), origamiWallTurns);
		// The soaked flags are copied over only when present.
		boolean[] soaked = bundle.getBooleanArray("enc_origami_soak");
		if (soaked != null) {
			System.arraycopy(soaked, 0, origamiInkSoaked, 0, Math.min(soaked.length, origamiInkSoaked.length));
		}
		// Hazards are rebuilt from the saved collection under the lock; any entries that are not
		// TelegraphHazard are ignored.
		synchronized (hazardLock) {
			hazards.clear();
			if (bundle.contains("enc_hazards")) {
				for (Bundlable item : bundle.getCollection("enc_hazards")) {
					if (item instanceof TelegraphHazard) {
						hazards.add((TelegraphHazard) item);
					}
				}
			}
		}
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		bundle.put("enc_phase", phase);
		bundle.put("enc_next_asc", nextAscendantAfterZero);
		bundle.put("enc_beats", pendulumBeats);
		bundle.put("enc_dmg_acc", strongSideDamageAcc);
		bundle.put("enc_paper_idx", paperMoveIndex);
		bundle.put("enc_pen_idx", penMoveIndex);
		bundle.put("enc_combo_idx", comboIndex);
		bundle.put("enc_cadence", cadenceCounter);
		bundle.put("enc_zero_queued", zeroComboQueued);
		bundle.put("enc_shield_hp", origamiShieldHP);
		bundle.put("enc_shield_turns", origamiShieldTurns);
		bundle.put("enc_manuscript_turns", manuscriptTurns);
		bundle.put("enc_ms_odd", manuscriptOddCut);
		bundle.put("enc_ms_even", manuscriptEvenCut);
		bundle.put("enc_fallen_cell", fallenTwinCell);
		bundle.put("enc_wet_ink", wetInkTurns);
		bundle.put("enc_drift_paper", driftPaperTurns);
		bundle.put("enc_drift_dir", driftPaperDir);
		bundle.put("enc_origami_wall", origamiWallTurns);
		bundle.put("enc_origami_soak", origamiInkSoaked);
		synchronized (hazardLock) {
			bundle.put("enc_hazards", hazards);
		}
	}

	/**
	 * Actor that drives tickRound once per game turn, independent of the twins' own turns.
	 */
	public static class EncounterTicker extends Actor {
		private transient ClockTowerBossEncounter encounter;

		public EncounterTicker() {
			// Negative priority makes it act after actors with higher priority that are due at the
			// same time, so a round resolves after the hero and mobs have moved.
			actPriority = -10;
		}

		public void attach(ClockTowerBossEncounter encounter) {
			this.encounter = encounter;
		}

		@Override
		public boolean act() {
			// After a load the transient link is empty, so it finds the encounter again through
			// the current level.
			if (encounter == null && Dungeon.level instanceof ClockTowerBossLevel) {
				encounter = ((ClockTowerBossLevel) Dungeon.level).getEncounter();
			}
			if (encounter != null) {
				encounter.tickRound();
			}
			// It spends one turn even when no encounter is found, so the actor loop keeps
			// advancing.
			spendConstant(1f);
			return true;
		}
	}
}
