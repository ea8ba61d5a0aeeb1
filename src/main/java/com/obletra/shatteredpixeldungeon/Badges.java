package com.obletra.shatteredpixeldungeon;

import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import java.util.HashSet;

/**
 * Badges: achievements the player unlocks. Each validate method checks the present game and
 * unlocks the badge it earned.
 */
public class Badges {

	public enum Badge {
		BOSS_SLAIN_1( 0, 5 ),
		BOSS_SLAIN_2( 1, 10 ),
		BOSS_SLAIN_3( 2, 15 ),
		BOSS_SLAIN_4( 3, 20 ),
		BOSS_SLAIN_5( 4, 25 ),
		BOSS_CHALLENGE_1( 5, 5 ),
		BOSS_CHALLENGE_2( 6, 10 ),
		BOSS_CHALLENGE_3( 7, 15 ),
		BOSS_CHALLENGE_4( 8, 20 ),
		BOSS_CHALLENGE_5( 9, 25 ),
		STRENGTH_ATTAINED_1( 10, 13 ),
		STRENGTH_ATTAINED_2( 11, 15 ),
		STRENGTH_ATTAINED_3( 12, 17 ),
		STRENGTH_ATTAINED_4( 13, 19 ),
		GOLD_COLLECTED_1( 14, 250 ),
		GOLD_COLLECTED_2( 15, 1000 ),
		GOLD_COLLECTED_3( 16, 2500 ),
		GOLD_COLLECTED_4( 17, 7500 ),
		DEATH_FROM_FIRE( 18 ),
		DEATH_FROM_FRIENDLY_MAGIC( 19 ),
		DEATH_FROM_GRIM_TRAP( 20 ),
		UNLOCK_DUELIST( 21 ),
		MASTERY_WARRIOR( 22 ),
		MASTERY_MAGE( 23 ),
		MASTERY_ROGUE( 24 ),
		MASTERY_HUNTRESS( 25 ),
		MASTERY_DUELIST( 26 ),
		MASTERY_EI_V( 27 );

		// Index of the badge's picture.
		public int image;

		// The amount the badge asks for (depth, strength or gold); 0 when it has none.
		public int target;

		Badge( int image ){
			this( image, 0 );
		}

		Badge( int image, int target ){
			this.image = image;
			this.target = target;
		}

		public String title(){
			return Messages.get(this, name()+".title");
		}

		public String desc(){
			return Messages.get(this, name()+".desc");
		}
	}

	private static final HashSet<Badge> unlocked = new HashSet<>();

	public static boolean isUnlocked( Badge badge ){
		return unlocked.contains( badge );
	}

	private static void unlock( Badge badge ){
		if (badge != null && unlocked.add( badge )){
			GLog.h( Messages.get(Badges.class, "new", badge.title()) );
		}
	}

	public static void reset(){
		unlocked.clear();
	}

	// How far the player is toward a counting badge, e.g. "\n\n150/250", or null for others.
	public static String showCompletionProgress( Badge badge ){
		if (isUnlocked( badge )) return null;
		int have;
		switch (badge){
			case STRENGTH_ATTAINED_1: case STRENGTH_ATTAINED_2:
			case STRENGTH_ATTAINED_3: case STRENGTH_ATTAINED_4:
				if (Dungeon.hero == null) return null;
				have = Dungeon.hero.STR();
				break;
			case GOLD_COLLECTED_1: case GOLD_COLLECTED_2:
			case GOLD_COLLECTED_3: case GOLD_COLLECTED_4:
				have = Statistics.goldCollected;
				break;
			default:
				return null;
		}
		return "\n\n" + Math.min(have, badge.target) + "/" + badge.target;
	}

	// The boss of the present depth is dead.
	public static void validateBossSlain(){
		for (Badge b : new Badge[]{Badge.BOSS_SLAIN_1, Badge.BOSS_SLAIN_2, Badge.BOSS_SLAIN_3, Badge.BOSS_SLAIN_4, Badge.BOSS_SLAIN_5}){
			if (b.target == Dungeon.depth) unlock( b );
		}
	}

	// The boss of the present depth was beaten under its challenge.
	public static void validateBossChallengeCompleted(){
		for (Badge b : new Badge[]{Badge.BOSS_CHALLENGE_1, Badge.BOSS_CHALLENGE_2, Badge.BOSS_CHALLENGE_3, Badge.BOSS_CHALLENGE_4, Badge.BOSS_CHALLENGE_5}){
			if (b.target == Dungeon.depth) unlock( b );
		}
	}

	public static void validateStrengthAttained(){
		if (Dungeon.hero == null) return;
		int str = Dungeon.hero.STR();
		for (Badge b : new Badge[]{Badge.STRENGTH_ATTAINED_1, Badge.STRENGTH_ATTAINED_2, Badge.STRENGTH_ATTAINED_3, Badge.STRENGTH_ATTAINED_4}){
			if (str >= b.target) unlock( b );
		}
	}

	public static void validateGoldCollected(){
		for (Badge b : new Badge[]{Badge.GOLD_COLLECTED_1, Badge.GOLD_COLLECTED_2, Badge.GOLD_COLLECTED_3, Badge.GOLD_COLLECTED_4}){
			if (Statistics.goldCollected >= b.target) unlock( b );
		}
	}

	// The duelist is unlocked once a hero gains enough strength to earn the first strength badge.
	public static void validateDuelistUnlock(){
		if (Dungeon.hero != null && Dungeon.hero.STR() >= Badge.STRENGTH_ATTAINED_1.target){
			unlock( Badge.UNLOCK_DUELIST );
		}
	}

	// The hero has chosen a subclass.
	public static void validateMastery(){
		if (Dungeon.hero == null) return;
		HeroClass cls = Dungeon.hero.heroClass;
		unlock( Badge.valueOf( "MASTERY_" + cls.name() ) );
	}

	public static void validateDeathFromFire(){
		unlock( Badge.DEATH_FROM_FIRE );
	}

	public static void validateDeathFromFriendlyMagic(){
		unlock( Badge.DEATH_FROM_FRIENDLY_MAGIC );
	}

	public static void validateDeathFromGrimOrDisintTrap(){
		unlock( Badge.DEATH_FROM_GRIM_TRAP );
	}
}
