package com.obletra.shatteredpixeldungeon;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.EiffelTowerBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.Imp;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.JungleAlchemist;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestModeBridge;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.journal.Document;
import com.obletra.shatteredpixeldungeon.journal.Notes;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.levels.CityLevel;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerLevel;
import com.obletra.shatteredpixeldungeon.levels.ForestBossLevel;
import com.obletra.shatteredpixeldungeon.levels.ForestLevel;
import com.obletra.shatteredpixeldungeon.levels.LastShopLevel;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.RegularLevel;
import com.obletra.shatteredpixeldungeon.levels.SewerLevel;
import com.obletra.shatteredpixeldungeon.levels.fantasticlevels.Library;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleBossLevel;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleLevel;
import com.obletra.shatteredpixeldungeon.levels.newrooms.CustomRoomGenerator;
import com.obletra.shatteredpixeldungeon.levels.subfloor.AtticLevel;
import com.obletra.shatteredpixeldungeon.levels.subfloor.ClockTowerLibraryQuest;
import com.obletra.shatteredpixeldungeon.levels.subfloor.PageLibraryLevel;
import com.obletra.shatteredpixeldungeon.levels.subfloor.SubFloors;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.rules.MovementRules;
import com.obletra.shatteredpixeldungeon.mechanics.stats.HeroStatPipeline;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.WeatherEffects;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.BiomeWeatherTable;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.io.IOException;

/**
 * The state of the game being played: the hero, the present level, depth and branch, and the
 * run-wide counters. Starts new games, builds and switches levels, and saves and loads.
 *
 * Branches: 0 is the main dungeon, 2 the chapter-one branch (forest d1-5, jungle d6-10, clock
 * tower d11-15), 10 the attic sub-floor and 11 the page library. Bosses guard every fifth depth.
 */
public class Dungeon {

	// Items whose drops are limited for a whole run.
	public enum LimitedDrops {
		BAT_HP;

		public int count = 0;

		public static void reset(){
			for (LimitedDrops lim : values()){
				lim.count = 0;
			}
		}

		public static void store( Bundle bundle ){
			for (LimitedDrops lim : values()){
				bundle.put(lim.name(), lim.count);
			}
		}

		public static void restore( Bundle bundle ){
			for (LimitedDrops lim : values()){
				lim.count = bundle.contains(lim.name()) ? bundle.getInt(lim.name()) : 0;
			}
		}
	}

	// The branch of the chapter-one levels.
	public static final int CHAPTER_ONE_BRANCH = 2;
	// The last depth of chapter one.
	public static final int CHAPTER_ONE_LAST_DEPTH = 15;

	// Bits of the challenges the run was started with.
	public static int challenges;

	public static Hero hero;
	public static Level level;

	public static QuickSlot quickslot = new QuickSlot();

	public static int depth;
	public static int branch;

	public static int gold;
	// Alchemy energy, spent by the anvil.
	public static int energy;

	public static long seed;

	// The chapter-one branch this run has entered, or -1 before it has.
	private static int chapterOneBranch = -1;

	/**
	 * Starts a new game: resets every run-wide state, makes the hero of the selected class with
	 * its starting kit and innate traits, and sets the start at the depth-0 library hub.
	 */
	public static void init() {

		challenges = 0;

		seed = Random.Long();

		Actor.clear();
		Actor.resetNextID();

		//offset seed slightly to avoid output patterns
		Random.pushGenerator( seed+1 );

			Generator.fullReset();
			Potion.initColors();
			Scroll.initLabels();
			Ring.initGems();

			ForestRanger.Quest.reset();
			JungleAlchemist.Quest.reset();
			ClockTowerLibraryQuest.reset();
			Imp.Quest.reset();
			CustomRoomGenerator.initForRun();

		Random.popGenerator();

		WeatherManager.reset();

		Statistics.reset();
		Notes.reset();
		Document.reset();
		LimitedDrops.reset();
		quickslot.reset();

		// a run starts in the library hub, on the chapter-one branch its exit leads down
		depth = 0;
		branch = CHAPTER_ONE_BRANCH;
		chapterOneBranch = -1;

		gold = 0;
		energy = 0;

		level = null;

		hero = new Hero();

		HeroClass cls = GamesInProgress.selectedClass != null ? GamesInProgress.selectedClass : HeroClass.ROGUE;
		cls.initHero( hero );

		Trait.grantInnate( hero );
		TestModeBridge.initHeroTestBag( hero );
	}

	public static boolean isChallenged( int mask ) {
		return (challenges & mask) != 0;
	}

	// The seed of the present level.
	public static long seedCurDepth(){
		return seedForDepth(depth, branch);
	}

	public static long seedForDepth(int depth, int branch){
		int lookAhead = depth;
		lookAhead += 30*branch; //Assumes depth is always 1-30, and branch is always 0 or higher

		Random.pushGenerator( seed );

			for (int i = 0; i < lookAhead; i ++) {
				Random.Long(); //we don't care about these values, just need to go through them
			}
			long result = Random.Long();

		Random.popGenerator();
		return result;
	}

	// The depth that mob and item strength scale with.
	public static int scalingDepth(){
		return depth;
	}

	public static boolean bossLevel() {
		return bossLevel( depth );
	}

	public static boolean bossLevel( int depth ) {
		return depth > 0 && depth % 5 == 0;
	}

	// Whether the branch is one of the chapter-one branches.
	public static boolean isChapterOneBranch( int branch ){
		return branch == CHAPTER_ONE_BRANCH;
	}

	// The chapter-one branch this run has entered, or -1 if it has not.
	public static int chapterOneBranch(){
		return chapterOneBranch;
	}

	// The branch a chapter-one branch stands for at the given depth: itself within chapter one,
	// the main dungeon below it.
	public static int resolveBranch( int depth, int chapterBranch ){
		if (isChapterOneBranch( chapterBranch ) && depth <= CHAPTER_ONE_LAST_DEPTH){
			return chapterBranch;
		}
		return 0;
	}

	// The level class for a depth and branch.
	public static Class<? extends Level> levelClassFor( int depth, int branch ){
		if (branch == 10) {
			return AtticLevel.class;
		} else if (branch == 11) {
			return PageLibraryLevel.class;
		} else if (depth == 0) {
			return Library.class;
		}

		if (branch == 0 && depth <= 4){
			return SewerLevel.class;
		}

		switch (depth) {
			case 1: case 2: case 3: case 4:
				return ForestLevel.class;
			case 5:
				return ForestBossLevel.class;
			case 6: case 7: case 8: case 9:
				return JungleLevel.class;
			case 10:
				return JungleBossLevel.class;
			case 11: case 12: case 13: case 14:
				return ClockTowerLevel.class;
			case 15:
				return ClockTowerBossLevel.class;
			case 21:
				return LastShopLevel.class;
			default:
				return CityLevel.class;
		}
	}

	/**
	 * Builds the level of the present depth and branch, seeded from the run seed, and rolls its
	 * sub-floor and weather.
	 */
	public static Level newLevel() {

		Dungeon.level = null;
		Actor.clear();

		Level level = Reflection.newInstance( levelClassFor( depth, branch ) );

		Random.pushGenerator( seedCurDepth() );
			level.create();

			if (level instanceof RegularLevel){
				SubFloors.placeEntrance( (RegularLevel) level, SubFloors.rollForLevel( (RegularLevel) level ) );
			}

			WeatherManager.generateWeatherForLevel( level );
		Random.popGenerator();

		if (depth > Statistics.deepestFloor && !SubFloors.isSubBranch( branch )) {
			Statistics.deepestFloor = depth;
		}

		return level;
	}

	/**
	 * Makes the given level the present one with the hero at pos, and puts its actors in the
	 * queue.
	 */
	public static void switchLevel( final Level level, int pos ) {

		Dungeon.level = level;
		Actor.init();
		level.addRespawner();
		if (level.weather() != null) {
			// the floor's weather catches up on the time it was left alone, then runs each turn
			level.weather().catchUp( level, FloorWeather.clockNow() );
			Actor.add( new WeatherEffects() );
		}

		if (pos < 0 || pos >= level.length()) {
			pos = level.entrance();
		}
		hero.pos = pos;

		// only the hero's Eiffel tower of this level stands here
		synchronized (GameHooks.activeEiffelTowers) { GameHooks.activeEiffelTowers.clear(); }
		EiffelTowerBuff tower = hero.buff( EiffelTowerBuff.class );
		if (tower != null) tower.reregister();

		if (isChapterOneBranch( branch ) && chapterOneBranch == -1){
			chapterOneBranch = branch;
		}

		Statistics.visitRegion( BiomeWeatherTable.regionFor( depth, branch, bossLevel() ).name() );

		observe();
	}

	/**
	 * Recomputes what the hero sees, marks it visited and updates the fog.
	 */
	public static void observe(){

		if (level == null || hero == null) {
			return;
		}

		hero.viewDistance = Math.round( HeroStatPipeline.evaluateViewDistance( hero ).finalValue );

		level.updateFieldOfView( hero, level.heroFOV );

		// the hooks get the sight, the cells that block it and the view distance without the sight
		// that only adds to it (a telescope's), so that the added sight can be told apart
		int baseView = GameHooks.triggerBaseViewDistance( hero, level.viewDistance );
		GameHooks.postProcessHeroFOV( level.heroFOV, level.losBlocking, baseView, baseView );

		for (int i = 0; i < level.length(); i++){
			if (level.heroFOV[i]) {
				level.visited[i] = true;
			}
		}

		hero.fieldOfView = level.heroFOV;
		hero.checkVisibleMobs();

		GameScene.updateFog();
	}

	// The hero died of cause: the run is over. The hero leaves bones and the save is removed.
	public static void fail( Object cause ) {
		if (hero != null) {
			Bones.leave();
		}
		deleteGame( GamesInProgress.curSlot );
	}

	/**
	 * One step from ch toward target over passable cells, or -1 when target is out of reach.
	 * Cells other chars stand on are avoided, except the target itself, and so are steps that a
	 * rule of the ground (an Eiffel tower) forbids.
	 */
	public static int findStep( Char ch, int target, boolean[] pass, boolean[] visible, boolean chars ) {

		if (level.adjacent( ch.pos, target ) && !MovementRules.isStepBlocked( ch.pos, target )) {
			return Actor.findChar( target ) == null && pass[target] ? target : -1;
		}

		boolean[] passable = pass.clone();
		if (chars) {
			for (Char c : Actor.chars()) {
				if (c != ch && visible[c.pos]) {
					passable[c.pos] = false;
				}
			}
		}
		passable[target] = pass[target];

		PathFinder.buildDistanceMap( target, passable );

		int best = -1;
		int bestDist = Integer.MAX_VALUE;
		for (int n : PathFinder.NEIGHBOURS8) {
			int cell = ch.pos + n;
			if (cell < 0 || cell >= level.length() || !passable[cell] || MovementRules.isStepBlocked( ch.pos, cell )) continue;
			int d = PathFinder.distance[cell];
			if (d < bestDist) {
				bestDist = d;
				best = cell;
			}
		}
		return bestDist == Integer.MAX_VALUE ? -1 : best;
	}

	// ************
	// *** Save ***
	// ************

	private static final String VERSION		= "version";
	private static final String SEED		= "seed";
	private static final String CHALLENGES	= "challenges";
	private static final String HERO		= "hero";
	private static final String DEPTH		= "depth";
	private static final String BRANCH		= "branch";
	private static final String CHAPTER_ONE = "chapter_one_branch";
	private static final String GOLD		= "gold";
	private static final String ENERGY		= "energy";
	private static final String LEVEL		= "level";
	private static final String LIMDROPS    = "limited_drops";
	private static final String FOREST_QUEST = "forest_quest";
	private static final String JUNGLE_QUEST = "jungle_quest";
	private static final String LIBRARY_QUEST = "library_quest";
	private static final String CUSTOM_ROOMS = "custom_rooms";
	private static final String WEATHER      = "weather";

	public static final int SAVE_VERSION = 1;

	public static Bundle gameBundle() {
		Bundle bundle = new Bundle();

		bundle.put( VERSION, SAVE_VERSION );
		bundle.put( SEED, seed );
		bundle.put( CHALLENGES, challenges );
		bundle.put( HERO, hero );
		bundle.put( DEPTH, depth );
		bundle.put( BRANCH, branch );
		bundle.put( CHAPTER_ONE, chapterOneBranch );

		bundle.put( GOLD, gold );
		bundle.put( ENERGY, energy );

		Bundle limDrops = new Bundle();
		LimitedDrops.store( limDrops );
		bundle.put( LIMDROPS, limDrops );

		Bundle forest = new Bundle();
		ForestRanger.Quest.storeInBundle( forest );
		bundle.put( FOREST_QUEST, forest );

		Bundle jungle = new Bundle();
		JungleAlchemist.Quest.storeInBundle( jungle );
		bundle.put( JUNGLE_QUEST, jungle );

		Bundle library = new Bundle();
		ClockTowerLibraryQuest.storeInBundle( library );
		bundle.put( LIBRARY_QUEST, library );

		Bundle rooms = new Bundle();
		CustomRoomGenerator.storeRoomsInBundle( rooms );
		bundle.put( CUSTOM_ROOMS, rooms );

		Actor.storeNextID( bundle );

		Bundle stats = new Bundle();
		Statistics.storeInBundle( stats );
		bundle.put( "statistics", stats );

		Generator.storeInBundle( bundle );
		Potion.save( bundle );
		Scroll.save( bundle );
		Ring.save( bundle );
		Imp.Quest.storeInBundle( bundle );

		Notes.storeInBundle( bundle );
		Document.store( bundle );

		return bundle;
	}

	public static void saveGame( int save ) {
		try {
			GamesInProgress.write( GamesInProgress.gameFile( save ), gameBundle() );
		} catch (IOException e) {
			com.watabou.noosa.Game.reportException( new IOException("cannot write save", e) );
		}
	}

	public static void saveLevel( int save ) throws IOException {
		Bundle bundle = new Bundle();
		bundle.put( LEVEL, level );

		GamesInProgress.write( GamesInProgress.depthFile( save, depth, branch ), bundle );
	}

	// Saves the game and the present level into the present slot.
	public static void saveAll() throws IOException {
		if (hero != null && hero.isAlive()) {

			Actor.fixTime();
			saveGame( GamesInProgress.curSlot );
			saveLevel( GamesInProgress.curSlot );
		}
	}

	public static void loadGame( int save ) throws IOException {
		loadGame( save, true );
	}

	/**
	 * Loads the game of a slot. fullLoad also restores the hero and the run-wide state; without
	 * it only the header (depth, branch, seed, challenges) is read.
	 */
	public static void loadGame( int save, boolean fullLoad ) throws IOException {

		// class names of old saves resolve through the aliases
		SaveAliases.register();

		Bundle bundle = GamesInProgress.read( GamesInProgress.gameFile( save ) );

		seed = bundle.contains( SEED ) ? bundle.getLong( SEED ) : Random.Long();
		challenges = bundle.getInt( CHALLENGES );

		level = null;
		depth = -1;

		if (fullLoad) {

			Actor.clear();
			Actor.restoreNextID( bundle );

			quickslot.reset();

			Generator.restoreFromBundle( bundle );
			Potion.restore( bundle );
			Scroll.restore( bundle );
			Ring.restore( bundle );
			Imp.Quest.restoreFromBundle( bundle );

			LimitedDrops.restore( bundle.getBundle( LIMDROPS ) );

			ForestRanger.Quest.reset();
			if (bundle.contains( FOREST_QUEST )) ForestRanger.Quest.restoreFromBundle( bundle.getBundle( FOREST_QUEST ) );
			JungleAlchemist.Quest.reset();
			if (bundle.contains( JUNGLE_QUEST )) JungleAlchemist.Quest.restoreFromBundle( bundle.getBundle( JUNGLE_QUEST ) );
			ClockTowerLibraryQuest.reset();
			if (bundle.contains( LIBRARY_QUEST )) ClockTowerLibraryQuest.restoreFromBundle( bundle.getBundle( LIBRARY_QUEST ) );
			CustomRoomGenerator.initForRun();
			if (bundle.contains( CUSTOM_ROOMS )) CustomRoomGenerator.restoreRoomsFromBundle( bundle.getBundle( CUSTOM_ROOMS ) );

			WeatherManager.reset();
			// saves from before per-floor weather keep one weather for the whole dungeon
			if (bundle.contains( WEATHER )) WeatherManager.setLegacyGlobalWeather( bundle.getBundle( WEATHER ) );

			Statistics.restoreFromBundle( bundle.getBundle( "statistics" ) );

			Notes.restoreFromBundle( bundle );
			Document.restore( bundle );

			hero = null;
			hero = (Hero)bundle.get( HERO );
			// a test bag brought from an older run gets the test tools it lacks
			TestModeBridge.ensureTestBagItems( hero );
		}

		depth = bundle.getInt( DEPTH );
		branch = bundle.getInt( BRANCH );
		chapterOneBranch = bundle.contains( CHAPTER_ONE ) ? bundle.getInt( CHAPTER_ONE ) : -1;

		gold = bundle.getInt( GOLD );
		energy = bundle.getInt( ENERGY );
	}

	public static Level loadLevel( int save ) throws IOException {

		Dungeon.level = null;
		Actor.clear();

		SaveAliases.register();

		Bundle bundle = GamesInProgress.read( GamesInProgress.depthFile( save, depth, branch ) );

		Level level = (Level)bundle.get( LEVEL );

		if (level == null){
			throw new IOException();
		} else {
			return level;
		}
	}

	// Whether the present slot holds a saved level for this depth and branch.
	public static boolean levelHasBeenGenerated( int depth, int branch ){
		return GamesInProgress.depthFile( GamesInProgress.curSlot, depth, branch ).exists();
	}

	public static void deleteGame( int save ) {
		GamesInProgress.delete( save );
	}
}
