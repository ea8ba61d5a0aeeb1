/*
 * Defines the jungle region level: its textures, music, tile text, room counts, trap mix and
 * painter settings. A set of burnt mound cells is saved and restored with the level and drawn as
 * visuals, both when the visuals are built and when a mound is added later. Mob setup keeps crocs
 * on unflooded water and strangler figs beside solid cells, turning crocs into rain newts when no
 * water fits. Half of the time it also places a termite colony. Mound cells, termite mounds, the
 * alchemist and its cauldron are kept out of flooding.
 */
package com.obletra.shatteredpixeldungeon.levels.jungle;

import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.JungleCroc;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.RainNewt;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.StranglerFig;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.TermiteMound;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.TermiteWorker;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.AlchemistCauldron;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.JungleAlchemist;
import com.obletra.shatteredpixeldungeon.levels.RegularLevel;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StandardRoom;
import com.obletra.shatteredpixeldungeon.levels.traps.AlarmTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.ConfusionTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.FlockTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GatewayTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GrippingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.SummoningTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.TeleportationTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.ToxicTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.WornDartTrap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.jungle.BurntMoundVisual;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Music;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.HashSet;

public class JungleLevel extends RegularLevel {

	{
		color1 = 0x3F6A3A;
		color2 = 0x6F9A48;
	}

	public static final String[] JUNGLE_TRACK_LIST = {"music/jungle_1.ogg", "music/jungle_2.ogg"};
	/**
	 * Weights line up by index with JUNGLE_TRACK_LIST; equal values give each track the same
	 * chance.
	 */
	public static final float[] JUNGLE_TRACK_CHANCES = {1f, 1f};
	
	@Override
	public String tilesTex() {
		return "environment/tiles_jungle.png";
	}
	@Override
	public String waterTex() {
		return "environment/water_jungle.png";
	}
	
	@Override
	public Painter painter() {
		// The level feeling raises water or grass coverage; traps come from the two parallel
		// arrays below, so they must keep the same order and length.
		return new JunglePainter()
				.setWater(feeling == Feeling.WATER ? 0.85f : 0.30f, 5)
				.setGrass(feeling == Feeling.GRASS ? 0.80f : 0.35f, 4)
				.setTraps(nTraps(), trapClasses(), trapChances());
	}
	
	@Override
	public void playLevelMusic() {
		// Once the amulet is obtained, one looping track replaces the jungle playlist.
		if (Statistics.amuletObtained){
			Music.INSTANCE.play("music/prison_tense.ogg", true);
		} else {
			Music.INSTANCE.playTracks(JUNGLE_TRACK_LIST, JUNGLE_TRACK_CHANCES, false);
		}
	}

	@Override
	public String tileName(int tile) {
		// Tiles without a jungle key fall through to the parent; water gets a jungle name but
		// keeps the parent description.
		switch (tile) {
			case Terrain.WATER:
				return Messages.get(JungleLevel.class, "water_name");
			case Terrain.REGION_DECO:
				return Messages.get(JungleLevel.class, "region_deco_name");
			case Terrain.REGION_DECO_ALT:
				return Messages.get(JungleLevel.class, "region_deco_alt_name");
			case Terrain.STATUE:
				return Messages.get(JungleLevel.class, "statue_name");
			case Terrain.STATUE_SP:
				return Messages.get(JungleLevel.class, "statue_sp_name");
			case Terrain.BOOKSHELF:
				return Messages.get(JungleLevel.class, "bookshelf_name");
			case Terrain.EMPTY_SP:
				return Messages.get(JungleLevel.class, "empty_sp_name");
			default:
				return super.tileName(tile);
		}
	}

	@Override
	public String tileDesc(int tile) {
		switch (tile) {
			case Terrain.REGION_DECO:
				return Messages.get(JungleLevel.class, "region_deco_desc");
			case Terrain.REGION_DECO_ALT:
				return Messages.get(JungleLevel.class, "region_deco_alt_desc");
			case Terrain.STATUE:
				return Messages.get(JungleLevel.class, "statue_desc");
			case Terrain.STATUE_SP:
				return Messages.get(JungleLevel.class, "statue_sp_desc");
			case Terrain.BOOKSHELF:
				return Messages.get(JungleLevel.class, "bookshelf_desc");
			case Terrain.EMPTY_DECO:
				return Messages.get(JungleLevel.class, "empty_deco_desc");
			case Terrain.EMPTY_SP:
				return Messages.get(JungleLevel.class, "empty_sp_desc");
			default:
				return super.tileDesc(tile);
		}
	}
	
	@Override
	public int standardRooms(boolean forceMax) {
		if (forceMax) return 7;
		// Random.chances returns an index picked by weight, so this yields 5, 6 or 7 rooms, with 6
		// at 3 in 5; forceMax matches the top value.
		return 5+ Random.chances(new float[]{1, 3, 1});
	}
	
	@Override
	public int specialRooms(boolean forceMax) {
		if (forceMax) return 2;
		// Index 0 or 1 with weights 1 and 4 gives one room at 1 in 5 and two rooms at 4 in 5.
		return 1+ Random.chances(new float[]{1, 4});
	}
	
	public float[] trapChances() {
		// Weights sum to 18, so a gripping trap is picked with chance 4/18 and a gateway trap with
		// 1/18.
		return new float[]{
			4, //Gripping
			3, //Toxic
			3, //WornDart
			2, //Alarm
			2, //Flock
			1, //Confusion
			1, //Summon
			1, //Teleport
			1  //Gateway
		};
	}	

	public Class<?>[] trapClasses() {
		return new Class[]{
				GrippingTrap.class, ToxicTrap.class, WornDartTrap.class,
				AlarmTrap.class, FlockTrap.class, ConfusionTrap.class,
				SummoningTrap.class, TeleportationTrap.class, GatewayTrap.class
		};
	}

	private static final String BURNT_MOUNDS = "burnt_mounds";

	/**
	 * Holds cell indices; being a set, adding a cell twice has no effect.
	 */
	public final HashSet<Integer> burntMounds = new HashSet<>();

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		// The set is flattened into an int array for the bundle; its order does not matter because
		// restore rebuilds a set.
		int[] arr = new int[burntMounds.size()];
		int i = 0;
		for (int cell : burntMounds) arr[i++] = cell;
		bundle.put(BURNT_MOUNDS, arr);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Clearing first makes restore replace the contents, and the contains check lets bundles
		// without the key load with an empty set.
		burntMounds.clear();
		if (bundle.contains(BURNT_MOUNDS)) {
			for (int cell : bundle.getIntArray(BURNT_MOUNDS)) burntMounds.add(cell);
		}
	}

	public void addBurntMound(int cell) {
		// A visual is added only for a new cell and only while the visuals group is attached;
		// otherwise addVisuals draws it from the set later.
		if (burntMounds.add(cell) && visuals != null && visuals.parent != null) {
			visuals.add(new BurntMoundVisual(cell));
		}
	}

	@Override
	public Group addVisuals() {
		super.addVisuals();
		visuals.add(new JungleAtmosphereVisual.WaterLayer());
		for (int cell : burntMounds) {
			visuals.add(new BurntMoundVisual(cell));
		}
		return visuals;
	}

	@Override
	public Group addWallVisuals() {
		super.addWallVisuals();
		wallVisuals.add(new JungleAtmosphereVisual.CanopyLayer());
		return wallVisuals;
	}

	@Override
	public Mob createMob() {
		Mob m = super.createMob();
		// When no unflooded water cell exists anywhere on the map, the croc becomes a rain newt,
		// which gets its own champion roll.
		if (m instanceof JungleCroc && !hasLakeWater()) {
			// A croc with no water to live in: turn it into a rain newt instead
			m = new RainNewt();
			ChampionEnemy.rollForChampion(m);
		}
		return m;
	}

	@Override
	public void createMobs() {
		// The quest runs before the regular mobs; placeTermiteColony later skips the room of any
		// JungleAlchemist found in mobs.
		JungleAlchemist.Quest.spawn(this, rooms, roomEntrance);

		super.createMobs();
		// Crocs want water, strangler figs want a solid neighbour: move misplaced ones to a fitting cell.
		for (Mob m : mobs.toArray(new Mob[0])) {
			if (m instanceof JungleCroc
					&& (!water[m.pos] || flooded(m.pos))) {
				int relocate = randomCellFor(m);
				if (relocate != -1) {
					m.pos = relocate;
				} else {
					// No fitting water cell for the croc: a rain newt takes its place
					Mob newt = new RainNewt();
					newt.pos = m.pos;
					mobs.remove(m);
					mobs.add(newt);
				}
			} else if (m instanceof StranglerFig
					&& !besideSolid(m.pos)) {
				int relocate = randomCellFor(m);
				if (relocate != -1) m.pos = relocate;
			}
		}
		// Occasionally a colony of termite mounds claims a jungle room
		if (Random.Int(2) == 0) placeTermiteColony();
	}

	private boolean flooded(int cell) {
		FloorWeather weather = weather();
		// Without weather, no cell counts as flooded.
		return weather != null && weather.isCellFlooded(cell);
	}

	private boolean hasLakeWater() {
		// Scans the whole map and stops at the first water cell that is not flooded.
		for (int i = 0; i < length(); i++) {
			if (water[i] && !flooded(i)) return true;
		}
		return false;
	}

	private boolean besideSolid(int cell) {
		for (int o : PathFinder.NEIGHBOURS4) {
			int n = cell + o;
			// The range check guards reads past either end of the array for cells near the map's
			// start or end.
			if (n >= 0 && n < length() && solid[n]) return true;
		}
		return false;
	}

	private boolean colonyCellOk(int cell) {
		// The range test comes first so the array reads after it stay in bounds.
		if (cell < 0 || cell >= length() || !passable[cell] || solid[cell] || water[cell] || pit[cell]) return false;
		if (findMob(cell) != null) return false;
		if (cell == entrance() || cell == exit()) return false;
		if (traps.get(cell) != null || plants.get(cell) != null) return false;
		return true;
	}

	private void placeTermiteColony() {
		Room hollow = null;
		for (Mob m : mobs) {
			if (m instanceof JungleAlchemist) {
				hollow = room(m.pos);
				break;
			}
		}
		ArrayList<Room> candidates = new ArrayList<>();
		for (Room r : rooms) {
			// Candidate rooms are standard rooms of at least 7 by 7 that are not the entrance,
			// exit or alchemist room.
			if (!(r instanceof StandardRoom) || r == roomEntrance || r == roomExit || r == hollow) continue;
			if (r.width() >= 7 && r.height() >= 7) candidates.add(r);
		}
		if (candidates.isEmpty()) return;

		Room chosen = Random.element(candidates);
		int want = Random.IntRange(2, 3);
		ArrayList<Integer> mounds = new ArrayList<>();
		// Up to 80 random picks; a crowded room can end with fewer mounds than wanted.
		for (int attempt = 0; attempt < 80 && mounds.size() < want; attempt++) {
			int cell = pointToCell(chosen.random(1));
			if (!colonyCellOk(cell)) continue;
			// Spread out a little, but stay close enough to read as one colony
			boolean farEnough = mounds.isEmpty();
			for (int other : mounds) {
				int d = distance(cell, other);
				if (d < 3) { farEnough = false; break; }
				if (d <= 5) farEnough = true;
			}
			if (farEnough) mounds.add(cell);
		}
		// When fewer than two mounds fit, nothing is added at all.
		if (mounds.size() < 2) return; // anything less than two mounds isn't a colony

		// All mounds are added first, then workers; each worker takes an adjacent cell that passes
		// colonyCellOk at that moment.
		for (int pos : mounds) {
			Mob mound = new TermiteMound();
			mound.pos = pos;
			mobs.add(mound);
		}
		for (int pos : mounds) {
			// Up to two workers spill out of each mound, into nearby open cells
			int spawned = 0;
			// Neighbours are tried in NEIGHBOURS8 order, so a mound may get zero, one or two
			// workers.
			for (int o : PathFinder.NEIGHBOURS8) {
				if (spawned >= 2) break;
				int n = pos + o;
				if (colonyCellOk(n)) {
					Mob worker = new TermiteWorker();
					worker.pos = n;
					mobs.add(worker);
					spawned++;
				}
			}
		}
	}

	/**
	 * Picks a random cell for a croc (unflooded water) or any other char (dry cell beside a solid
	 * one), skipping occupied, trapped, planted and exit cells, cells in the hero's view and cells
	 * within 8 of the entrance; returns -1 when none fits.
	 */
	private int randomCellFor(Char ch) {
		boolean wantWater = ch instanceof JungleCroc;
		ArrayList<Integer> candidates = new ArrayList<>();
		int entranceCell = entrance();
		for (int i = 0; i < length(); i++) {
			if (passable[i] && !solid[i] && !pit[i] && Actor.findChar(i) == null
					&& findMob(i) == null && i != exit() && i != entranceCell
					&& traps.get(i) == null && plants.get(i) == null
					&& (heroFOV == null || !heroFOV[i])
					&& (entranceCell < 0 || distance(i, entranceCell) >= 8)) {
				if (wantWater ? (water[i] && !flooded(i)) : (!water[i] && besideSolid(i))) candidates.add(i);
			}
		}
		return candidates.isEmpty() ? -1 : Random.element(candidates);
	}

	@Override
	public int randomRespawnCell(Char ch) {
		// Only crocs and figs use the habitat rule and may get -1; other chars use the parent's
		// choice.
		if (ch instanceof JungleCroc
				|| ch instanceof StranglerFig) {
			return randomCellFor(ch);
		}
		return super.randomRespawnCell(ch);
	}

	@Override
	public boolean noFloodCell(int pos) {
		if (super.noFloodCell(pos)) return true;
		if (burntMounds.contains(pos)) return true;
		Char ch = Actor.findChar(pos);
		// Falls back to findMob when findChar finds no character on the cell.
		if (ch == null) ch = findMob(pos);
		return ch instanceof TermiteMound
				|| ch instanceof JungleAlchemist
				|| ch instanceof AlchemistCauldron;
	}
}
