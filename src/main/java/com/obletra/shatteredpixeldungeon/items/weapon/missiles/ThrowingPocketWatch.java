/*
 * A reusable thrown pocket watch. Its damage scales with hero level, it slows what it hits, it can
 * bounce to nearby enemies, and after a hit it comes back to the thrower. When there is a scene to
 * draw in, cast launches a PocketWatchFx and, on landing, stores that effect and the turn-ending
 * callback in transient fields before calling onThrow. rangedHit claims those fields so that
 * bounce damage and the end of the turn follow the animation; anything still stored afterwards is
 * played as a miss. Without a scene, the base cast runs and bounces deal damage at once with plain
 * missile sprites. Each hit starts a six-turn WatchCooldown, which doThrow checks before allowing
 * another throw.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FlightBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.PendulumMark;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.PhaseVectorBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivTalentBurstFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PocketWatchFx;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Projecting;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewMissilesSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import com.badlogic.gdx.Gdx;

import visuals.EnhancedItemVisuals;

import java.util.ArrayList;
import java.util.HashSet;

public class ThrowingPocketWatch extends MissileWeapon implements CustomItemTexture {

	{
		image = NewMissilesSpriteSheet.THROWING_POCKET_WATCH;

		setDamageTypeId("BLUNT_TYPE");
		hitSound = "fpd/mp3/eiv/eiv_watch_hit_1.mp3";
		hitSoundPitch = 1f;

		tier = 2;

		sticky = false;
		unique = true;
		bones = false;
		stackable = true;
		levelKnown = true;
		cursedKnown = true;
		defaultAction = AC_THROW;
	}

	/**
	 * Set by cast's landing callback just before onThrow and cleared by rangedHit when it takes
	 * over; if it is still set after onThrow, cast treats the throw as a miss.
	 */
	private transient PocketWatchFx activeFx;
	/**
	 * Turn-ending callback handed over together with activeFx; rangedHit passes it to the effect
	 * so the hero's turn ends only after the hit animation finishes.
	 */
	private transient Callback pendingTurnDone;
	/**
	 * When true, the turn-ending callback spends one turn instead of the usual cast delay;
	 * rangedHit sets it and cast's callback resets it after use.
	 */
	private transient boolean pendingComboOneTurn;

	@Override
	public TextureFilm itemFilm() {
		return NewMissilesSpriteSheet.film;
	}

	@Override
	public Object itemTexture() {
		return "fpd/png/new_projectiles.png";
	}

	public ThrowingPocketWatch() {
		activeFx = null;
		pendingTurnDone = null;
		pendingComboOneTurn = false;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.remove(AC_DROP);
		return actions;
	}

	@Override
	public boolean isSimilar(Item item) {
		return item instanceof ThrowingPocketWatch;
	}

	/**
	 * Comes from hero experience level, not upgrades, using integer division by 5: hero level 12
	 * gives 2, levels 0 to 4 give 0, and with no hero it is 0.
	 */
	@Override
	public int level() {
		if (Dungeon.hero == null) {
			return 0;
		}

		return Dungeon.hero.lvl/5;
	}

	@Override
	public int buffedLvl() {
		return level();
	}

	@Override
	public int value() {
		return 0;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	/**
	 * Each level adds 2 to both ends, so level 2 (hero level 10 to 14) deals 6 to 10 before
	 * augment.
	 */
	@Override
	public int min(int lvl) {
		return 2 + 2 * lvl;
	}

	@Override
	public int max(int lvl) {
		return 6 + 2 * lvl;
	}

	@Override
	public int STRReq(int lvl) {
		return 10;
	}

	/**
	 * Zero wear per use, and decrementDurability does nothing.
	 */
	@Override
	public float durabilityPerUse() {
		return 0;
	}

	@Override
	public void decrementDurability() {
	}

	/**
	 * With CHAIN_INERTIA, targets beyond a free range of 3 minus the talent points take 1 extra
	 * damage per tile; with 2 points and a target 5 tiles away, the free range is 1 and the bonus
	 * is +4.
	 */
	@Override
	public int proc(Char attacker, Char defender, int damage) {
		damage = super.proc(attacker, defender, damage);

		if (attacker instanceof Hero && defender != null) {
			Hero hero = (Hero) attacker;
			if (hero.hasTalent(Talent.CHAIN_INERTIA)) {
				int dist = Dungeon.level.distance(hero.pos, defender.pos);
				int free = 3 - hero.pointsInTalent(Talent.CHAIN_INERTIA);
				if (dist > free) {
					damage += dist - free;
				}
			}
		}

		return damage;
	}

	@Override
	public void rangedHit(Char enemy, int cell) {
		// When curUser is unset, the user falls back to Dungeon.hero, and nothing happens if
		// neither exists.
		Hero user = Item.curUser != null ? Item.curUser : Dungeon.hero;
		if (user == null) {
			return;
		}

		applyWatchHitEffects(user, enemy);

		ArrayList<Char> bounceTargets = new ArrayList<>();
		boolean hasAnimatedFx = activeFx != null;
		// Starts at the struck cell and moves to each bounce target, so every search starts from
		// the previous victim; after the loop it is where the non-animated return flight begins.
		int bouncePos = cell;

		// Each CHAIN_ECHO point allows one bounce to a new enemy within 3 tiles; the hit set keeps
		// any enemy, including the first, from being struck twice, and the chain stops early when
		// no target qualifies.
		if (user != null && user.hasTalent(Talent.CHAIN_ECHO)) {
			int maxBounces = user.pointsInTalent(Talent.CHAIN_ECHO);
			HashSet<Char> hit = new HashSet<>();
			hit.add(enemy);

			for (int i = 0; i < maxBounces; i++) {
				Char target = findBounceTarget(user, bouncePos, 3, hit);
				if (target == null) {
					break;
				}

				hit.add(target);
				bounceTargets.add(target);

				// Without an animation, bounce damage lands at once with a plain missile sprite;
				// with one, it waits for the effect's per-bounce callback.
				if (!hasAnimatedFx) {
					applyBounceDamage(user, target);

					if (user.sprite != null && user.sprite.parent != null && target.sprite != null) {
						((MissileSprite) user.sprite.parent.recycle(MissileSprite.class)).reset(
								bouncePos,
								target.pos,
								this,
								null
						);
					}
				}

				bouncePos = target.pos;
			}
		}

		// Takes the stored effect and callback and clears both fields, so cast's later check finds
		// them empty and does not also report a miss.
		if (hasAnimatedFx) {
			PocketWatchFx fx = activeFx;
			Callback done = pendingTurnDone;
			activeFx = null;
			pendingTurnDone = null;
			// A living target while the dust form is FORGED_BLADE wraps the turn callback so the
			// forged-blade follow-up starts after the animation, falling back to the plain turn
			// end when it cannot start.
			boolean startForged = enemy != null
					&& enemy.isAlive()
					&& DustManipulationTrait.readyForm(user) == DustChargeBuff.Form.FORGED_BLADE;
			boolean allowOne = startForged
					&& user.subClass == HeroSubClass.DUST_WANDERER;
			boolean seedOne = false;
			// A Dust Wanderer with more than one queued dust charge has this throw cost only one
			// turn.
			if (allowOne) {
				DustChargeBuff b = DustChargeBuff.getOrAttach(user);
				if (b != null && b.queuedCount() > 1) {
					seedOne = true;
				}
			}
			if (seedOne) {
				pendingComboOneTurn = true;
			}
			if (startForged) {
				final Callback baseDone = done;
				done = new Callback() {
					@Override
					public void call() {
						if (!DustManipulationTrait.tryStartPocketWatchForgedBlade(user, enemy, baseDone)) {
							if (baseDone != null) {
								baseDone.call();
							}
						}
					}
				};
			}
			fx.onHitResult(enemy, bounceTargets, new PocketWatchFx.BounceHitCallback() {
				@Override
				public void onBounceHit(Char bt) {
					// A target that died before its bounce frame is skipped.
					if (bt == null || !bt.isAlive()) {
						return;
					}
					Sample.INSTANCE.play(
							Random.element(Assets.Sounds.FPD_EIV_WATCH_HITS),
							0.9f,
							Random.Float(0.96f, 1.06f)
					);
					applyBounceDamage(user, bt);
				}
			}, done);
		} else if (enemy != null
				&& enemy.isAlive()
				&& DustManipulationTrait.readyForm(user) == DustChargeBuff.Form.FORGED_BLADE) {
			DustManipulationTrait.tryStartPocketWatchForgedBlade(user, enemy, null);
		}

		// If collect fails, the watch drops at the thrower's feet; the return sprite and catch
		// sound play only when no animated effect is handling the hit.
		if (!collect(user.belongings.backpack)) {
			Dungeon.level.drop(this, user.pos).sprite.drop();
		} else if (!hasAnimatedFx && user.sprite != null && user.sprite.parent != null) {
			((MissileSprite) user.sprite.parent.recycle(MissileSprite.class)).reset(
					bouncePos,
					user.pos,
					this,
					new Callback() {
						@Override
						public void call() {
							Sample.INSTANCE.play(
									"fpd/mp3/eiv/eiv_watch_catch.mp3",
									0.95f,
									Random.Float(0.96f, 1.04f)
							);
						}
					}
			);
		}
		// Every hit, bounces or not, starts a six-turn cooldown; set keeps the larger of the
		// remaining and new value.
		Buff.affect(user, WatchCooldown.class).set(6);
		updateQuickslot();
	}

	/**
	 * Runs the attack steps by hand: rolled damage, this weapon's proc (CHAIN_INERTIA measured
	 * from the thrower), the target's defenseProc, then its armor roll, clamped at zero.
	 */
	private void applyBounceDamage(Hero user, Char target) {
		int dmg = Math.max(0, target.defenseProc(user, proc(user, target, damageRoll(user))) - target.drRoll());
		target.damage(dmg, this);
		applyWatchHitEffects(user, target);
	}

	/**
	 * A living target is slowed for a turn, pendulum-marked with EIV_T3_A and given
	 * PhaseVectorBuff; a dead one grants the thrower flight instead. Either way, dust charge
	 * cooldown drops by 12 for an EI_V hero or anyone already holding that buff.
	 */
	private void applyWatchHitEffects(Hero user, Char target) {
		if (target == null) {
			return;
		}
		if (target.isAlive()) {
			Buff.prolong(target, Slow.class, 1f);
			if (user.hasTalent(Talent.EIV_T3_A)) {
				Buff.prolong(target, PendulumMark.class, 4f);
			}
			PhaseVectorBuff.applyFromPocketWatch(user, target);
		} else {
			FlightBuff.grantDustStepFlight(user);
		}
		DustChargeBuff db = user.buff(DustChargeBuff.class);
		if (db == null && user.heroClass == HeroClass.EI_V) {
			db = DustChargeBuff.getOrAttach(user);
		}
		if (db != null) {
			db.reduceCooldown(12);
		}
	}

	/**
	 * Returns the nearest living enemy within maxDistance that is neither the user nor already hit
	 * and has a clear projectile line, or null if none; on equal distance the first one found wins
	 * because ties are skipped.
	 */
	private Char findBounceTarget(Hero user, int fromPos, int maxDistance, HashSet<Char> alreadyHit) {
		Char best = null;
		int bestDistance = Integer.MAX_VALUE;

		for (Char candidate : Actor.chars()) {
			if (candidate == null
					|| candidate == user
					|| !candidate.isAlive()
					|| candidate.alignment != Char.Alignment.ENEMY
					|| alreadyHit.contains(candidate)) {
				continue;
			}

			int distance = Dungeon.level.distance(fromPos, candidate.pos);
			if (distance > maxDistance || distance >= bestDistance) {
				continue;
			}

			Ballistica bounce = new Ballistica(fromPos, candidate.pos, Ballistica.PROJECTILE);
			// A line blocked by a wall or another character collides before reaching the
			// candidate, so that candidate is rejected.
			if (bounce.collisionPos == candidate.pos) {
				best = candidate;
				bestDistance = distance;
			}
		}

		return best;
	}

	@Override
	public void rangedMiss(int cell) {
		// On a miss the watch stays where it landed instead of returning; parent is cleared before
		// the drop.
		parent = null;
		Dungeon.level.drop(this, cell).sprite.drop();
		updateQuickslot();
	}

	@Override
	public void doThrow(Hero hero) {
		WatchCooldown cooldown = hero.buff(WatchCooldown.class);
		// While turns remain, the throw is refused with the remaining count and the base throw is
		// not called.
		if (cooldown != null && cooldown.turnsLeft() > 0) {
			GLog.w(Messages.get(this, "on_cooldown", cooldown.turnsLeft()));
			return;
		}
		super.doThrow(hero);
	}

	@Override
	public void cast(final Hero user, final int dst) {
		// Without a sprite parent or an active scene there is nothing to animate in, so the base
		// cast handles the throw.
		if (user == null || user.sprite == null || user.sprite.parent == null
				|| GameScene.scene == null) {
			super.cast(user, dst);
			return;
		}

		// The destination may be shortened by throwPos and then redirected by
		// MudAnaconda.bellyThrowPos.
		final int realDst = MudAnaconda.bellyThrowPos(user, throwPos(user, dst));
		user.sprite.zap(realDst);
		user.busy();
		throwSound();
		QuickSlotButton.target(Actor.findChar(realDst));

		final float delay = castDelay(user, dst);

		// The one-element holder lets the landing callback reach the effect that launch returns,
		// since it is assigned only after launch.
		final PocketWatchFx[] fxHolder = new PocketWatchFx[1];
		fxHolder[0] = PocketWatchFx.launch(user, realDst, new Callback() {
			@Override
			public void call() {
				Item.curUser = user;
				// If detach returns something other than a pocket watch, this instance is used as
				// the thrown one.
				final Item i = ThrowingPocketWatch.this.detach(user.belongings.backpack);
				final ThrowingPocketWatch thrown = i instanceof ThrowingPocketWatch
						? (ThrowingPocketWatch) i
						: ThrowingPocketWatch.this;
				Callback onDone = new Callback() {
					@Override
					public void call() {
						// True unless the detached item lies in a heap at the destination cell.
						boolean didNotHitTarget = Dungeon.level.heaps.get(realDst) == null
								|| !Dungeon.level.heaps.get(realDst).items.contains(i);
						GameHooks.triggerItemThrowLanded(user, i != null ? i : ThrowingPocketWatch.this, realDst, didNotHitTarget);

						// An active LethalMomentumTracker is consumed and the hero acts again
						// without spending time; otherwise the turn costs castDelay, or one turn
						// when a combo was seeded.
						if (user.buff(Talent.LethalMomentumTracker.class) != null) {
							user.buff(Talent.LethalMomentumTracker.class).detach();
							user.next();
						} else {
							float actTime = thrown.pendingComboOneTurn ? 1f : delay;
							thrown.pendingComboOneTurn = false;
							user.spendAndNext(actTime);
						}
					}
				};
				// The effect and callback must be on the thrown instance before onThrow, so that
				// rangedHit can claim them.
				thrown.activeFx = fxHolder[0];
				thrown.pendingTurnDone = onDone;
				thrown.pendingComboOneTurn = false;
				if (i != null) {
					thrown.onThrow(realDst);
				}

				// If the fields are still set here, no hit claimed them, so the effect plays its
				// miss and then ends the turn.
				if (thrown.activeFx != null) {
					PocketWatchFx animatedFx = thrown.activeFx;
					thrown.activeFx = null;
					thrown.pendingTurnDone = null;
					animatedFx.onMissResult(onDone);
				}
			}
		});
	}

	/**
	 * With Projecting, an open, avoided or occupied cell up to 4 tiles away is reached directly.
	 * Otherwise the throw follows the projectile path and stops at the first collision or the last
	 * cell within 4 tiles, so a target 6 tiles down a clear corridor yields the cell 4 tiles out.
	 */
	@Override
	public int throwPos(Hero user, int dst) {
		if (hasEnchant(Projecting.class, user)
				&& (Dungeon.level.passable[dst]
				|| Dungeon.level.avoid[dst]
				|| Actor.findChar(dst) != null)
				&& Dungeon.level.distance(user.pos, dst) <= 4) {
			return dst;
		}

		Ballistica toTarget = new Ballistica(user.pos, dst, Ballistica.PROJECTILE);
		int arcEnd = user.pos;
		for (int cell : toTarget.path) {
			if (Dungeon.level.distance(user.pos, cell) > 4) {
				break;
			}
			arcEnd = cell;
			if (cell == toTarget.collisionPos) {
				break;
			}
		}
		return arcEnd;
	}

	@Override
	public void throwSound() {
		Sample.INSTANCE.play(
				"fpd/mp3/eiv/eiv_watch_throw.mp3",
				0.95f,
				Random.Float(0.95f, 1.05f)
		);
	}

	@Override
	public void hitSound(float pitch) {
		Sample.INSTANCE.play(
				Random.element(Assets.Sounds.FPD_EIV_WATCH_HITS),
				1f,
				pitch * Random.Float(0.96f, 1.04f)
		);
	}

	/**
	 * Builds the text from desc, augment-scaled stats, the strength comparison with the hero,
	 * augment, enchantment and curse notes and the distance line, then appends coating info.
	 */
	@Override
	public String info() {
		String info = desc();

		info += "\n\n" + Messages.get(MissileWeapon.class, "stats",
				tierName(),
				Math.round(augment.damageFactor(min())),
				Math.round(augment.damageFactor(max())),
				STRReq());

		if (Dungeon.hero != null) {
			if (STRReq() > Dungeon.hero.STR()) {
				info += " " + Messages.get(Weapon.class, "too_heavy");
			} else if (Dungeon.hero.STR() > STRReq()){
				info += " " + Messages.get(Weapon.class, "excess_str", Dungeon.hero.STR() - STRReq());
			}
		}

		switch (augment) {
			case SPEED:
				info += "\n\n" + Messages.get(Weapon.class, "faster");
				break;
			case DAMAGE:
				info += "\n\n" + Messages.get(Weapon.class, "stronger");
				break;
		}

		if (enchantment != null && (cursedKnown || !enchantment.curse())){
			info += "\n\n" + Messages.capitalize(Messages.get(Weapon.class, "enchanted", enchantment.name()));
			if (enchantHardened) {
				info += " " + Messages.get(Weapon.class, "enchant_hardened");
			}
			info += " " + enchantment.desc();
		} else if (enchantHardened) {
			info += "\n\n" + Messages.get(Weapon.class, "hardened_no_enchant");
		}

		if (cursed && isEquipped(Dungeon.hero)) {
			info += "\n\n" + Messages.get(Weapon.class, "cursed_worn");
		} else if (cursedKnown && cursed) {
			info += "\n\n" + Messages.get(Weapon.class, "cursed");
		} else if (!isIdentified() && cursedKnown){
			info += "\n\n" + Messages.get(Weapon.class, "not_cursed");
		}

		info += "\n\n" + Messages.get(MissileWeapon.class, "distance");

		return info + coatingInfo();
	}

	/**
	 * Copies enchantment, hardening, augment and curse onto the virtual item so its shown stats
	 * match this watch.
	 */
	@Override
	public Item virtual() {
		Item item = super.virtual();
		if (item instanceof ThrowingPocketWatch) {
			ThrowingPocketWatch v = (ThrowingPocketWatch) item;
			v.enchantment = enchantment;
			v.enchantHardened = enchantHardened;
			v.augment = augment;
			v.cursed = cursed;
		}
		return item;
	}

	@Override
	public String desc() {
		// Besides augment-scaled damage it passes 4, matching the range limit in throwPos, and 6,
		// matching the cooldown set in rangedHit.
		return Messages.get(this,
				"desc",
				Math.round(augment.damageFactor(min())),
				Math.round(augment.damageFactor(max())),
				4,
				6);
	}

	/**
	 * The quickslot label shows the remaining cooldown turns, or nothing once the watch is ready.
	 */
	@Override
	public String status() {
		Char hero = Dungeon.hero;
		if (hero != null) {
			WatchCooldown cooldown = hero.buff(WatchCooldown.class);
			if (cooldown != null && cooldown.turnsLeft() > 0) {
				return Integer.toString(cooldown.turnsLeft());
			}
		}
		return null;
	}

	@Override
	public final float itemMissileScale() {
		return EnhancedItemVisuals.missileScale(this);
	}

	@Override
	public final float itemSpriteScale() {
		return EnhancedItemVisuals.spriteScale(this);
	}

	@Override
	public final float itemDrawOffsetX() {
		return EnhancedItemVisuals.drawOffsetX(this);
	}

	@Override
	public final float itemDrawOffsetY() {
		return EnhancedItemVisuals.drawOffsetY(this);
	}

	@Override
	public final boolean suppressSlotEmitter() {
		return EnhancedItemVisuals.suppressSlotEmitter(this);
	}

	/**
	 * Counts down once per tick, survives revival and is saved in bundles; when the count reaches
	 * zero it may grant a barrier before detaching.
	 */
	public static class WatchCooldown extends Buff {

		private int left;

		public WatchCooldown() {
			revivePersists = true;
			left = 0;
		}

		@Override
		public boolean act() {
			// A count already at zero or below detaches without the completion reward.
			if (left > 0) {
				left--;
				updateQuickslot();

				if (left <= 0) {
					onCooldownComplete();
					detach();
					return true;
				}

				spend(TICK);
				return true;
			}
			detach();
			return true;
		}

		/**
		 * Keeps the larger count, so set(6) with 3 left gives 6; on first apply with no time
		 * queued it spends a tick, so the first decrement comes a turn later.
		 */
		public void set(int turns) {
			boolean firstApply = left <= 0;
			left = Math.max(left, turns);
			if (firstApply && cooldown() <= 0f) {
				spend(TICK);
			}
			updateQuickslot();
		}

		public int turnsLeft() {
			return left;
		}

		private void onCooldownComplete() {
			if (!(target instanceof Hero)) {
				return;
			}
			Hero hero = (Hero) target;
			if (!hero.hasTalent(Talent.CLOCKWORK_WARD)) {
				return;
			}
			// Shield is 1 plus the CLOCKWORK_WARD points, so 2 points give 3.
			int shield = 1 + hero.pointsInTalent(Talent.CLOCKWORK_WARD);
			Barrier barrier = Buff.affect(hero, Barrier.class);
			barrier.incShield(shield);

			// The burst effect only plays when the libGDX application exists.
			if (Gdx.app != null) {
				EivTalentBurstFx.playClockworkWard(hero);
			}

			if (hero.sprite != null) {
				hero.sprite.showStatusWithIconColor(
						0x66CCFF,
						Integer.toString(shield),
						FloatingText.SHIELDING,
						0xDDEEFF
				);
			}
		}

		@Override
		public void storeInBundle(Bundle bundle) {
			super.storeInBundle(bundle);
			bundle.put("watch_cd_left", left);
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			super.restoreFromBundle(bundle);
			left = bundle.getInt("watch_cd_left");
		}
	}
}
