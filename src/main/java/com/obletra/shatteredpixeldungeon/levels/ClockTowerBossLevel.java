/*
 * Builds and runs a fixed 23×34 boss arena: a north exit room behind a gate, a long bridge over
 * chasms, and a south entrance room behind a door. The hero's row, checked in occupyCell, drives a
 * one-way entrance sequence: stage 1 visuals from row 25, then the stage 2 ambush from row 16. The
 * ambush spawns the two boss spirits, seals the gates and hands later steps to the shared
 * ClockTowerBossEncounter. The encounter's origami walls are laid over the flag maps, and chasm
 * falls and item drops are redirected to the nearest bridge cell. onBossDefeated reopens both
 * gates; gate state, stage and encounter are saved, while the director, ticker and spirit caches
 * are transient and rebuilt on demand.
 */
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.Bones;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ClockTowerBossEncounter;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.DraftPaperSpirit;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.PenNibSpirit;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.FeatherHatFX;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfFeatherFall;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.FeatherHat;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ClockTowerBossDirector;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ClockTowerBossGroundVisual;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ClockTowerBossOverVisual;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.ui.BossHealthBar;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Tilemap;
import com.watabou.noosa.audio.Music;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import com.badlogic.gdx.Gdx;
import Easing2.Interpolation;

import java.util.ArrayList;

public class ClockTowerBossLevel extends Level {

	/**
	 * Row y, column x becomes cell y*23+x in build. The legend is: '#' wall, '.' floor, 'S'
	 * statue, 'G' region decoration, ',' floor decoration, '=' special floor, 'W' wall decoration,
	 * 'D' door, 'N' locked door, 'P' pedestal, 'X' exit, 'E' entrance, ' ' chasm. Cell 126 is the
	 * 'N' gate at row 5, column 11, and 655 is the 'D' door at row 28, column 11. Rows 6–27 are
	 * the arena, with column 11 as its centre.
	 */
	static final String[] LAYOUT = {
			"#######################",
			"#########W#W#W#########",
			"########...X...########",
			"########S.....S########",
			"########,.....,########",
			"####W##W#W#N#W#W##W####",
			"##       .....       ##",
			"##       S...S       ##",
			"#  ##    ,.,.,    ##  #",
			"#  ##    .....    ##  #",
			"#        G.=.G        #",
			"#        ..=..        #",
			"#        ,.,.,        #",
			"#       S.....S       #",
			"#       .......       #",
			"#  ##   .......   ##  #",
			"#  ##   ...P...   ##  #",
			"#       .......       #",
			"#       .......       #",
			"#       S.....S       #",
			"#        ,.,.,        #",
			"#        ..=..        #",
			"#  ##    G.=.G    ##  #",
			"#  ##    .....    ##  #",
			"#        ,.,.,        #",
			"#        S...S        #",
			"##       .....       ##",
			"##       .....       ##",
			"#########W#D#W#########",
			"########.......########",
			"########S.....S########",
			"########,..E..,########",
			"########.G...G.########",
			"#######################"
	};

	/**
	 * Created lazily by getDirector and not saved, so it is null again after loading.
	 */
	private transient ClockTowerBossDirector director;
	/**
	 * Created from the encounter by addRespawner and reused by later calls; not saved.
	 */
	private transient ClockTowerBossEncounter.EncounterTicker encounterTicker;
	/**
	 * Volatile so every thread sees the latest assignment; set by spawnTwinBosses and
	 * refreshCachedTwinSpirits, and the getters return null for a dead spirit.
	 */
	private transient volatile DraftPaperSpirit cachedPaperSpirit;
	private transient volatile PenNibSpirit cachedPenSpirit;

	/**
	 * Stays -1 until build finds the 'X' cell; restored from the bundle afterwards.
	 */
	private int exitCell = -1;
	private boolean bossDefeated = false;
	private boolean southDoorSealed = false;
	/**
	 * 0 before the hero reaches row 25, 1 after the shadow stage, 2 once the ambush has spawned
	 * the bosses; it only ever increases.
	 */
	private int entranceStage = 0;
	/**
	 * Saved whole in the bundle; it holds the origami wall turn counts read by buildFlagMaps.
	 */
	private ClockTowerBossEncounter encounter = new ClockTowerBossEncounter();

	{
		color1 = 0x5C5E68;
		color2 = 0xB5B7C2;
	}

	/**
	 * Returns a copy so callers cannot change the shared rows that build reads.
	 */
	public static String[] layout() {
		return LAYOUT.clone();
	}

	public ClockTowerBossDirector getDirector() {
		if (director == null) director = new ClockTowerBossDirector(this);
		return director;
	}

	@Override
	public Group addVisuals() {
		Group visuals = super.addVisuals();
		visuals.add(new ClockTowerBossGroundVisual(this));
		return visuals;
	}

	@Override
	public Group addWallVisuals() {
		Group walls = super.addWallVisuals();
		walls.add(new ClockTowerBossOverVisual(this));
		return walls;
	}

	@Override
	public String waterTex() {
		return "fpd/png/clocktower_tiles/water_clocktower_upper.png";
	}

	@Override
	public String tilesTex() {
		return "fpd/png/clocktower_tiles/tiles_clocktower_upper.png";
	}

	@Override
	public boolean build() {
		// The size is fixed to LAYOUT's 23 columns by 34 rows, so the loops below must stay in
		// step with the array.
		setSize(23, 34);
		for (int y = 0; y < 34; y++) {
			String row = LAYOUT[y];
			// A mistyped row would shift every later cell index, including gates 126 and 655 and
			// spawn cells 351 and 361, so a wrong length fails at once.
			if (row.length() != 23) {
				throw new IllegalStateException("ClockTowerBossLevel layout row " + y + " has length " + row.length());
			}
			for (int x = 0; x < 23; x++) {
				int cell = y * 23 + x;
				switch (row.charAt(x)) {
					case '#': map[cell] = Terrain.WALL; break;
					case '.': map[cell] = Terrain.EMPTY; break;
					case 'S': map[cell] = Terrain.STATUE; break;
					case 'G': map[cell] = Terrain.REGION_DECO; break;
					case ',': map[cell] = Terrain.EMPTY_DECO; break;
					case '=': map[cell] = Terrain.EMPTY_SP; break;
					case 'W': map[cell] = Terrain.WALL_DECO; break;
					case 'D': map[cell] = Terrain.DOOR; break;
					case 'N': map[cell] = Terrain.LOCKED_DOOR; break;
					case 'P': map[cell] = Terrain.PEDESTAL; break;
					case 'X':
						map[cell] = Terrain.EXIT;
						// Recorded for the exit transition added below and saved across loads.
						exitCell = cell;
						break;
					case 'E':
						map[cell] = Terrain.ENTRANCE;
						// Cell 724, at row 31, column 11; it is also the last fallback of
						// nearestBridgeCell and randomRespawnCell.
						entrance = cell;
						break;
					case ' ': map[cell] = Terrain.CHASM; break;
					// Any character outside the legend becomes plain floor.
					default: map[cell] = Terrain.EMPTY; break;
				}
			}
		}
		// One overlay covers the whole arena from position 0,0.
		CustomTilemap arenaVisual = new CustomArenaTiles();
		arenaVisual.pos(0, 0);
		customTiles.add(arenaVisual);
		transitions.add(new LevelTransition(this, entrance, LevelTransition.Type.REGULAR_ENTRANCE));
		transitions.add(new LevelTransition(this, exitCell, LevelTransition.Type.REGULAR_EXIT));
		// Makes sure the encounter exists and is attached to this level before anything queries
		// it.
		getEncounter();
		return true;
	}

	@Override
	public void buildFlagMaps() {
		super.buildFlagMaps();
		// The base flags come from terrain; origami walls are not terrain, so they are applied on
		// top.
		if (encounter == null) return;
		// Bounded by both lengths so a wall array of a different size cannot index out of range.
		int limit = Math.min(length(), encounter.origamiWallTurns.length);
		for (int i = 0; i < limit; i++) {
			// A positive turn count blocks the cell like a wall; at 0, the next rebuild leaves the
			// terrain flags as they are.
			if (encounter.origamiWallTurns[i] > 0) {
				passable[i] = false;
				solid[i] = true;
				openSpace[i] = false;
			}
		}
	}

	/**
	 * No regular mobs are placed; the only enemies come from the ambush.
	 */
	@Override
	public void createMobs() {
	}

	@Override
	public Actor addRespawner() {
		// Cached so repeated calls add the same ticker instead of creating another.
		if (encounterTicker == null) {
			encounterTicker = (ClockTowerBossEncounter.EncounterTicker) getEncounter().createTicker();
		}
		Actor.add(encounterTicker);
		return encounterTicker;
	}

	@Override
	public void createItems() {
		// Skipped when libGDX file access is not initialised.
		if (Gdx.files == null) return;
		// A separate generator keeps bones handling from shifting the level's main random
		// sequence; it must be popped below.
		Random.pushGenerator(Random.Long());
		ArrayList<Item> bonesItems = Bones.get();
		if (bonesItems != null) {
			// One row north of the entrance: 724 - 23 = 701, a floor cell at row 30.
			int pos = entrance - width();
			for (Item item : bonesItems) {
				drop(item, pos).setHauntedIfCursed().type = Heap.Type.REMAINS;
			}
		}
		Random.popGenerator();
	}

	@Override
	public void occupyCell(Char ch) {
		super.occupyCell(ch);
		// Only the hero drives the entrance sequence, and nothing here runs after the bosses fall.
		if (ch != Dungeon.hero || bossDefeated) return;
		int y = ch.pos / width();
		// Rows 0–5 and 28 onward are the exit room, the door row and the entrance room, outside
		// the bridge.
		if (y < 6 || y > 27) return;
		// For example, stepping from row 26 to 25 starts stage 1, and reaching row 16, the
		// pedestal row, starts stage 2. A jump straight to row 16 or above runs both in order.
		if (entranceStage == 0 && y <= 25) {
			triggerStage1Shadows();
		}
		// The step that starts the ambush skips the south-door check and the encounter; the next
		// step reaches them.
		if (entranceStage < 2 && y <= 16) {
			triggerStage2Ambush((Hero) ch);
		} else {
			// seal leaves the south door open while the hero is on row 28 or south of it, so this
			// closes it on the first step inside rows 6–27.
			if (locked && !southDoorSealed) {
				sealSouthDoor();
			}
			if (entranceStage >= 2) {
				getEncounter().onHeroStepOnCell((Hero) ch);
			}
		}
	}

	/**
	 * && binds tighter than ||, so the row test applies only while gate 126 is locked, and the
	 * base rule applies everywhere.
	 */
	@Override
	public boolean invalidHeroPos(int pos) {
		// while the north gate (cell 126) is locked, the exit rows are off limits
		return map[126] == Terrain.LOCKED_DOOR && (pos / width()) <= 5 || super.invalidHeroPos(pos);
	}

	@Override
	public boolean interceptHeroChasmFall(Hero hero, int cell) {
		// Returns true on every path; a living hero is placed on a bridge cell.
		if (hero == null || !hero.isAlive()) return true;
		// Chosen before the move with occupied cells skipped, so the hero lands on another
		// character only if no free cell exists.
		int bridge = nearestBridgeCell(cell, true);
		ElixirOfFeatherFall.FeatherBuff feather = hero.buff(ElixirOfFeatherFall.FeatherBuff.class);
		// With the feather-fall buff the hero is moved with no damage or cripple, and the buff's
		// processFall is called.
		if (feather != null) {
			moveHeroToBridge(hero, bridge);
			if (hero.sprite != null) hero.sprite.emitter().burst(Speck.factory(106), 16);
			feather.processFall();
			if (Gdx.graphics != null) {
				GLog.i(Messages.get(ClockTowerBossLevel.class, "chasm_feather_save"));
			}
			if (Dungeon.level == this && Dungeon.hero == hero) {
				Dungeon.observe();
			}
			return true;
		}
		boolean featherHat = FeatherHat.equipped(hero);
		// Sound, shake, effects and log lines run only when graphics exist, so the same logic also
		// runs headless.
		if (Gdx.graphics != null) {
			Sample.INSTANCE.play("sounds/falling.mp3");
			PixelScene.shake(featherHat ? 1f : 2.5f, featherHat ? 0.2f : 0.45f);
		}
		moveHeroToBridge(hero, bridge);
		if (featherHat && Gdx.graphics != null) {
			FeatherHatFX.show(hero);
		}
		// Damage lies between a fifth and a third of max HP, at least 1: HT 30 gives 6–10, and HT
		// 4 gives exactly 1.
		int minDamage = Math.max(1, hero.HT / 5);
		int maxDamage = Math.max(minDamage, hero.HT / 3);
		int damage = Random.NormalIntRange(minDamage, maxDamage);
		if (featherHat) {
			damage = Interpolation.scale(damage, 0.2f, 1);
		}
		// The cripple uses a 3-turn base, adjusted by crippleDuration when the hat is worn.
		Buff.prolong(hero, Cripple.class, FeatherHat.crippleDuration(3f, featherHat));
		hero.damage(damage, new Chasm());
		// The log line and view refresh happen only if the hero survived the hit.
		if (hero.isAlive()) {
			if (Gdx.graphics != null) {
				GLog.w(Messages.get(ClockTowerBossLevel.class, "chasm_pullback", damage));
			}
			if (Dungeon.level == this && Dungeon.hero == hero) {
				Dungeon.observe();
			}
		}
		return true;
	}

	@Override
	public boolean interceptHeroChasmStep(Hero hero, int cell) {
		// Like the fall hook, this returns true on every path; it only warns, with one message for
		// a flying hero and another otherwise.
		if (hero == null) return true;
		if (Gdx.graphics != null) {
			if (hero.flying) {
				GLog.w(Messages.get(ClockTowerBossLevel.class, "chasm_levitation_ending"));
			} else {
				GLog.w(Messages.get(ClockTowerBossLevel.class, "chasm_no_jump"));
			}
		}
		return true;
	}

	public boolean chopOrigamiWallImmediate(Hero hero, int pos) {
		return getEncounter().chopOrigamiWall(hero, pos);
	}

	/**
	 * Recreates a missing encounter and re-attaches this level on every call, so the result is
	 * bound here.
	 */
	public ClockTowerBossEncounter getEncounter() {
		if (encounter == null) encounter = new ClockTowerBossEncounter();
		encounter.attachLevel(this);
		return encounter;
	}

	@Override
	public Heap drop(Item item, int cell) {
		// Only items landing on a chasm or pit cell inside the map are moved; all others use the
		// base drop.
		if (item == null || !insideMap(cell) || (map[cell] != Terrain.CHASM && !pit[cell])) {
			return super.drop(item, cell);
		}
		// Occupied cells are allowed here, unlike for the hero.
		int bridge = nearestBridgeCell(cell, false);
		if (bridge == -1 || bridge == cell) {
			return super.drop(item, cell);
		}
		return super.drop(item, bridge);
	}

	public int getEntranceStage() {
		return entranceStage;
	}

	/**
	 * Any living mob with the BOSS property counts, not just the two spirits.
	 */
	public boolean hasLivingBoss() {
		for (Mob mob : mobs) {
			if (mob != null && mob.isAlive() && mob.properties().contains(Char.Property.BOSS)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasOrigamiWall(int cell) {
		// The bounds are checked first, since the wall array is indexed by cell.
		return insideMap(cell) && getEncounter().origamiWallTurns[cell] > 0;
	}

	public DraftPaperSpirit getCachedPaperSpirit() {
		// Reads the volatile field once, so the alive check and the return use the same object.
		DraftPaperSpirit paper = cachedPaperSpirit;
		if (paper != null && paper.isAlive()) {
			return paper;
		}
		return null;
	}

	public PenNibSpirit getCachedPenSpirit() {
		PenNibSpirit pen = cachedPenSpirit;
		if (pen != null && pen.isAlive()) {
			return pen;
		}
		return null;
	}

	/**
	 * Rescans mobs after loading; if several living mobs of one type exist, the last in iteration
	 * order is kept.
	 */
	private void refreshCachedTwinSpirits() {
		DraftPaperSpirit foundPaper = null;
		PenNibSpirit foundPen = null;
		if (mobs != null) {
			for (Mob mob : mobs) {
				if (mob instanceof DraftPaperSpirit && mob.isAlive()) {
					foundPaper = (DraftPaperSpirit) mob;
				} else if (mob instanceof PenNibSpirit && mob.isAlive()) {
					foundPen = (PenNibSpirit) mob;
				}
			}
		}
		cachedPaperSpirit = foundPaper;
		cachedPenSpirit = foundPen;
	}

	/**
	 * Scans rows 6–27 for the closest standable, non-pit cell by trueDistance. Ties within 0.001
	 * go to the cell nearer column 11, then to the first one found, scanning rows north to south
	 * and left to right. With no free cell it retries allowing occupied ones, and it finally
	 * returns the entrance.
	 */
	public int nearestBridgeCell(int fromCell, boolean avoidOccupied) {
		int best = -1;
		float bestDist = Float.MAX_VALUE;
		int bestSide = Integer.MAX_VALUE;
		for (int y = 6; y <= 27; y++) {
			for (int x = 1; x < width() - 1; x++) {
				int cell = y * width() + x;
				if (!passable[cell] || solid[cell] || pit[cell]) continue;
				if (isSolidPropCell(cell)) continue;
				if (avoidOccupied && Actor.findChar(cell) != null) continue;
				float dist = trueDistance(fromCell, cell);
				// on equal distance, prefer cells closer to the central column
				int side = Math.abs(x - 11);
				// The 0.001 margin treats floating-point near-equal distances as ties.
				if (dist < bestDist - 0.001f || (Math.abs(dist - bestDist) <= 0.001f && side < bestSide)) {
					bestDist = dist;
					bestSide = side;
					best = cell;
				}
			}
		}
		if (best != -1) return best;
		// Recursion goes at most one level deep, because the retry passes false.
		return avoidOccupied ? nearestBridgeCell(fromCell, false) : entrance;
	}

	private void moveHeroToBridge(Hero hero, int cell) {
		// Out-of-range cells are ignored, leaving the hero in place.
		if (cell < 0 || cell >= length()) return;
		hero.pos = cell;
		// The hero's ongoing action is interrupted, since their position changed under it.
		hero.interrupt();
		if (hero.sprite != null) {
			hero.sprite.place(cell);
			if (Gdx.graphics != null) {
				CellEmitter.get(cell).burst(Speck.factory(110), 8);
			}
		}
	}

	/**
	 * Pit cells of the arena rows west of column 11; column 11 itself belongs to neither side.
	 */
	public boolean isLeftAirspace(int tile) {
		if (!insideMap(tile)) return false;
		int x = tile % width();
		int y = tile / width();
		return y >= 6 && y <= 27 && x < 11 && pit[tile] && !solid[tile];
	}

	public boolean isRightAirspace(int tile) {
		if (!insideMap(tile)) return false;
		int x = tile % width();
		int y = tile / width();
		return y >= 6 && y <= 27 && x > 11 && pit[tile] && !solid[tile];
	}

	@Override
	public int randomRespawnCell(com.obletra.shatteredpixeldungeon.actors.Char ch) {
		ArrayList<Integer> candidates = new ArrayList<>();
		// Candidates come only from rows 29 to 32, the south entrance room below door row 28, and
		// large characters also need openSpace. With no candidate, the entrance is used.
		for (int y = 29; y < height() - 1; y++) {
			for (int x = 1; x < width() - 1; x++) {
				int cell = x + y * width();
				if (passable[cell]
						&& !solid[cell]
						&& !pit[cell]
						&& Actor.findChar(cell) == null
						&& (!com.obletra.shatteredpixeldungeon.actors.Char.hasProp(ch, com.obletra.shatteredpixeldungeon.actors.Char.Property.LARGE)
						|| openSpace[cell])) {
					candidates.add(cell);
				}
			}
		}
		return candidates.isEmpty() ? entrance : Random.element(candidates);
	}

	@Override
	public boolean noFloodCell(int cell) {
		return true;
	}

	@Override
	public String tileName(int tile) {
		// Statue, decoration, water and grass names reuse ClockTowerLevel's upper-floor keys,
		// chasm and pedestal have keys of their own, and other tiles fall back to the base names.
		switch (tile) {
			case Terrain.STATUE:
			case Terrain.STATUE_SP:
				return Messages.get(ClockTowerLevel.class, "statue_name_upper");
			case Terrain.REGION_DECO:
			case Terrain.REGION_DECO_ALT:
				return Messages.get(ClockTowerLevel.class, "region_deco_name_upper");
			case Terrain.WATER:
				return Messages.get(ClockTowerLevel.class, "water_name_upper");
			case Terrain.HIGH_GRASS:
				return Messages.get(ClockTowerLevel.class, "high_grass_name_upper");
			case Terrain.CHASM:
				return Messages.get(ClockTowerBossLevel.class, "chasm_name");
			case Terrain.PEDESTAL:
				return Messages.get(ClockTowerBossLevel.class, "pedestal_name");
			default:
				return super.tileName(tile);
		}
	}

	@Override
	public String tileDesc(int tile) {
		// Same split as tileName, extended to wall decoration, entrance, exit and floor variants.
		switch (tile) {
			case Terrain.WALL_DECO:
				return Messages.get(ClockTowerLevel.class, "wall_deco_desc_upper");
			case Terrain.STATUE:
			case Terrain.STATUE_SP:
				return Messages.get(ClockTowerLevel.class, "statue_desc_upper");
			case Terrain.REGION_DECO:
			case Terrain.REGION_DECO_ALT:
				return Messages.get(ClockTowerLevel.class, "region_deco_desc_upper");
			case Terrain.CHASM:
				return Messages.get(ClockTowerBossLevel.class, "chasm_desc");
			case Terrain.PEDESTAL:
				return Messages.get(ClockTowerBossLevel.class, "pedestal_desc");
			case Terrain.ENTRANCE:
			case Terrain.ENTRANCE_SP:
				return Messages.get(ClockTowerLevel.class, "entrance_desc_upper");
			case Terrain.EXIT:
				return Messages.get(ClockTowerLevel.class, "exit_desc_upper");
			case Terrain.EMPTY_SP:
				return Messages.get(ClockTowerLevel.class, "sp_desc_upper");
			case Terrain.EMPTY_DECO:
				return Messages.get(ClockTowerLevel.class, "deco_desc_upper");
			default:
				return super.tileDesc(tile);
		}
	}

	public void onBossDefeated() {
		// Set first so occupyCell stops driving the entrance sequence.
		bossDefeated = true;
		// Reopens north gate 126; unseal then reopens south door 655 through unsealSouthDoor.
		Level.set(126, Terrain.DOOR, this);
		updateGateVisual(126);
		unseal();
		if (Gdx.graphics != null) {
			// The boss track fades over 5 seconds and then stops, run on the render thread.
			Game.runOnRenderThread(() -> Music.INSTANCE.fadeOut(5f, () -> Music.INSTANCE.end()));
		}
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		exitCell = bundle.getInt("clocktower_boss_exit");
		bossDefeated = bundle.getBoolean("clocktower_boss_defeated");
		southDoorSealed = bundle.getBoolean("clocktower_boss_south_sealed");
		entranceStage = bundle.getInt("clocktower_boss_entrance_stage");
		// A bundle without this key gets a fresh encounter.
		if (bundle.contains("clocktower_boss_encounter")) {
			encounter = (ClockTowerBossEncounter) bundle.get("clocktower_boss_encounter");
		} else {
			encounter = new ClockTowerBossEncounter();
		}
		encounter.attachLevel(this);
		// The spirit caches are transient, so they are rebuilt from the restored mobs.
		refreshCachedTwinSpirits();
		// Flags are rebuilt after the saved encounter is in place, so its origami walls block
		// their cells again.
		syncDynamicArenaFlags();
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("clocktower_boss_exit", exitCell);
		bundle.put("clocktower_boss_defeated", bossDefeated);
		bundle.put("clocktower_boss_south_sealed", southDoorSealed);
		bundle.put("clocktower_boss_entrance_stage", entranceStage);
		// getEncounter guarantees a non-null value to store.
		bundle.put("clocktower_boss_encounter", getEncounter());
	}

	public void triggerStage1Shadows() {
		// Runs once, and later calls stop at the guard. It only starts visuals, on the render
		// thread, when graphics exist.
		if (entranceStage >= 1) return;
		entranceStage = 1;
		if (Gdx.graphics != null) {
			Game.runOnRenderThread(() -> getDirector().startStage1Shadows());
		}
	}

	public void triggerStage2Ambush(Hero hero) {
		// The guard makes the ambush one-shot and blocks it after victory.
		if (entranceStage >= 2 || bossDefeated) return;
		entranceStage = 2;
		if (hero != null) {
			hero.interrupt();
		}
		// Cinematic mode needs both graphics and a live GameScene; the spirits learn the mode when
		// spawned.
		boolean cinematic = Gdx.graphics != null && GameScene.scene != null;
		spawnTwinBosses(cinematic);
		seal();
		if (cinematic) {
			Game.runOnRenderThread(() -> getDirector().startStage2Ambush());
		} else {
			// Without a cinematic, every living boss is sent at the hero at once. It is beckoned
			// to the hero's cell when it has a sprite and the hero is known, and otherwise it is
			// just set to hunting.
			for (Mob mob : mobs) {
				if (mob != null && mob.isAlive() && mob.properties().contains(com.obletra.shatteredpixeldungeon.actors.Char.Property.BOSS)) {
					if (hero != null && mob.sprite != null) {
						mob.beckon(hero.pos);
					} else {
						mob.state = mob.HUNTING;
					}
				}
			}
		}
	}

	@Override
	public void seal() {
		// The lock steps run only when not already locked; a repeated call goes straight to the
		// south door check.
		if (!locked) {
			super.seal();
			Statistics.qualifiedForBossChallengeBadge = true;
			// lock the north gate
			Level.set(126, Terrain.LOCKED_DOOR, this);
			updateGateVisual(126);
			if (Gdx.graphics != null) {
				Game.runOnRenderThread(() -> Music.INSTANCE.play("music/clocktower_boss.ogg", true));
			}
		}
		Char hero = Dungeon.hero;
		// The south door closes only once the hero is at row 27 or further north. From row 28,
		// which holds the doorway 655, occupyCell closes it later.
		if (hero == null || (hero.pos / width()) <= 27) {
			sealSouthDoor();
		}
	}

	@Override
	public void unseal() {
		super.unseal();
		unsealSouthDoor();
	}

	private void spawnTwinBosses(boolean cinematic) {
		// Spawns nothing while any boss lives, so a repeated ambush cannot duplicate them.
		if (hasLivingBoss()) return;

		DraftPaperSpirit paper = new DraftPaperSpirit();
		// 351 and 361 are row 15, columns 6 and 16: chasm cells five columns either side of column
		// 11.
		paper.pos = 351;
		paper.state = paper.HUNTING;
		paper.setCinematicControlled(cinematic);

		PenNibSpirit pen = new PenNibSpirit();
		pen.pos = 361;
		pen.state = pen.HUNTING;
		pen.setCinematicControlled(cinematic);
		// The caches are filled at once, so the getters find the spirits without a rescan.
		cachedPaperSpirit = paper;
		cachedPenSpirit = pen;

		// With a scene, GameScene.add registers them; without one, they are added to mobs and the
		// actor queue directly.
		if (GameScene.scene != null) {
			GameScene.add(paper);
			GameScene.add(pen);
		} else {
			mobs.add(paper);
			mobs.add(pen);
			Actor.add(paper);
			Actor.add(pen);
		}
		// Also registers the encounter ticker for the fight.
		addRespawner();
	}

	// cell 655 is the south door of the arena
	private void sealSouthDoor() {
		// The flag makes sealing idempotent and is saved, so a loaded game keeps the door state.
		if (southDoorSealed) return;
		southDoorSealed = true;
		Level.set(655, Terrain.LOCKED_DOOR, this);
		updateGateVisual(655);
	}

	private void unsealSouthDoor() {
		if (!southDoorSealed) return;
		southDoorSealed = false;
		Level.set(655, Terrain.DOOR, this);
		updateGateVisual(655);
	}

	private void updateGateVisual(int cell) {
		// The redraw needs graphics; the re-observe refreshes vision after the door changed, but
		// only on the current level.
		if (Gdx.graphics != null) {
			GameScene.updateMap(cell);
		}
		if (Dungeon.level == this && Dungeon.hero != null) {
			Dungeon.observe();
		}
	}

	@Override
	public void playLevelMusic() {
		// While sealed, the finale track plays once the health bar is bleeding or the encounter's
		// chain is broken. When unsealed with gate 126 still locked and no victory, the music
		// stops; otherwise the amulet decides between the tense track and the normal one.
		if (locked) {
			if (BossHealthBar.isBleeding()
					|| (encounter != null && encounter.isChainBroken())) {
				Music.INSTANCE.play("music/clocktower_boss_finale.ogg", true);
			} else {
				Music.INSTANCE.play("music/clocktower_boss.ogg", true);
			}
		} else if (!bossDefeated && map[126] == Terrain.LOCKED_DOOR) {
			Music.INSTANCE.end();
		} else if (Statistics.amuletObtained) {
			Music.INSTANCE.play("music/city_tense.ogg", true);
		} else {
			Music.INSTANCE.play("music/clocktower_1.ogg", true);
		}
	}

	public void syncDynamicArenaFlags() {
		// Rebuilds the terrain flags and origami walls together, then refreshes vision if this is
		// the current level.
		buildFlagMaps();
		if (Dungeon.level == this && Dungeon.hero != null) {
			Dungeon.observe();
		}
	}

	/**
	 * Overlay sized to the whole level, 23 by 34 tiles.
	 */
	public static class CustomArenaTiles extends CustomTilemap {
		{
			texture = "fpd/png/clocktower_tiles/clocktower_boss_arena.png";
			tileW = 23;
			tileH = 34;
		}

		@Override
		public Tilemap create() {
			Tilemap visual = super.create();
			// The texture is mapped as one image from its top-left corner across tileW columns.
			visual.map(mapSimpleImage(0, 0, 368), tileW);
			return visual;
		}
	}
}
