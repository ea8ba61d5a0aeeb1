package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.WellWater;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.LockedFloor;
import com.obletra.shatteredpixeldungeon.actors.buffs.MindVision;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.MobSpawner;
import com.obletra.shatteredpixeldungeon.items.Dewdrop;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.keys.Key;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.levels.features.Door;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.BlocksItems;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.DarkStatueTile;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.Shelf;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.SolidProp;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.TreeFeature;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.subfloor.SubFloors;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.mechanics.ShadowCaster;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowFootprintManager;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Point;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;
import com.watabou.utils.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * One floor of the dungeon: the terrain map and the flags derived from it, what lies and lives on
 * it (heaps, mobs, blobs, plants, traps, custom tiles) and the ways in and out. Cells are indexed
 * row by row: cell = x + y * width().
 */
public abstract class Level implements Bundlable {

	public enum Feeling {
		NONE,
		WATER,
		GRASS,
		DARK
	}

	protected int width;
	protected int height;
	protected int length;

	protected static final float TIME_TO_RESPAWN	= 50;

	public int[] map;
	public boolean[] visited;
	public boolean[] mapped;
	public boolean[] discoverable;

	public int viewDistance = 8;

	public boolean[] heroFOV;

	public boolean[] passable;
	public boolean[] losBlocking;
	public boolean[] flamable;
	public boolean[] secret;
	public boolean[] solid;
	public boolean[] avoid;
	public boolean[] water;
	public boolean[] pit;

	// cells where a large character fits
	public boolean[] openSpace;

	public Feeling feeling = Feeling.NONE;

	// the arrival and departure cells of levels that set them directly; see entrance() and exit()
	public int entrance;
	public int exit;

	public ArrayList<LevelTransition> transitions;

	public boolean locked = false;

	public HashSet<Mob> mobs;
	public SparseArray<Heap> heaps;
	public HashMap<Class<? extends Blob>, Blob> blobs;
	public SparseArray<Plant> plants;
	public SparseArray<Trap> traps;
	public HashSet<CustomTilemap> customTiles;
	public HashSet<CustomTilemap> customWalls;

	// items the painted rooms want placed somewhere on the floor (keys, potions, prizes)
	protected ArrayList<Item> itemsToSpawn = new ArrayList<>();

	protected Group visuals;
	protected Group wallVisuals;

	public int color1 = 0x004400;
	public int color2 = 0x88CC44;

	// the hidden way into a sub-floor (a bookshelf cell), -1 when the floor has none
	public int subEntrance = -1;
	public boolean subEntranceFound = false;
	public int subBranch = -1;

	protected FloorWeather weather;

	protected Actor respawner;
	protected ArrayList<Class<? extends Mob>> mobsToSpawn = new ArrayList<>();

	private static final String WIDTH		= "width";
	private static final String HEIGHT		= "height";
	private static final String MAP			= "map";
	private static final String VISITED		= "visited";
	private static final String MAPPED		= "mapped";
	private static final String TRANSITIONS	= "transitions";
	private static final String ENTRANCE	= "entrance";
	private static final String EXIT		= "exit";
	private static final String LOCKED		= "locked";
	private static final String HEAPS		= "heaps";
	private static final String PLANTS		= "plants";
	private static final String TRAPS		= "traps";
	private static final String CUSTOM_TILES= "customTiles";
	private static final String CUSTOM_WALLS= "customWalls";
	private static final String MOBS		= "mobs";
	private static final String BLOBS		= "blobs";
	private static final String FEELING		= "feeling";
	private static final String VIEW_DIST	= "view_distance";
	private static final String SUB_ENTRANCE= "sub_entrance";
	private static final String SUB_FOUND	= "sub_entrance_found";
	private static final String SUB_BRANCH	= "sub_branch";
	private static final String WEATHER		= "floor_weather";
	private static final String MOBS_TO_SPAWN = "mobs_to_spawn";
	private static final String RESPAWNER	= "respawner";
	private static final String FOOTPRINTS	= "snow_footprints";

	/**
	 * Builds the floor: build() until it succeeds, then the flag maps, the shelves of the map,
	 * the mobs and the items. Runs on its own generator so the rolls of one floor never shift
	 * the next.
	 */
	public void create() {

		Random.pushGenerator( Random.Long() );

		do {
			width = height = length = 0;

			transitions = new ArrayList<>();

			mobs = new HashSet<>();
			heaps = new SparseArray<>();
			blobs = new HashMap<>();
			plants = new SparseArray<>();
			traps = new SparseArray<>();
			customTiles = new HashSet<>();
			customWalls = new HashSet<>();

			itemsToSpawn.clear();

		} while (!build());

		buildFlagMaps();
		cleanWalls();

		placeShelves();

		createMobs();
		createItems();

		Random.popGenerator();
	}

	// the shelf tiles of the map (99 empty, 100 stocked) get their shelf
	private void placeShelves() {
		for (int i = 0; i < length(); i++) {
			if (map[i] == 99 || map[i] == 100) {
				customTiles.add( new Shelf( i, width(), map[i] == 100 ) );
			}
		}
	}

	public void setSize( int w, int h ){

		width = w;
		height = h;
		length = w * h;

		map = new int[length];
		Arrays.fill( map, Terrain.WALL );

		visited     = new boolean[length];
		mapped      = new boolean[length];
		discoverable= new boolean[length];

		heroFOV     = new boolean[length];

		passable    = new boolean[length];
		losBlocking = new boolean[length];
		flamable    = new boolean[length];
		secret      = new boolean[length];
		solid       = new boolean[length];
		avoid       = new boolean[length];
		water       = new boolean[length];
		pit         = new boolean[length];

		openSpace   = new boolean[length];

		PathFinder.setMapSize( w, h );
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	public int length() {
		return length;
	}

	public abstract String tilesTex();

	public abstract String waterTex();

	protected abstract boolean build();

	protected abstract void createMobs();

	protected abstract void createItems();

	public void playLevelMusic() {
		//does nothing by default
	}

	// ***********************
	// *** Ways in and out ***
	// ***********************

	/**
	 * The arrival cell: the regular entrance, else the way back out of a sub-floor or branch,
	 * else the cell the level set itself.
	 */
	public int entrance() {
		LevelTransition l = getTransition( LevelTransition.Type.REGULAR_ENTRANCE );
		if (l == null) l = getTransition( LevelTransition.Type.SUB_EXIT );
		if (l == null) l = getTransition( LevelTransition.Type.BRANCH_ENTRANCE );
		if (l != null) {
			return l.cell();
		}
		return entrance;
	}

	public int exit() {
		LevelTransition l = getTransition( LevelTransition.Type.REGULAR_EXIT );
		if (l != null) {
			return l.cell();
		}
		return exit;
	}

	public LevelTransition getTransition( LevelTransition.Type type ) {
		if (transitions == null) return null;
		for (LevelTransition transition : transitions) {
			if (transition.type == type) {
				return transition;
			}
		}
		return null;
	}

	public LevelTransition getTransition( int cell ) {
		if (transitions == null || cell < 0 || cell >= length()) return null;
		Point p = cellToPoint( cell );
		for (LevelTransition transition : transitions) {
			if (transition.inside( p )) {
				return transition;
			}
		}
		return null;
	}

	/**
	 * Starts the move to the floor the transition leads to. A sealed floor keeps the hero in and
	 * returns false.
	 */
	public boolean activateTransition( Hero hero, LevelTransition transition ) {
		if (locked) {
			return false;
		}

		InterlevelScene.curTransition = transition;
		switch (transition.type) {
			case REGULAR_ENTRANCE:
			case BRANCH_ENTRANCE:
			case SUB_EXIT:
				InterlevelScene.mode = InterlevelScene.Mode.ASCEND;
				break;
			default:
				InterlevelScene.mode = InterlevelScene.Mode.DESCEND;
		}
		Game.switchScene( InterlevelScene.class );
		return true;
	}

	public void seal() {
		if (!locked) {
			locked = true;
			if (Dungeon.hero != null) {
				Buff.affect( Dungeon.hero, LockedFloor.class );
			}
		}
	}

	public void unseal() {
		if (locked) {
			locked = false;
			if (Dungeon.hero != null && Dungeon.hero.buff( LockedFloor.class ) != null) {
				Dungeon.hero.buff( LockedFloor.class ).detach();
			}
		}
	}

	// cells the hero may not be put on (by teleports and the like); none by default
	public boolean invalidHeroPos( int pos ) {
		return false;
	}

	// a level may catch a hero falling into one of its chasms; true when it did
	public boolean interceptHeroChasmFall( Hero hero, int cell ) {
		return false;
	}

	// a level may refuse or handle a hero's step into one of its chasms; true when it did
	public boolean interceptHeroChasmStep( Hero hero, int cell ) {
		return false;
	}

	// ************************
	// *** Sub-floor access ***
	// ************************

	/** A hidden sub-floor entrance is a secret cell, found by searching; a found one is not. */
	public void applySubEntranceFlags() {
		if (subEntrance < 0 || subEntrance >= length()) return;
		secret[subEntrance] = !subEntranceFound;
	}

	// *************
	// *** Flags ***
	// *************

	public void buildFlagMaps() {

		for (int i = 0; i < length(); i++) {
			setFlags( i );
		}

		applySubEntranceFlags();

		// the edge of the map can never be entered or seen through
		int lastRow = length() - width();
		for (int i = 0; i < width(); i++) {
			edgeFlags( i );
			edgeFlags( lastRow + i );
		}
		for (int i = width(); i < lastRow; i += width()) {
			edgeFlags( i );
			edgeFlags( i + width() - 1 );
		}

		for (int i = 0; i < length(); i++) {
			updateOpenSpace( i );
		}

		// blobs that change what a cell allows (webs, walls of ice...) put their mark on top
		if (blobs != null) {
			for (Blob b : blobs.values()) {
				b.onBuildFlagMaps( this );
			}
		}
	}

	private void setFlags( int i ) {
		int flags = Terrain.flags[map[i]];
		passable[i]		= (flags & Terrain.PASSABLE) != 0;
		losBlocking[i]	= (flags & Terrain.LOS_BLOCKING) != 0;
		flamable[i]		= (flags & Terrain.FLAMABLE) != 0;
		secret[i]		= (flags & Terrain.SECRET) != 0;
		solid[i]		= (flags & Terrain.SOLID) != 0;
		avoid[i]		= (flags & Terrain.AVOID) != 0;
		water[i]		= (flags & Terrain.LIQUID) != 0;
		pit[i]			= (flags & Terrain.PIT) != 0;

		// props standing on the cell block the way
		if (isSolidPropCell( i )) {
			passable[i] = false;
		}
	}

	private void edgeFlags( int i ) {
		passable[i] = avoid[i] = false;
		losBlocking[i] = solid[i] = true;
	}

	// a cell is open space unless it is solid or squeezed between two solid cells facing each other
	private void updateOpenSpace( int i ) {
		if (i < 0 || i >= length()) return;
		if (solid[i]) {
			openSpace[i] = false;
			return;
		}
		int x = i % width();
		int y = i / width();
		if (x == 0 || y == 0 || x == width() - 1 || y == height() - 1) {
			openSpace[i] = false;
			return;
		}
		int w = width();
		openSpace[i] = !(solid[i - 1] && solid[i + 1])
				&& !(solid[i - w] && solid[i + w])
				&& !(solid[i - w - 1] && solid[i + w + 1])
				&& !(solid[i - w + 1] && solid[i + w - 1]);
	}

	/**
	 * Marks which cells can ever be seen: every cell that is not wall or touches a cell that is
	 * not. Walls deep inside rock stay undiscoverable.
	 */
	public void cleanWalls() {
		if (discoverable == null || discoverable.length != length()) {
			discoverable = new boolean[length()];
		}

		for (int i = 0; i < length(); i++) {

			boolean d = false;

			int x = i % width();
			int y = i / width();
			for (int dy = -1; dy <= 1 && !d; dy++) {
				for (int dx = -1; dx <= 1; dx++) {
					int nx = x + dx;
					int ny = y + dy;
					if (nx < 0 || ny < 0 || nx >= width() || ny >= height()) continue;
					int c = map[nx + ny * width()];
					if (c != Terrain.WALL && c != Terrain.WALL_DECO) {
						d = true;
						break;
					}
				}
			}

			discoverable[i] = d;
		}
	}

	public boolean isSolidPropCell( int cell ) {
		if (customTiles != null) {
			for (CustomTilemap tile : customTiles) {
				if (tile instanceof SolidProp && ((SolidProp) tile).solidAt( cell )) return true;
			}
		}
		if (customWalls != null) {
			for (CustomTilemap tile : customWalls) {
				if (tile instanceof SolidProp && ((SolidProp) tile).solidAt( cell )) return true;
			}
		}
		return false;
	}

	public boolean isDarkActiveStatue( int cell ) {
		if (cell < 0 || cell >= length()) return false;
		if (map[cell] != Terrain.STATUE && map[cell] != Terrain.STATUE_SP) return false;
		int x = cell % width();
		int y = cell / width();
		for (HashSet<CustomTilemap> set : new HashSet[]{customTiles, customWalls}) {
			if (set == null) continue;
			for (CustomTilemap tile : set) {
				if (tile instanceof DarkStatueTile && tile.tileX == x && tile.tileY == y) return true;
			}
		}
		return false;
	}

	// ***************
	// *** Terrain ***
	// ***************

	public static void set( int cell, int terrain ) {
		set( cell, terrain, Dungeon.level );
	}

	/** Changes one cell of the map and brings its flags up to date. */
	public static void set( int cell, int terrain, Level level ) {
		Painter.set( level, cell, terrain );

		if (terrain != Terrain.TRAP && terrain != Terrain.SECRET_TRAP && terrain != Terrain.INACTIVE_TRAP) {
			level.traps.remove( cell );
		}

		level.setFlags( cell );

		if (cell == level.subEntrance) {
			level.applySubEntranceFlags();
		}

		for (int n : level.cellsAround( cell )) {
			level.updateOpenSpace( n );
			if (terrain != Terrain.WALL && terrain != Terrain.WALL_DECO) {
				level.discoverable[n] = true;
			}
		}
	}

	/** Turns a hidden door or trap into a known one; a hidden sub-floor entrance is found. */
	public void discover( int cell ) {
		if (cell == subEntrance && !subEntranceFound) {
			SubFloors.onEntranceFound( this );
		} else {
			int oldValue = map[cell];
			int newValue = Terrain.discover( oldValue );
			if (oldValue != newValue) {
				set( cell, newValue, this );
			}
		}

		Trap trap = traps.get( cell );
		if (trap != null) {
			trap.reveal();
		}

		showCell( cell );
	}

	/** Burns or breaks what can burn on the cell: grass turns to embers, wooden things give way. */
	public void destroy( int pos ) {
		if (!flamable[pos]) return;

		// a tree burns down whole
		TreeFeature tree = TreeFeature.findAt( this, pos );
		if (tree != null) {
			tree.burnDown();
			return;
		}

		switch (map[pos]) {
			case Terrain.GRASS:
			case Terrain.HIGH_GRASS:
			case Terrain.FURROWED_GRASS:
				set( pos, Terrain.EMBERS, this );
				break;
			default:
				set( pos, Terrain.EMPTY, this );
		}

		Plant plant = plants.get( pos );
		if (plant != null) {
			plant.wither();
		}

		showCell( pos );
	}

	/** Cells that must stay dry when rain floods the floor: the ways in and out and the traps. */
	public boolean noFloodCell( int cell ) {
		return getTransition( cell ) != null || traps.get( cell ) != null;
	}

	/**
	 * Floods one cell with water if its ground can take it (floor and grass, traps only when
	 * asked); returns whether it did.
	 */
	public boolean setCellToWater( boolean includeTraps, int cell ) {
		if (cell < 0 || cell >= length()) return false;
		switch (map[cell]) {
			case Terrain.EMPTY:
			case Terrain.GRASS:
			case Terrain.EMBERS:
			case Terrain.EMPTY_SP:
			case Terrain.EMPTY_DECO:
			case Terrain.HIGH_GRASS:
			case Terrain.FURROWED_GRASS:
				break;
			case Terrain.TRAP:
			case Terrain.SECRET_TRAP:
			case Terrain.INACTIVE_TRAP:
				if (!includeTraps) return false;
				break;
			default:
				return false;
		}
		if (plants.get( cell ) != null) {
			uproot( cell );
		}
		set( cell, Terrain.WATER, this );
		return true;
	}

	// *************
	// *** Items ***
	// *************

	public void addItemToSpawn( Item item ) {
		if (item != null) {
			itemsToSpawn.add( item );
		}
	}

	public Item findPrizeItem() {
		return findPrizeItem( null );
	}

	/**
	 * Takes an item meant for this floor out of the spawn list to serve as a room's prize: the
	 * first of the given class, or without a class the first that is no key or potion (those
	 * are what other rooms need to be opened or crossed).
	 */
	@SuppressWarnings("unchecked")
	public <T extends Item> T findPrizeItem( Class<T> match ) {
		for (Item item : itemsToSpawn) {
			if (match == null ? !(item instanceof Key) && !(item instanceof com.obletra.shatteredpixeldungeon.items.potions.Potion)
					: match.isInstance( item )) {
				itemsToSpawn.remove( item );
				return (T) item;
			}
		}
		return null;
	}

	// whether an item can come to rest on the cell
	private boolean holdsItems( int cell ) {
		if (cell < 0 || cell >= length()) return false;
		int flags = Terrain.flags[map[cell]];
		if ((flags & Terrain.PIT) != 0) return false;
		if ((flags & Terrain.SOLID) != 0 && (flags & Terrain.PASSABLE) == 0) return false;
		if (isSolidPropCell( cell )) return false;
		return !(Actor.findChar( cell ) instanceof BlocksItems);
	}

	/**
	 * Puts an item on the cell's heap, making the heap if there is none. An item can't rest in a
	 * pit, on a wall or on something that blocks items: it rolls to the nearest cell that holds it.
	 */
	public Heap drop( Item item, int cell ) {

		if (!holdsItems( cell )) {
			int best = -1;
			int bestDist = Integer.MAX_VALUE;
			for (int i = 0; i < length(); i++) {
				if (holdsItems( i ) && distance( cell, i ) < bestDist) {
					best = i;
					bestDist = distance( cell, i );
				}
			}
			if (best != -1) {
				cell = best;
			}
		}

		Heap heap = heaps.get( cell );
		if (heap == null) {

			heap = new Heap();
			heap.seen = heroFOV != null && cell < heroFOV.length && heroFOV[cell];
			heap.pos = cell;
			heap.drop( item );
			heaps.put( cell, heap );
			if (GameScene.scene != null && Dungeon.level == this) {
				GameScene.add( heap );
			}

		} else {
			heap.drop( item );
		}

		return heap;
	}

	// **************
	// *** Plants ***
	// **************

	public Plant plant( Plant.Seed seed, int pos ) {

		Plant plant = plants.get( pos );
		if (plant != null) {
			plant.wither();
		}

		if (map[pos] == Terrain.HIGH_GRASS
				|| map[pos] == Terrain.FURROWED_GRASS
				|| map[pos] == Terrain.EMPTY
				|| map[pos] == Terrain.EMBERS
				|| map[pos] == Terrain.EMPTY_DECO) {
			set( pos, Terrain.GRASS, this );
		}

		plant = seed.couch( pos, this );
		plants.put( pos, plant );

		showCell( pos );
		if (GameScene.scene != null && Dungeon.level == this) GameScene.plantSeed( pos );

		return plant;
	}

	// redraws a changed cell when this floor is the one shown
	private void showCell( int cell ) {
		if (GameScene.scene != null && Dungeon.level == this) {
			GameScene.updateMap( cell );
		}
	}

	public void uproot( int pos ) {
		plants.remove( pos );
		showCell( pos );
	}

	// ************************
	// *** Stepping on cells ***
	// ************************

	/** Something presses the cell hard (a thrown item, a blast): traps and plants go off. */
	public void pressCell( int cell ) {
		press( cell, null );
	}

	/** A character arrives on its cell: it falls into a pit, springs traps and plants, tramples grass. */
	public void occupyCell( Char ch ) {
		if (!ch.isAlive()) return;

		if (!ch.flying) {

			if (pit[ch.pos]) {
				if (ch == Dungeon.hero) {
					Chasm.heroFall( ch.pos );
				} else if (ch instanceof Mob) {
					Chasm.mobFall( (Mob) ch );
				}
				return;
			}

			press( ch.pos, ch );
		}

		if (map[ch.pos] == Terrain.DOOR) {
			Door.enter( ch.pos );
		}
	}

	private void press( int cell, Char ch ) {

		Trap trap = null;

		switch (map[cell]) {

			case Terrain.SECRET_TRAP:
			case Terrain.TRAP:
				trap = traps.get( cell );
				break;

			case Terrain.HIGH_GRASS:
			case Terrain.FURROWED_GRASS:
				if (ch != null && !GameHooks.triggerPreserveTallGrass( ch, cell )) {
					// tall grass may hide a seed or a drop of dew; furrowed grass was searched before
					if (map[cell] == Terrain.HIGH_GRASS) {
						if (Random.Float() < GameHooks.triggerGrassLootChance( ch, GameHooks.GrassLoot.SEED, 0.05f )) drop( Generator.random( Generator.Category.SEED ), cell );
						if (Random.Float() < GameHooks.triggerGrassLootChance( ch, GameHooks.GrassLoot.DEW, 0.2f )) drop( new Dewdrop(), cell );
					}
					set( cell, Terrain.GRASS, this );
					showCell( cell );
				}
				break;

			case Terrain.WELL:
				if (ch != null) {
					WellWater.affectCell( cell );
				}
				break;
		}

		if (trap != null && trap.active) {
			if (!(ch instanceof Hero) || !GameHooks.triggerTrapTrigger( (Hero) ch, trap, cell )) {
				trap.trigger();
			}
		}

		Plant plant = plants.get( cell );
		if (plant != null) {
			plant.trigger();
		}
	}

	// *******************
	// *** Sight ***
	// *******************

	public void updateFieldOfView( Char c, boolean[] fieldOfView ) {

		int cx = c.pos % width();
		int cy = c.pos / width();

		boolean sighted = c.buff( Blindness.class ) == null && c.isAlive();
		if (sighted) {
			// the hero's own distance starts from the level's and takes his bonuses on top
			int viewDist = c == Dungeon.hero ? c.viewDistance : Math.min( c.viewDistance, viewDistance );
			ShadowCaster.castShadow( cx, cy, width(), fieldOfView, losBlocking, viewDist );
		} else {
			Arrays.fill( fieldOfView, false );
		}

		// a character always knows its own cell and what touches it
		if (sighted) {
			for (int n : cellsAround( c.pos )) {
				fieldOfView[n] = true;
			}
		} else {
			fieldOfView[c.pos] = true;
		}

		if (c == Dungeon.hero) {
			Hero hero = (Hero) c;
			hero.mindVisionEnemies.clear();
			if (c.buff( MindVision.class ) != null) {
				// what the hero sees himself, before the sensed mobs light their cells
				boolean[] seen = fieldOfView.clone();
				for (Mob mob : mobs) {
					if (mob.pos < 0 || mob.pos >= length()) continue;
					for (int n : cellsAround( mob.pos )) {
						fieldOfView[n] = true;
					}
					if (!seen[mob.pos]) {
						hero.mindVisionEnemies.add( mob );
					}
				}
			}

			for (Heap heap : heaps.valueList()) {
				if (!heap.seen && heap.pos < fieldOfView.length && fieldOfView[heap.pos]) {
					heap.seen = true;
				}
			}
		}
	}

	// ***************
	// *** Geometry ***
	// ***************

	// the cell and those touching it, as far as they lie on the map
	private int[] cellsAround( int cell ) {
		int x = cell % width();
		int y = cell / width();
		int[] cells = new int[9];
		int count = 0;
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int nx = x + dx;
				int ny = y + dy;
				if (nx < 0 || ny < 0 || nx >= width() || ny >= height()) continue;
				cells[count++] = nx + ny * width();
			}
		}
		return Arrays.copyOf( cells, count );
	}

	public int distance( int a, int b ) {
		int ax = a % width();
		int ay = a / width();
		int bx = b % width();
		int by = b / width();
		return Math.max( Math.abs( ax - bx ), Math.abs( ay - by ) );
	}

	public float trueDistance( int a, int b ) {
		int ax = a % width();
		int ay = a / width();
		int bx = b % width();
		int by = b / width();
		return (float) Math.sqrt( (ax - bx) * (ax - bx) + (ay - by) * (ay - by) );
	}

	public boolean adjacent( int a, int b ) {
		return a != b && distance( a, b ) == 1;
	}

	// inside the map and off its outer edge
	public boolean insideMap( int tile ) {
		return tile >= width() && tile < length() - width()
				&& tile % width() != 0 && tile % width() != width() - 1;
	}

	public Point cellToPoint( int cell ) {
		return new Point( cell % width(), cell / width() );
	}

	public int pointToCell( Point p ) {
		return p.x + p.y * width();
	}

	// ************
	// *** Mobs ***
	// ************

	public Mob findMob( int pos ) {
		for (Mob mob : mobs) {
			if (mob.pos == pos) {
				return mob;
			}
		}
		return null;
	}

	public int mobLimit() {
		return 0;
	}

	/** The next mob of the floor's rotation, refilled from MobSpawner when it runs out. */
	public Mob createMob() {
		if (mobsToSpawn == null || mobsToSpawn.isEmpty()) {
			mobsToSpawn = MobSpawner.getMobRotation( Dungeon.depth );
		}
		if (mobsToSpawn == null || mobsToSpawn.isEmpty()) {
			return null;
		}
		return Reflection.newInstance( mobsToSpawn.remove( 0 ) );
	}

	public float respawnCooldown() {
		return TIME_TO_RESPAWN;
	}

	/** Puts the floor's mob spawner in the actor queue (making it the first time); returns it. */
	public Actor addRespawner() {
		if (respawner == null) {
			respawner = new MobSpawner();
			Actor.addDelayed( respawner, respawnCooldown() );
		} else {
			Actor.add( respawner );
		}
		return respawner;
	}

	/**
	 * A random free cell out of the hero's sight where a character can appear, or -1 after 30
	 * failed tries.
	 */
	public int randomRespawnCell( Char ch ) {
		int cell;
		int count = 0;
		do {

			if (++count > 30) {
				return -1;
			}

			cell = Random.Int( length() );

		} while ((Dungeon.level == this && heroFOV[cell])
				|| !passable[cell]
				|| pit[cell]
				|| traps.get( cell ) != null
				|| (Char.hasProp( ch, Char.Property.LARGE ) && !openSpace[cell])
				|| Actor.findChar( cell ) != null);
		return cell;
	}

	// ***************
	// *** Weather ***
	// ***************

	public FloorWeather weather() {
		return weather;
	}

	public void setWeather( FloorWeather weather ) {
		this.weather = weather;
	}

	// ***************
	// *** Visuals ***
	// ***************

	public Group addVisuals() {
		visuals = new Group();
		return visuals;
	}

	public Group addWallVisuals() {
		wallVisuals = new Group();
		return wallVisuals;
	}

	public String tileName( int tile ) {

		switch (tile) {
			case Terrain.CHASM:
				return Messages.get(Level.class, "chasm_name");
			case Terrain.EMPTY:
			case Terrain.EMPTY_SP:
			case Terrain.EMPTY_DECO:
			case Terrain.SECRET_TRAP:
				return Messages.get(Level.class, "floor_name");
			case Terrain.GRASS:
				return Messages.get(Level.class, "grass_name");
			case Terrain.WATER:
				return Messages.get(Level.class, "water_name");
			case Terrain.WALL:
			case Terrain.WALL_DECO:
			case Terrain.SECRET_DOOR:
				return Messages.get(Level.class, "wall_name");
			case Terrain.DOOR:
				return Messages.get(Level.class, "closed_door_name");
			case Terrain.OPEN_DOOR:
				return Messages.get(Level.class, "open_door_name");
			case Terrain.ENTRANCE:
			case Terrain.ENTRANCE_SP:
				return Messages.get(Level.class, "entrance_name");
			case Terrain.EXIT:
			case Terrain.UNLOCKED_EXIT:
				return Messages.get(Level.class, "exit_name");
			case Terrain.LOCKED_EXIT:
				return Messages.get(Level.class, "locked_exit_name");
			case Terrain.EMBERS:
				return Messages.get(Level.class, "embers_name");
			case Terrain.FURROWED_GRASS:
				return Messages.get(Level.class, "furrowed_grass_name");
			case Terrain.LOCKED_DOOR:
				return Messages.get(Level.class, "locked_door_name");
			case Terrain.CRYSTAL_DOOR:
				return Messages.get(Level.class, "crystal_door_name");
			case Terrain.PEDESTAL:
				return Messages.get(Level.class, "pedestal_name");
			case Terrain.BARRICADE:
				return Messages.get(Level.class, "barricade_name");
			case Terrain.HIGH_GRASS:
				return Messages.get(Level.class, "high_grass_name");
			case Terrain.TRAP:
			case Terrain.INACTIVE_TRAP:
				return Messages.get(Level.class, "trap_name");
			case Terrain.WELL:
				return Messages.get(Level.class, "well_name");
			case Terrain.EMPTY_WELL:
				return Messages.get(Level.class, "empty_well_name");
			case Terrain.STATUE:
			case Terrain.STATUE_SP:
				return Messages.get(Level.class, "statue_name");
			case Terrain.ALCHEMY:
				return Messages.get(Level.class, "alchemy_name");
			case Terrain.BOOKSHELF:
				return Messages.get(Level.class, "bookshelf_name");
			case Terrain.REGION_DECO:
			case Terrain.REGION_DECO_ALT:
				return Messages.get(Level.class, "region_deco_name");
			case 99:
			case 100:
				return Messages.get(Level.class, "shelf_name");
			case 101:
				return Messages.get(Level.class, "tree_name");
			default:
				return Messages.get(Level.class, "default_name");
		}
	}

	public String tileDesc( int tile ) {

		switch (tile) {
			case Terrain.CHASM:
				return Messages.get(Level.class, "chasm_desc");
			case Terrain.WATER:
				return Messages.get(Level.class, "water_desc");
			case Terrain.ENTRANCE:
			case Terrain.ENTRANCE_SP:
				return Messages.get(Level.class, "entrance_desc");
			case Terrain.EXIT:
			case Terrain.UNLOCKED_EXIT:
				return Messages.get(Level.class, "exit_desc");
			case Terrain.LOCKED_EXIT:
				return Messages.get(Level.class, "locked_exit_desc");
			case Terrain.EMBERS:
				return Messages.get(Level.class, "embers_desc");
			case Terrain.HIGH_GRASS:
			case Terrain.FURROWED_GRASS:
				return Messages.get(Level.class, "high_grass_desc");
			case Terrain.LOCKED_DOOR:
				return Messages.get(Level.class, "locked_door_desc");
			case Terrain.CRYSTAL_DOOR:
				return Messages.get(Level.class, "crystal_door_desc");
			case Terrain.BARRICADE:
				return Messages.get(Level.class, "barricade_desc");
			case Terrain.TRAP:
			case Terrain.INACTIVE_TRAP:
				return Messages.get(Level.class, "trap_desc");
			case Terrain.WELL:
				return Messages.get(Level.class, "well_desc");
			case Terrain.EMPTY_WELL:
				return Messages.get(Level.class, "empty_well_desc");
			case Terrain.STATUE:
			case Terrain.STATUE_SP:
				return Messages.get(Level.class, "statue_desc");
			case Terrain.ALCHEMY:
				return Messages.get(Level.class, "alchemy_desc");
			case Terrain.BOOKSHELF:
				return Messages.get(Level.class, "bookshelf_desc");
			case Terrain.EMPTY_DECO:
				return Messages.get(Level.class, "deco_desc");
			case Terrain.WALL_DECO:
				return Messages.get(Level.class, "wall_deco_desc");
			case Terrain.REGION_DECO:
			case Terrain.REGION_DECO_ALT:
				return Messages.get(Level.class, "region_deco_desc");
			case 99:
			case 100:
				return Messages.get(Level.class, "shelf_desc");
			case 101:
				return Messages.get(Level.class, "tree_desc");
			default:
				return "";
		}
	}

	// **************
	// *** Saving ***
	// **************

	@Override
	public void restoreFromBundle( Bundle bundle ) {

		setSize( bundle.getInt( WIDTH ), bundle.getInt( HEIGHT ) );

		mobs = new HashSet<>();
		heaps = new SparseArray<>();
		blobs = new HashMap<>();
		plants = new SparseArray<>();
		traps = new SparseArray<>();
		customTiles = new HashSet<>();
		customWalls = new HashSet<>();
		transitions = new ArrayList<>();

		int[] savedMap = bundle.getIntArray( MAP );
		if (savedMap != null && savedMap.length == length) {
			map = savedMap;
		}

		boolean[] savedVisited = bundle.getBooleanArray( VISITED );
		if (savedVisited != null && savedVisited.length == length) visited = savedVisited;
		boolean[] savedMapped = bundle.getBooleanArray( MAPPED );
		if (savedMapped != null && savedMapped.length == length) mapped = savedMapped;

		entrance = bundle.getInt( ENTRANCE );
		exit = bundle.getInt( EXIT );

		for (Bundlable b : bundle.getCollection( TRANSITIONS )) {
			if (b instanceof LevelTransition) transitions.add( (LevelTransition) b );
		}

		locked = bundle.getBoolean( LOCKED );

		for (Bundlable b : bundle.getCollection( HEAPS )) {
			Heap heap = (Heap) b;
			if (heap.pos >= 0 && heap.pos < length && !heap.isEmpty()) heaps.put( heap.pos, heap );
		}

		for (Bundlable b : bundle.getCollection( PLANTS )) {
			Plant plant = (Plant) b;
			plants.put( plant.pos, plant );
		}

		for (Bundlable b : bundle.getCollection( TRAPS )) {
			Trap trap = (Trap) b;
			traps.put( trap.pos, trap );
		}

		for (Bundlable b : bundle.getCollection( CUSTOM_TILES )) {
			customTiles.add( (CustomTilemap) b );
		}

		for (Bundlable b : bundle.getCollection( CUSTOM_WALLS )) {
			customWalls.add( (CustomTilemap) b );
		}

		for (Bundlable b : bundle.getCollection( MOBS )) {
			if (b instanceof Mob) mobs.add( (Mob) b );
		}

		for (Bundlable b : bundle.getCollection( BLOBS )) {
			Blob blob = (Blob) b;
			blobs.put( blob.getClass(), blob );
		}

		feeling = bundle.getEnum( FEELING, Feeling.class );
		if (bundle.contains( VIEW_DIST )) {
			viewDistance = bundle.getInt( VIEW_DIST );
		}

		subEntrance = bundle.contains( SUB_ENTRANCE ) ? bundle.getInt( SUB_ENTRANCE ) : -1;
		subEntranceFound = bundle.getBoolean( SUB_FOUND );
		subBranch = bundle.contains( SUB_BRANCH ) ? bundle.getInt( SUB_BRANCH ) : -1;

		mobsToSpawn = new ArrayList<>();
		Class[] spawnList = bundle.getClassArray( MOBS_TO_SPAWN );
		if (spawnList != null) {
			for (Class c : spawnList) {
				if (c != null && Mob.class.isAssignableFrom( c )) mobsToSpawn.add( c );
			}
		}

		if (bundle.contains( RESPAWNER )) {
			respawner = (Actor) bundle.get( RESPAWNER );
		}

		if (bundle.contains( WEATHER )) {
			weather = (FloorWeather) bundle.get( WEATHER );
		}
		if (weather == null) {
			// a save from before per-floor weather: the first floor loaded takes the dungeon's one weather
			Bundle legacy = WeatherManager.consumeLegacyGlobalWeather();
			weather = FloorWeather.migrateLegacy( legacy != null ? legacy : bundle, WeatherManager.currentRegion(), FloorWeather.clockNow() );
		}
		if (bundle.contains( FOOTPRINTS )) {
			SnowFootprintManager.restoreForLevel( this, bundle.getBundle( FOOTPRINTS ) );
		}

		buildFlagMaps();
		cleanWalls();
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		bundle.put( WIDTH, width );
		bundle.put( HEIGHT, height );
		bundle.put( MAP, map );
		bundle.put( VISITED, visited );
		bundle.put( MAPPED, mapped );
		bundle.put( ENTRANCE, entrance );
		bundle.put( EXIT, exit );
		bundle.put( TRANSITIONS, transitions );
		bundle.put( LOCKED, locked );
		bundle.put( HEAPS, heaps.valueList() );
		bundle.put( PLANTS, plants.valueList() );
		bundle.put( TRAPS, traps.valueList() );
		bundle.put( CUSTOM_TILES, customTiles );
		bundle.put( CUSTOM_WALLS, customWalls );
		bundle.put( MOBS, mobs );
		bundle.put( BLOBS, blobs.values() );
		bundle.put( FEELING, feeling );
		bundle.put( VIEW_DIST, viewDistance );
		bundle.put( SUB_ENTRANCE, subEntrance );
		bundle.put( SUB_FOUND, subEntranceFound );
		bundle.put( SUB_BRANCH, subBranch );
		if (mobsToSpawn != null) {
			bundle.put( MOBS_TO_SPAWN, mobsToSpawn.toArray( new Class[0] ) );
		}
		if (respawner instanceof Bundlable) {
			bundle.put( RESPAWNER, (Bundlable) respawner );
		}
		if (weather != null) {
			bundle.put( WEATHER, weather );
		}
		bundle.put( FOOTPRINTS, SnowFootprintManager.storeForLevel( this ) );
	}

}
