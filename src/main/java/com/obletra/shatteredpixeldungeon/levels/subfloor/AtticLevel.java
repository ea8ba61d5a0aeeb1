/*
 * Generates and runs a small attic sub-floor. build sizes the grid and fills it with wall. It then
 * has split carve the interior into rooms and doors, places the hatch back to the parent floor,
 * rejects the layout if allReachable fails, and decorates each room. createItems later puts a
 * chest far from the hatch and rolls a relic offer. At play time a chest or crate needs two
 * interactions, the second from an adjacent cell, and the searched crates, chest cell and offer
 * survive saving through the bundle.
 */
package com.obletra.shatteredpixeldungeon.levels.subfloor;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Gold;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.items.relics.RelicOffer;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.model.BiomeWeatherTable;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.windows.WndChooseRelic;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Music;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;
import com.watabou.utils.Rect;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Small attic sub-floor: one rectangle split into rooms joined by doors, with a
 * hatch leading back, crates to rummage through and a relic chest.
 */
public class AtticLevel extends Level implements WorldAndDropHook {

	{
		color1 = 0x5A3A24;
		color2 = 0xB8824C;
		viewDistance = 6;
	}

	/**
	 * Both lists are filled by split during build and cleared at its start; doors holds cell
	 * indices on the one-cell walls between sibling rooms, and nearDoor reads them here and in
	 * later item placement.
	 */
	private final ArrayList<Rect> rooms = new ArrayList<>();
	private final ArrayList<Integer> doors = new ArrayList<>();

	/**
	 * -1 means no chest cell has been chosen; createItems or resetRelicChest sets it, and
	 * onTileInteract compares against it.
	 */
	public int relicChest = -1;
	public RelicOffer relicOffer = null;

	@Override
	public Actor addRespawner() { return null; }

	@Override
	public boolean build() {
		// The grid is 19 to 23 wide and 14 to 17 tall; split starts from Rect(1,1,w-1,h-1) with
		// exclusive right and bottom, so the outer ring of cells stays wall.
		int w = Random.IntRange(19, 23);
		int h = Random.IntRange(14, 17);
		setSize(w, h);
		for (int i = 0; i < length(); i++) map[i] = 4; // wall
		rooms.clear();
		doors.clear();

		split(new Rect(1, 1, w - 1, h - 1), 0);
		for (Rect r : rooms) {
			for (int y = r.top; y < r.bottom; y++) {
				for (int x = r.left; x < r.right; x++) map[y * w + x] = 1; // empty floor
			}
		}
		// A door must have floor on both sides along one axis; when a door lands where its
		// neighbours are wall, the layout is rejected and build returns false.
		for (int door : doors) {
			boolean hOpen = map[door - 1] == 1 && map[door + 1] == 1;
			boolean vOpen = map[door - w] == 1 && map[door + w] == 1;
			if (!hOpen && !vOpen) return false;
			map[door] = 5; // door
		}

		int hatch = pickHatch();
		if (hatch == -1) return false;
		map[hatch] = 8; // hatch
		// The flood fill starts at the hatch, so every floor, door and hatch cell must connect to
		// the way out or the layout is rejected.
		if (!allReachable(hatch)) return false;

		transitions.add(new LevelTransition(this, hatch,
				LevelTransition.Type.SUB_EXIT, Dungeon.depth, parentBranch(),
				LevelTransition.Type.SUB_ENTRANCE));

		// Decoration comes last because crate placement re-runs the reachability check from the
		// hatch.
		for (Rect r : rooms) decorate(r, hatch);
		return true;
	}

	private void split(Rect r, int depth) {
		boolean canV = r.width() >= 9;
		boolean canH = r.height() >= 9;
		// Recursion stops when neither side is at least 9 cells, always at depth 3, and with a 1
		// in 3 chance at depth 2, so there are at most 8 rooms.
		if ((!canV && !canH) || (depth >= 2 && Random.Int(3) == 0) || depth >= 3) {
			rooms.add(r);
			return;
		}
		// When only one cut fits it is used; when both fit, a wider rectangle is cut vertically 3
		// times in 4 and a taller or square one only 1 time in 4.
		boolean vertical = canV && (!canH
				|| (r.width() > r.height() ? Random.Int(4) != 0 : Random.Int(4) == 0));
		int w = width();
		if (vertical) {
			// The wall column range keeps each side at least 4 wide: left=1, right=10 gives
			// wallX=5, rooms x 1..4 and 6..9.
			int wallX = Random.IntRange(r.left + 4, r.right - 5);
			split(new Rect(r.left, r.top, wallX, r.bottom), depth + 1);
			split(new Rect(wallX + 1, r.top, r.right, r.bottom), depth + 1);
			// The door is added after both halves recurse, at a row of the parent rectangle other
			// than its first and last.
			int doorY = Random.IntRange(r.top + 1, r.bottom - 2);
			doors.add(doorY * w + wallX);
		} else {
			int wallY = Random.IntRange(r.top + 4, r.bottom - 5);
			split(new Rect(r.left, r.top, r.right, wallY), depth + 1);
			split(new Rect(r.left, wallY + 1, r.right, r.bottom), depth + 1);
			int doorX = Random.IntRange(r.left + 1, r.right - 2);
			doors.add(wallY * w + doorX);
		}
	}

	/**
	 * Flood-fills from start; true if every walkable cell is reached.
	 */
	private boolean allReachable(int start) {
		// Breadth-first search over the four orthogonal neighbours; only array bounds are checked,
		// not row edges.
		boolean[] seen = new boolean[length()];
		LinkedList<Integer> queue = new LinkedList<>();
		queue.add(start);
		seen[start] = true;
		int w = width();
		while (!queue.isEmpty()) {
			int cell = queue.poll();
			int[] offsets = {1, -1, w, -w};
			for (int off : offsets) {
				int next = cell + off;
				if (next < 0 || next >= length() || seen[next]) continue;
				if (walkable(map[next])) {
					seen[next] = true;
					queue.add(next);
				}
			}
		}
		// Any walkable cell left unseen means the map is split into disconnected parts.
		for (int i = 0; i < length(); i++) {
			if (walkable(map[i]) && !seen[i]) return false;
		}
		return true;
	}

	// empty floor, door or hatch
	private static boolean walkable(int terrain) {
		// The codes match the ones build writes for floor, door and hatch.
		return terrain == 1 || terrain == 5
				|| terrain == 8;
	}

	/**
	 * Crate cells that have already been searched.
	 */
	private final java.util.ArrayList<Integer> rummaged = new java.util.ArrayList<>();

	private void decorate(Rect r, int hatch) {
		int w = width();

		// a run of decorations set into the wall above the room
		int counters = Random.IntRange(0, Math.max(1, r.width() / 3));
		ArrayList<Integer> back = new ArrayList<>();
		for (int x = r.left; x < r.right; x++) {
			int cell = (r.top - 1) * w + x;
			// Candidates are wall cells directly above a floor cell in the room's top row, kept
			// clear of door surroundings.
			if (map[cell] == 4 && map[cell + w] == 1 && !nearDoor(cell)) back.add(cell);
		}
		if (!back.isEmpty() && counters > 0) {
			int anchor = Random.Int(back.size());
			for (int i = 0; i < counters; i++) {
				int idx = anchor + i;
				// The run stops at the list end or at a gap in x, so it stays contiguous:
				// candidates at cells 41, 42, 44 with anchor 0 and 3 counters mark only 41 and 42.
				if (idx >= back.size() || (i > 0 && back.get(idx) != back.get(idx - 1) + 1)) break;
				// These cells were wall before and code 27 is not walkable, so connectivity is
				// unchanged.
				map[back.get(idx)] = 27;
			}
		}

		// crates: scattered along the walls, never the hatch
		ArrayList<Integer> spawns = new ArrayList<>();
		for (int y = r.top; y < r.bottom; y++) {
			for (int x = r.left; x < r.right; x++) {
				// Only the room's own perimeter cells are crate candidates; the hatch cell is
				// excluded explicitly.
				boolean wall = x == r.left || x == r.right - 1 || y == r.top || y == r.bottom - 1;
				int cell = y * w + x;
				if (wall && map[cell] == 1 && !nearDoor(cell) && cell != hatch) spawns.add(cell);
			}
		}
		Random.shuffle(spawns);
		// Square is width times height, so a 6x5 room gives 30/12+2 = 4, and 1 to 4 crates, capped
		// by available spots.
		int crates = Math.min(spawns.size(), Random.IntRange(1, r.square() / 12 + 2));
		for (int i = 0; i < crates; i++) {
			int cell = spawns.get(i);
			// Code 26 is used 1 time in 3, otherwise 25; only 25 is treated as searchable by
			// onTileInteract and unrummagedCrates.
			int depth = Random.Int(3) == 0 ? 26 : 25;
			map[cell] = depth;
			// Neither crate code is walkable, so each placement is tested and reverted to floor if
			// it cuts off any part of the map.
			if (!allReachable(hatch)) map[cell] = 1; // never trap a path
		}
	}

	//squares adjacent to doorways stay open
	private boolean nearDoor(int cell) {
		// True within the 3x3 block around any door, comparing column and row separately.
		for (int door : doors) {
			if (Math.abs(door % width() - cell % width()) <= 1
					&& Math.abs(door / width() - cell / width()) <= 1) return true;
		}
		return false;
	}

	/**
	 * Searches a crate once: it may drop loot at the hero's feet, and the noise
	 * can draw nearby enemies.
	 */
	private void rummage(Hero hero, int cell) {
		// A second search of the same cell only logs a message and costs no time.
		if (rummaged.contains(cell)) {
			GLog.i(Messages.get(AtticLevel.class, "rummaged_already"));
			return;
		}
		rummaged.add(cell);
		// The cell is redrawn now that it counts as searched.
		GameScene.updateMap(cell);
		hero.busy();
		Sample.INSTANCE.play("sounds/trample.mp3", 1f, 0.8f);
		if (hero.sprite != null) hero.sprite.operate(cell);

		// Iterates a copy of the mob set; each enemy within distance 6 has a 1 in 2 chance to be
		// beckoned to the hero's position.
		for (Mob mob : mobs.toArray(new Mob[0])) {
			if (mob.alignment == Char.Alignment.ENEMY && distance(mob.pos, cell) <= 6
					&& Random.Int(2) == 0)
				mob.beckon(hero.pos);
		}

		// Loot appears with 35% chance and drops at the hero's cell, not the crate's.
		Item loot = Random.Float() < 0.35f ? rummageLoot() : null;
		if (loot != null) {
			Heap heap = drop(loot, hero.pos);
			if (heap != null && heap.sprite != null) heap.sprite.drop();
			GLog.p(Messages.get(AtticLevel.class, "rummage_found", loot.name()));
		} else {
			GLog.i(Messages.get(AtticLevel.class, "rummage_nothing"));
		}
		// The search costs 2 time units in either case.
		hero.spend(2f);
	}

	private Item rummageLoot() {
		// Six equally likely outcomes; gold ranges from 10 to depth*3+20, so 10 to 32 at depth 4.
		switch (Random.Int(6)) {
			case 0: return new Gold(Random.IntRange(10, Dungeon.depth * 3 + 20));
			case 1: return Generator.random(Generator.Category.POTION);
			case 2: return Generator.random(Generator.Category.SCROLL);
			case 3: return Generator.random(Generator.Category.SEED);
			case 4: return Generator.random(Generator.Category.STONE);
			default: return Generator.random(Generator.Category.FOOD);
		}
	}

	private void openRelicChest(Hero hero) {
		// The offer is captured now, so the window uses this offer even if relicOffer is replaced
		// before it opens.
		RelicOffer offer = relicOffer;
		Game.runOnRenderThread(new Callback() {
			@Override
			public void call() {
				GameScene.show(new WndChooseRelic(offer, new WndChooseRelic.Listener() {
					@Override
					public void onTaken(Relic relic) {
						// The chest is opened only if a chest heap still sits at relicChest; the
						// hero spends one turn either way.
						Heap heap = heaps.get(relicChest);
						if (heap != null && heap.type == Heap.Type.CHEST) {
							Sample.INSTANCE.play("sounds/unlock.mp3");
							heap.open(hero);
						}
						hero.spendAndNext(1f);
					}
				}));
			}
		});
	}

	@Override
	public void createMobs() {
	}

	@Override
	public Mob createMob() { return null; }

	private int pickHatch() {
		ArrayList<Integer> spots = new ArrayList<>();
		for (Rect r : rooms) {
			// Only cells inside each room's one-cell border qualify, keeping the hatch off the
			// perimeter where crates go; no spot gives -1 and build fails.
			for (int y = r.top+1; y < r.bottom-1; y++) {
				for (int x = r.left+1; x < r.right-1; x++) {
					int cell = y * width() + x;
					if (map[cell] == 1 && !nearDoor(cell))
						spots.add(cell);
				}
			}
		}
		return spots.isEmpty() ? -1 : Random.element(spots);
	}

	@Override
	public void createItems() {
		int cell = pickChestCell();
		if (cell == -1) return;
		Heap heap = null;
		// One or two random items go on the chest cell; a null result adds nothing.
		for (int i = 0, n = Random.IntRange(1, 2); i < n; i++) {
			Item item = Generator.random();
			if (item != null) heap = drop(item, cell);
		}
		// Gold is the fallback so the chest always has a heap to mark.
		if (heap == null) heap = drop(new Gold().random(), cell);
		heap.type = Heap.Type.CHEST;
		relicChest = cell;
		relicOffer = RelicOffer.roll("attic", 2, Dungeon.hero);
	}

	//picks a free cell among the ones farthest from the hatch
	private int pickChestCell() {
		// The hatch is found by scanning for code 8; without one every candidate has distance 0.
		int hatchCell = -1;
		for (int i = 0; i < length(); i++) {
			if (map[i] == 8) { hatchCell = i; break; }
		}

		ArrayList<Integer> best = new ArrayList<>();
		int bestDist = -1;

		for (int i = 0; i < length(); i++) {
			// Candidates are free floor cells clear of doors with no heap yet.
			if (map[i] == 1 && !nearDoor(i) && heaps.get(i) == null) {
				int dist = hatchCell == -1 ? 0 : distance( i, hatchCell);

				// A new maximum clears the list, and cells within 2 of the current best are kept.
				if (dist > bestDist) {
					bestDist = dist;
					best.clear();
				}

				if (dist >= bestDist - 2) {
					best.add(i);
				}
			}
		}

		ArrayList<Integer> finalBest = new ArrayList<>();

		for (int i : best) {
			// The second pass keeps only cells within 2 of the final best; a best of 7 keeps cells
			// at distances 5, 6 and 7.
			if (hatchCell != -1 && distance(i, hatchCell) < bestDist - 2) continue;
			finalBest.add(i);
		}

		return finalBest.isEmpty() ? -1 : Random.element(finalBest);
	}

	public boolean isRummaged(int cell) {
		return rummaged.contains(cell);
	}

	/** Restores the relic chest and rolls a new offer; returns its cell, or -1 if there is none */
	public int resetRelicChest(Hero hero) {
		// Picks a cell if none exists; when the heap there is gone, gold is dropped so a chest can
		// be rebuilt.
		if (relicChest == -1) relicChest = pickChestCell();
		if (relicChest == -1) return -1;
		Heap heap = heaps.get(relicChest);
		if (heap == null) heap = drop(new Gold().random(), relicChest);
		heap.type = Heap.Type.CHEST;
		// The sprite is refreshed so the cell shows as a chest again.
		if (heap.sprite != null) heap.sprite.view(heap);
		relicOffer = RelicOffer.roll("attic", 2, hero);
		// Any half-finished confirmation is dropped so it cannot open the new chest.
		pendingCell = -1;
		return relicChest;
	}

	public LevelTransition hatchTransition() {
		for (LevelTransition transition : transitions) {
			if (transition.type == LevelTransition.Type.SUB_EXIT) return transition;
		}
		return null;
	}

	public int parentBranch() {
		int branch = Dungeon.chapterOneBranch();
		// A -1 branch falls back to 0 before resolving.
		if (branch == -1) branch = 0;
		return Dungeon.resolveBranch(Dungeon.depth, branch);
	}

	//cell waiting for a second interaction to confirm
	private int pendingCell = -1;

	@Override
	public boolean onTileInteract(Hero hero, int tileCell) {
		// Only the current level reacts to tile interactions.
		if (this != Dungeon.level) return false;
		if (tileCell < 0 || tileCell >= length()) return false;
		// The chest counts only while an untaken offer exists.
		boolean chest = tileCell == relicChest && relicOffer != null && !relicOffer.taken;
		boolean crate = map[tileCell] == 25;
		if (!chest && !crate) return false;

		// The action fires only when the same cell is chosen twice and the hero is adjacent;
		// otherwise the cell is remembered and an InteractTile action is queued, and true is
		// returned to consume the input.
		if (distance(tileCell, hero.pos) <= 1 && pendingCell == tileCell) {
			pendingCell = -1;
			if (chest) openRelicChest(hero);
			else rummage(hero, tileCell);
			return true;
		}
		pendingCell = tileCell;
		hero.curAction = new HeroAction.InteractTile(tileCell);
		return true;
	}

	@Override
	public String tilesTex() { return "environment/tiles_attic.png"; }

	@Override
	public String waterTex() { return "environment/water4.png"; }

	@Override
	public void playLevelMusic() {
		Music.INSTANCE.play("music/attic_1.ogg", true);
	}

	/** Makes every searched crate searchable again */
	public void resetCrates() {
		// The list is copied before clearing so each formerly searched cell can be redrawn as
		// unsearched.
		ArrayList<Integer> done = new ArrayList<>(rummaged);
		rummaged.clear();
		for (int cell : done) GameScene.updateMap(cell);
	}

	public ArrayList<Integer> unrummagedCrates() {
		ArrayList<Integer> open = new ArrayList<>();
		for (int i = 0; i < length(); i++) {
			// Only code 25 counts, so crates placed as 26 are never listed.
			if (map[i] == 25 && !rummaged.contains(i)) open.add(i);
		}
		return open;
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("relic_chest", relicChest);
		if (relicOffer != null) bundle.put("relic_offer", relicOffer);
		// Searched cells are stored as an int array; the offer key is written only when an offer
		// exists.
		int[] done = new int[rummaged.size()];
		for (int i = 0; i < done.length; i++) done[i] = rummaged.get(i);
		bundle.put("rummaged", done);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Weather is forced back to the indoor region whenever the restored weather belongs to
		// another region.
		if (weather().region != BiomeWeatherTable.Region.INDOOR) {
			setWeather(FloorWeather.generate(BiomeWeatherTable.Region.INDOOR, FloorWeather.clockNow()));
		}
		// Missing keys fall back to -1, null and an empty list.
		relicChest = bundle.contains("relic_chest") ? bundle.getInt("relic_chest") : -1;
		relicOffer = bundle.contains("relic_offer") ? (RelicOffer) bundle.get("relic_offer") : null;
		rummaged.clear();
		if (bundle.contains("rummaged")) {
			for (int cell : bundle.getIntArray("rummaged")) rummaged.add(cell);
		}
	}

	// =====================================================================
	// WorldAndDropHook
	// =====================================================================

	@Override
	public final int hookPriority() { return WorldAndDropHook.super.hookPriority(); }

	/**
	 * Every hook here is final and defers to the interface's default behaviour, so subclasses
	 * cannot change how the attic responds to these events.
	 */
	@Override
	public final boolean canNaturalRegen(Hero hero) {
		return WorldAndDropHook.super.canNaturalRegen(hero);
	}

	@Override
	public final boolean onBuffAdd(Char target, Buff buff) {
		return WorldAndDropHook.super.onBuffAdd(target, buff);
	}

	@Override
	public final boolean onBuffAffect(Char target, Buff buff) {
		return WorldAndDropHook.super.onBuffAffect(target, buff);
	}

	@Override
	public final float modifyBuffDuration(Hero hero, Class buffClass, float duration) {
		return WorldAndDropHook.super.modifyBuffDuration(hero, buffClass, duration);
	}

	@Override
	public final int modifyHealing(Char target, int amount) {
		return WorldAndDropHook.super.modifyHealing(target, amount);
	}

	@Override
	public final boolean onCloverCheck(Hero hero) {
		return WorldAndDropHook.super.onCloverCheck(hero);
	}

	@Override
	public final void onDewCollected(Hero hero) {
		WorldAndDropHook.super.onDewCollected(hero);
	}

	@Override
	public final void onHeroAct(Hero hero) {
		WorldAndDropHook.super.onHeroAct(hero);
	}

	@Override
	public final void onItemThrowLanded(Hero hero, Item item, int cell, boolean intentionalThrow) {
		WorldAndDropHook.super.onItemThrowLanded(hero, item, cell, intentionalThrow);
	}

	@Override
	public final void onSpriteResetColor(Char ch, CharSprite sprite) {
		WorldAndDropHook.super.onSpriteResetColor(ch, sprite);
	}

}
