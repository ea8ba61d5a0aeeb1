/*
 * Runs a timed disc-shaped field around a center cell. Inside it, enemy healing and buffs become
 * damage, enemy moves are turned around, and ranged or beam hits on the hero can be sent back at
 * their attacker. spawnAt seeds the cells and reads the hero's talent points. evolve then counts
 * the field down once per act, turning HP that tracked enemies gained into damage, and calls
 * triggerCollapse on the last turn; the collapse hits and pushes nearby non-allies harder the more
 * momentum was built up. Static entry points and the hook overrides find the live instance through
 * activeOn, and a static reversingGuard flag raised around the field's own damage, debuffs and
 * moves makes those entry points ignore the re-entry. Beam and visual attacks roll their reversal
 * ahead of time into a per-attacker map that the damage interceptors later consume, while a second
 * set keeps the reversal cue from playing twice.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Adrenaline;
import com.obletra.shatteredpixeldungeon.actors.buffs.AscensionChallenge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bless;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Haste;
import com.obletra.shatteredpixeldungeon.actors.buffs.Healing;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.Regeneration;
import com.obletra.shatteredpixeldungeon.actors.buffs.ShieldBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.buffs.Stamina;
import com.obletra.shatteredpixeldungeon.actors.buffs.Weakness;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.CrochetStriderBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.MirrorCoatingBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.mobs.DM200;
import com.obletra.shatteredpixeldungeon.actors.mobs.DM300;
import com.obletra.shatteredpixeldungeon.actors.mobs.Ghoul;
import com.obletra.shatteredpixeldungeon.actors.mobs.Golem;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.Necromancer;
import com.obletra.shatteredpixeldungeon.actors.mobs.Spinner;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.skillfx.MirrorCoatingFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.VectorInversionFx;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import com.badlogic.gdx.Gdx;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import Easing2.Interpolation;

/**
 * Acts as a Blob (cells in cur/off, evolve per act) and as a combat, field and movement hook, so
 * the same instance both stores the field and answers game hooks while it is active.
 */
public class VectorInversionBlob extends Blob implements CombatHook, FieldHook, WorldAndDropHook {

	/**
	 * Radius in cells of the seeded disc, also passed to the field effect so the visuals match the
	 * seeded area.
	 */
	private static final int SPREAD_RADIUS = 4;
	/**
	 * Per-hero-level factor shared by the collision, wall-slam and collapse damage formulas, each
	 * scaling it by its own constant.
	 */
	private static final float LEVEL_SCALE = 0.40f;
	/**
	 * Extra collapse multiplier per point of momentum: 5 momentum gives 1 + 0.15 * 5 = 1.75.
	 */
	private static final float PUSH_BONUS = 0.15f;
	/**
	 * Per-talent-point step, used for the c1 damage multiplier on inverted buffs and heals and for
	 * the c2 collapse multiplier.
	 */
	private static final float AMP_STEP = 0.15f;

	/**
	 * -1 means no field; activeOn, use and triggerCollapse all treat a negative center as
	 * inactive.
	 */
	private int centerCell = -1;
	/**
	 * Counts down once per evolve; reaching 0 triggers the collapse, and the value is also written
	 * into off for every live cell.
	 */
	private int turnsLeft = 0;
	private int maxTurns = 8;
	/**
	 * Built up by reversals, collisions and inverted buffs, capped at maxMomentum, and reset to 0
	 * on spawn and collapse.
	 */
	private int momentum = 0;
	private int maxMomentum = 10;
	/**
	 * Hero level captured at spawn, so the damage formulas keep using the level the field was cast
	 * at.
	 */
	private int ownerHeroLvl = 1;
	/**
	 * Talent points captured at spawn from EIV_T4_C1, C2 and C3; the static formulas clamp them to
	 * 0..4.
	 */
	private int c1Points = 0;
	private int c2Points = 0;
	private int c3Points = 0;

	/**
	 * Last seen HP and max HP per enemy id inside the field; evolve compares against them to
	 * detect healing. Transient, so they are rebuilt empty on load and on spawn.
	 */
	private transient HashMap<Integer, Integer> trackedEnemyHp = new HashMap<>();
	private transient HashMap<Integer, Integer> trackedEnemyMaxHp = new HashMap<>();
	/**
	 * Pre-rolled reversal decision per attacker id, written by tryBeginVisualIntercept and removed
	 * by whichever damage interceptor runs next for that attacker.
	 */
	private transient HashMap<Integer, Boolean> pendingVisualIntercept = new HashMap<>();
	private transient HashSet<Integer> visualGateAlreadyPlayed = new HashSet<>();
	/**
	 * Id of the attacker whose hit was last reversed, read and cleared once by
	 * consumeRecentBeamVisualIntercept; -1 means none.
	 */
	private transient int lastVisualBeamInterceptId = -1;
	/**
	 * Visual effect of the live field. Cleared on collapse or full clear, and rebuilt by use when
	 * it is missing, collapsing or detached from the scene.
	 */
	private transient VectorInversionFx activeFx;

	public VectorInversionBlob() {
		actPriority = 1;
	}

	/**
	 * Returns the level's blob only while it still has turns left and a center, so a stored but
	 * expired instance counts as no field for every static entry point.
	 */
	public static VectorInversionBlob activeOn(Level level) {
		if (level == null || level.blobs == null) {
			return null;
		}
		Blob blob = level.blobs.get(VectorInversionBlob.class);
		if (blob instanceof VectorInversionBlob
				&& ((VectorInversionBlob) blob).turnsLeft > 0
				&& ((VectorInversionBlob) blob).centerCell >= 0) {
			return (VectorInversionBlob) blob;
		}
		return null;
	}

	/**
	 * Momentum cap grows 3 per c2 point, with points clamped to 0..4: c2 = 2 gives 16, and c2 = 7
	 * gives 10 + 12 = 22.
	 */
	public static int momentumCapFor(int c2Points) {
		return 10 + 3 * Math.max(0, Math.min(c2Points, 4));
	}

	/**
	 * Field lasts 8 turns plus one per c2 point up to 4, so c2 = 4 gives 12 turns.
	 */
	public static int durationFor(int c2Points) {
		return 8 + Math.max(0, Math.min(c2Points, 4));
	}

	/**
	 * Chance that a ranged hit on the hero is reversed, stepping from 0.35 at 0 points to a
	 * certain reversal at 4; out-of-range input is clamped first.
	 */
	public static float rangedReversalChance(int c1Points) {
		switch (Math.max(0, Math.min(c1Points, 4))) {
			case 0:
				return 0.35f;
			case 1:
				return 0.50f;
			case 2:
				return 0.65f;
			case 3:
				return 0.80f;
			case 4:
				return 1.00f;
			default:
				return 0.35f;
		}
	}

	/**
	 * c1 = 2 gives 1 + 0.15 * 2 = 1.3; the multiplier peaks at 1.6.
	 */
	public static float buffInversionDamageMultiplier(int c1Points) {
		return 1f + AMP_STEP * Math.max(0, Math.min(c1Points, 4));
	}

	/**
	 * Level 10 gives round(6 + 0.4 * 2 * 10) = 14; level 0 or 1 both use 1, giving round(6.8) = 7.
	 */
	public static int collisionDamageFor(int ownerLvl) {
		return Math.max(5, Math.round(6 + LEVEL_SCALE * 2f * Math.max(1, ownerLvl)));
	}

	/**
	 * Level 10 gives round(4 + 0.4 * 1.5 * 10) = 10.
	 */
	public static int wallSlamDamageFor(int ownerLvl) {
		return Math.max(4, Math.round(4 + LEVEL_SCALE * 1.5f * Math.max(1, ownerLvl)));
	}

	/**
	 * Level 10, momentum 5, c2 = 2: base 12 + 14 = 26, times 1.75 times 1.3 = 59.15, which rounds
	 * to 59; the result is never below 10.
	 */
	public static int collapseDamageFor(int ownerLvl, int momentum, int c2Points) {
		float base = 12 + LEVEL_SCALE * 3.5f * Math.max(1, ownerLvl);
		float momentumMul = 1f + PUSH_BONUS * Math.max(0, momentum);
		float c2Mul = 1f + AMP_STEP * Math.max(0, Math.min(c2Points, 4));
		return Math.max(10, Math.round(base * momentumMul * c2Mul));
	}

	/**
	 * True only for a cell inside the cur array with a positive value while a field is active;
	 * out-of-range cells return false instead of throwing.
	 */
	public static boolean isInField(Level level, int cell) {
		VectorInversionBlob blob = activeOn(level);
		return blob != null && blob.cur != null && cell >= 0 && cell < blob.cur.length && blob.cur[cell] > 0;
	}

	/**
	 * Adds one momentum, without the hero feedback, when a displacement ends on a field cell, but
	 * only if the caster had at least one c2 point.
	 */
	public static void onHeroDisplacementInField(Level level, int cell) {
		VectorInversionBlob blob = activeOn(level);
		if (blob != null && blob.c2Points > 0 && isInField(level, cell)) {
			blob.addMomentum(1, false);
		}
	}

	/**
	 * Zeroes both cell arrays and the volume without touching turns or center, so spawnAt can
	 * reuse the arrays and triggerCollapse can wipe the cells before resetting state.
	 */
	private void clearAllCells() {
		if (cur != null) {
			for (int i = 0; i < cur.length; i++) {
				cur[i] = 0;
				if (off != null && i < off.length) {
					off[i] = 0;
				}
			}
		}
		volume = 0;
	}

	/**
	 * Ignores non-positive amounts and calls made after the field expired, so late hits after a
	 * collapse add nothing.
	 */
	public void addMomentum(int amount, boolean triggerFeedback) {
		if (amount <= 0 || turnsLeft <= 0) {
			return;
		}
		// With cap 16 and momentum 15, adding 2 stops at 16; the effect then gets the fill ratio,
		// guarded against a zero cap.
		momentum = Math.min(maxMomentum, momentum + amount);
		if (activeFx != null) {
			activeFx.setMomentumRatio((float) momentum / Math.max(1, maxMomentum));
		}
		// Feedback goes only to a living hero and only if the caster had c3 points;
		// onHeroDisplacementInField passes false to skip it.
		if (triggerFeedback && c3Points > 0 && Dungeon.hero != null && Dungeon.hero.isAlive()) {
			grantFeedbackToHero(Dungeon.hero);
		}
	}

	/**
	 * Each call adds c3 points of barrier up to a cap of 10 + 6 * c3, then either refills sand or
	 * cuts the dust-charge cooldown. With c3 = 2 that is +2 shield up to 22, a cooldown cut of 5,
	 * or 7 sand.
	 */
	private void grantFeedbackToHero(Hero hero) {
		int barrierCap = 10 + c3Points * 6;
		Barrier barrier = Buff.affect(hero, Barrier.class);
		// Shield is topped up only to the cap: at 21 of 22, only 1 is added.
		if (barrier.shielding() < barrierCap) {
			barrier.incShield(Math.min(c3Points, barrierCap - barrier.shielding()));
		}
		int cdGain = 1 + c3Points * 2;
		int sandGain = 1 + c3Points * 3;
		// A dust-strider hero with an independent pool gains sand and returns, so the cooldown cut
		// is skipped for that hero.
		if (hero.subClass == HeroSubClass.DUST_STRIDER) {
			CrochetStriderBuff independent = hero.buff(CrochetStriderBuff.class);
			if (independent != null && independent.usesIndependentPool()) {
				independent.gainSand(sandGain);
				return;
			}
		}
		DustChargeBuff charge = hero.buff(DustChargeBuff.class);
		if (charge != null) {
			charge.reduceCooldown(cdGain);
		}
	}

	/**
	 * Maps the incoming buff class to a debuff plus damage on the enemy, scaled by the c1
	 * multiplier. Returns false for any other buff so the caller lets it through. On success it
	 * also refreshes the HP snapshot, plays the cue and adds momentum with feedback.
	 */
	private boolean invertBuff(Char target, Buff source) {
		float mul = buffInversionDamageMultiplier(c1Points);
		boolean handled = false;
		// Level 10 with c1 = 2: (5 + 5) * 1.3 = 13 damage, plus 3 turns of Slow.
		if (source instanceof Haste || source instanceof Stamina || source instanceof Adrenaline) {
			int damage = Math.max(4, Math.round((5 + ownerHeroLvl * 0.5f) * mul));
			// Raised around the debuff and damage so any hooks they trigger see the guard and pass
			// through instead of inverting again.
			reversingGuard = true;
			try {
				Buff.prolong(target, Slow.class, 3f);
				target.damage(damage, this);
			} finally {
				reversingGuard = false;
			}
			handled = true;
		} else if (source instanceof Bless) {
			int damage = Math.max(4, Math.round((5 + ownerHeroLvl * 0.5f) * mul));
			reversingGuard = true;
			try {
				Buff.prolong(target, Weakness.class, 4f);
				target.damage(damage, this);
			} finally {
				reversingGuard = false;
			}
			handled = true;
		} else if (source instanceof Healing || source instanceof Regeneration) {
			// Scales with the target's max HP: HT 120 gives max(8, 12) * 1.3 = 15.6, so 16 damage
			// at c1 = 2, plus Cripple.
			int damage = Math.max(6, Math.round(Math.max(8f, target.HT * 0.10f) * mul));
			reversingGuard = true;
			try {
				Buff.prolong(target, Cripple.class, 2f);
				target.damage(damage, this);
			} finally {
				reversingGuard = false;
			}
			handled = true;
		} else if (source instanceof ShieldBuff) {
			// Shield-type buffs use their shield amount, at least 6, as the base of the damage.
			int shield = Math.max(6, ((ShieldBuff) source).shielding());
			int damage = Interpolation.scaled(shield, mul, 6);
			reversingGuard = true;
			try {
				target.damage(damage, this);
			} finally {
				reversingGuard = false;
			}
			handled = true;
		}

		// Unhandled buffs return before any cue or momentum, so only the four recognised groups
		// count.
		if (!handled) {
			return false;
		}

		// Records the post-damage HP so that a later heal back toward the old value is still
		// measured from the lower HP by evolve.
		if (trackedEnemyHp != null) {
			trackedEnemyHp.put(target.id(), target.HP);
		}
		if (trackedEnemyMaxHp != null) {
			trackedEnemyMaxHp.put(target.id(), target.HT);
		}
		// Sound and status text are skipped when Gdx.files is null, meaning no libGDX backend is
		// running.
		if (Gdx.files != null) {
			Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_EIV_VECTOR_INVERTS), 0.92f, Random.Float(0.95f, 1.05f));
			if (target.sprite != null) {
				target.sprite.showStatus(CharSprite.WARNING, Messages.get(VectorInversionBlob.class, "inverted"));
			}
		}
		if (activeFx != null) {
			activeFx.triggerBuffInversion(target.pos);
		}
		addMomentum(1, true);
		return true;
	}

	/**
	 * The mover always takes collision damage and a 1-turn paralysis if it survives. The occupant
	 * of the blocked cell takes the same only when it is alive, not the hero and not an ally.
	 */
	private void applyVectorCollision(Char mover, Char blockingChar, int intendedCell) {
		int collisionDamage = collisionDamageFor(ownerHeroLvl);
		reversingGuard = true;
		try {
			mover.damage(collisionDamage, this);
			if (mover.isAlive()) {
				Buff.prolong(mover, Paralysis.class, 1f);
			}
			// Excluding the hero and allies keeps the field's bounce from hurting the caster's
			// side.
			if (blockingChar != null && blockingChar.isAlive() && blockingChar != Dungeon.hero
					&& blockingChar.alignment != Char.Alignment.ALLY) {
				blockingChar.damage(collisionDamage, this);
				if (blockingChar.isAlive()) {
					Buff.prolong(blockingChar, Paralysis.class, 1f);
				}
			}
		} finally {
			reversingGuard = false;
		}
		if (Gdx.files != null) {
			Sample.INSTANCE.play("fpd/mp3/eiv/eiv_vector_collide.mp3", 0.95f, Random.Float(0.96f, 1.05f));
			if (mover.sprite != null) {
				mover.sprite.showStatus(CharSprite.WARNING, Messages.get(VectorInversionBlob.class, "collision"));
			}
		}
		if (activeFx != null) {
			activeFx.triggerMoveInversion(mover.pos, intendedCell, true);
		}
		// Collisions give 2 momentum, twice a plain reversed step or a wall slam.
		addMomentum(2, true);
	}

	/**
	 * Damages only the mover; intendedCell is used only to aim the effect.
	 */
	private void applyWallSlam(Char mover, int intendedCell) {
		int damage = wallSlamDamageFor(ownerHeroLvl);
		reversingGuard = true;
		try {
			mover.damage(damage, this);
		} finally {
			reversingGuard = false;
		}
		if (Gdx.files != null) {
			Sample.INSTANCE.play("fpd/mp3/eiv/eiv_vector_collide.mp3", 0.82f, Random.Float(0.94f, 1.04f));
		}
		if (activeFx != null) {
			activeFx.triggerMoveInversion(mover.pos, intendedCell, true);
		}
		addMomentum(1, true);
	}

	/**
	 * Static entry for a buff being added to a character. It applies only to living enemies
	 * standing on a field cell, and not while the field's own actions are running.
	 */
	public static boolean interceptEnemyBuff(Char target, Buff buff) {
		if (target == null || buff == null || !target.isAlive() || target.alignment != Char.Alignment.ENEMY
				|| reversingGuard || Dungeon.level == null) {
			return false;
		}
		VectorInversionBlob blob = activeOn(Dungeon.level);
		if (blob == null || !isInField(Dungeon.level, target.pos)) {
			return false;
		}
		return blob.invertBuff(target, buff);
	}

	/**
	 * Turns a heal amount into damage on an enemy inside the field. 7 healing at c1 = 2 deals
	 * round(9.1) = 9; any positive heal deals at least 1.
	 */
	public static boolean invertEnemyHeal(Char target, int healAmount) {
		if (target == null || !target.isAlive() || healAmount <= 0 || target.alignment != Char.Alignment.ENEMY
				|| reversingGuard || Dungeon.level == null) {
			return false;
		}
		VectorInversionBlob blob = activeOn(Dungeon.level);
		if (blob == null || !isInField(Dungeon.level, target.pos)) {
			return false;
		}
		// Uses the caster's c1 points held by the blob rather than any value from the caller.
		int damage = Math.max(1, Math.round(healAmount * buffInversionDamageMultiplier(blob.c1Points)));
		reversingGuard = true;
		try {
			target.damage(damage, blob);
		} finally {
			reversingGuard = false;
		}
		if (blob.trackedEnemyHp != null) {
			blob.trackedEnemyHp.put(target.id(), target.HP);
		}
		if (blob.trackedEnemyMaxHp != null) {
			blob.trackedEnemyMaxHp.put(target.id(), target.HT);
		}
		if (blob.activeFx != null) {
			blob.activeFx.triggerBuffInversion(target.pos);
		}
		blob.addMomentum(1, true);
		return true;
	}

	/**
	 * Reverses an incoming hit on the hero back at its attacker.
	 *
	 * @return the damage the hero still takes (0 when the hit was reversed).
	 */
	public static int interceptRangedAttack(Hero hero, Object src, int damage) {
		// Reset on every call so the flag reflects only this hit.
		lastHeroDamageIntercepted = false;
		// Hits from hero sources and from sources Mirror Coating marks as non-reflectable keep
		// their full damage.
		if (hero == null || damage <= 0 || src == null || reversingGuard || Dungeon.level == null
				|| GameHooks.isHeroSource(src) || MirrorCoatingBuff.isNonReflectableSource(src)) {
			return damage;
		}
		VectorInversionBlob blob = activeOn(Dungeon.level);
		if (blob == null) {
			return damage;
		}
		// Mirror Coating's resolver turns the source into a character; unresolvable,
		// self-inflicted or dead attackers are not reversed.
		Char attacker = MirrorCoatingBuff.resolveAttacker(hero, src);
		if (attacker == null || attacker == hero || !attacker.isAlive()) {
			return damage;
		}
		boolean heroInField = isInField(Dungeon.level, hero.pos);
		boolean attackerInField = isInField(Dungeon.level, attacker.pos);
		if (!heroInField && !attackerInField) {
			return damage;
		}
		int dist = Dungeon.level.distance(hero.pos, attacker.pos);
		boolean reflectable = MirrorCoatingBuff.isReflectableSource(src);
		// Adjacent attackers are reversed only for reflectable sources, so ordinary melee passes
		// through.
		if (dist <= 1 && !reflectable) {
			return damage;
		}
		boolean reverse;
		// A decision already rolled by tryBeginVisualIntercept is consumed here, so the visual and
		// the damage outcome agree; otherwise a fresh roll against the c1 chance is made.
		Boolean preset = blob.pendingMap().remove(attacker.id());
		if (preset != null) {
			reverse = preset;
		} else {
			reverse = Random.Float() < VectorInversionBlob.rangedReversalChance(blob.c1Points);
		}
		if (!reverse) {
			// On a failed reversal the gate mark is dropped so a stale mark can't suppress the
			// next attacker's cue.
			blob.gatePlayedSet().remove(attacker.id());
			return damage;
		}
		// Marked before the redirected damage so GameHooks knows the hero's hit was taken over.
		lastHeroDamageIntercepted = true;
		GameHooks.markHeroDamageIntercepted();
		blob.lastVisualBeamInterceptId = attacker.id();
		// Only fire the fallback burst + sound if onVisualGateReached
		// hasn't already done so for this attacker.
		if (!blob.gatePlayedSet().remove(attacker.id())) {
			if (blob.activeFx != null) {
				blob.activeFx.triggerProjectileReversal(attacker.pos, hero.pos, src);
			}
			if (Gdx.files != null) {
				Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_EIV_VECTOR_INVERTS), 0.92f, Random.Float(0.96f, 1.05f));
				if (hero.sprite != null) {
					hero.sprite.showStatus(CharSprite.POSITIVE, Messages.get(VectorInversionBlob.class, "reversed"));
				}
			}
		}
		// The attacker receives the same damage with the original source, under the guard so this
		// hook doesn't fire again.
		reversingGuard = true;
		try {
			attacker.damage(damage, src);
		} finally {
			reversingGuard = false;
			lastHeroDamageIntercepted = true;
			GameHooks.markHeroDamageIntercepted();
		}
		if (attacker.sprite != null && attacker.sprite.visible) {
			attacker.sprite.flash();
		}
		blob.addMomentum(2, true);
		// Zero tells the caller the hero takes no damage from this hit.
		return 0;
	}

	/**
	 * Moves the target up to steps cells away from the center, one cell per step along the sign of
	 * its offset (straight right if it stands on the center). It stops early at the outer ring of
	 * the map, at an occupied cell, or at a cell it can't enter.
	 */
	private void pushOutwardSafely(Level level, Char target, int centerX, int centerY, int steps) {
		int width = level.width();
		int height = level.height();
		for (int step = 0; step < steps; step++) {
			int x = target.pos % width;
			int y = target.pos / width;
			int dx = Integer.compare(x - centerX, 0);
			int dy = Integer.compare(y - centerY, 0);
			if (dx == 0 && dy == 0) {
				dx = 1;
			}
			int nextX = x + dx;
			int nextY = y + dy;
			// Border cells are never entered, which also keeps nextCell inside the map arrays.
			if (nextX <= 0 || nextY <= 0 || nextX >= width - 1 || nextY >= height - 1) {
				break;
			}
			int nextCell = nextY * width + nextX;
			if (Actor.findChar(nextCell) != null) {
				break;
			}
			// Flying targets may also enter cells marked avoid.
			boolean passable = level.passable[nextCell] || target.flying && level.avoid[nextCell];
			if (!passable) {
				break;
			}
			int oldPos = target.pos;
			target.pos = nextCell;
			level.occupyCell(target);
			if (target.sprite != null) {
				target.sprite.move(oldPos, nextCell);
			}
		}
	}

	/**
	 * Replaces a mob's intended step with a one-cell step. When moverIsEnemy is true the step goes
	 * away from targetCell, otherwise toward it. The step can end in a wall slam, a collision, a
	 * block or a forced move, and a surviving mob is reported as MOVED even when it stays in
	 * place.
	 */
	private GameHooks.MoveOverride resolveInvertedMove(Level level, Mob mob, int targetCell, boolean moverIsEnemy) {
		int width = level.width();
		int mobX = mob.pos % width;
		int mobY = mob.pos / width;
		int toX = targetCell % width;
		int toY = targetCell / width;
		// Mob at (5,5) heading to (7,5) with the flag true gives dx = -1, so it is forced to
		// (4,5).
		int dx = Integer.compare(moverIsEnemy ? mobX - toX : toX - mobX, 0);
		int dy = Integer.compare(moverIsEnemy ? mobY - toY : toY - mobY, 0);
		// With no direction, such as a target equal to its own cell, the mob is pushed away from
		// the field center, and to the right if it stands on the center.
		if (dx == 0 && dy == 0) {
			dx = Integer.compare(mobX - (centerCell % width), 0);
			dy = Integer.compare(mobY - (centerCell / width), 0);
			if (dx == 0 && dy == 0) {
				dx = 1;
			}
		}
		int forcedX = mobX + dx;
		int forcedY = mobY + dy;
		// Stepping off the map counts as a wall slam at the mob's own cell.
		if (forcedX < 0 || forcedY < 0 || forcedX >= width || forcedY >= level.height()) {
			applyWallSlam(mob, mob.pos);
			return mob.isAlive() ? GameHooks.MoveOverride.MOVED : GameHooks.MoveOverride.BLOCKED;
		}
		int forcedCell = forcedY * width + forcedX;
		Char forcedChar = Actor.findChar(forcedCell);
		// An occupied cell triggers the collision instead of a move; the mob does not advance.
		if (forcedChar != null && forcedChar != mob) {
			applyVectorCollision(mob, forcedChar, forcedCell);
			return mob.isAlive() ? GameHooks.MoveOverride.MOVED : GameHooks.MoveOverride.BLOCKED;
		}
		// Large mobs also need openSpace; a blocked cell only hurts when it is solid, and other
		// blocked cells just cancel the move.
		boolean passable = level.passable[forcedCell] || mob.flying && level.avoid[forcedCell];
		boolean openSpaceBlocked = Char.hasProp(mob, Char.Property.LARGE) && !level.openSpace[forcedCell];
		if (!passable || openSpaceBlocked) {
			if (level.solid[forcedCell]) {
				applyWallSlam(mob, forcedCell);
				return mob.isAlive() ? GameHooks.MoveOverride.MOVED : GameHooks.MoveOverride.BLOCKED;
			}
			return GameHooks.MoveOverride.BLOCKED;
		}
		// The move runs under the guard so this override isn't entered again for the forced step.
		int oldPos = mob.pos;
		reversingGuard = true;
		try {
			mob.move(forcedCell);
		} finally {
			reversingGuard = false;
		}
		if (activeFx != null) {
			activeFx.triggerMoveInversion(oldPos, forcedCell, false);
		}
		addMomentum(1, true);
		return mob.isAlive() ? GameHooks.MoveOverride.MOVED : GameHooks.MoveOverride.BLOCKED;
	}

	/**
	 * Rebuilt on demand because transient maps can be null after deserialization.
	 */
	private HashMap<Integer, Boolean> pendingMap() {
		if (pendingVisualIntercept == null) {
			pendingVisualIntercept = new HashMap<>();
		}
		return pendingVisualIntercept;
	}

	/**
	 * Attackers whose visual gate already played the reversal cue, so the
	 * sound and status text fire once per reversal.
	 */
	private HashSet<Integer> gatePlayedSet() {
		if (visualGateAlreadyPlayed == null) {
			visualGateAlreadyPlayed = new HashSet<>();
		}
		return visualGateAlreadyPlayed;
	}

	/**
	 * True only when a reversal was rolled and stored as true for this attacker and not yet
	 * consumed.
	 */
	public static boolean isVisualInterceptPending(Char target) {
		if (target == null || Dungeon.level == null) {
			return false;
		}
		VectorInversionBlob blob = activeOn(Dungeon.level);
		return blob != null && Boolean.TRUE.equals(blob.pendingMap().get(target.id()));
	}

	/**
	 * Plays the reversal flash, sound and "reversed" status when an attack
	 * visually reaches the attacker's gate, and marks the attacker so the
	 * interceptors don't repeat the cue.
	 *
	 * No-op if no vector-inversion field is active.
	 */
	public static void onVisualGateReached(Char attacker, float muzzleX, float muzzleY) {
		if (attacker == null || Dungeon.level == null) {
			return;
		}
		VectorInversionBlob blob = activeOn(Dungeon.level);
		if (blob == null) {
			return;
		}
		// Falls back to the tile center when the attacker has no sprite, so the flash still has an
		// end point.
		PointF enemyPoint = attacker.sprite != null
				? attacker.sprite.center()
				: DungeonTilemap.raisedTileCenterToWorld(attacker.pos);
		if (blob.activeFx != null) {
			int[] pal = MirrorCoatingFx.paletteForSource(attacker);
			blob.activeFx.triggerPhaseGateFlash(muzzleX, muzzleY, enemyPoint.x, enemyPoint.y, pal[1]);
		}
		if (Gdx.files != null) {
			Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_EIV_VECTOR_INVERTS), 0.92f, Random.Float(0.96f, 1.05f));
			if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
				Dungeon.hero.sprite.showStatus(CharSprite.POSITIVE, Messages.get(VectorInversionBlob.class, "reversed"));
			}
		}
		// Flag the gate set so the reversal FX helpers know the gate already fired.
		blob.gatePlayedSet().add(attacker.id());
	}

	/**
	 * Runs an enemy attack's callback while the hero is protected from negative
	 * buffs, then, if the attacker was flagged reversed, bounces damage back at it.
	 */
	public static void runInterceptedMagicCallback(Char attacker, Callback callback) {
		// Depth counter rather than a boolean, so nested callbacks keep the hero protected until
		// the outermost one ends; the finally block restores it even if the callback throws.
		heroInterceptProtectionDepth++;
		try {
			if (callback != null) {
				callback.call();
			}
		} finally {
			heroInterceptProtectionDepth = Math.max(0, heroInterceptProtectionDepth - 1);
		}
		if (attacker == null || Dungeon.level == null) {
			return;
		}
		VectorInversionBlob blob = activeOn(Dungeon.level);
		if (blob == null) return;
		// Continues only if a true decision was pending; removing it means a later interceptor
		// won't reverse this attack again.
		if (!Boolean.TRUE.equals(blob.pendingMap().remove(attacker.id()))) return;
		blob.gatePlayedSet().remove(attacker.id());
		if (attacker.isAlive()) {
			// Level 10 with c1 = 2: (6 + 6) * 1.3 = 15.6, so 16 damage, never below 4.
			float baseDamage = 6f + 0.6f * blob.ownerHeroLvl;
			int reversedDamage = Math.round(baseDamage * buffInversionDamageMultiplier(blob.c1Points));
			reversedDamage = Math.max(4, reversedDamage);
			reversingGuard = true;
			try {
				attacker.damage(reversedDamage, blob);
			} finally {
				reversingGuard = false;
			}
			if (attacker.sprite != null && attacker.sprite.visible) {
				attacker.sprite.flash();
			}
		}
		blob.addMomentum(2, true);
	}

	/** Gate roll for a ranged physical attack on the hero; on reversal the attacker takes its own hit. */
	public static boolean tryInterceptRangedPhysicalAttack(Char attacker, Hero hero, float damageScale, float damageMin) {
		// Physical counterpart of interceptRangedAttack. The attacker is hit by its own rolled
		// attack, and a true result tells the caller the shot was reversed.
		if (attacker == null || hero == null || !attacker.isAlive() || attacker == hero
				|| attacker.alignment != Char.Alignment.ENEMY || reversingGuard || Dungeon.level == null) {
			return false;
		}
		VectorInversionBlob blob = activeOn(Dungeon.level);
		if (blob == null) return false;
		// Adjacent attackers are never reversed here, and at least one of the two must stand in
		// the field.
		int dist = Dungeon.level.distance(hero.pos, attacker.pos);
		if (dist <= 1) return false;
		if (!isInField(Dungeon.level, hero.pos) && !isInField(Dungeon.level, attacker.pos)) return false;

		boolean reverse;
		// Same consume-or-roll rule as interceptRangedAttack, so a decision stored for the visual
		// is honoured.
		Boolean preset = blob.pendingMap().remove(attacker.id());
		if (preset != null) {
			reverse = preset;
		} else {
			float chance = VectorInversionBlob.rangedReversalChance(blob.c1Points);
			reverse = Random.Float() < chance;
		}
		if (!reverse) {
			blob.gatePlayedSet().remove(attacker.id());
			return false;
		}
		if (!blob.gatePlayedSet().remove(attacker.id())) {
			if (blob.activeFx != null) blob.activeFx.triggerProjectileReversal(attacker.pos, hero.pos, attacker);
			if (Gdx.files != null) {
				Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_EIV_VECTOR_INVERTS), 0.92f, Random.Float(0.96f, 1.05f));
				if (hero.sprite != null) hero.sprite.showStatus(CharSprite.POSITIVE, Messages.get(VectorInversionBlob.class, "reversed"));
			}
		}
		// Roll 10, scale 1, min 0 and stat modifier 1 give 10; the attacker's own armor roll of 3
		// leaves 7, and the result is never below 1.
		float rolled = attacker.damageRoll() * damageScale + damageMin;
		int rawDmg = Math.round(rolled * AscensionChallenge.statModifier(attacker));
		int dmg = Math.max(1, rawDmg - attacker.drRoll());
		reversingGuard = true;
		// The attacker is passed as its own damage source.
		try { attacker.damage(dmg, attacker); }
		finally { reversingGuard = false; }
		if (Gdx.files != null && attacker.sprite != null && attacker.sprite.visible) {
			attacker.sprite.flash();
			Sample.INSTANCE.play("fpd/mp3/eiv/eiv_vector_collide.mp3", 0.88f, Random.Float(0.98f, 1.08f));
		}
		blob.addMomentum(2, true);
		return true;
	}

	/**
	 * Gate roll for an enemy beam aimed at or through the hero.
	 *
	 * @return the point midway between the firing origin and the hero when the beam is reversed, else null.
	 */
	public static PointF tryBeginBeamIntercept(Char attacker, int beamCell, PointF damagePosition, PointF effectPosition) {
		Hero hero = Dungeon.hero;
		if (attacker == null || hero == null || !hero.isAlive() || Dungeon.level == null) return null;
		// Mirror Coating takes precedence over the field's reversal.
		if (MirrorCoatingBuff.isActiveFor(hero)) return null;
		if (attacker.pos < 0 || attacker.pos >= Dungeon.level.length() || attacker.pos == hero.pos) return null;

		// The hero counts as hit if it is the beam cell, or if it lies on the straight path from
		// the attacker before the beam cell is reached.
		boolean onPath = (beamCell == hero.pos);
		if (!onPath) {
			Ballistica b = new Ballistica(attacker.pos, beamCell, Ballistica.WONT_STOP);
			for (int i = 1; i < b.path.size(); i++) {
				int c = b.path.get(i);
				if (c == hero.pos) { onPath = true; break; }
				if (c == beamCell) break;
			}
		}
		if (!onPath) return null;

		// Passing true excludes the special attackers listed in isReversibleVisualCandidate.
		boolean reverse = tryBeginVisualIntercept(attacker, hero.pos, true);
		if (!reverse) return null;

		PointF heroCenter = hero.sprite != null
				? hero.sprite.center()
				: DungeonTilemap.raisedTileCenterToWorld(hero.pos);
		float muzzleX = damagePosition != null ? damagePosition.x : DungeonTilemap.raisedTileCenterToWorld(attacker.pos).x;
		float muzzleY = damagePosition != null ? damagePosition.y : DungeonTilemap.raisedTileCenterToWorld(attacker.pos).y;
		// Muzzle (100,40) and hero center (160,80) give the midpoint (130,60).
		return new PointF((muzzleX + heroCenter.x) * 0.5f, (muzzleY + heroCenter.y) * 0.5f);
	}

	/**
	 * Rolls once and stores the result for the attacker whether it is true or false, then clears
	 * the gate mark, so the later damage interceptor uses this roll instead of rolling again.
	 */
	public static boolean tryBeginVisualIntercept(Char attacker, int targetCell, boolean suppressSpecialHandling) {
		if (Dungeon.level == null) return false;
		VectorInversionBlob blob = activeOn(Dungeon.level);
		if (blob == null) return false;
		if (!isReversibleVisualCandidate(blob, attacker, targetCell, suppressSpecialHandling)) return false;
		// The chance uses the caster's c1 points, as in the direct interceptors.
		boolean reverse = Random.Float() < VectorInversionBlob.rangedReversalChance(blob.c1Points);
		blob.pendingMap().put(attacker.id(), reverse);
		blob.gatePlayedSet().remove(attacker.id());
		return reverse;
	}

	/**
	 * Requires a living enemy targeting exactly the hero's cell from more than one tile away, with
	 * either end inside the field, and no field action in progress.
	 */
	private static boolean isReversibleVisualCandidate(VectorInversionBlob blob, Char attacker, int targetCell, boolean suppressSpecialHandling) {
		if (blob == null || attacker == null || !attacker.isAlive() || reversingGuard || Dungeon.level == null || Dungeon.hero == null) return false;
		if (attacker.alignment != Char.Alignment.ENEMY || attacker == Dungeon.hero || targetCell != Dungeon.hero.pos) return false;
		if (Dungeon.level.distance(attacker.pos, targetCell) <= 1) return false;
		if (!isInField(Dungeon.level, attacker.pos) && !isInField(Dungeon.level, targetCell)) return false;
		// In suppress mode, Necromancer, Golem, Spinner, DM200 and DM300 are excluded, and so is
		// any attack while Mirror Coating is active on the hero.
		if (suppressSpecialHandling) {
			return !(attacker instanceof Necromancer
					|| attacker instanceof Golem
					|| attacker instanceof Spinner
					|| attacker instanceof DM200
					|| attacker instanceof DM300
					|| MirrorCoatingBuff.isActiveFor(Dungeon.hero));
		}
		return true;
	}

	@Override
	public void evolve() {
		// Each act while live, the enemy snapshots are checked and refreshed first, then the turn
		// is counted down; a field with no turns or no center just wipes its cells.
		if (turnsLeft > 0 && centerCell >= 0 && Dungeon.level != null) {
			if (trackedEnemyHp == null) trackedEnemyHp = new HashMap<>();
			if (trackedEnemyMaxHp == null) trackedEnemyMaxHp = new HashMap<>();

			// Iterates over a copied array, so changes to the actor set made by damage calls
			// inside the loop cannot affect the iteration.
			for (Char ch : Actor.chars().toArray(new Char[0])) {
				if (ch == null || !ch.isAlive() || !ch.isActive() || ch.alignment != Char.Alignment.ENEMY) {
					if (ch != null) {
						trackedEnemyHp.remove(ch.id());
						trackedEnemyMaxHp.remove(ch.id());
					}
					continue;
				}
				// Enemies that left the field drop their snapshot, so a heal gained outside isn't
				// inverted when they return.
				if (cur == null || ch.pos < 0 || ch.pos >= cur.length || cur[ch.pos] <= 0) {
					trackedEnemyHp.remove(ch.id());
					trackedEnemyMaxHp.remove(ch.id());
					continue;
				}

				// Any HP gained since the last snapshot (beyond a max HP increase) is turned into damage.
				Integer prevHp = trackedEnemyHp.get(ch.id());
				Integer prevMaxHp = trackedEnemyMaxHp.get(ch.id());
				// prevHp 20, prevMax 50, now HT 55 and HP 30: the allowed HP is 25, so 5 is the
				// heal. HP is set back to 25 and 5 is dealt as inverted damage.
				int extraMaxHpGranted = (prevMaxHp != null && ch.HT > prevMaxHp) ? (ch.HT - prevMaxHp) : 0;
				// Needs an earlier snapshot with positive HP, and Ghouls are skipped, so the first
				// act after an enemy enters only records it.
				if (prevHp != null && prevHp > 0 && !(ch instanceof Ghoul) && ch.HP > prevHp + extraMaxHpGranted) {
					int rawHeal = ch.HP - (prevHp + extraMaxHpGranted);
					ch.HP = prevHp + extraMaxHpGranted;
					invertEnemyHeal(ch, rawHeal);
				}

				// The snapshot is taken after the inversion damage, and dead or inactive enemies
				// are forgotten.
				if (ch.isAlive() && ch.isActive()) {
					trackedEnemyHp.put(ch.id(), ch.HP);
					trackedEnemyMaxHp.put(ch.id(), ch.HT);
				} else {
					trackedEnemyHp.remove(ch.id());
					trackedEnemyMaxHp.remove(ch.id());
				}
			}

			// On the last turn the collapse runs and evolve returns without rewriting off.
			turnsLeft--;
			if (turnsLeft <= 0) {
				triggerCollapse(Dungeon.level, Dungeon.hero);
				return;
			}
			// Every live cell gets the remaining turn count, and volume adds those values.
			Arrays.fill(off, 0);
			for (int i = area.left; i < area.right; i++) {
				for (int j = area.top; j < area.bottom; j++) {
					int p = BufferUtils2.cellAt(Dungeon.level, j, i);
					if (cur[p] > 0) {
						off[p] = turnsLeft;
						volume += off[p];
					}
				}
			}
		} else {
			clearAllCells();
		}
	}

	/**
	 * Deals collapse damage to every living non-ally other than the given hero that stands on a
	 * field cell or within 4 tiles of the center. Survivors that can move are pushed outward, and
	 * then all field state is reset.
	 */
	public void triggerCollapse(Level level, Hero hero) {
		if (centerCell < 0) return;
		int collapseDamage = collapseDamageFor(ownerHeroLvl, momentum, c2Points);
		// Momentum of 6 or more pushes two cells instead of one.
		int pushSteps = momentum >= 6 ? 2 : 1;
		float ratio = (float) momentum / Math.max(1, maxMomentum);
		if (activeFx != null) activeFx.triggerCollapse(ratio);
		// The effect is released right after its collapse animation starts, so use will build a
		// new one for a later field.
		activeFx = null;
		if (Gdx.files != null) {
			Sample.INSTANCE.play("fpd/mp3/eiv/eiv_vector_collapse.mp3", 1f, Random.Float(0.97f, 1.03f));
		}
		if (level != null) {
			int width = level.width();
			int centerX = centerCell % width;
			int centerY = centerCell / width;
			reversingGuard = true;
			try {
				for (Char ch : Actor.chars().toArray(new Char[0])) {
					if (ch == null || ch == hero || !ch.isAlive() || ch.alignment == Char.Alignment.ALLY) continue;
					// The distance test also catches enemies on cells that were never seeded, such
					// as walls inside the radius.
					if ((cur != null && ch.pos >= 0 && ch.pos < cur.length && cur[ch.pos] > 0)
							|| level.distance(centerCell, ch.pos) <= 4) {
						ch.damage(collapseDamage, this);
						// Rooted and immovable characters take damage but are not pushed.
						if (ch.isAlive() && !ch.rooted && !ch.properties().contains(Char.Property.IMMOVABLE)) {
							pushOutwardSafely(level, ch, centerX, centerY, pushSteps);
						}
					}
				}
			} finally {
				reversingGuard = false;
			}
		}
		// Cells are cleared before centerCell is reset, and turnsLeft reaches 0, so activeOn
		// returns null from here on.
		clearAllCells();
		turnsLeft = 0;
		centerCell = -1;
		momentum = 0;
		if (trackedEnemyHp != null) trackedEnemyHp.clear();
		if (trackedEnemyMaxHp != null) trackedEnemyMaxHp.clear();
		if (pendingVisualIntercept != null) pendingVisualIntercept.clear();
		if (visualGateAlreadyPlayed != null) visualGateAlreadyPlayed.clear();
		lastVisualBeamInterceptId = -1;
		// Invalidates the GameHooks listener cache after the field's active state changes.
		GameHooks.invalidateListenerCache();
	}

	@Override
	public void use(BlobEmitter emitter) {
		// The effect is rebuilt only with a live field and a running backend, carrying over the
		// current momentum ratio.
		super.use(emitter);
		if (Gdx.files == null || turnsLeft <= 0 || centerCell < 0 || Dungeon.level == null) {
			return;
		}
		if (activeFx == null || activeFx.getPhase() == VectorInversionFx.Phase.COLLAPSING || activeFx.parent == null) {
			activeFx = VectorInversionFx.show(centerCell, Dungeon.level.width(), SPREAD_RADIUS, false);
			activeFx.setMomentumRatio((float) momentum / Math.max(1, maxMomentum));
		}
	}

	@Override
	public void fullyClear() {
		// Ends the field without damage or pushes; the effect collapses at zero momentum ratio and
		// all tracking is dropped.
		super.fullyClear();
		turnsLeft = 0;
		centerCell = -1;
		momentum = 0;
		if (activeFx != null) {
			activeFx.triggerCollapse(0f);
			activeFx = null;
		}
		if (trackedEnemyHp != null) trackedEnemyHp.clear();
		if (trackedEnemyMaxHp != null) trackedEnemyMaxHp.clear();
		if (pendingVisualIntercept != null) pendingVisualIntercept.clear();
		if (visualGateAlreadyPlayed != null) visualGateAlreadyPlayed.clear();
		lastVisualBeamInterceptId = -1;
		GameHooks.invalidateListenerCache();
	}

	/**
	 * Static, so it covers whichever instance is live; it is set only around the field's own
	 * actions and always reset in finally.
	 */
	private static boolean reversingGuard = false;
	/** Set when {@link #interceptRangedAttack} reversed an incoming hit. */
	private static boolean lastHeroDamageIntercepted = false;
	/**
	 * Greater than zero while runInterceptedMagicCallback is running the attack callback.
	 */
	private static int heroInterceptProtectionDepth = 0;

	public static boolean isHeroProtectedFromReversedAttack() {
		return heroInterceptProtectionDepth > 0;
	}

	@Override
	public int hookPriority() {
		return 100;
	}

	@Override
	public boolean isInterceptHitGuaranteed(Char attacker, Hero hero) {
		// A pending true decision for this attacker counts as a guaranteed interception.
		return isVisualInterceptPending(attacker);
	}

	@Override
	public int modifyDamageTaken(Hero hero, Object src, int damage) {
		return interceptRangedAttack(hero, src, damage);
	}

	@Override
	public boolean onBuffAdd(Char target, Buff buff) {
		// A true result is returned both when an enemy buff was inverted and when a negative buff
		// on the hero arrives during callback protection.
		if (interceptEnemyBuff(target, buff)) {
			return true;
		}
		// Negative buffs on the hero are blocked while a reversed attack's callback runs.
		return target == Dungeon.hero && buff != null && buff.type == Buff.buffType.NEGATIVE
				&& isHeroProtectedFromReversedAttack();
	}

	@Override
	public void onDisplacementInField(Char target, Object src) {
		// Only enemy displacements count, and the field's own pushes and forced moves, whose
		// source is this blob, are excluded.
		if (target != null && target.alignment == Char.Alignment.ENEMY && !(src instanceof VectorInversionBlob)) {
			onHeroDisplacementInField(Dungeon.level, target.pos);
		}
	}

	@Override
	public boolean tryInterceptEnemyRangedPhysical(Char attacker, Hero hero, float damageScale, float damageMin) {
		return tryInterceptRangedPhysicalAttack(attacker, hero, damageScale, damageMin);
	}

	@Override
	public GameHooks.MoveOverride onOverrideMobMove(Mob mob, int triggerSource, boolean fromHero) {
		return resolveMobMoveOverride(mob, triggerSource, fromHero);
	}

	/**
	 * Leaves allies, rooted or immovable mobs, mobs outside the field and moves made by the field
	 * itself to normal handling.
	 */
	private static GameHooks.MoveOverride resolveMobMoveOverride(Mob mob, int triggerSource, boolean fromHero) {
		if (mob == null || !mob.isAlive() || mob.alignment != Char.Alignment.ENEMY
				|| mob.rooted || mob.properties().contains(Char.Property.IMMOVABLE)
				|| reversingGuard) {
			return GameHooks.MoveOverride.PASS;
		}
		if (Dungeon.level == null) return GameHooks.MoveOverride.PASS;
		VectorInversionBlob blob = activeOn(Dungeon.level);
		if (blob == null || !isInField(Dungeon.level, mob.pos)) return GameHooks.MoveOverride.PASS;
		return blob.resolveInvertedMove(Dungeon.level, mob, triggerSource, fromHero);
	}

	/**
	 * Fresh baseline of every living, active enemy on a field cell, taken right after seeding so
	 * healing is measured from the moment of casting.
	 */
	private void snapshotEnemiesInField(Level level) {
		if (trackedEnemyHp == null) trackedEnemyHp = new HashMap<>();
		if (trackedEnemyMaxHp == null) trackedEnemyMaxHp = new HashMap<>();
		trackedEnemyHp.clear();
		trackedEnemyMaxHp.clear();
		for (Char ch : Actor.chars()) {
			if (ch == null || !ch.isAlive() || !ch.isActive() || ch.alignment != Char.Alignment.ENEMY) continue;
			if (cur == null || ch.pos < 0 || ch.pos >= cur.length || cur[ch.pos] <= 0) continue;
			trackedEnemyHp.put(ch.id(), ch.HP);
			trackedEnemyMaxHp.put(ch.id(), ch.HT);
		}
	}

	/**
	 * Reuses the level's existing blob if there is one, collapsing it first when it is still live.
	 * Otherwise it creates, registers and adds a new one, then seeds a fresh disc from the hero's
	 * current level and talents.
	 */
	public static VectorInversionBlob spawnAt(Level level, Hero hero, int centerCell) {
		if (level == null || hero == null) return null;
		Blob existing = level.blobs.get(VectorInversionBlob.class);
		VectorInversionBlob blob;
		if (existing instanceof VectorInversionBlob) {
			blob = (VectorInversionBlob) existing;
			// Recasting while a field is already active collapses the current
			// field first, then places the new field at the new centerCell.
			if (blob.turnsLeft > 0 && blob.centerCell >= 0) {
				blob.triggerCollapse(level, hero);
			}
		} else {
			// New blobs are registered on the level, added as an actor unless already present, and
			// added to the scene only when a backend exists.
			blob = new VectorInversionBlob();
			blob.spend(1f);
			level.blobs.put(VectorInversionBlob.class, blob);
			if (Actor.all() != null && !Actor.all().contains(blob)) Actor.add(blob);
			if (Gdx.files != null) GameScene.add(blob);
		}

		// Arrays are reallocated when missing or sized for another level, otherwise just zeroed.
		if (blob.cur == null || blob.cur.length != level.length()) {
			blob.cur = new int[level.length()];
			blob.off = new int[level.length()];
			blob.setupArea();
		} else {
			blob.clearAllCells();
		}

		// Talent points are read once here and kept for the whole field, including after a save
		// and load.
		int c1 = hero.pointsInTalent(Talent.EIV_T4_C1);
		int c2 = hero.pointsInTalent(Talent.EIV_T4_C2);
		int c3 = hero.pointsInTalent(Talent.EIV_T4_C3);
		blob.centerCell = centerCell;
		blob.c1Points = c1;
		blob.c2Points = c2;
		blob.c3Points = c3;
		blob.ownerHeroLvl = hero.lvl;
		blob.maxTurns = durationFor(c2);
		blob.turnsLeft = blob.maxTurns;
		blob.maxMomentum = momentumCapFor(c2);
		blob.momentum = 0;
		blob.trackedEnemyHp = new HashMap<>();
		blob.trackedEnemyMaxHp = new HashMap<>();

		int width = level.width();
		int height = level.height();
		int centerX = centerCell % width;
		int centerY = centerCell / width;
		// Scans the square around the center and keeps cells within the radius, off the outer ring
		// of the map, not solid-and-impassable, and in line of sight from the center.
		for (int y = -SPREAD_RADIUS; y <= SPREAD_RADIUS; y++) {
			int yy = centerY + y;
			if (yy <= 0 || yy >= height - 1) continue;
			for (int x = -SPREAD_RADIUS; x <= SPREAD_RADIUS; x++) {
				int xx = centerX + x;
				if (xx <= 0 || xx >= width - 1) continue;
				// Offset (3,2) gives 13 and is kept; offset (4,1) gives 17, over 16.5, and is
				// skipped.
				if (x * x + y * y > SPREAD_RADIUS * SPREAD_RADIUS + 0.5f) continue;
				int cell = yy * width + xx;
				if ((level.solid[cell] && !level.passable[cell])) continue;
				// A projectile path from the center must reach the cell without stopping earlier,
				// so walls cast the field's shadow.
				if (cell != centerCell && new Ballistica(centerCell, cell, Ballistica.PROJECTILE).collisionPos != cell) continue;
				blob.seed(level, cell, blob.maxTurns);
			}
		}

		// The snapshot must follow seeding, because it only records enemies on cells already set.
		blob.snapshotEnemiesInField(level);
		GameHooks.invalidateListenerCache();
		if (Gdx.files != null) {
			blob.activeFx = VectorInversionFx.show(centerCell, level.width(), SPREAD_RADIUS, true);
		}
		return blob;
	}

	/**
	 * If the last reversed beam came from {@code target}, returns true and clears the mark.
	 *
	 * No side effects beyond clearing the mark.
	 */
	public static boolean consumeRecentBeamVisualIntercept(Char target) {
		// Returns true once per reversed hit for the matching attacker, since the mark is cleared
		// on read.
		if (target == null || Dungeon.level == null) return false;
		VectorInversionBlob blob = activeOn(Dungeon.level);
		if (blob == null) return false;
		if (blob.lastVisualBeamInterceptId == target.id()) {
			blob.lastVisualBeamInterceptId = -1;
			return true;
		}
		return false;
	}

	/**
	 * Restores the inversion field from a saved bundle.
	 *
	 * @param bundle the save-state bundle.
	 */
	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		centerCell = bundle.getInt("center_cell");
		turnsLeft = bundle.getInt("turns_left");
		// maxTurns, maxMomentum and owner level are read back as at least 1, so ratios and damage
		// formulas never start from zero there.
		maxTurns = Math.max(1, bundle.getInt("max_turns"));
		momentum = bundle.getInt("momentum");
		maxMomentum = Math.max(1, bundle.getInt("max_momentum"));
		ownerHeroLvl = Math.max(1, bundle.getInt("owner_lvl"));
		c1Points = bundle.getInt("c1_pts");
		c2Points = bundle.getInt("c2_pts");
		c3Points = bundle.getInt("c3_pts");
		// The tracking maps are not saved, so after loading the first evolve only takes new
		// snapshots and any pending reversal rolls are gone.
		trackedEnemyHp = new HashMap<>();
		trackedEnemyMaxHp = new HashMap<>();
		pendingVisualIntercept = new HashMap<>();
		visualGateAlreadyPlayed = new HashSet<>();
		lastVisualBeamInterceptId = -1;
	}

	/**
	 * Persists the inversion field.
	 *
	 * @param bundle the bundle for the current save pass.
	 */
	@Override
	public void storeInBundle(Bundle bundle) {
		// Only the scalar field state is saved; the snapshots, pending rolls and the effect are
		// rebuilt after loading, the effect by use.
		super.storeInBundle(bundle);
		bundle.put("center_cell", centerCell);
		bundle.put("turns_left", turnsLeft);
		bundle.put("max_turns", maxTurns);
		bundle.put("momentum", momentum);
		bundle.put("max_momentum", maxMomentum);
		bundle.put("owner_lvl", ownerHeroLvl);
		bundle.put("c1_pts", c1Points);
		bundle.put("c2_pts", c2Points);
		bundle.put("c3_pts", c3Points);
	}

	/**
	 * The blob's tile description.
	 *
	 * @return a localized string with turns remaining and momentum.
	 */
	@Override
	public String tileDesc() {
		// Message arguments are passed in this order: turns left, momentum, momentum cap.
		return Messages.get(this, "desc", turnsLeft, momentum, maxMomentum);
	}
}
