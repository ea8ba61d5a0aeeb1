/*
 * Defines every talent with its tier, point cap, text lookup, the tracker buffs some talents use,
 * and the helpers combat and potion code call to apply talent effects. A hero's talents are a list
 * of four ordered maps, one per tier, each mapping a talent to the points spent in it.
 * initClassTalents and initSubclassTalents fill those maps with zero-point entries.
 * storeTalentsInBundle saves only entries that have points. restoreTalentsFromBundle reads the
 * metamorph replacements first, rebuilds the maps from the hero's class and subclass, and then
 * lays the saved points over them, so the class and subclass must already be restored.
 */
package com.obletra.shatteredpixeldungeon.actors.hero;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Talents: passive upgrades the hero puts points into. Tiers 1 to 3 come with the class (tier 3
 * also with the subclass), tier 4 with the armour ability.
 */
public enum Talent {

	//warrior
	IRON_STOMACH(1), IRON_WILL(1), STRONGMAN(3),
	//mage
	ENERGIZING_MEAL(1), BACKUP_BARRIER(1), EMPOWERED_STRIKE(2), EXCESS_CHARGE(3),
	//rogue
	MYSTICAL_MEAL(1), PROTECTIVE_SHADOWS(1), SUCKER_PUNCH(2), INSCRIBED_STEALTH(2), LIGHT_CLOAK(3),
	//huntress
	INVIGORATING_MEAL(1), FARSIGHT(1), POINT_BLANK(2), GROWING_POWER(3),
	//duelist
	FOCUSED_MEAL(1), PRECISE_ASSAULT(1), LIQUID_AGILITY(2), WEAPON_RECHARGING(2), AGGRESSIVE_BARRIER(3),
	//ei-v
	FEAST_CONDENSATION(1), DUST_STEP(1), PETAL_DUST_SHIELD(1),
	CHAIN_ECHO(2), CHAIN_INERTIA(2), CLOCKWORK_WARD(2),
	EIV_T3_A(3), EIV_T3_B(3),

	//berserker
	EVASIVE_ARMOR(3),
	//gladiator
	ENHANCED_COMBO(3),
	//sniper
	SHARED_UPGRADES(3),
	//dust wanderer
	WANDERER_T3_1(3), WANDERER_T3_2(3), WANDERER_T3_3(3),
	//dust strider
	STRIDER_T3_1(3), STRIDER_T3_2(3), STRIDER_T3_3(3),

	//ei-v armour ability talents
	EIV_T4_A1(4), EIV_T4_A3(4),
	EIV_T4_B1(4), EIV_T4_B2(4), EIV_T4_B3(4),
	EIV_T4_C1(4), EIV_T4_C2(4), EIV_T4_C3(4);

	/**
	 * Tier lists are padded to this length; tier n lives at index n - 1.
	 */
	public static final int MAX_TALENT_TIERS = 4;

	// The tier the talent belongs to.
	private final int tier;

	Talent( int tier ){
		this.tier = tier;
	}

	public int tier(){
		return tier;
	}

	// Tier 1 talents take 2 points, the others 3.
	public int maxPoints(){
		// For example, FARSIGHT (tier 1) caps at 2 and EIV_T4_A1 (tier 4) caps at 3.
		return tier == 1 ? 2 : 3;
	}

	public String title(){
		return Messages.get(this, name() + ".title");
	}

	public final String desc(){
		return desc(false);
	}

	// The description; the metamorphosed one when the talent came from metamorphosis.
	public String desc( boolean metamorphed ){
		if (metamorphed){
			String metaDesc = Messages.get(this, name() + ".meta_desc");
			// A lookup that still ends with the key is taken as having no metamorph text, and then
			// only the plain description is returned.
			if (!metaDesc.endsWith(".meta_desc")){
				return Messages.get(this, name() + ".desc") + "\n\n" + metaDesc;
			}
		}
		return Messages.get(this, name() + ".desc");
	}

	// *** Trackers ***

	// The next attack is instant.
	public static class LethalMomentumTracker extends FlavourBuff{}

	// The next attack with the duelist's weapon is sure to land.
	public static class PreciseAssaultTracker extends FlavourBuff{}

	// Accuracy boost after drinking, for a number of attacks.
	public static class LiquidAgilACCTracker extends FlavourBuff{
		/**
		 * Boosted attacks left; onPotionUsed raises it to at least the points in LIQUID_AGILITY.
		 */
		public int uses;

		private static final String USES = "uses";

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			// Saved so the remaining count survives a save and load.
			bundle.put( USES, uses );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			uses = bundle.getInt( USES );
		}
	}

	// Evasion boost after drinking.
	public static class LiquidAgilEVATracker extends FlavourBuff{}

	// *** Procs ***

	// Talent effects of an attack that hits; returns the changed damage.
	public static int onAttackProc( Hero hero, Char enemy, int dmg ){
		if (hero.hasTalent( SUCKER_PUNCH )
				&& enemy instanceof Mob && ((Mob) enemy).surprisedBy( hero )){
			int points = hero.pointsInTalent( SUCKER_PUNCH );
			// With 2 points, a surprise hit gains 2 to 4 extra damage.
			dmg += Random.IntRange( points, 2*points );
		}
		return dmg;
	}

	// Talent effects of drinking a potion at cell; factor scales their length.
	public static void onPotionUsed( Hero hero, int cell, float factor ){
		if (hero.hasTalent( LIQUID_AGILITY )){
			// A negative factor counts as 0, so the evasion tracker lasts at least the hero's
			// current cooldown.
			Buff.prolong( hero, LiquidAgilEVATracker.class, hero.cooldown() + Math.max(0, factor) );
			LiquidAgilACCTracker acc = Buff.affect( hero, LiquidAgilACCTracker.class );
			// A second potion never lowers the count: it keeps the larger of the uses left and the
			// points.
			acc.uses = Math.max( acc.uses, hero.pointsInTalent( LIQUID_AGILITY ) );
			// Each potion pushes the accuracy tracker's time back by factor, so repeated potions
			// add up its time.
			acc.spend( Math.max(0, factor) );
		}
	}

	// Evasion multiplier of the dust talent: each point adds 10% while a dust charge is ready.
	public static float dustEvasionMultiplier( Hero hero ){
		// No hero or no points gives a neutral 1.
		if (hero == null || !hero.hasTalent( EIV_T3_B )) return 1f;
		DustChargeBuff dust = hero.buff( DustChargeBuff.class );
		if (dust == null || !dust.isReady()) return 1f;
		// With 3 points and a ready charge this gives 1.3.
		return 1f + 0.1f * hero.pointsInTalent( EIV_T3_B );
	}

	// *** Setup ***

	public static void initClassTalents( Hero hero ){
		initClassTalents( hero.heroClass, hero.talents, hero.metamorphedTalents );
	}

	public static void initClassTalents( HeroClass cls, ArrayList<LinkedHashMap<Talent, Integer>> talents ){
		// An empty replacement map keeps every class talent as it is.
		initClassTalents( cls, talents, new LinkedHashMap<>() );
	}

	// Fills tiers 1 to 3 with the talents of the class, swapping in metamorphosed ones.
	public static void initClassTalents( HeroClass cls, ArrayList<LinkedHashMap<Talent, Integer>> talents, LinkedHashMap<Talent, Talent> replacements ){
		// Only adds missing tier maps; existing maps and their entries stay.
		while (talents.size() < MAX_TALENT_TIERS){
			talents.add(new LinkedHashMap<>());
		}

		for (Talent t : classTalents( cls )){
			if (replacements.containsKey( t )){
				// The replacement may have a different tier, so its own tier picks the map below.
				t = replacements.get( t );
			}
			// put overwrites, so a talent that is already present has its points reset to 0.
			talents.get( t.tier - 1 ).put( t, 0 );
		}
	}

	public static void initSubclassTalents( Hero hero ){
		initSubclassTalents( hero.subClass, hero.talents );
	}

	// Adds the tier-3 talents of the subclass.
	public static void initSubclassTalents( HeroSubClass cls, ArrayList<LinkedHashMap<Talent, Integer>> talents ){
		// NONE returns before any padding, so the list may stay shorter than four tiers.
		if (cls == HeroSubClass.NONE) return;

		while (talents.size() < MAX_TALENT_TIERS){
			talents.add(new LinkedHashMap<>());
		}

		for (Talent t : subclassTalents( cls )){
			// Index 2 is tier 3; every talent returned by subclassTalents is tier 3.
			talents.get( 2 ).put( t, 0 );
		}
	}

	private static Talent[] classTalents( HeroClass cls ){
		switch (cls){
			// default shares the WARRIOR branch so the switch returns on every path.
			case WARRIOR: default:
				return new Talent[]{ IRON_STOMACH, IRON_WILL, STRONGMAN };
			case MAGE:
				return new Talent[]{ ENERGIZING_MEAL, BACKUP_BARRIER, EMPOWERED_STRIKE, EXCESS_CHARGE };
			case ROGUE:
				return new Talent[]{ MYSTICAL_MEAL, PROTECTIVE_SHADOWS, SUCKER_PUNCH, INSCRIBED_STEALTH, LIGHT_CLOAK };
			case HUNTRESS:
				return new Talent[]{ INVIGORATING_MEAL, FARSIGHT, POINT_BLANK, GROWING_POWER };
			case DUELIST:
				return new Talent[]{ FOCUSED_MEAL, PRECISE_ASSAULT, LIQUID_AGILITY, WEAPON_RECHARGING, AGGRESSIVE_BARRIER };
			case EI_V:
				return new Talent[]{ FEAST_CONDENSATION, DUST_STEP, PETAL_DUST_SHIELD,
						CHAIN_ECHO, CHAIN_INERTIA, CLOCKWORK_WARD, EIV_T3_A, EIV_T3_B };
		}
	}

	private static Talent[] subclassTalents( HeroSubClass cls ){
		switch (cls){
			case BERSERKER:
				return new Talent[]{ EVASIVE_ARMOR };
			case GLADIATOR:
				return new Talent[]{ ENHANCED_COMBO };
			case SNIPER:
				return new Talent[]{ SHARED_UPGRADES };
			case DUST_WANDERER:
				return new Talent[]{ WANDERER_T3_1, WANDERER_T3_2, WANDERER_T3_3 };
			case DUST_STRIDER:
				return new Talent[]{ STRIDER_T3_1, STRIDER_T3_2, STRIDER_T3_3 };
			default:
				// NONE, and any subclass without a case, adds nothing.
				return new Talent[0];
		}
	}

	/**
	 * Keys are this prefix plus the tier number 1 to 4, for example "talents_tier_3".
	 */
	private static final String TALENT_TIER = "talents_tier_";
	private static final String METAMORPHED = "metamorphed";

	public static void storeTalentsInBundle( Bundle bundle, Hero hero ){
		for (int i = 0; i < MAX_TALENT_TIERS; i++){
			// Tiers past the list's end are written as empty bundles, so all four keys are always
			// present.
			LinkedHashMap<Talent, Integer> tier = i < hero.talents.size() ? hero.talents.get(i) : new LinkedHashMap<>();
			Bundle tierBundle = new Bundle();

			for (Talent talent : tier.keySet()){
				// Zero-point talents are skipped; restore recreates them at 0 through the rebuild.
				if (tier.get(talent) > 0){
					tierBundle.put(talent.name(), tier.get(talent));
				}
			}
			bundle.put(TALENT_TIER+(i+1), tierBundle);
		}

		Bundle replacementsBundle = new Bundle();
		for (Talent t : hero.metamorphedTalents.keySet()){
			// Keyed by the original talent's name, with the replacement as the value.
			replacementsBundle.put(t.name(), hero.metamorphedTalents.get(t));
		}
		bundle.put(METAMORPHED, replacementsBundle);
	}

	public static void restoreTalentsFromBundle( Bundle bundle, Hero hero ){
		// Cleared first so that replacements from an earlier state do not carry over.
		hero.metamorphedTalents.clear();
		if (bundle.contains(METAMORPHED)){
			Bundle replacements = bundle.getBundle(METAMORPHED);

			// Only names of existing talents are looked up; any other name in the bundle is
			// ignored.
			for (Talent t : values()){
				if (replacements.contains(t.name())){
					hero.metamorphedTalents.put(t, replacements.getEnum(t.name(), Talent.class));
				}
			}
		}

		// The maps are rebuilt from scratch, so their order and content follow the class and
		// subclass, not the save.
		hero.talents.clear();
		if (hero.heroClass != null)     initClassTalents(hero);
		if (hero.subClass != null)      initSubclassTalents(hero);

		for (int i = 0; i < MAX_TALENT_TIERS; i++){
			LinkedHashMap<Talent, Integer> tier = hero.talents.get(i);
			Bundle tierBundle = bundle.contains(TALENT_TIER+(i+1)) ? bundle.getBundle(TALENT_TIER+(i+1)) : null;

			if (tierBundle != null){
				// Only talents in the rebuilt maps get points; saved points for any other talent
				// are dropped.
				for (Talent talent : tier.keySet()){
					if (tierBundle.contains(talent.name())){
						// Saved points are clamped to the cap, for example 5 saved on a tier-1
						// talent becomes 2.
						tier.put(talent, Math.min(tierBundle.getInt(talent.name()), talent.maxPoints()));
					}
				}
			}
		}
	}
}
