package com.obletra.shatteredpixeldungeon;

import com.watabou.utils.Bundle;

import java.util.LinkedHashSet;

/**
 * Counters of the present run, saved with the game.
 */
public class Statistics {

	public static int goldCollected;
	public static int deepestFloor;

	// Game turns passed before the present level's actor clock.
	public static float duration;

	public static boolean amuletObtained = false;

	// Cleared when the hero takes damage the boss challenge forbids.
	public static boolean qualifiedForBossChallengeBadge = false;

	// Score earned for each boss, by chapter.
	public static int[] bossScores = new int[5];

	// Names of the weather regions the hero has entered.
	private static final LinkedHashSet<String> visitedRegions = new LinkedHashSet<>();

	public static void reset() {

		goldCollected	= 0;
		deepestFloor	= 0;

		duration	= 0;

		amuletObtained = false;
		qualifiedForBossChallengeBadge = false;

		bossScores = new int[5];

		visitedRegions.clear();
	}

	public static void visitRegion( String region ){
		visitedRegions.add( region );
	}

	// How many different regions the hero has been in.
	public static int visitedRegionCount(){
		return visitedRegions.size();
	}

	private static final String GOLD		= "score";
	private static final String DEEPEST		= "maxDepth";
	private static final String DURATION	= "duration";
	private static final String AMULET		= "amuletObtained";
	private static final String BOSS_CHALLENGE = "qualifiedForBossChallengeBadge";
	private static final String BOSS_SCORES = "boss_scores";
	private static final String REGIONS     = "visited_regions";

	public static void storeInBundle( Bundle bundle ) {
		bundle.put( GOLD,		goldCollected );
		bundle.put( DEEPEST,	deepestFloor );
		bundle.put( DURATION,	duration );
		bundle.put( AMULET,		amuletObtained );
		bundle.put( BOSS_CHALLENGE, qualifiedForBossChallengeBadge );
		bundle.put( BOSS_SCORES, bossScores );
		bundle.put( REGIONS, visitedRegions.toArray(new String[0]) );
	}

	public static void restoreFromBundle( Bundle bundle ) {
		goldCollected	= bundle.getInt( GOLD );
		deepestFloor	= bundle.getInt( DEEPEST );
		duration		= bundle.getFloat( DURATION );
		amuletObtained	= bundle.getBoolean( AMULET );
		qualifiedForBossChallengeBadge = bundle.getBoolean( BOSS_CHALLENGE );
		if (bundle.contains( BOSS_SCORES )) {
			int[] scores = bundle.getIntArray( BOSS_SCORES );
			bossScores = new int[Math.max(5, scores.length)];
			System.arraycopy( scores, 0, bossScores, 0, scores.length );
		} else {
			bossScores = new int[5];
		}
		visitedRegions.clear();
		if (bundle.contains( REGIONS )){
			for (String r : bundle.getStringArray( REGIONS )){
				visitedRegions.add( r );
			}
		}
	}
}
