/*
 * Builds and maintains a fixed-size library level whose rooms are painted from the piece positions
 * reported by ClockTowerLibraryQuest, and repaints the level when the quest's revision counter
 * changes. build paints the whole map, records each piece's column and row together with the
 * revision, and sets up the entrance. syncWithPuzzleIfNeeded later compares the stored revision,
 * moves heaps, mobs and traps along with the pieces that moved, repaints, and records the new
 * layout. Room contents are placed only once, and the rune-merge and par-move bonus scraps are
 * added whenever their quest conditions hold. Items flagged as page illusions are stripped from
 * the hero outside item rooms, on level change and on chasm pull-back, and vanish when dropped
 * outside an item room.
 */
package com.obletra.shatteredpixeldungeon.levels.subfloor;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ChandelierSpider;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.DialBallista;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.HourglassGolem;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ShieldGuard;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.SpiritDoll;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.bombs.Bomb;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.items.quest.GenericPaperScrap;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.ScrollPrinterTile;
import com.obletra.shatteredpixeldungeon.levels.traps.FlashingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.FrostTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GrippingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.StormTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Music;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;
import com.watabou.utils.SparseArray;

import com.badlogic.gdx.Gdx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Page Library: a fixed 49x75 level whose 5x6 grid of 9-cell chunks is painted
 * from the pieces of {@link ClockTowerLibraryQuest}.
 */
public class PageLibraryLevel extends Level {

	/**
	 * The map is 49 cells wide; every cell index in this file is y * WIDTH + x, so the x and y of
	 * a cell are cell % WIDTH and cell / WIDTH.
	 */
	private static final int WIDTH = 49;
	private static final int HEIGHT = 75;
	/**
	 * Each chunk is 9x9 cells, so a piece of w by h chunks covers w*9 by h*9 cells. Five columns
	 * span x 2..46, which leaves the two-cell PADDING wall and chasm margin on each side.
	 */
	private static final int CHUNK_PX = 9;
	private static final int PADDING = 2;
	/**
	 * Chunk rows start at y 13 and six rows end at 13 + 6*9 = 67, which is GRID_BOTTOM. The reward
	 * chamber sits above this band and the entrance room below it.
	 */
	private static final int GRID_TOP = 13;
	private static final int GRID_BOTTOM = 67;

	/**
	 * Quest revision the current map was painted for. The value -1 never equals a real revision,
	 * so the first sync after loading without a stored value repaints the map.
	 */
	private int syncedRevision = -1;
	/**
	 * Used as the branch of the transition back out when depth is not 1003; build replaces this
	 * default of 2 through resolveDefaultParentBranch.
	 */
	private int parentBranch = 2;
	/**
	 * Set by populateRoomContentsOnce so that loot, mobs and traps are never placed twice,
	 * including across save and load.
	 */
	private boolean contentsPopulated = false;
	private boolean runeBonusSpawned = false;
	private boolean parBonusSpawned = false;
	/**
	 * Column and row of every piece at the last paint, keyed by piece type. relocateCellWithPieces
	 * reads it as the old layout, so it must only be replaced after the migration in
	 * syncWithPuzzleIfNeeded.
	 */
	private final Map<ClockTowerLibraryQuest.PieceType, int[]> syncedLayout = new HashMap<>();

	public PageLibraryLevel() {
		color1 = 0xCFC8B4;
		color2 = 0xF5F1E4;
		viewDistance = 8;
	}

	private void burstPaperParticlesAt(int cell, int amount) {
		// Particles are skipped unless Gdx.audio is set, this level is the current one and the
		// cell lies on the map, so calls made while the level is built or restored draw nothing.
		if (Gdx.audio == null || Dungeon.level != this || cell < 0 || cell >= length()) return;
		CellEmitter.get(cell).burst(Speck.factory(2), amount);
	}

	/**
	 * Cuts passages through the piece's border on each outer side whose chunk has the matching
	 * openings bit. The outermost ring of the piece keeps the chasm from the full repaint, so a
	 * passage only becomes walkable when the neighbouring piece carves its own matching ring
	 * cells. Example: a 1x1 piece at col 0, row 0 (x 2, y 13) with the up bit fills (5..7, 13)
	 * and, as an item room, sets a door at (6, 14) and floor at (6, 15).
	 */
	private void carvePieceBoundaryOpenings(ClockTowerLibraryQuest.PieceState piece, int x, int y,
	                                        int pw, int ph, boolean itemRoom) {
		// openings bits: 1 = up, 2 = right, 4 = down, 8 = left
		for (int cy = 0; cy < piece.type.h; cy++) {
			for (int cx = 0; cx < piece.type.w; cx++) {
				// Only chunks on the piece's outer edge are tested for each side, so opening bits
				// on edges shared by two chunks of the same piece have no effect.
				int openings = piece.type.openingsAt(cx, cy);
				int ox = x + cx * CHUNK_PX;
				int oy = y + cy * CHUNK_PX;
				int mx = ox + CHUNK_PX / 2;
				int my = oy + CHUNK_PX / 2;
				// The gap on the outer ring is three cells wide at ox+3..ox+5, which lines up with
				// the three-wide corridors from the reward chamber and the entrance room.
				if (cy == 0 && (openings & 1) != 0) {
					fillRect(ox + 3, y, 3, 1, Terrain.EMPTY_SP);
					// Item, elite and study rooms get a single door in their wall ring; other
					// rooms open a 3x2 hole through their bookshelf ring.
					if (itemRoom) {
						setTile(mx, y + 1, Terrain.DOOR);
						setTile(mx, y + 2, Terrain.EMPTY_SP);
					} else {
						fillRect(ox + 3, y + 1, 3, 2, Terrain.EMPTY_SP);
					}
				}
				if (cy == piece.type.h - 1 && (openings & 4) != 0) {
					fillRect(ox + 3, y + ph - 1, 3, 1, Terrain.EMPTY_SP);
					if (itemRoom) {
						setTile(mx, y + ph - 2, Terrain.DOOR);
						setTile(mx, y + ph - 3, Terrain.EMPTY_SP);
					} else {
						fillRect(ox + 3, y + ph - 3, 3, 2, Terrain.EMPTY_SP);
					}
				}
				if (cx == 0 && (openings & 8) != 0) {
					fillRect(x, oy + 3, 1, 3, Terrain.EMPTY_SP);
					if (itemRoom) {
						setTile(x + 1, my, Terrain.DOOR);
						setTile(x + 2, my, Terrain.EMPTY_SP);
					} else {
						fillRect(x + 1, oy + 3, 2, 3, Terrain.EMPTY_SP);
					}
				}
				if (cx == piece.type.w - 1 && (openings & 2) != 0) {
					fillRect(x + pw - 1, oy + 3, 1, 3, Terrain.EMPTY_SP);
					if (itemRoom) {
						setTile(x + pw - 2, my, Terrain.DOOR);
						setTile(x + pw - 3, my, Terrain.EMPTY_SP);
					} else {
						fillRect(x + pw - 3, oy + 3, 2, 3, Terrain.EMPTY_SP);
					}
				}
			}
		}
	}

	/**
	 * Center of a chunk cell on the fixed 49×75 library grid.
	 */
	public static int chunkCenterCell(int chunkCol, int chunkRow) {
		// Example: chunk (0, 0) gives x = 2 + 4 = 6 and y = 13 + 4 = 17, which is cell 17 * 49 + 6
		// = 839.
		int cx = chunkOriginX(chunkCol) + CHUNK_PX / 2;
		int cy = chunkOriginY(chunkRow) + CHUNK_PX / 2;
		return cy * WIDTH + cx;
	}

	public static int chunkOriginX(int chunkCol) {
		return PADDING + chunkCol * CHUNK_PX;
	}

	public static int chunkOriginY(int chunkRow) {
		return GRID_TOP + chunkRow * CHUNK_PX;
	}

	/**
	 * Walks nested bags depth-first and adds every page illusion to out; the bags themselves are
	 * never added.
	 */
	private void collectIllusionsFromBag(Bag bag, ArrayList<Item> out) {
		if (bag == null || bag.items == null) return;
		for (Item item : bag.items) {
			if (item instanceof Bag) {
				collectIllusionsFromBag((Bag) item, out);
			} else if (isPageIllusionItem(item)) {
				out.add(item);
			}
		}
	}

	/**
	 * Cells reachable on foot from {@link #entrance} (4-way, no pits). Used to decide where
	 * the hero may be pulled back to from a chasm.
	 */
	private HashSet<Integer> computeEntranceConnectedSet() {
		HashSet<Integer> visited = new HashSet<>();
		// With an entrance that is not on the map the set comes back empty, so
		// isWalkableFromEntrance is false for every cell.
		if (entrance < 0 || entrance >= length()) return visited;
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		visited.add(entrance);
		queue.add(entrance);
		// Four-way steps on the flat array; the walled left and right margins keep a step of +1 or
		// -1 from carrying the search to the other edge.
		int[] dirs = { +1, -1, +WIDTH, -WIDTH };
		while (!queue.isEmpty()) {
			int cell = queue.poll();
			for (int dir : dirs) {
				int next = cell + dir;
				if (next < 0 || next >= length() || visited.contains(next)) continue;
				// Chasm cells are pits, so the search stays on the floor that links the entrance
				// room to the pieces it is joined to.
				if (!passable[next] || pit[next]) continue;
				visited.add(next);
				queue.add(next);
			}
		}
		return visited;
	}

	/**
	 * Adds floor strips, furniture and pedestals on top of the plain interior that paintRoomPiece
	 * has already filled. Coordinates are offsets from the piece origin, so the same pattern
	 * follows the piece wherever the quest puts it; piece types without a case keep the plain
	 * floor.
	 */
	private void decorateRoomInterior(ClockTowerLibraryQuest.PieceState piece, int x, int y, int pw, int ph, boolean mergeGap) {
		int mx = x + pw / 2;
		int my = y + ph / 2;
		switch (piece.type) {
			case GRAND_READING_HALL:
				fillRect(x + 2, my - 1, pw - 4, 3, Terrain.EMPTY_SP);
				fillRect(mx - 1, y + 2, 3, ph - 4, Terrain.EMPTY_SP);
				setTile(x + 4, y + 4, Terrain.BOOKSHELF);
				setTile(x + 5, y + 4, Terrain.REGION_DECO);
				setTile(x + pw - 5, y + 4, Terrain.BOOKSHELF);
				setTile(x + pw - 6, y + 4, Terrain.REGION_DECO_ALT);
				setTile(x + 4, y + ph - 5, Terrain.STATUE_SP);
				setTile(x + pw - 5, y + ph - 5, Terrain.STATUE_SP);
				setTile(mx, my, Terrain.PEDESTAL);
				break;
			case GALLERY_1X2:
				fillRect(mx - 1, y + 2, 3, ph - 4, Terrain.EMPTY_SP);
				setTile(x + 2, y + 4, Terrain.REGION_DECO);
				setTile(x + pw - 3, y + 6, Terrain.HIGH_GRASS);
				setTile(x + 2, y + ph - 5, Terrain.STATUE);
				setTile(x + pw - 3, y + ph - 4, Terrain.REGION_DECO_ALT);
				break;
			case ENTRY_FOYER:
				fillRect(mx - 1, y + 2, 3, ph - 4, Terrain.EMPTY_SP);
				fillRect(x + 2, my - 1, pw - 4, 3, Terrain.EMPTY_SP);
				setTile(x + 2, y + 2, Terrain.EMPTY_DECO);
				setTile(x + pw - 3, y + 2, Terrain.REGION_DECO);
				break;
			case DEN_ROOM:
			case PATROL_ROOM:
				setTile(mx, my, Terrain.EMPTY_SP);
				setTile(x + 2, y + 2, Terrain.STATUE);
				setTile(x + pw - 3, y + ph - 3, Terrain.BOOKSHELF);
				setTile(x + 2, y + ph - 3, Terrain.HIGH_GRASS);
				setTile(x + pw - 3, y + 2, Terrain.FURROWED_GRASS);
				break;
			case BARRACKS_2X1:
				fillRect(x + 3, my - 1, pw - 6, 3, Terrain.EMPTY_SP);
				setTile(x + 5, y + 2, Terrain.STATUE);
				setTile(x + pw - 6, y + ph - 3, Terrain.STATUE);
				setTile(x + 3, y + 2, Terrain.REGION_DECO_ALT);
				setTile(x + 4, my, Terrain.PEDESTAL);
				break;
			case ELITE_SANCTUM:
				setTile(x + 2, y + 2, Terrain.STATUE_SP);
				setTile(x + pw - 3, y + 2, Terrain.STATUE_SP);
				setTile(x + 2, y + ph - 3, Terrain.STATUE_SP);
				setTile(x + pw - 3, y + ph - 3, Terrain.STATUE_SP);
				setTile(mx, my, Terrain.PEDESTAL);
				break;
			case SUPPLY_VAULT_2X1:
				setTile(x + 2, y + 2, Terrain.BOOKSHELF);
				setTile(x + pw - 3, y + 2, Terrain.BOOKSHELF);
				fillRect(x + 3, my, pw - 6, 1, Terrain.EMPTY_SP);
				setTile(x + 4, my - 1, Terrain.PEDESTAL);
				setTile(mx, my + 1, Terrain.PEDESTAL);
				setTile(x + pw - 5, my - 1, Terrain.PEDESTAL);
				break;
			case ITEM_CLOISTER:
			case POTION_PANTRY:
				setTile(x + 2, y + 2, Terrain.BOOKSHELF);
				setTile(x + pw - 3, y + ph - 3, Terrain.REGION_DECO_ALT);
				setTile(mx - 1, my, Terrain.PEDESTAL);
				setTile(mx + 1, my, Terrain.PEDESTAL);
				break;
			case TREASURE_CHEST_ROOM:
				fillRect(mx - 1, y + 2, 3, ph - 4, Terrain.EMPTY_SP);
				setTile(x + 2, y + 2, Terrain.BOOKSHELF);
				setTile(x + pw - 3, y + 2, Terrain.BOOKSHELF);
				setTile(x + 2, y + ph - 3, Terrain.STATUE_SP);
				setTile(x + pw - 3, y + ph - 3, Terrain.STATUE_SP);
				setTile(mx, my + 1, Terrain.PEDESTAL);
				break;
			case SCROLL_SCRIPTORIUM:
				setTile(x + 2, y + 2, Terrain.BOOKSHELF);
				setTile(x + pw - 3, y + 2, Terrain.BOOKSHELF);
				setTile(x + 2, y + 3, Terrain.REGION_DECO);
				setTile(x + pw - 3, y + 3, Terrain.REGION_DECO_ALT);
				setTile(mx, my - 1, Terrain.PEDESTAL);
				break;
			case RUNE_LEFT:
			case RUNE_RIGHT:
				setTile(x + 2, y + ph - 3, Terrain.BOOKSHELF);
				setTile(x + pw - 3, y + ph - 3, Terrain.BOOKSHELF);
				// When the two rune chambers are merged, the high grass in the upper corner is
				// left out and only the bookshelves and pedestal are placed.
				if (!mergeGap)
					setTile(piece.type == ClockTowerLibraryQuest.PieceType.RUNE_LEFT
							? x + 2 : x + pw - 3, y + 2, Terrain.HIGH_GRASS);
				setTile(mx, my, Terrain.PEDESTAL);
				break;
			case TRAP_SHORTCUT:
			case HAZARD_CROSSING:
				fillRect(mx - 1, y + 2, 3, ph - 4, Terrain.EMPTY_SP);
				if (piece.type == ClockTowerLibraryQuest.PieceType.HAZARD_CROSSING) {
					fillRect(x + 2, my - 1, pw - 4, 3, Terrain.EMPTY_SP);
				}
				setTile(x + 2, y + 2, Terrain.EMPTY_DECO);
				setTile(x + pw - 3, y + ph - 3, Terrain.EMPTY_DECO);
				break;
			default:
				break;
		}
	}

	private void ensureParMoveBonusSpawned() {
		// Runs at most once per level: the flag is set and the quest is told the bonus is claimed
		// before the scraps are placed, so later calls return at the first check.
		if (parBonusSpawned || !ClockTowerLibraryQuest.isParBonusQualified()) return;
		parBonusSpawned = true;
		ClockTowerLibraryQuest.markParBonusClaimed();
		int cell = rewardPedestalCell();
		// The scraps go on the cells left and right of the reward pedestal at cell 220, that is
		// (23, 4) and (25, 4) inside the reward chamber.
		placeHeapDirect(new GenericPaperScrap(), cell - 1, Heap.Type.HEAP);
		placeHeapDirect(new GenericPaperScrap(), cell + 1, Heap.Type.HEAP);
	}

	private void ensureRuneMergeBonusSpawned() {
		// Both rune pieces must be present in the quest; if either is missing, the flag stays
		// false and a later call can still place the bonus.
		if (runeBonusSpawned || !ClockTowerLibraryQuest.isRuneChamberMerged()) return;
		ClockTowerLibraryQuest.PieceState left = ClockTowerLibraryQuest.piece(ClockTowerLibraryQuest.PieceType.RUNE_LEFT);
		ClockTowerLibraryQuest.PieceState right = ClockTowerLibraryQuest.piece(ClockTowerLibraryQuest.PieceType.RUNE_RIGHT);
		if (left == null || right == null) return;
		runeBonusSpawned = true;
		// One scrap goes to the centre cell of the top-left chunk of each rune piece.
		int leftCell = chunkCenterCell(left.col, left.row);
		placeHeapDirect(new GenericPaperScrap(), leftCell, Heap.Type.HEAP);
		int rightCell = chunkCenterCell(right.col, right.row);
		placeHeapDirect(new GenericPaperScrap(), rightCell, Heap.Type.HEAP);
	}

	/**
	 * Keeps a single ScrollPrinterTile on the reward pedestal. An existing one is moved instead of
	 * a second one being added, so repeated syncs never stack printers.
	 */
	private void ensureScrollPrinterPlaced() {
		if (customTiles == null) customTiles = new HashSet<>();
		int pos = rewardPedestalCell();
		ScrollPrinterTile existing = null;
		for (CustomTilemap tile : customTiles) {
			if (tile instanceof ScrollPrinterTile) {
				existing = (ScrollPrinterTile) tile;
				break;
			}
		}
		if (existing == null) {
			customTiles.add(new ScrollPrinterTile(pos, WIDTH));
		} else {
			existing.cell = pos;
			// Example: the pedestal cell 220 gives pos(220 % 49, 220 / 49) = pos(24, 4).
			existing.pos(pos % WIDTH, pos / WIDTH);
		}
	}

	/**
	 * Cells outside the 49x75 map are skipped one at a time, so a rectangle that runs off an edge
	 * is clipped instead of wrapping into the next row.
	 */
	private void fillRect(int x, int y, int w, int h, int terrain) {
		for (int yy = y; yy < y + h; yy++) {
			if (yy < 0 || yy >= HEIGHT) continue;
			for (int xx = x; xx < x + w; xx++) {
				if (xx < 0 || xx >= WIDTH) continue;
				map[yy * WIDTH + xx] = terrain;
			}
		}
	}

	/**
	 * Checks the eight neighbours in PathFinder.NEIGHBOURS8 order and takes the first usable one;
	 * the base cell itself is never returned.
	 */
	private int findNearbySafeCell(int base) {
		for (int ofs : PathFinder.NEIGHBOURS8) {
			int cell = base + ofs;
			if (cell >= 0 && cell < length()
					&& passable[cell] && !pit[cell] && !solid[cell] && !isSolidPropCell(cell)) {
				return cell;
			}
		}
		// Fallback is the cell one row above the entrance, (24, 71), which lies on the entrance
		// room floor.
		return entrance - WIDTH;
	}

	/**
	 * Scans squares of radius 1, 2 and 3 around base row by row and returns the first floor cell
	 * not in occupied. Example: for base (10, 20) the first candidate is (9, 19). Inner cells are
	 * checked again at each larger radius.
	 */
	private int findNearbySafeMobCell(int base, HashSet<Integer> occupied) {
		for (int radius = 1; radius <= 3; radius++) {
			int bx = base % WIDTH;
			int by = base / WIDTH;
			for (int dy = -radius; dy <= radius; dy++) {
				for (int dx = -radius; dx <= radius; dx++) {
					int x = bx + dx;
					int y = by + dy;
					// The outermost row and column of the map are never chosen, which also keeps
					// the x and y offsets from wrapping around a row.
					if (x <= 0 || x >= WIDTH - 1 || y <= 0 || y >= HEIGHT - 1) continue;
					int cell = x + y * WIDTH;
					if (!passable[cell] || pit[cell] || solid[cell] || isSolidPropCell(cell)) continue;
					if (occupied.contains(cell)) continue;
					return cell;
				}
			}
		}
		return entrance - WIDTH;
	}

	/**
	 * Scrolls and paper scraps never count as illusions even if flagged, which matches
	 * placeItemRoomLoot never flagging them.
	 */
	public static boolean isPageIllusionItem(Item item) {
		return item != null && item.pageIllusion
				&& !(item instanceof Scroll)
				&& !(item instanceof GenericPaperScrap);
	}

	private boolean isWalkableFromEntrance(int cell) {
		// Runs the full flood fill on every call, which costs a pass over up to 49 * 75 = 3675
		// cells.
		return computeEntranceConnectedSet().contains(cell);
	}

	/**
	 * Picks the reachable free floor cell closest to origin by squared straight-line distance;
	 * ties go to whichever cell the HashSet yields first. Cells holding a character are skipped so
	 * the hero is never put on top of one.
	 */
	private int nearestEntranceConnectedCell(int origin) {
		HashSet<Integer> reachable = computeEntranceConnectedSet();
		int bx = origin % WIDTH;
		int by = origin / WIDTH;
		int best = -1;
		int bestDist = Integer.MAX_VALUE;
		for (int cell : reachable) {
			if (!passable[cell] || pit[cell] || solid[cell]) continue;
			if (Actor.findChar(cell) != null) continue;
			int dx = cell % WIDTH - bx;
			int dy = cell / WIDTH - by;
			int d = dx * dx + dy * dy;
			if (d < bestDist) {
				bestDist = d;
				best = cell;
			}
		}
		return best == -1 ? entrance - WIDTH : best;
	}

	private static String[] nodeOrEmpty(Bundle bundle, String key) {
		return bundle.getStringArray(key);
	}

	/** Full-board rebuild: chasm inside the outer walls, reward chamber, entrance room, then every piece. */
	private void paintFullMapFromPieces(List<ClockTowerLibraryQuest.PieceState> pieces, boolean mergeGap) {
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int idx = y * WIDTH + x;
				if (x >= PADDING && x < WIDTH - PADDING && y != 0 && y != HEIGHT - 1) {
					map[idx] = Terrain.CHASM;
				} else {
					// The top and bottom walls get a decorated wall at x = 6, 12, 18, 24, 30, 36
					// and 42.
					map[idx] = (y == 0 || y == HEIGHT - 1) && x % 6 == 0
							&& x > 3 && x < 45
							? Terrain.WALL_DECO : Terrain.WALL;
				}
			}
		}

		paintNorthRewardChamber();

		// Entrance room below the grid, centred on column 2
		int southX = chunkOriginX(2);
		// With southX = 20 the room block spans x 14..34 and y 69..74, and its floor spans x
		// 16..32 and y 70..73.
		fillRect(southX - 6, 69, 21, 6, Terrain.WALL);
		setTile(southX - 1, 69, Terrain.WALL_DECO);
		setTile(southX + 9, 69, Terrain.WALL_DECO);
		fillRect(southX - 5, 70, 1, 4, Terrain.BOOKSHELF);
		fillRect(southX + 13, 70, 1, 4, Terrain.BOOKSHELF);
		fillRect(southX - 4, 70, 17, 4, Terrain.EMPTY);
		fillRect(southX + 2, 70, 5, 4, Terrain.EMPTY_SP);
		setTile(southX - 3, 70, Terrain.REGION_DECO);
		setTile(southX + 11, 70, Terrain.REGION_DECO_ALT);
		setTile(southX - 2, 72, Terrain.FURROWED_GRASS);
		setTile(southX + 10, 72, Terrain.EMPTY_DECO);
		// Three-wide corridor at x 23..25, y 67..69 that joins the bottom of chunk row 5 to the
		// entrance room, lined up with the gap carved for a down opening in chunk column 2.
		fillRect(southX + 3, 67, 3, 3, Terrain.EMPTY_SP);

		for (ClockTowerLibraryQuest.PieceState piece : pieces) {
			paintRoomPiece(piece, mergeGap);
		}
		// The rune seam is only opened when the quest reports the rune chambers merged, which is
		// the same flag that gives their floors the special tile.
		if (mergeGap) {
			ClockTowerLibraryQuest.PieceState left = null;
			for (ClockTowerLibraryQuest.PieceState p : pieces) {
				if (p.type == ClockTowerLibraryQuest.PieceType.RUNE_LEFT) {
					left = p;
					break;
				}
			}
			if (left != null) {
				// Open the seam between the two rune chambers
				fillRect(chunkOriginX(left.col + 1) - 2, chunkOriginY(left.row) + 3, 4, 3, Terrain.EMPTY_SP);
			}
		}
	}

	/**
	 * Reward chamber above the chunk grid, centred on column 2. Its only door is on the south
	 * wall and leads down to the grid.
	 */
	private void paintNorthRewardChamber() {
		// With px = 20 the chamber occupies x 17..31 and y 1..9; mid = 24 is the column of the
		// pedestal at cell 220 and the door at cell 465 that rewardPedestalCell and
		// rewardChamberDoorCell compute.
		int px = chunkOriginX(2);
		int mid = px + 4;
		fillRect(17, 1, 15, 9, Terrain.WALL);
		setTile(px, 1, Terrain.WALL_DECO);
		setTile(mid, 1, Terrain.WALL_DECO);
		setTile(px + 8, 1, Terrain.WALL_DECO);
		setTile(px + 1, 9, Terrain.WALL_DECO);
		setTile(px + 7, 9, Terrain.WALL_DECO);
		fillRect(18, 2, 13, 7, Terrain.EMPTY);
		fillRect(18, 2, 1, 6, Terrain.BOOKSHELF);
		fillRect(30, 2, 1, 6, Terrain.BOOKSHELF);
		fillRect(px + 3, 2, 3, 7, Terrain.EMPTY_SP);
		fillRect(px + 2, 3, 5, 3, Terrain.EMPTY_SP);
		setTile(px + 1, 4, Terrain.EMPTY_DECO);
		setTile(px + 7, 4, Terrain.EMPTY_DECO);
		setTile(px, 7, Terrain.EMPTY_DECO);
		setTile(px + 8, 7, Terrain.EMPTY_DECO);
		setTile(mid, 4, Terrain.PEDESTAL);
		setTile(19, 2, Terrain.STATUE_SP);
		setTile(29, 2, Terrain.STATUE_SP);
		setTile(19, 5, Terrain.REGION_DECO);
		setTile(29, 5, Terrain.REGION_DECO_ALT);
		setTile(19, 8, Terrain.FURROWED_GRASS);
		setTile(29, 8, Terrain.FURROWED_GRASS);
		// South door and the short corridor down to the grid
		setTile(mid, 9, Terrain.DOOR);
		fillRect(px + 2, 10, 5, 1, Terrain.EMPTY_SP);
		setTile(px + 2, 10, Terrain.STATUE);
		setTile(px + 6, 10, Terrain.STATUE);
		// The corridor runs down y 10..12 at x 23..25 to meet the top gap of chunk (2, 0) at y 13.
		fillRect(px + 3, 10, 3, 3, Terrain.EMPTY_SP);
	}

	/**
	 * Draws one piece: a border ring that is left unpainted, a wall or bookshelf ring, the
	 * interior floor, the decorations, and finally the openings. Openings must come last because
	 * they cut through the ring and can overwrite decorations near the edges.
	 */
	private void paintRoomPiece(ClockTowerLibraryQuest.PieceState piece, boolean mergeGap) {
		int x = chunkOriginX(piece.col);
		int y = chunkOriginY(piece.row);
		int pw = piece.type.w * CHUNK_PX;
		int ph = piece.type.h * CHUNK_PX;
		if (piece.type == ClockTowerLibraryQuest.PieceType.BOOK_WALL_A) {
			// Solid bookshelf block with a wall core, no floor
			fillRect(x + 1, y + 1, pw - 2, ph - 2, Terrain.BOOKSHELF);
			fillRect(x + 2, y + 2, pw - 4, ph - 4, Terrain.WALL);
			setTile(x + 3, y + 1, Terrain.WALL_DECO);
			setTile(x + 5, y + 1, Terrain.WALL_DECO);
			setTile(x + 1, y + 1, Terrain.BARRICADE);
			setTile(x + pw - 2, y + 1, Terrain.REGION_DECO_ALT);
			return;
		}
		boolean itemRoom = piece.type.category == ClockTowerLibraryQuest.RoomCategory.ITEM
				|| piece.type.category == ClockTowerLibraryQuest.RoomCategory.ELITE
				|| piece.type.category == ClockTowerLibraryQuest.RoomCategory.STUDY;
		fillRect(x + 1, y + 1, pw - 2, ph - 2, itemRoom ? Terrain.WALL : Terrain.BOOKSHELF);
		// The four inner corners are always plain wall, even when the ring is bookshelf.
		setTile(x + 1, y + 1, Terrain.WALL);
		setTile(x + pw - 2, y + 1, Terrain.WALL);
		setTile(x + 1, y + ph - 2, Terrain.WALL);
		setTile(x + pw - 2, y + ph - 2, Terrain.WALL);
		if (itemRoom) {
			for (int cx = 0; cx < piece.type.w; cx++) {
				int bx = x + cx * CHUNK_PX;
				setTile(bx + 2, y + 1, Terrain.WALL_DECO);
				setTile(bx + 6, y + 1, Terrain.WALL_DECO);
			}
		}
		// Elite sanctums, and rune chambers while merged, get the special floor; every other room
		// gets plain floor.
		fillRect(x + 2, y + 2, pw - 4, ph - 4,
				piece.type == ClockTowerLibraryQuest.PieceType.ELITE_SANCTUM
						|| ((piece.type == ClockTowerLibraryQuest.PieceType.RUNE_LEFT
						|| piece.type == ClockTowerLibraryQuest.PieceType.RUNE_RIGHT) && mergeGap)
						? Terrain.EMPTY_SP : Terrain.EMPTY);
		decorateRoomInterior(piece, x, y, pw, ph, mergeGap);
		carvePieceBoundaryOpenings(piece, x, y, pw, ph, itemRoom);
	}

	/**
	 * Drops an item straight into a heap at the cell, or next to it when the cell can't hold one.
	 */
	private void placeHeapDirect(Item item, int cell, Heap.Type type) {
		// Items are placed even into a cell that already has a heap of another type; that heap
		// keeps its own type.
		if (item == null || cell < 0 || cell >= length()) return;
		// Solid props and pits cannot hold a heap, so the item goes to the first usable neighbour
		// from findNearbySafeCell.
		if (!passable[cell] || pit[cell] || isSolidPropCell(cell)) {
			cell = findNearbySafeCell(cell);
		}
		Heap existing = heaps.get(cell);
		if (existing == null) {
			Heap heap = new Heap();
			heap.type = type;
			heap.pos = cell;
			heap.seen = false;
			heap.drop(item);
			heaps.put(cell, heap);
			// The heap is only added to the scene when Gdx.audio is set, the same check the file
			// uses before every sound, log and sprite call.
			if (Gdx.audio != null) {
				GameScene.add(heap);
			}
		} else {
			existing.drop(item);
		}
	}

	/**
	 * Flags loot as a page illusion and lifts curses on equipment, so it can be used inside the
	 * room but dissolves once carried out. Scrolls and scraps are placed without the flag.
	 */
	private void placeItemRoomLoot(Item item, int cell, Heap.Type type) {
		if (item == null) return;
		if (!(item instanceof Scroll) && !(item instanceof GenericPaperScrap)) {
			item.pageIllusion = true;
			if (item instanceof EquipableItem) ((EquipableItem) item).cursed = false;
		}
		placeHeapDirect(item, cell, type);
	}

	private void placeRevealedTrap(Trap trap, int cell) {
		// Cell 0 is rejected along with off-map cells, and so are chasm, wall, bookshelf and door
		// tiles, in which case the trap is never registered.
		if (trap == null || cell <= 0 || cell >= length()) return;
		int terrain = map[cell];
		if (terrain == Terrain.CHASM || terrain == Terrain.WALL || terrain == Terrain.BOOKSHELF || terrain == Terrain.DOOR) return;
		trap.set(cell);
		trap.visible = true;
		map[cell] = Terrain.TRAP;
		traps.put(cell, trap);
		// The trap is visible from the start, and marking its cell avoid keeps pathing from
		// routing through it.
		passable[cell] = true;
		avoid[cell] = true;
	}

	/**
	 * Gathers first and detaches afterwards so the bag's item list is not changed while it is
	 * being walked. Each item counts as its quantity, and at least one.
	 */
	private int purgeIllusionsFromBag(Bag bag) {
		if (bag == null) return 0;
		ArrayList<Item> illusions = new ArrayList<>();
		collectIllusionsFromBag(bag, illusions);
		int count = 0;
		for (Item u : illusions) {
			count += Math.max(1, u.quantity());
			u.detachAll(bag);
		}
		return count;
	}

	private Item randomVaultGearOrUtility() {
		// Four equally likely outcomes: a weapon, armour, a wand or a ring.
		switch (Random.Int(4)) {
			case 0:
				return Generator.randomWeapon(true);
			case 1:
				return Generator.randomArmor();
			case 2:
				return Generator.random(Generator.Category.WAND);
			default:
				return Generator.random(Generator.Category.RING);
		}
	}

	private void rebuildTransitions() {
		if (transitions == null) {
			transitions = new ArrayList<>();
		} else {
			transitions.clear();
		}
		// Entrance at x = 24, y = 72, cell 24 + 72 * 49 = 3552, in the middle of the entrance room
		// floor.
		entrance = chunkOriginX(2) + 4 + 72 * WIDTH;
		map[entrance] = Terrain.ENTRANCE;
		// At depth 1003 the entrance is a regular one leading to depth 1001; at any other depth it
		// is a branch entrance to the same depth on parentBranch.
		if (Dungeon.depth == 1003) {
			transitions.add(new LevelTransition(this, entrance, LevelTransition.Type.REGULAR_ENTRANCE, 1001, 0, LevelTransition.Type.REGULAR_EXIT));
		} else {
			transitions.add(new LevelTransition(this, entrance, LevelTransition.Type.BRANCH_ENTRANCE, Dungeon.depth, parentBranch, LevelTransition.Type.BRANCH_EXIT));
		}
	}

	private void recordSyncedLayout(List<ClockTowerLibraryQuest.PieceState> pieces, int revision) {
		syncedLayout.clear();
		for (ClockTowerLibraryQuest.PieceState piece : pieces) {
			syncedLayout.put(piece.type, new int[]{piece.col, piece.row});
		}
		syncedRevision = revision;
	}

	private int relocateCellWithPieces(int cell, Map<ClockTowerLibraryQuest.PieceType, ClockTowerLibraryQuest.PieceState> byType) {
		int px = cell % WIDTH;
		int py = cell / WIDTH;
		// Cells outside the chunk band (margins, reward chamber, entrance room) keep their
		// position.
		if (px < PADDING || px >= WIDTH - PADDING || py < GRID_TOP || py >= GRID_BOTTOM) {
			return cell;
		}
		int col = (px - PADDING) / CHUNK_PX;
		int row = (py - GRID_TOP) / CHUNK_PX;
		for (Map.Entry<ClockTowerLibraryQuest.PieceType, int[]> entry : syncedLayout.entrySet()) {
			ClockTowerLibraryQuest.PieceType type = entry.getKey();
			int[] old = entry.getValue();
			// Finds the piece that covered this chunk in the old layout; if that piece type no
			// longer exists, the search continues with the other entries.
			if (col < old[0] || col >= old[0] + type.w || row < old[1] || row >= old[1] + type.h) continue;
			ClockTowerLibraryQuest.PieceState under = byType.get(type);
			if (under == null) continue;
			// The cell is shifted by the piece's movement in whole chunks. Example: a piece moved
			// from (1, 2) to (3, 0), and cell (14, 35) becomes x = 2 * 9 + 14 = 32 and y = -2 * 9
			// + 35 = 17, cell 865.
			int nx = (under.col - old[0]) * CHUNK_PX + px;
			int ny = (under.row - old[1]) * CHUNK_PX + py;
			return nx + ny * WIDTH;
		}
		// Grid cells that no old piece covered go to 3503, the floor cell above the entrance.
		return entrance - WIDTH;
	}

	private int resolveDefaultParentBranch() {
		// A result of -1 from chapterOneBranch means no branch is set, and the level then falls
		// back to branch 2.
		int chapterBranch = Dungeon.chapterOneBranch();
		if (chapterBranch != -1) return Dungeon.resolveBranch(Dungeon.depth, chapterBranch);
		return 2;
	}

	public static int rewardChamberDoorCell() {
		return chunkOriginX(2) + 4 + 9 * WIDTH;
	}

	public static int rewardPedestalCell() {
		return chunkOriginX(2) + 4 + 4 * WIDTH;
	}

	/**
	 * Runs after the repaint and flag rebuild, because it reads passable, pit and solid for the
	 * new layout. Heaps on cells that can no longer hold them are moved or merged, and mobs on
	 * blocked or shared cells are moved to free floor.
	 */
	private void sanitizeRelocatedHeapsAndMobs() {
		if (heaps != null && !heaps.isEmpty()) {
			ArrayList<Integer> badCells = new ArrayList<>();
			// Bad cells are collected first and moved afterwards, so heaps is not changed while
			// its keys are being read.
			for (int cell : heaps.keyArray()) {
				if (cell < 0 || cell >= length()
						|| !passable[cell] || pit[cell] || isSolidPropCell(cell)) {
					badCells.add(cell);
				}
			}
			for (Integer badCell : badCells) {
				int cell = badCell;
				Heap heap = heaps.get(cell);
				heaps.remove(cell);
				if (heap == null) continue;
				int safe = findNearbySafeCell(cell);
				Heap target = heaps.get(safe);
				if (target != null) {
					// Never silently delete items when collision happens.
					for (Item item : heap.items) {
						target.drop(item);
					}
				} else {
					heap.pos = safe;
					heaps.put(safe, heap);
				}
			}
		}

		if (mobs != null && !mobs.isEmpty()) {
			HashSet<Integer> occupied = new HashSet<>();
			// Earlier mobs in iteration order keep their cell, and a later mob on the same cell is
			// the one that moves.
			for (Mob mob : mobs) {
				if (mob.pos < 0 || mob.pos >= length() || !passable[mob.pos]
						|| pit[mob.pos] || solid[mob.pos]
						|| occupied.contains(mob.pos)) {
					// Move displaced mobs to a free nearby cell instead of deleting them.
					mob.pos = findNearbySafeMobCell(mob.pos, occupied);
				}
				occupied.add(mob.pos);
			}
		}
	}

	private void setTile(int x, int y, int terrain) {
		if (x < 0 || x >= WIDTH || y < 0 || y >= HEIGHT) return;
		map[y * WIDTH + x] = terrain;
	}

	/**
	 * Cells already held by other mobs count as taken, so two room mobs asked for the same cell
	 * end up side by side.
	 */
	private void spawnRoomMob(Mob mob, int cell) {
		if (mob == null || cell < 0 || cell >= length()) return;
		HashSet<Integer> occupied = new HashSet<>();
		for (Mob other : mobs) {
			occupied.add(other.pos);
		}
		if (!passable[cell] || pit[cell] || solid[cell] || isSolidPropCell(cell) || occupied.contains(cell)) {
			cell = findNearbySafeMobCell(cell, occupied);
		}
		mob.pos = cell;
		// Room mobs start asleep.
		mob.state = mob.SLEEPING;
		mobs.add(mob);
	}

	@Override
	public boolean activateTransition(Hero hero, LevelTransition transition) {
		// Illusions are removed before the level is left, so they never reach another level.
		if (hero != null) {
			dissolveCarriedPageIllusions(hero);
		}
		return super.activateTransition(hero, transition);
	}

	@Override
	public Actor addRespawner() {
		return null;
	}

	/**
	 * Builds the level from the quest's current pieces. Contents are not placed here; createItems
	 * does that, and restoreFromBundle does it for a level that was saved before being populated.
	 */
	@Override
	public boolean build() {
		feeling = Feeling.NONE;
		viewDistance = 8;
		setSize(WIDTH, HEIGHT);
		ClockTowerLibraryQuest.ensureInitialized();
		// Depth 1003 uses branch 0 and every other depth uses the resolved chapter branch.
		parentBranch = Dungeon.depth == 1003 ? 0 : resolveDefaultParentBranch();
		if (mobs == null) mobs = new HashSet<>();
		if (heaps == null) heaps = new SparseArray<>();
		if (blobs == null) blobs = new HashMap<>();
		if (plants == null) plants = new SparseArray<>();
		if (traps == null) traps = new SparseArray<>();
		if (customTiles == null) customTiles = new HashSet<>();
		if (customWalls == null) customWalls = new HashSet<>();

		List<ClockTowerLibraryQuest.PieceState> pieces = ClockTowerLibraryQuest.snapshotPieces();
		paintFullMapFromPieces(pieces, ClockTowerLibraryQuest.isRuneChamberMerged());
		ensureScrollPrinterPlaced();
		// The layout is recorded before any sync can run, so the first syncWithPuzzleIfNeeded at
		// the same revision skips the repaint.
		recordSyncedLayout(pieces, ClockTowerLibraryQuest.revision());
		rebuildTransitions();
		// cleanWalls and buildFlagMaps come after every tile write, including the entrance tile
		// set in rebuildTransitions, so the flag arrays match the final map.
		cleanWalls();
		buildFlagMaps();
		return true;
	}

	@Override
	public void buildFlagMaps() {
		super.buildFlagMaps();
		if (flamable != null) {
			// Clears every flammable flag after the base class has set them, so no tile on this
			// level can catch fire.
			Arrays.fill(flamable, false);
		}
	}

	@Override
	public void createItems() {
		populateRoomContentsOnce();
	}

	@Override
	public Mob createMob() {
		return null;
	}

	/**
	 * Left empty, like createMob and addRespawner, so mobs only come from
	 * populateRoomContentsOnce.
	 */
	@Override
	public void createMobs() {
	}

	/** Removes page illusions from the hero's equipment and backpack; returns how many were removed. */
	public int dissolveCarriedPageIllusions(Hero hero) {
		if (hero == null || hero.belongings == null) return 0;
		ArrayList<EquipableItem> equipped = new ArrayList<>();
		// Each slot is checked on its own, so illusions and real items can be equipped side by
		// side and only the illusions are removed.
		if (hero.belongings.weapon != null && isPageIllusionItem(hero.belongings.weapon))
			equipped.add((EquipableItem) hero.belongings.weapon);
		if (hero.belongings.secondWep != null && isPageIllusionItem(hero.belongings.secondWep))
			equipped.add((EquipableItem) hero.belongings.secondWep);
		if (hero.belongings.armor != null && isPageIllusionItem(hero.belongings.armor))
			equipped.add(hero.belongings.armor);
		if (hero.belongings.innerArmor != null && isPageIllusionItem(hero.belongings.innerArmor))
			equipped.add(hero.belongings.innerArmor);
		if (hero.belongings.artifact != null && isPageIllusionItem(hero.belongings.artifact))
			equipped.add((EquipableItem) hero.belongings.artifact);
		if (hero.belongings.misc != null && isPageIllusionItem(hero.belongings.misc))
			equipped.add(hero.belongings.misc);
		if (hero.belongings.ring != null && isPageIllusionItem(hero.belongings.ring))
			equipped.add((EquipableItem) hero.belongings.ring);
		if (hero.belongings.equippedTrinkets != null) {
			// The trinket list is copied before it is read, because unequipping later changes it.
			for (Item u : new ArrayList<>(hero.belongings.equippedTrinkets)) {
				if (u instanceof EquipableItem && isPageIllusionItem(u))
					equipped.add((EquipableItem) u);
			}
		}
		int count = 0;
		for (EquipableItem u : equipped) {
			// Lift the curse so the illusion can always be unequipped.
			u.cursed = false;
			// The hero's cooldown is measured before and after unequipping, and any time the
			// unequip added is spent back as a negative amount. Example: a cooldown going from 2
			// to 3 is followed by spend(-1).
			float beforeTime = hero.cooldown();
			u.doUnequip(hero, false, false);
			float afterTime = hero.cooldown();
			float localTime = afterTime - beforeTime;
			// Unequipping an illusion costs no time
			if (localTime > 0) hero.spend(-localTime);
			if (Dungeon.quickslot != null) {
				Dungeon.quickslot.clearItem(u);
			}
			count += Math.max(1, u.quantity());
		}
		// The backpack is purged after the equipment, so items just unequipped into it are removed
		// too.
		count += purgeIllusionsFromBag(hero.belongings.backpack);
		// With nothing removed there is no quickslot update, no effect and no message.
		if (count > 0) {
			Item.updateQuickslot();
			burstPaperParticlesAt(hero.pos, 8);
			if (Gdx.audio != null) {
				Sample.INSTANCE.play("sounds/read.mp3", 1f, 1.25f);
				GLog.w(Messages.get(PageLibraryLevel.class, "illusion_dissolved", count));
			}
		}
		return count;
	}

	@Override
	public Heap drop(Item item, int cell) {
		// An illusion dropped outside an item room is never handed to super.drop, so it is not
		// stored on the level. The returned heap is new, empty and not added to heaps; it only
		// gives callers a heap to work with.
		if (isPageIllusionItem(item) && !isInsideAnyItemRoom(cell)) {
			burstPaperParticlesAt(cell, 6);
			if (Gdx.audio != null) {
				Sample.INSTANCE.play("sounds/read.mp3", 0.9f, 1.3f);
				GLog.w(Messages.get(PageLibraryLevel.class, "illusion_thrown", item.name()));
			}
			Heap heap = new Heap();
			heap.pos = cell;
			if (Gdx.audio != null) {
				heap.sprite = new ItemSprite();
				heap.sprite.link(heap);
			}
			return heap;
		}
		return super.drop(item, cell);
	}

	@Override
	public boolean interceptHeroChasmFall(Hero hero, int pitCell) {
		// Returning true in every case means the fall is always handled here; a dead or missing
		// hero is simply left where it is.
		if (hero == null || !hero.isAlive()) return true;
		// The hero is moved to the nearest free cell joined to the entrance, so a fall never takes
		// the hero off this level.
		int safe = nearestEntranceConnectedCell(pitCell);
		hero.pos = safe;
		hero.interrupt();
		if (hero.sprite != null) hero.sprite.place(safe);
		if (!isInsideAnyItemRoom(safe)) dissolveCarriedPageIllusions(hero);
		// Damage is one sixth of max HP, rounded down and at least 1. Example: 20 HT gives 3, and
		// 5 HT gives 0, which is raised to 1.
		int dmg = Math.max(1, hero.HT / 6);
		hero.damage(dmg, new Chasm());
		if (hero.isAlive() && Gdx.audio != null) {
			GLog.w(Messages.get(PageLibraryLevel.class, "chasm_pullback", dmg));
			if (Dungeon.level == this && Dungeon.hero == hero) Dungeon.observe();
		}
		return true;
	}

	@Override
	public boolean interceptHeroChasmStep(Hero hero, int targetCell) {
		// A hero standing on ground joined to the entrance is refused the step, with a message.
		// Only a hero on cut-off ground is moved back, and without damage.
		if (hero == null || isWalkableFromEntrance(hero.pos)) {
			if (Gdx.audio != null) {
				GLog.w(Messages.get(PageLibraryLevel.class, "chasm_no_jump"));
			}
			return true;
		}
		int safe = nearestEntranceConnectedCell(targetCell);
		hero.pos = safe;
		hero.interrupt();
		if (hero.sprite != null) hero.sprite.place(safe);
		if (!isInsideAnyItemRoom(safe)) dissolveCarriedPageIllusions(hero);
		if (Gdx.audio != null) {
			GLog.i(Messages.get(PageLibraryLevel.class, "chasm_rescue"));
			if (Dungeon.level == this && Dungeon.hero == hero) Dungeon.observe();
		}
		return true;
	}

	@Override
	public boolean invalidHeroPos(int pos) {
		if (pos < 0 || pos >= length()) return true;
		// Besides the base checks, chasm pits and solid props are never valid hero positions.
		return super.invalidHeroPos(pos) || pit[pos] || isSolidPropCell(pos);
	}

	/**
	 * Counts only pieces of the ITEM category, not elite or study rooms. The box includes the wall
	 * ring: a 1x1 piece at col 0, row 0 covers x 3..9, y 14..20, so a hero standing in a doorway
	 * still counts as inside.
	 */
	public boolean isInsideAnyItemRoom(int cell) {
		if (cell < 0 || cell >= length()) return false;
		int px = cell % WIDTH;
		int py = cell / WIDTH;
		for (ClockTowerLibraryQuest.PieceState p : ClockTowerLibraryQuest.snapshotPieces()) {
			if (p.type.category != ClockTowerLibraryQuest.RoomCategory.ITEM) continue;
			int x = chunkOriginX(p.col);
			int y = chunkOriginY(p.row);
			int pw = p.type.w * CHUNK_PX;
			int ph = p.type.h * CHUNK_PX;
			int ix0 = x + 1;
			int iy0 = y + 1;
			int ix1 = x + pw - 2;
			int iy1 = y + ph - 2;
			if (px >= ix0 && px <= ix1 && py >= iy0 && py <= iy1) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void occupyCell(Char ch) {
		super.occupyCell(ch);
		// Checked after the base class has updated the cell, so each step out of an item room
		// strips carried illusions at once.
		if (ch instanceof Hero && !isInsideAnyItemRoom(ch.pos)) {
			dissolveCarriedPageIllusions((Hero) ch);
		}
	}

	@Override
	public void playLevelMusic() {
		// Holding the amulet switches the track; both play on loop.
		if (Statistics.amuletObtained) {
			Music.INSTANCE.play("music/city_tense.ogg", true);
		} else {
			Music.INSTANCE.play("music/clocktower_1.ogg", true);
		}
	}

	/** Fills the rooms with loot, mobs and traps the first time; later calls only add pending bonuses. */
	public void populateRoomContentsOnce() {
		if (contentsPopulated) {
			// On later calls only the two bonus checks run; each places its scraps at most once.
			ensureRuneMergeBonusSpawned();
			ensureParMoveBonusSpawned();
			return;
		}
		contentsPopulated = true;
		for (ClockTowerLibraryQuest.PieceState piece : ClockTowerLibraryQuest.snapshotPieces()) {
			int x = chunkOriginX(piece.col);
			int y = chunkOriginY(piece.row);
			int pw = piece.type.w * CHUNK_PX;
			int ph = piece.type.h * CHUNK_PX;
			int cx = x + pw / 2;
			int cy = y + ph / 2;
			// Room contents are keyed by the piece type's ordinal
			switch (piece.type.ordinal()) {
				case 5: {
					placeHeapDirect(new GenericPaperScrap(), cy * WIDTH + cx, Heap.Type.HEAP);
					break;
				}
				case 6: {
					// The three traps sit at fixed rows below the piece top; any that lands on
					// wall, chasm, bookshelf or door is silently skipped by placeRevealedTrap.
					placeRevealedTrap(new GrippingTrap(), (y + 5) * WIDTH + cx);
					placeRevealedTrap(new FlashingTrap(), (y + 9) * WIDTH + (cx - 1));
					placeRevealedTrap(new StormTrap(), (y + 12) * WIDTH + (cx + 1));
					break;
				}
				case 7: {
					placeRevealedTrap(new FrostTrap(), (cy - 1) * WIDTH + cx);
					placeRevealedTrap(new GrippingTrap(), (cy + 1) * WIDTH + (cx + 1));
					break;
				}
				case 2: {
					spawnRoomMob(new ShieldGuard(), cy * WIDTH + (cx - 1));
					spawnRoomMob(new SpiritDoll(), (cy - 1) * WIDTH + (cx + 1));
					break;
				}
				case 9: {
					spawnRoomMob(new ChandelierSpider(), (cy - 1) * WIDTH + cx);
					spawnRoomMob(new SpiritDoll(), (cy + 1) * WIDTH + (cx + 1));
					break;
				}
				case 11: {
					placeHeapDirect(new GenericPaperScrap(), cy * WIDTH + (x + 4), Heap.Type.HEAP);
					spawnRoomMob(new ShieldGuard(), cy * WIDTH + (x + 6));
					spawnRoomMob(new DialBallista(), (cy - 1) * WIDTH + (x + pw - 5));
					spawnRoomMob(new ChandelierSpider(), (cy + 1) * WIDTH + (x + pw - 4));
					break;
				}
				case 8: {
					HourglassGolem golem = new HourglassGolem();
					// The champion roll happens before spawning, so the golem enters the level
					// with any champion buff it gets.
					ChampionEnemy.rollForChampion(golem);
					spawnRoomMob(golem, (cy - 1) * WIDTH + cx);
					spawnRoomMob(new DialBallista(), (cy + 1) * WIDTH + (cx + 1));
					// The scraps go straight onto the floor without the illusion flag, so they
					// stay when carried out of the room.
					placeHeapDirect(new GenericPaperScrap().quantity(2), cy * WIDTH + cx, Heap.Type.HEAP);
					placeHeapDirect(Generator.random(Generator.Category.SCROLL), cy * WIDTH + (cx - 1), Heap.Type.HEAP);
					break;
				}
				case 10: {
					placeHeapDirect(new GenericPaperScrap(), (cy + 1) * WIDTH + cx, Heap.Type.HEAP);
					placeItemRoomLoot(new PotionOfHealing(), (cy - 1) * WIDTH + (x + 4), Heap.Type.HEAP);
					placeItemRoomLoot(Generator.random(Generator.Category.FOOD), (cy - 1) * WIDTH + (x + 6), Heap.Type.HEAP);
					placeItemRoomLoot(randomVaultGearOrUtility(), (cy - 1) * WIDTH + (x + pw - 5), Heap.Type.HEAP);
					break;
				}
				case 12: {
					placeItemRoomLoot(Generator.random(Generator.Category.POTION), cy * WIDTH + (cx - 1), Heap.Type.HEAP);
					// Equal odds of a scroll or a stone.
					placeItemRoomLoot(Random.Int(2) == 0
							? Generator.random(Generator.Category.SCROLL)
							: Generator.random(Generator.Category.STONE), cy * WIDTH + (cx + 1), Heap.Type.HEAP);
					break;
				}
				case 15: {
					placeItemRoomLoot(Generator.random(Generator.Category.POTION), cy * WIDTH + (cx - 1), Heap.Type.HEAP);
					placeItemRoomLoot(Generator.random(Generator.Category.FOOD), cy * WIDTH + (cx + 1), Heap.Type.HEAP);
					break;
				}
				case 13: {
					int heapCell = (cy + 1) * WIDTH + cx;
					// The scrap and the loot share one cell, so the second call drops into the
					// chest heap the first call made.
					placeHeapDirect(new GenericPaperScrap(), heapCell, Heap.Type.CHEST);
					// One chance in three of a scroll; otherwise the four-way gear pick from
					// randomVaultGearOrUtility.
					placeItemRoomLoot(Random.Int(3) == 0
							? Generator.random(Generator.Category.SCROLL)
							: randomVaultGearOrUtility(), heapCell, Heap.Type.CHEST);
					placeItemRoomLoot(new Bomb(), cy * WIDTH + (cx - 2), Heap.Type.HEAP);
					break;
				}
				case 3: {
					placeHeapDirect(new GenericPaperScrap(), (cy - 1) * WIDTH + cx, Heap.Type.HEAP);
					placeHeapDirect(Generator.random(Generator.Category.SCROLL), (cy + 1) * WIDTH + cx, Heap.Type.HEAP);
					break;
				}
				default:
					break;
			}
		}
		// The bonus checks also run on this first pass, so a bonus already earned before the first
		// visit is placed straight away.
		ensureRuneMergeBonusSpawned();
		ensureParMoveBonusSpawned();
	}

	@Override
	public int randomRespawnCell(Char ch) {
		// Every respawn goes to 3503, the floor cell just above the entrance.
		return entrance - WIDTH;
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Missing keys fall back to -1 for the revision, which forces a repaint, and to 2 for the
		// branch.
		syncedRevision = bundle.contains("synced_rev") ? bundle.getInt("synced_rev") : -1;
		parentBranch = bundle.contains("parent_branch") ? bundle.getInt("parent_branch") : 2;
		contentsPopulated = bundle.getBoolean("contents_populated");
		runeBonusSpawned = bundle.getBoolean("rune_bonus_spawned");
		parBonusSpawned = bundle.getBoolean("par_bonus_spawned");
		syncedLayout.clear();
		if (bundle.contains("sync_ids")) {
			String[] ids = nodeOrEmpty(bundle, "sync_ids");
			int[] cols = bundle.getIntArray("sync_cols");
			int[] rows = bundle.getIntArray("sync_rows");
			// The three arrays are parallel. If their lengths differ, the whole layout is dropped,
			// and ids that no longer match a piece type are skipped one by one.
			if (ids != null && cols != null && rows != null && ids.length == cols.length && ids.length == rows.length) {
				for (int i = 0; i < ids.length; i++) {
					ClockTowerLibraryQuest.PieceType type = ClockTowerLibraryQuest.PieceType.byId(ids[i]);
					if (type == null) continue;
					syncedLayout.put(type, new int[]{cols[i], rows[i]});
				}
			}
		}
		// Syncing runs before populating, so a level saved unpopulated gets its contents placed on
		// the current layout.
		syncWithPuzzleIfNeeded();
		if (!contentsPopulated) {
			populateRoomContentsOnce();
		}
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("synced_rev", syncedRevision);
		bundle.put("parent_branch", parentBranch);
		bundle.put("contents_populated", contentsPopulated);
		bundle.put("rune_bonus_spawned", runeBonusSpawned);
		bundle.put("par_bonus_spawned", parBonusSpawned);
		// An empty layout writes no sync keys, and restoring then leaves syncedLayout empty.
		if (!syncedLayout.isEmpty()) {
			String[] ids = new String[syncedLayout.size()];
			int[] cols = new int[syncedLayout.size()];
			int[] rows = new int[syncedLayout.size()];
			int i = 0;
			for (Map.Entry<ClockTowerLibraryQuest.PieceType, int[]> entry : syncedLayout.entrySet()) {
				ids[i] = entry.getKey().id;
				cols[i] = entry.getValue()[0];
				rows[i] = entry.getValue()[1];
				i++;
			}
			bundle.put("sync_ids", ids);
			bundle.put("sync_cols", cols);
			bundle.put("sync_rows", rows);
		}
	}

	/**
	 * Brings the map up to the quest's current revision. With a valid grid and a matching revision
	 * it only re-checks the printer and the bonuses; otherwise it moves contents along with the
	 * pieces, repaints, and records the new layout last.
	 */
	public void syncWithPuzzleIfNeeded() {
		ClockTowerLibraryQuest.ensureInitialized();
		// The grid counts as valid only if the size and both map and passable arrays match 49x75;
		// anything else is rebuilt from scratch.
		boolean gridValid = width() == WIDTH && height() == HEIGHT
				&& map != null && map.length == WIDTH * HEIGHT
				&& passable != null && passable.length == WIDTH * HEIGHT;
		int revision = ClockTowerLibraryQuest.revision();
		if (gridValid && syncedRevision == revision) {
			ensureScrollPrinterPlaced();
			ensureRuneMergeBonusSpawned();
			ensureParMoveBonusSpawned();
			return;
		}

		int portalCell = rewardChamberDoorCell();
		// The reward door is painted as a closed door, so an already opened door is remembered
		// here and written back after the repaint.
		boolean hadPortal = gridValid && map != null && portalCell >= 0 && portalCell < map.length
				&& map[portalCell] == Terrain.OPEN_DOOR;

		// For a rebuilt grid, blobs, plants and the old layout are discarded and the hero's
		// position is set to -1. With syncedLayout empty, the migration steps below are skipped.
		if (!gridValid) {
			if (blobs != null) blobs.clear();
			if (plants != null) plants.clear();
			syncedLayout.clear();
			setSize(WIDTH, HEIGHT);
			if (mobs == null) mobs = new HashSet<>();
			if (heaps == null) heaps = new SparseArray<>();
			if (blobs == null) blobs = new HashMap<>();
			if (plants == null) plants = new SparseArray<>();
			if (traps == null) traps = new SparseArray<>();
			if (customTiles == null) customTiles = new HashSet<>();
			if (customWalls == null) customWalls = new HashSet<>();
			if (Dungeon.hero != null) Dungeon.hero.pos = -1;
		}
		List<ClockTowerLibraryQuest.PieceState> pieces = ClockTowerLibraryQuest.snapshotPieces();
		HashMap<ClockTowerLibraryQuest.PieceType, ClockTowerLibraryQuest.PieceState> pieceByType = new HashMap<>();
		for (ClockTowerLibraryQuest.PieceState p : pieces) {
			pieceByType.put(p.type, p);
		}
		// Move heaps, mobs and traps along with their pieces before the repaint.
		if (heaps != null && !heaps.isEmpty() && !syncedLayout.isEmpty()) {
			// Heaps that land on the same cell are merged into the first one placed there, so no
			// items are lost when two pieces swap places.
			ArrayList<Heap> oldHeaps = new ArrayList<>(heaps.valueList());
			SparseArray<Heap> migrated = new SparseArray<>();
			for (Heap heap : oldHeaps) {
				if (heap == null) continue;
				int target = relocateCellWithPieces(heap.pos, pieceByType);
				heap.pos = target;
				Heap existing = migrated.get(target);
				if (existing != null && existing != heap) {
					for (Item item : heap.items) {
						existing.drop(item);
					}
				} else {
					migrated.put(target, heap);
				}
			}
			heaps.clear();
			for (int c : migrated.keyArray()) {
				heaps.put(c, migrated.get(c));
			}
		}
		if (mobs != null && !mobs.isEmpty() && !syncedLayout.isEmpty()) {
			for (Mob mob : mobs) {
				mob.pos = relocateCellWithPieces(mob.pos, pieceByType);
			}
		}
		// Traps are keyed by cell, so the map is emptied and refilled under the new positions.
		if (traps != null && !traps.isEmpty() && !syncedLayout.isEmpty()) {
			ArrayList<Trap> oldTraps = new ArrayList<>(traps.valueList());
			traps.clear();
			for (Trap trap : oldTraps) {
				if (trap == null) continue;
				trap.pos = relocateCellWithPieces(trap.pos, pieceByType);
				traps.put(trap.pos, trap);
			}
		}

		paintFullMapFromPieces(pieces, ClockTowerLibraryQuest.isRuneChamberMerged());
		// Only written back when the grid was valid before, since hadPortal is false otherwise.
		if (hadPortal) {
			map[portalCell] = Terrain.OPEN_DOOR;
		}

		// The repaint wipes trap tiles; restore them for traps that still sit on usable ground.
		if (traps != null && !traps.isEmpty()) {
			ArrayList<Integer> invalidTraps = new ArrayList<>();
			for (int c : traps.keyArray()) {
				Trap trap = traps.get(c);
				if (trap == null || c < 0 || c >= length()) {
					invalidTraps.add(c);
					continue;
				}
				int terrain = map[c];
				// Traps now on chasm, wall or bookshelf are dropped. The rest get a tile matching
				// their state: visible, hidden, or inactive.
				if (terrain == Terrain.CHASM || terrain == Terrain.WALL || terrain == Terrain.BOOKSHELF) {
					invalidTraps.add(c);
					continue;
				}
				map[c] = trap.active ? (trap.visible ? Terrain.TRAP : Terrain.SECRET_TRAP) : Terrain.INACTIVE_TRAP;
			}
			for (int c : invalidTraps) {
				traps.remove(c);
			}
		}
		ensureScrollPrinterPlaced();
		rebuildTransitions();
		cleanWalls();
		buildFlagMaps();
		// Clears visited and mapped over the chunk band, so the hero's map memory of the old
		// layout is not shown over the moved rooms.
		if (mapped != null && visited != null && mapped.length == length()) {
			for (int y = GRID_TOP; y < GRID_BOTTOM; y++) {
				for (int x = PADDING; x < WIDTH - PADDING; x++) {
					int i = y * WIDTH + x;
					visited[i] = false;
					mapped[i] = false;
				}
			}
		}
		// Runs after buildFlagMaps because it checks passable, pit and solid on the new map.
		sanitizeRelocatedHeapsAndMobs();
		ensureRuneMergeBonusSpawned();
		ensureParMoveBonusSpawned();
		// A repaint can move an item room away from the hero, so illusions are stripped if the
		// hero now stands outside every item room.
		if (Dungeon.level == this && Dungeon.hero != null && !isInsideAnyItemRoom(Dungeon.hero.pos)) {
			dissolveCarriedPageIllusions(Dungeon.hero);
		}
		// Recorded last, because every relocation above had to read the old layout.
		recordSyncedLayout(pieces, revision);
	}

	@Override
	public String tileDesc(int tile) {
		// Gives level-specific text for the listed terrains; any other terrain falls back to the
		// base class.
		switch (tile) {
			case Terrain.CHASM:
				return Messages.get(PageLibraryLevel.class, "chasm_desc");
			case Terrain.EMPTY:
			case Terrain.EMPTY_DECO:
				return Messages.get(PageLibraryLevel.class, "floor_desc");
			case Terrain.GRASS:
				return Messages.get(PageLibraryLevel.class, "grass_desc");
			case Terrain.WALL:
				return Messages.get(PageLibraryLevel.class, "wall_desc");
			case Terrain.DOOR:
			case Terrain.OPEN_DOOR:
				return Messages.get(PageLibraryLevel.class, "door_desc");
			case Terrain.ENTRANCE:
			case Terrain.ENTRANCE_SP:
				return Messages.get(PageLibraryLevel.class, "entrance_desc");
			case Terrain.LOCKED_DOOR:
				return Messages.get(PageLibraryLevel.class, "locked_door_desc");
			case Terrain.PEDESTAL:
				return Messages.get(PageLibraryLevel.class, "pedestal_desc");
			case Terrain.WALL_DECO:
				return Messages.get(PageLibraryLevel.class, "wall_deco_desc");
			case Terrain.BARRICADE:
				return Messages.get(PageLibraryLevel.class, "barricade_desc");
			case Terrain.EMPTY_SP:
				return Messages.get(PageLibraryLevel.class, "empty_sp_desc");
			case Terrain.HIGH_GRASS:
				return Messages.get(PageLibraryLevel.class, "high_grass_desc");
			case Terrain.STATUE:
			case Terrain.STATUE_SP:
				return Messages.get(PageLibraryLevel.class, "statue_desc");
			case Terrain.BOOKSHELF:
				return Messages.get(PageLibraryLevel.class, "bookshelf_desc");
			case Terrain.FURROWED_GRASS:
				return Messages.get(PageLibraryLevel.class, "furrowed_grass_desc");
			case Terrain.CRYSTAL_DOOR:
				return Messages.get(PageLibraryLevel.class, "crystal_door_desc");
			case Terrain.REGION_DECO:
				return Messages.get(PageLibraryLevel.class, "region_deco_desc");
			case Terrain.REGION_DECO_ALT:
				return Messages.get(PageLibraryLevel.class, "region_deco_alt_desc");
			default:
				return super.tileDesc(tile);
		}
	}

	@Override
	public String tileName(int tile) {
		// Same terrain set as tileDesc, with the matching name keys; unlisted terrains use the
		// base class names.
		switch (tile) {
			case Terrain.CHASM:
				return Messages.get(PageLibraryLevel.class, "chasm_name");
			case Terrain.EMPTY:
			case Terrain.EMPTY_DECO:
				return Messages.get(PageLibraryLevel.class, "floor_name");
			case Terrain.GRASS:
				return Messages.get(PageLibraryLevel.class, "grass_name");
			case Terrain.WALL:
				return Messages.get(PageLibraryLevel.class, "wall_name");
			case Terrain.DOOR:
			case Terrain.OPEN_DOOR:
				return Messages.get(PageLibraryLevel.class, "door_name");
			case Terrain.ENTRANCE:
			case Terrain.ENTRANCE_SP:
				return Messages.get(PageLibraryLevel.class, "entrance_name");
			case Terrain.LOCKED_DOOR:
				return Messages.get(PageLibraryLevel.class, "locked_door_name");
			case Terrain.PEDESTAL:
				return Messages.get(PageLibraryLevel.class, "pedestal_name");
			case Terrain.WALL_DECO:
				return Messages.get(PageLibraryLevel.class, "wall_deco_name");
			case Terrain.BARRICADE:
				return Messages.get(PageLibraryLevel.class, "barricade_name");
			case Terrain.EMPTY_SP:
				return Messages.get(PageLibraryLevel.class, "empty_sp_name");
			case Terrain.HIGH_GRASS:
				return Messages.get(PageLibraryLevel.class, "high_grass_name");
			case Terrain.STATUE:
			case Terrain.STATUE_SP:
				return Messages.get(PageLibraryLevel.class, "statue_name");
			case Terrain.BOOKSHELF:
				return Messages.get(PageLibraryLevel.class, "bookshelf_name");
			case Terrain.FURROWED_GRASS:
				return Messages.get(PageLibraryLevel.class, "furrowed_grass_name");
			case Terrain.CRYSTAL_DOOR:
				return Messages.get(PageLibraryLevel.class, "crystal_door_name");
			case Terrain.REGION_DECO:
				return Messages.get(PageLibraryLevel.class, "region_deco_name");
			case Terrain.REGION_DECO_ALT:
				return Messages.get(PageLibraryLevel.class, "region_deco_alt_name");
			default:
				return super.tileName(tile);
		}
	}

	@Override
	public String tilesTex() {
		return "environment/tiles_library.png";
	}

	@Override
	public String waterTex() {
		return "fpd/png/clocktower_tiles/water_clocktower_lower.png";
	}
}
