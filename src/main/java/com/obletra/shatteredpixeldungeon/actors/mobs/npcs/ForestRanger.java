/*
 * Runs a side-quest NPC that stands still, cannot be hurt and always faces the hero, and a static
 * Quest holder that tracks one quest for the run. During level building, initRooms decides whether
 * a quest happens and picks its type, adding a mole arena room for type 2. spawn then places the
 * ranger near the entrance and, for types 1 and 3, one large foe. Kills or other triggers call
 * process to mark the quest done, offer rolls and caches the reward choices, and markRewarded
 * closes the quest. Talking to the ranger opens WndForestRanger, and Quest state is saved in its
 * own sub-bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.GiantDandelion;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.GiantMushroom;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.MoleMiner;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.MoleArenaRoom;
import com.obletra.shatteredpixeldungeon.mechanics.rewards.RewardCategory;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ForestRangerSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndForestRanger;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class ForestRanger extends NPC {

	/**
	 * A global switch: when it is true, onRewarded makes the ranger depart; when it is false, the
	 * ranger stays after paying out.
	 */
	public static boolean LEAVE_AFTER_REWARD = true;

	{
		spriteClass = ForestRangerSprite.class;
		properties.add(Property.IMMOVABLE);
		state = PASSIVE;
	}

	@Override
	public boolean act() {
		// The ranger turns only while its cell is in the hero's field of view, and it acts
		// normally otherwise.
		if (Dungeon.level != null && Dungeon.level.heroFOV[pos] && Dungeon.hero != null) {
			sprite.turnTo(pos, Dungeon.hero.pos);
		}
		return super.act();
	}

	/**
	 * Rejects every buff. Together with the empty damage method and infinite evasion below, this
	 * makes the ranger untouchable.
	 */
	@Override
	public boolean add(Buff buff) {
		return false;
	}

	@Override
	public void damage(int dmg, Object src) {
	}

	@Override
	public int defenseSkill(Char enemy) {
		return INFINITE_EVASION;
	}

	/**
	 * Both movement requests refuse, so the ranger never leaves its cell.
	 */
	@Override
	public boolean getCloser(int target) {
		return false;
	}

	@Override
	public boolean getFurther(int target) {
		return false;
	}

	@Override
	public boolean interact(Char c) {
		sprite.turnTo(pos, c.pos);

		// Only the hero gets the click sound and the window. Other characters fall through to the
		// normal NPC interaction.
		if (c == Dungeon.hero) {
			Sample.INSTANCE.play("sounds/click.mp3");
			Game.runOnRenderThread(new Callback() {
				@Override
				public void call() {
					showWindow(ForestRanger.this);
				}
			});
			return true;
		}

		return super.interact(c);
	}

	public void leave() {
		// Returns early when the ranger is no longer on the level, so a second call does nothing.
		if (Dungeon.level == null || !Dungeon.level.mobs.contains(this)) return;

		// The farewell and particle effects are shown only when the sprite is attached to a scene,
		// and the leaf burst appears only when the hero can see the cell.
		boolean animate = sprite != null && sprite.parent != null;
		if (animate) {
			yell(Messages.get(this, "farewell"));
			if (Dungeon.level.heroFOV[pos]) {
				CellEmitter.get(pos).burst(LeafParticle.LEVEL_SPECIFIC, 10);
			}
		}
		// The actor is destroyed first, and then the sprite plays its death animation.
		destroy();
		if (animate) {
			sprite.die();
		}
	}

	public void onRewarded() {
		if (LEAVE_AFTER_REWARD) {
			leave();
		}
	}

	/**
	 * All quest state is static, so there is one quest per run, shared with the window, level
	 * building and the mob kill hooks.
	 */
	public static class Quest {

		public static int type = 0;        // 0 = none, 1 = giant mushroom, 2 = mole arena, 3 = giant dandelion
		public static boolean given = false;
		public static boolean processed = false;  // completed
		public static int depth = 0;              // spawn depth
		public static boolean spawned = false;    // already spawned

		public static int molesKilled = 0;
		public static boolean rewarded = false;
		/**
		 * The cached reward choices. This list stays empty until offer rolls it, and markRewarded
		 * clears it again.
		 */
		public static ArrayList<ForestRangerRewards.Offer> rewardOffer = new ArrayList<>();

		public static ArrayList<Room> initRooms(Level lvl, ArrayList<Room> rooms) {
			// After the ranger has spawned, later level builds leave the room list untouched.
			if (spawned) return rooms;

			if (type == 0) {
				if (Dungeon.branch != 2) return rooms;

				// A fresh quest needs branch 2 and depth 2 to 4, with chance 1/(5-depth): 1/3 at
				// depth 2, 1/2 at depth 3, and certain at depth 4 because Random.Int(1) is always
				// 0.
				if (Dungeon.depth < 2 || Dungeon.depth > 4 || Random.Int(5 - Dungeon.depth) != 0) {
					return rooms;
				}
			}

			if (type == 0) {
				// Picks type 1, 2 or 3 with equal odds. A type that is already set skips both the
				// chance check above and this roll.
				type = 1 + Random.Int(3);
			}

			// Records the current depth, which spawn later requires to match.
			depth = Dungeon.depth;

			if (type == 2) {
				rooms.add(new MoleArenaRoom());
			}
			return rooms;
		}

		public static void reset() {
			type = 0;
			spawned = false;
			given = false;
			processed = false;
			depth = 0;
			molesKilled = 0;
			rewarded = false;
			rewardOffer = new ArrayList<>();
			// Also clears the mole bombs tracked by MoleMiner, so none carry into a new run.
			MoleMiner.ACTIVE_BOMBS.clear();
		}

		public static void markRewarded() {
			rewarded = true;
			rewardOffer = new ArrayList<>();
		}

		public static boolean rewardPending() {
			// True from the moment the objective is done until markRewarded runs.
			return processed && !rewarded;
		}

		public static ArrayList<ForestRangerRewards.Offer> offer() {
			// Rolls rewards only once per pending reward and then returns the cached list, which
			// is also saved. If no reward is pending it returns the empty list.
			if (rewardOffer.isEmpty() && rewardPending()) {
				rewardOffer = ForestRangerRewards.roll(Dungeon.hero, type);
			}
			return rewardOffer;
		}

		public static void process() {
			// Guards the completion message and sound so they play once, even if several triggers
			// fire.
			if (!processed) {
				processed = true;
				GLog.p(Messages.get(ForestRanger.class, "objective_complete"));
				Sample.INSTANCE.play("sounds/challenge.mp3");
			}
		}

		public static void moleKilled(MoleMiner mole) {
			molesKilled++;
			// The first two kills log progress as 1/3 and 2/3, and the third completes the quest.
			// Later kills call process again, which does nothing.
			if (molesKilled < 3) {
				GLog.i(Messages.get(ForestRanger.class, "moles_progress", molesKilled, 3));
			} else {
				process();
			}
		}

		public static void spawn(Level lvl, Room arenaRoom) {
			if (spawned) return;
			// The ranger appears only in branch 2, on the depth recorded by initRooms, and only
			// once.
			if (Dungeon.branch != 2 || depth != Dungeon.depth) return;

			Room spawnRoom = arenaRoom;

			ForestRanger ranger = new ForestRanger();
			// Prefers a free cell among the eight neighbours of the level entrance: inside the
			// map, passable, not solid, not the exit, with no trap and no character on it.
			int exit = lvl.entrance();
			ArrayList<Integer> around = new ArrayList<>();
			for (int n : PathFinder.NEIGHBOURS8) {
				int cell = exit + n;
				if (lvl.insideMap(cell) && lvl.passable[cell] && !lvl.solid[cell] &&
					cell != exit && cell != lvl.exit() &&
					lvl.traps.get(cell) == null &&
					Actor.findChar(cell) == null) {
					around.add(cell);
				}
			}

			int pos = -1;
			if (!around.isEmpty()) {
				pos = Random.element(around);
			} else if (spawnRoom != null) {
				// Otherwise tries up to 100 random points in the given room. If all of them fail,
				// pos goes back to -1.
				int n = 0;
				boolean bad;
				do {
					pos = lvl.pointToCell(spawnRoom.random());
					n++;
					bad = pos == -1 || !lvl.passable[pos] || lvl.solid[pos] || pos == exit || pos == lvl.exit()
							|| Actor.findChar(pos) != null;
				} while (n < 100 && bad);
				if (bad) pos = -1;
			}

			// When neither search finds a cell, the level's random respawn cell is used instead.
			ranger.pos = pos != -1 ? pos : lvl.randomRespawnCell(ranger);
			lvl.mobs.add(ranger);
			spawned = true;

			// Type 2 spawns nothing here, because its room was already added by initRooms. Each
			// foe for types 1 and 3 is added only when a respawn cell is found.
			switch (type) {
				case 1: // spawn a giant mushroom
					GiantMushroom m = new GiantMushroom();
					m.pos = lvl.randomRespawnCell(m);
					if (m.pos != -1) lvl.mobs.add(m);
					break;
				case 3: // spawn a giant dandelion
					GiantDandelion d = new GiantDandelion();
					d.pos = lvl.randomRespawnCell(d);
					if (d.pos != -1) lvl.mobs.add(d);
					break;
			}
		}

		private static final String DATA = "forest_ranger";
		private static final String SPAWNED = "spawned";
		private static final String TYPE = "type";
		private static final String GIVEN = "given";
		private static final String PROCESSED = "processed";
		private static final String DEPTH = "depth";
		private static final String MOLES = "moles_killed";
		private static final String REWARDED = "rewarded";
		private static final String REWARD_OFFER_ITEMS = "reward_offer_items";
		private static final String REWARD_OFFER_CATEGORIES = "reward_offer_categories";

		public static void storeInBundle(Bundle bundle) {
			Bundle b = new Bundle();
			b.put(SPAWNED, spawned);
			// The remaining fields are written only once the ranger has spawned. restoreFromBundle
			// resets everything whenever that flag is false.
			if (spawned) {
				b.put(TYPE, type);
				b.put(GIVEN, given);
				b.put(PROCESSED, processed);
				b.put(DEPTH, depth);
				b.put(MOLES, molesKilled);
				b.put(REWARDED, rewarded);
				// Offer items and their category names go into a parallel collection and array
				// that are matched by index on restore.
				if (!rewardOffer.isEmpty()) {
					ArrayList<Bundlable> offerItems = new ArrayList<>();
					String[] offerCategories = new String[rewardOffer.size()];
					for (int i = 0; i < rewardOffer.size(); i++) {
						offerItems.add(rewardOffer.get(i).item);
						offerCategories[i] = rewardOffer.get(i).category.name();
					}
					b.put(REWARD_OFFER_ITEMS, offerItems);
					b.put(REWARD_OFFER_CATEGORIES, offerCategories);
				}
			}
			bundle.put(DATA, b);
		}

		public static void restoreFromBundle(Bundle bundle) {
			Bundle b = bundle.getBundle(DATA);
			// An old save without this sub-bundle starts with a clean quest.
			if (b.isNull()) {
				reset();
				return;
			}

			spawned = b.getBoolean(SPAWNED);
			if (!spawned) {
				reset();
				return;
			}

			type = b.getInt(TYPE);
			given = b.getBoolean(GIVEN);
			processed = b.getBoolean(PROCESSED);
			depth = b.getInt(DEPTH);
			molesKilled = b.getInt(MOLES);
			rewarded = b.getBoolean(REWARDED);
			rewardOffer = new ArrayList<>();
			if (b.contains(REWARD_OFFER_ITEMS)) {
				ArrayList<Item> offerItems = new ArrayList<>();
				for (Bundlable bundlable : b.getCollection(REWARD_OFFER_ITEMS)) {
					offerItems.add((Item) bundlable);
				}

				String[] offerCategories = b.getStringArray(REWARD_OFFER_CATEGORIES);
				for (int i = 0; i < offerItems.size(); i++) {
					// Categories are paired with items by index. A missing or unrecognised name
					// falls back to RewardCategory.ITEM, so every saved item is still offered.
					RewardCategory category = RewardCategory.ITEM;
					if (offerCategories != null && i < offerCategories.length) {
						try {
							category = RewardCategory.valueOf(offerCategories[i]);
						} catch (IllegalArgumentException ignored) {
						}
					}
					rewardOffer.add(new ForestRangerRewards.Offer(category, offerItems.get(i)));
				}
			}
		}
	}

	/**
	 * A static entry point into the private openWindow, used by the render-thread callback in
	 * interact.
	 */
	public static void showWindow(ForestRanger ranger) {
		ranger.openWindow();
	}

	private void openWindow() {
		GameScene.show(new WndForestRanger(this));
	}
}
