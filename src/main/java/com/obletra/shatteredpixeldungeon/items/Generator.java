/*
 * Produces random items from weight decks held in the Category enum. Each category's probs starts
 * as a copy of defaultProbs, and each draw lowers the chosen kind's weight by one; spent weights
 * are dealt again from defaultProbs. random() first picks a category by its prob, then draws
 * within it. Weapons, thrown weapons and armor instead roll a tier from the floor set
 * (Dungeon.depth / 5) and draw only among kinds of that tier. The randomUsingDefaults methods read
 * defaultProbs and leave the decks alone, and decks plus given artifacts are saved to and restored
 * from a Bundle.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.armor.ClothArmor;
import com.obletra.shatteredpixeldungeon.items.armor.LeatherArmor;
import com.obletra.shatteredpixeldungeon.items.armor.MailArmor;
import com.obletra.shatteredpixeldungeon.items.armor.PlateArmor;
import com.obletra.shatteredpixeldungeon.items.armor.ScaleArmor;
import com.obletra.shatteredpixeldungeon.items.artifacts.AlchemistsToolkit;
import com.obletra.shatteredpixeldungeon.items.artifacts.Artifact;
import com.obletra.shatteredpixeldungeon.items.artifacts.CapeOfThorns;
import com.obletra.shatteredpixeldungeon.items.artifacts.ChaliceOfBlood;
import com.obletra.shatteredpixeldungeon.items.artifacts.CloakOfShadows;
import com.obletra.shatteredpixeldungeon.items.artifacts.DriedRose;
import com.obletra.shatteredpixeldungeon.items.artifacts.EtherealChains;
import com.obletra.shatteredpixeldungeon.items.artifacts.HornOfPlenty;
import com.obletra.shatteredpixeldungeon.items.artifacts.MasterThievesArmband;
import com.obletra.shatteredpixeldungeon.items.artifacts.SandalsOfNature;
import com.obletra.shatteredpixeldungeon.items.artifacts.TalismanOfForesight;
import com.obletra.shatteredpixeldungeon.items.artifacts.TimekeepersHourglass;
import com.obletra.shatteredpixeldungeon.items.artifacts.UnstableSpellbook;
import com.obletra.shatteredpixeldungeon.items.food.Berry;
import com.obletra.shatteredpixeldungeon.items.food.Food;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.items.food.Pasty;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfExperience;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfFrost;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHaste;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfInvisibility;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfLevitation;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfLiquidFlame;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfMindVision;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfParalyticGas;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfPurity;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfStrength;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfToxicGas;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfAccuracy;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfElements;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfEnergy;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfEvasion;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfForce;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfFuror;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfHaste;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfMight;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfIdentify;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfLullaby;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMagicMapping;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMirrorImage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRecharging;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRemoveCurse;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRetribution;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTerror;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTransmutation;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfUpgrade;
import com.obletra.shatteredpixeldungeon.items.stones.Runestone;
import com.obletra.shatteredpixeldungeon.items.stones.StoneOfBlink;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfFireblast;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfLivingEarth;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfPrismaticLight;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfWarding;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.CrystalSentryStaff;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.WandOfGravity;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.WandOfRepulsion;
import com.obletra.shatteredpixeldungeon.items.weapon.bowstring.Gemini;
import com.obletra.shatteredpixeldungeon.items.weapon.bowstring.HuntingCrossbow;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.ActiveLaser;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.CrystalBow;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.AssassinsBlade;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.BattleAxe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Crossbow;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Dagger;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Dirk;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Flail;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Glaive;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Gloves;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Greataxe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Greatshield;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Greatsword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.HandAxe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Katana;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Longsword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Mace;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Quarterstaff;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Rapier;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.RoundShield;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.RunicBlade;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sai;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Scimitar;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Shortsword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sickle;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Spear;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.WarHammer;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.WarScythe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Whip;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.BladeWhip;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.DeadBranch;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.DustBlade;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.Predator;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.RegrowthWhip;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.SakuraUmbrella;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.TetheredAxe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.ThreadSpool;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.VineUmbrella;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Bolas;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.FishingSpear;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ForceCube;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.HeavyBoomerang;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Javelin;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Kunai;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Shuriken;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingClub;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingHammer;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingKnife;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingSpear;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingSpike;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingStone;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Tomahawk;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Trident;
import com.obletra.shatteredpixeldungeon.plants.Blindweed;
import com.obletra.shatteredpixeldungeon.plants.Earthroot;
import com.obletra.shatteredpixeldungeon.plants.Fadeleaf;
import com.obletra.shatteredpixeldungeon.plants.Firebloom;
import com.obletra.shatteredpixeldungeon.plants.Icecap;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.plants.Sorrowmoss;
import com.obletra.shatteredpixeldungeon.plants.Starflower;
import com.obletra.shatteredpixeldungeon.plants.Stormvine;
import com.obletra.shatteredpixeldungeon.plants.Sungrass;
import com.obletra.shatteredpixeldungeon.plants.Swiftthistle;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Random items for the dungeon. Each category keeps a deck of weights: a drawn kind loses one
 * weight, and when every weight of a category is spent the deck is dealt again. Weapons, armor
 * and thrown weapons are drawn by tier, with better tiers likelier the deeper the floor set.
 * Artifacts are unique: each kind is drawn once per run. Alongside the classic kinds the pools
 * hold the fork's own melee weapons and wands.
 */
public class Generator {

	/**
	 * random() weights categories by prob. The values sum to 65, so GOLD is picked 20 times in 65
	 * (about 31%), POTION and SCROLL 16 in 65 each, and FOOD, at 0, only when asked for by name.
	 */
	public enum Category {
		WEAPON	( 2, MeleeWeapon.class ),
		ARMOR	( 2, Armor.class ),
		MISSILE ( 2, MissileWeapon.class ),
		WAND	( 1, Wand.class ),
		RING	( 1, Ring.class ),
		ARTIFACT( 1, Artifact.class ),
		FOOD	( 0, Food.class ),
		POTION	( 16, Potion.class ),
		SEED	( 2, Plant.Seed.class ),
		SCROLL	( 16, Scroll.class ),
		STONE   ( 2, Runestone.class ),
		GOLD	( 20, Gold.class );

		//weight of the category when any item is drawn
		public float prob;
		public Class<?> superClass;

		/**
		 * Index i of classes, defaultProbs and probs always refers to the same kind, so the three
		 * arrays must keep equal length and order. For WEAPON and MISSILE the order also encodes
		 * the tier through the tier start tables.
		 */
		public Class<?>[] classes;
		//the weights a fresh deck is dealt with, and what is left of the current deck
		public float[] defaultProbs;
		/**
		 * Lowered by one per draw in random(Category) and drawOfTier. It is refilled from
		 * defaultProbs by reset or, one tier at a time, by drawOfTier, and replaced whole by
		 * restoreFromBundle.
		 */
		public float[] probs;

		Category( float prob, Class<?> superClass ) {
			this.prob = prob;
			this.superClass = superClass;
		}

		//the category an item belongs to, or null
		public static Category forItem( Item item ) {
			// Checks in declaration order, so an item that fits several superclasses gets the
			// first match; an item of no listed superclass gets null.
			for (Category cat : values()) {
				if (cat.superClass.isInstance( item )) {
					return cat;
				}
			}
			return null;
		}

		static {
			// Listed tier by tier, 41 kinds in all, matching WEAPON_TIER_STARTS: indices 0-3 are
			// tier 1, 4-9 tier 2, 10-20 tier 3, 21-31 tier 4 and 32-40 tier 5. Inserting a kind
			// shifts every later index, so the starts must change with it.
			WEAPON.classes = new Class<?>[]{
					Dagger.class, Gloves.class, Rapier.class, DustBlade.class,
					Shortsword.class, HandAxe.class, Spear.class, Quarterstaff.class, Dirk.class, Sickle.class,
					Sword.class, Mace.class, Scimitar.class, RoundShield.class, Sai.class, Whip.class,
					Predator.class, SakuraUmbrella.class, VineUmbrella.class, HuntingCrossbow.class, CrystalBow.class,
					Longsword.class, BattleAxe.class, Flail.class, RunicBlade.class, AssassinsBlade.class,
					Crossbow.class, Katana.class, BladeWhip.class, RegrowthWhip.class, DeadBranch.class, TetheredAxe.class,
					Greatsword.class, WarHammer.class, Glaive.class, Greataxe.class, Greatshield.class, WarScythe.class,
					Gemini.class, ThreadSpool.class, ActiveLaser.class };
			// With every weight at 1, each kind of a tier is equally likely from a fresh deck.
			// Once drawn from the deck, a kind comes back only after the rest of its tier has been
			// drawn.
			WEAPON.defaultProbs = filled( WEAPON.classes.length, 1 );

			// One armor per tier, in tier order. randomArmor picks classes[tier - 1] directly, so
			// this order is the tier mapping, and the ARMOR deck weights are never lowered.
			ARMOR.classes = new Class<?>[]{
					ClothArmor.class, LeatherArmor.class, MailArmor.class, ScaleArmor.class, PlateArmor.class };
			ARMOR.defaultProbs = filled( ARMOR.classes.length, 1 );

			// Fifteen kinds, three per tier in order, matching MISSILE_TIER_STARTS: ThrowingStone
			// to ThrowingSpike are tier 1, Trident to ForceCube tier 5.
			MISSILE.classes = new Class<?>[]{
					ThrowingStone.class, ThrowingKnife.class, ThrowingSpike.class,
					FishingSpear.class, ThrowingClub.class, Shuriken.class,
					ThrowingSpear.class, Kunai.class, Bolas.class,
					Javelin.class, Tomahawk.class, HeavyBoomerang.class,
					Trident.class, ThrowingHammer.class, ForceCube.class };
			MISSILE.defaultProbs = filled( MISSILE.classes.length, 1 );

			WAND.classes = new Class<?>[]{
					WandOfBlastWave.class, WandOfFireblast.class, WandOfLivingEarth.class,
					WandOfPrismaticLight.class, WandOfWarding.class,
					WandOfGravity.class, WandOfRepulsion.class, CrystalSentryStaff.class };
			// A weight of 3 lets each wand come up three times before the deck is dealt again, so
			// eight wands give 24 draws per deck. After one wand is drawn, its chance on the next
			// draw is 2 in 23, against 3 in 23 for each other wand.
			WAND.defaultProbs = filled( WAND.classes.length, 3 );

			RING.classes = new Class<?>[]{
					RingOfAccuracy.class, RingOfElements.class, RingOfEnergy.class, RingOfEvasion.class,
					RingOfForce.class, RingOfFuror.class, RingOfHaste.class, RingOfMight.class };
			// Same scheme as wands: eight rings at weight 3 each, 24 draws per deck.
			RING.defaultProbs = filled( RING.classes.length, 3 );

			ARTIFACT.classes = new Class<?>[]{
					AlchemistsToolkit.class, CapeOfThorns.class, ChaliceOfBlood.class, CloakOfShadows.class,
					DriedRose.class, EtherealChains.class, HornOfPlenty.class, MasterThievesArmband.class,
					SandalsOfNature.class, TalismanOfForesight.class, TimekeepersHourglass.class,
					UnstableSpellbook.class };
			// Read only by randomArtifact, which zeroes any kind already in spawnedArtifacts.
			// ARTIFACT.probs is never drawn from, so each artifact comes at most once until
			// fullReset clears the list.
			ARTIFACT.defaultProbs = filled( ARTIFACT.classes.length, 1 );

			FOOD.classes = new Class<?>[]{
					Food.class, Pasty.class, MysteryMeat.class, Berry.class };
			// Out of a total weight of 6, Food comes 4 times in 6 and Pasty and Berry once each;
			// MysteryMeat, at 0, is never drawn from the deck.
			FOOD.defaultProbs = new float[]{ 4, 1, 0, 1 };

			//strength and upgrades are placed by the levels, never drawn at random
			POTION.classes = new Class<?>[]{
					PotionOfStrength.class, PotionOfHealing.class, PotionOfMindVision.class,
					PotionOfFrost.class, PotionOfLiquidFlame.class, PotionOfToxicGas.class,
					PotionOfHaste.class, PotionOfInvisibility.class, PotionOfLevitation.class,
					PotionOfParalyticGas.class, PotionOfPurity.class, PotionOfExperience.class };
			// Weights sum to 17, so a fresh deck is spent after 17 potion draws. Healing comes 3
			// in 17, the next four kinds 2 in 17 each, and the last six 1 in 17.
			POTION.defaultProbs = new float[]{ 0, 3, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1 };

			SCROLL.classes = new Class<?>[]{
					ScrollOfUpgrade.class, ScrollOfIdentify.class, ScrollOfRemoveCurse.class,
					ScrollOfMirrorImage.class, ScrollOfRecharging.class, ScrollOfTeleportation.class,
					ScrollOfLullaby.class, ScrollOfMagicMapping.class, ScrollOfRage.class,
					ScrollOfRetribution.class, ScrollOfTerror.class, ScrollOfTransmutation.class };
			// Same weights as potions, position by position: Identify 3; RemoveCurse, MirrorImage,
			// Recharging and Teleportation 2 each; the rest 1; 17 per deck.
			SCROLL.defaultProbs = new float[]{ 0, 3, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1 };

			SEED.classes = new Class<?>[]{
					Blindweed.Seed.class, Earthroot.Seed.class, Fadeleaf.Seed.class, Firebloom.Seed.class,
					Icecap.Seed.class, Sorrowmoss.Seed.class, Starflower.Seed.class, Stormvine.Seed.class,
					Sungrass.Seed.class, Swiftthistle.Seed.class };
			// Starflower has weight 1 and every other seed 2, so in a fresh deck of 19, Starflower
			// comes up half as often as each other seed.
			SEED.defaultProbs = new float[]{ 2, 2, 2, 2, 2, 2, 1, 2, 2, 2 };

			STONE.classes = new Class<?>[]{
					StoneOfBlink.class };
			// A single kind of weight 1: each draw spends the deck, and the next random(Category)
			// call resets it first, so STONE always yields StoneOfBlink.
			STONE.defaultProbs = new float[]{ 1 };

			GOLD.classes = new Class<?>[]{
					Gold.class };
			// Like STONE, this deck empties and refills on every draw.
			GOLD.defaultProbs = new float[]{ 1 };

			for (Category cat : values()) {
				// Cloned so that draws lower the working copy and never the defaults, which reset
				// depends on staying intact.
				cat.probs = cat.defaultProbs.clone();
			}
		}
	}

	private static float[] filled( int length, float value ) {
		float[] result = new float[length];
		Arrays.fill( result, value );
		return result;
	}

	//tiers of weapons, armor and thrown weapons (index 0 is tier 1), by floor set of five floors
	private static final float[][] floorSetTierProbs = new float[][]{
			{ 70, 25,  5,  0,  0 },
			{ 30, 45, 20,  5,  0 },
			{ 10, 30, 40, 15,  5 },
			{  0, 15, 35, 35, 15 },
			{  0,  5, 20, 35, 40 }
	};

	//artifacts already given in this run
	private static ArrayList<Class<?>> spawnedArtifacts = new ArrayList<>();

	//deals every deck again and forgets the artifacts given; for a new run
	public static void fullReset() {
		generalReset();
		spawnedArtifacts.clear();
	}

	/**
	 * Refills every category's deck but keeps spawnedArtifacts, so artifacts already given stay
	 * excluded.
	 */
	public static void generalReset() {
		for (Category cat : Category.values()) {
			reset( cat );
		}
	}

	public static void reset( Category cat ) {
		// A fresh clone each time, so later decrements cannot reach defaultProbs.
		cat.probs = cat.defaultProbs.clone();
	}

	public static Item random() {
		Category[] cats = Category.values();
		float[] catProbs = new float[cats.length];
		for (int i = 0; i < cats.length; i++) {
			catProbs[i] = cats[i].prob;
		}
		// Random.chances picks an index with chance in proportion to its weight. A -1 result is
		// treated as no pick and gives null.
		int index = Random.chances( catProbs );
		return index == -1 ? null : random( cats[index] );
	}

	public static Item random( Category cat ) {
		switch (cat) {
			// Armor, weapons and thrown weapons go through the tier roll rather than the plain
			// deck draw below.
			case ARMOR:
				return randomArmor();
			case WEAPON:
				return randomWeapon();
			case MISSILE:
				return randomMissile();
			case ARTIFACT:
				Item item = randomArtifact();
				//with every artifact given, a ring takes its place
				return item != null ? item : random( Category.RING );
			default:
				// A spent deck is dealt again before drawing. Example: STONE's single weight of 1
				// drops to 0 on a draw, and the next call resets it here.
				if (sum( cat.probs ) <= 0) {
					reset( cat );
				}
				int i = Random.chances( cat.probs );
				// If chances still finds no weight, the deck is reset and the draw retried. Every
				// shown category's defaultProbs sums above zero, so the retry gets an index.
				if (i == -1) {
					reset( cat );
					i = Random.chances( cat.probs );
				}
				// Only positive weights are lowered, which keeps every weight at zero or above.
				if (cat.probs[i] > 0) cat.probs[i]--;
				// The deck entry is already spent before make runs, even if make returns null.
				return make( cat.classes[i] );
		}
	}

	//a draw from the category's fresh weights, which leaves its deck as it is
	public static Item randomUsingDefaults( Category cat ) {
		switch (cat) {
			case ARMOR:
				return randomArmor( floorSet() );
			case WEAPON:
				return randomWeapon( floorSet(), true );
			case MISSILE:
				return randomMissile( floorSet(), true );
			case ARTIFACT:
				// Artifacts still go through random, which records the artifact in
				// spawnedArtifacts and gives a ring once all are given.
				return random( cat );
			default:
				// Reads defaultProbs only, so probs is neither read nor lowered; a -1 result falls
				// back to the deck draw of random(cat).
				int i = Random.chances( cat.defaultProbs );
				return i == -1 ? random( cat ) : make( cat.classes[i] );
		}
	}

	/**
	 * Same category roll as random(), with the kind then drawn from default weights.
	 */
	public static Item randomUsingDefaults() {
		Category[] cats = Category.values();
		float[] catProbs = new float[cats.length];
		for (int i = 0; i < cats.length; i++) {
			catProbs[i] = cats[i].prob;
		}
		int index = Random.chances( catProbs );
		return index == -1 ? null : randomUsingDefaults( cats[index] );
	}

	public static Item random( Class<? extends Item> cl ) {
		// No deck and no tier: builds the given class directly, so the result is null whenever
		// make returns null.
		return make( cl );
	}

	private static int floorSet() {
		// Integer division groups floors in fives: depths 0-4 give set 0, 5-9 set 1, and 20-24 set
		// 4. randomTier clamps deeper sets to the last row.
		return Dungeon.depth / 5;
	}

	private static int randomTier( int floorSet ) {
		// Negative sets use the first row and sets past the table use the last. Each row sums to
		// 100, so chances never gives -1 here and the result is a tier from 1 to 5. Example: set 1
		// gives tier 1 30%, tier 2 45%, tier 3 20% and tier 4 5%.
		floorSet = Math.max( 0, Math.min( floorSet, floorSetTierProbs.length - 1 ) );
		return Random.chances( floorSetTierProbs[floorSet] ) + 1;
	}

	public static Armor randomArmor() {
		return randomArmor( floorSet() );
	}

	public static Armor randomArmor( int floorSet ) {
		int tier = randomTier( floorSet );
		// ARMOR has one kind per tier, so a tier-3 roll gives classes[2], MailArmor.
		return (Armor) make( Category.ARMOR.classes[tier - 1] );
	}

	public static MeleeWeapon randomWeapon() {
		return randomWeapon( floorSet(), false );
	}

	public static MeleeWeapon randomWeapon( boolean useDefaults ) {
		return randomWeapon( floorSet(), useDefaults );
	}

	public static MeleeWeapon randomWeapon( int floorSet ) {
		return randomWeapon( floorSet, false );
	}

	//a melee weapon of a tier rolled for the floor set; from the deck unless useDefaults is set
	public static MeleeWeapon randomWeapon( int floorSet, boolean useDefaults ) {
		// Example: at depth 7 the set is 1. A tier-2 roll (45%) limits the draw to indices 4-9,
		// Shortsword to Sickle, each 1 in 6 from a fresh deck.
		int tier = randomTier( floorSet );
		return (MeleeWeapon) drawOfTier( Category.WEAPON, tier, useDefaults );
	}

	public static MissileWeapon randomMissile() {
		return randomMissile( floorSet(), false );
	}

	public static MissileWeapon randomMissile( int floorSet, boolean useDefaults ) {
		int tier = randomTier( floorSet );
		// Works like the melee draw, on MISSILE's list of three kinds per tier.
		return (MissileWeapon) drawOfTier( Category.MISSILE, tier, useDefaults );
	}

	//a draw among the kinds of the category whose tier is the one asked
	private static Item drawOfTier( Category cat, int tier, boolean useDefaults ) {
		// Only the rolled tier is refilled when its weights are spent, so other tiers keep their
		// partly drawn decks. Example: after all six tier-2 weapons are drawn, the next tier-2
		// roll resets just indices 4-9 to 1.
		if (!useDefaults && sumOfTier( cat, cat.probs, tier ) <= 0) {
			for (int i = 0; i < cat.classes.length; i++) {
				if (tierOf( cat.classes[i] ) == tier) cat.probs[i] = cat.defaultProbs[i];
			}
		}
		// With useDefaults the weights come from defaultProbs, and the deck is neither read nor
		// lowered.
		float[] source = useDefaults ? cat.defaultProbs : cat.probs;
		float[] chances = new float[cat.classes.length];
		for (int i = 0; i < cat.classes.length; i++) {
			// Kinds of other tiers get weight 0, so chances can only pick within the rolled tier.
			chances[i] = tierOf( cat.classes[i] ) == tier ? source[i] : 0;
		}
		int i = Random.chances( chances );
		if (i == -1) {
			//no kind of that tier: any kind of the category
			i = Random.chances( cat.defaultProbs );
		} else if (!useDefaults && cat.probs[i] > 0) {
			// Reached only when a tier kind was picked; the fallback above draws from defaultProbs
			// and leaves the deck unchanged.
			cat.probs[i]--;
		}
		return make( cat.classes[i] );
	}

	/**
	 * Total weight left in one tier; drawOfTier refills that tier when it is zero or less.
	 */
	private static float sumOfTier( Category cat, float[] probs, int tier ) {
		float sum = 0;
		for (int i = 0; i < cat.classes.length; i++) {
			if (tierOf( cat.classes[i] ) == tier) sum += probs[i];
		}
		return sum;
	}

	//the tier of a weapon or thrown weapon kind: its position in the category's tier groups
	private static int tierOf( Class<?> cl ) {
		// A class is looked up in MISSILE if it extends MissileWeapon, otherwise in WEAPON. A
		// class in neither list has index -1, which yields tier 0, a tier never rolled.
		Category cat = MissileWeapon.class.isAssignableFrom( cl ) ? Category.MISSILE : Category.WEAPON;
		int index = Arrays.asList( cat.classes ).indexOf( cl );
		int[] firstOfTier = cat == Category.MISSILE ? MISSILE_TIER_STARTS : WEAPON_TIER_STARTS;
		int tier = 0;
		for (int start : firstOfTier) {
			// Each start at or below the index adds one tier. Example: WEAPON index 12 passes 0, 4
			// and 10, giving tier 3.
			if (index >= start) tier++;
		}
		return tier;
	}

	//where each tier begins in the WEAPON and MISSILE class lists
	private static final int[] WEAPON_TIER_STARTS  = new int[]{ 0, 4, 10, 21, 32 };
	/**
	 * Starts must stay ascending, one per tier, matching the MISSILE list: kinds 0-2 are tier 1
	 * and 12-14 tier 5.
	 */
	private static final int[] MISSILE_TIER_STARTS = new int[]{ 0, 3, 6, 9, 12 };

	//an artifact not given yet in this run, or null when all were given
	public static Artifact randomArtifact() {
		Category cat = Category.ARTIFACT;
		float[] chances = new float[cat.classes.length];
		for (int i = 0; i < cat.classes.length; i++) {
			// Kinds already given get weight 0, and the rest keep weight 1, so each remaining
			// artifact is equally likely. Once all twelve are given, the weights sum to 0 and
			// chances gives -1.
			chances[i] = spawnedArtifacts.contains( cat.classes[i] ) ? 0 : cat.defaultProbs[i];
		}
		int i = Random.chances( chances );
		if (i == -1) {
			return null;
		}
		// Recorded before make runs, so the kind counts as given even if construction returns
		// null.
		spawnedArtifacts.add( cat.classes[i] );
		return (Artifact) make( cat.classes[i] );
	}

	public static boolean removeArtifact( Class<? extends Artifact> artifact ) {
		// Marks an artifact as given without making one. It returns false if the artifact was
		// already marked and true when newly added; either way randomArtifact skips it from then
		// on.
		if (spawnedArtifacts.contains( artifact )) return false;
		spawnedArtifacts.add( artifact );
		return true;
	}

	private static Item make( Class<?> cl ) {
		Item item = (Item) Reflection.newInstance( cl );
		// A null from Reflection.newInstance is passed on as null; otherwise the result of the new
		// instance's random() is returned.
		return item == null ? null : item.random();
	}

	private static float sum( float[] probs ) {
		float sum = 0;
		for (float p : probs) sum += p;
		return sum;
	}

	private static final String PROBS = "_probs";
	private static final String SPAWNED_ARTIFACTS = "spawned_artifacts";

	public static void storeInBundle( Bundle bundle ) {
		for (Category cat : Category.values()) {
			// Keys are the lowercased category name plus _probs, such as weapon_probs. Only the
			// working decks are saved, since the static block rebuilds defaultProbs.
			bundle.put( cat.name().toLowerCase() + PROBS, cat.probs );
		}
		bundle.put( SPAWNED_ARTIFACTS, spawnedArtifacts.toArray( new Class[0] ) );
	}

	public static void restoreFromBundle( Bundle bundle ) {
		// Starts from fresh decks and an empty artifact list, so any key missing from the bundle
		// leaves that part at its default.
		fullReset();

		for (Category cat : Category.values()) {
			String key = cat.name().toLowerCase() + PROBS;
			if (bundle.contains( key )) {
				float[] probs = bundle.getFloatArray( key );
				// A saved deck whose length differs from the current class list is ignored and the
				// fresh deck kept, since its indices would no longer line up with classes; a
				// 40-entry weapon deck against 41 kinds, for example, is dropped.
				if (probs != null && probs.length == cat.defaultProbs.length) {
					cat.probs = probs;
				}
			}
		}

		if (bundle.contains( SPAWNED_ARTIFACTS )) {
			Class<?>[] spawned = bundle.getClassArray( SPAWNED_ARTIFACTS );
			if (spawned != null) {
				for (Class<?> cl : spawned) {
					// Null and duplicate entries are skipped, so each artifact class is listed at
					// most once.
					if (cl != null && !spawnedArtifacts.contains( cl )) spawnedArtifacts.add( cl );
				}
			}
		}
	}
}
