package com.obletra.shatteredpixeldungeon.items.weapon;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.Imbuement;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfFuror;
import com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait;
import com.obletra.shatteredpixeldungeon.items.trinkets.ParchmentScrap;
import com.obletra.shatteredpixeldungeon.items.weapon.coating.WeaponCoating;
import com.obletra.shatteredpixeldungeon.items.weapon.curses.Dulling;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Blazing;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Grim;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Projecting;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Shocking;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Scimitar;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * A weapon with a strength requirement, accuracy, speed and reach, an augment that trades speed
 * for damage, an enchantment (or curse) that acts on hits, a coating, and a physical damage type
 * and element that resistances read.
 */
abstract public class Weapon extends KindOfWeapon implements Elements, DamageType {

	public float    ACC = 1f;	// Accuracy modifier
	public float	DLY	= 1f;	// Speed modifier
	public int      RCH = 1;    // Reach modifier (only applies to melee hits)

	//each missing point of strength: accuracy is divided by this, attack time multiplied by this
	private static final float ENCUMBRANCE_ACC   = 1.5f;
	private static final float ENCUMBRANCE_DELAY = 1.2f;

	/**
	 * Trades attack speed for damage at the same damage per turn: SPEED hits faster for less,
	 * DAMAGE hits slower for more.
	 */
	public enum Augment {
		SPEED   (0.7f, 0.7f),
		DAMAGE  (1.5f, 1.5f),
		NONE	(1.0f, 1.0f);

		private float damageFactor;
		private float delayFactor;

		Augment( float dmg, float dly ) {
			damageFactor = dmg;
			delayFactor = dly;
		}

		public int damageFactor( int dmg ) {
			return Math.round( dmg * damageFactor );
		}

		public float delayFactor( float dly ) {
			return dly * delayFactor;
		}
	}

	public Augment augment = Augment.NONE;

	public Enchantment enchantment;
	//the enchantment is marked hardened (the info says so); saved with the weapon
	public boolean enchantHardened = false;

	public WeaponCoating coating;

	//the weapon's strength requirement is lowered by a potion of mastery
	public boolean masteryPotionBonus = false;

	private String damageTypeId = "NONE_TYPE";
	private String element = "PHYSICAL_ELEMENT";

	@Override
	public int proc( Char attacker, Char defender, int damage ) {

		if (enchantment != null) {
			damage = enchantment.proc( this, attacker, defender, damage );
		}

		if (coating != null) {
			damage = coating.onHit( this, attacker, defender, damage );
			coating.uses--;
			if (coating.uses <= 0) {
				coating = null;
			}
			updateQuickslot();
		}

		// the hero's traits, buffs and gear act on his weapon hits
		damage = GameHooks.triggerWeaponHit( this, attacker, defender, damage );

		return super.proc( attacker, defender, damage );
	}

	public boolean canApplyCoating() {
		return true;
	}

	//coats the weapon with a fresh copy of the given coating, replacing any older one
	public void applyCoating( WeaponCoating proto ) {
		WeaponCoating fresh = proto.copyFresh();
		if (fresh != null) {
			fresh.initializeFor( this );
		}
		coating = fresh;
		updateQuickslot();
	}

	private static final String ENCHANTMENT      = "enchantment";
	private static final String ENCHANT_HARDENED = "enchant_hardened";
	private static final String AUGMENT          = "augment";
	private static final String COATING          = "coating";
	private static final String MASTERY_POTION   = "mastery_potion_bonus";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( ENCHANTMENT, enchantment );
		bundle.put( ENCHANT_HARDENED, enchantHardened );
		bundle.put( AUGMENT, augment );
		bundle.put( COATING, coating );
		bundle.put( MASTERY_POTION, masteryPotionBonus );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		enchantment = (Enchantment)bundle.get( ENCHANTMENT );
		enchantHardened = bundle.getBoolean( ENCHANT_HARDENED );
		if (bundle.contains( AUGMENT )) {
			augment = bundle.getEnum( AUGMENT, Augment.class );
		}
		coating = (WeaponCoating)bundle.get( COATING );
		masteryPotionBonus = bundle.getBoolean( MASTERY_POTION );
	}

	//how much strength is missing; 0 when the owner is strong enough or not the hero
	private int encumbrance( Char owner ) {
		if (owner instanceof Hero) {
			return Math.max( 0, STRReq() - ((Hero)owner).STR() );
		}
		return 0;
	}

	//the weapon's own accuracy, with the penalty for missing strength
	public float baseAccuracyFactor( Char owner ) {
		int encumbrance = encumbrance( owner );
		return encumbrance > 0 ? (float)(ACC / Math.pow( ENCUMBRANCE_ACC, encumbrance )) : ACC;
	}

	@Override
	public float accuracyFactor( Char owner, Char target ) {
		return baseAccuracyFactor( owner );
	}

	//the weapon's own attack time: its delay, the augment and the penalty for missing strength
	public float weaponBaseDelay( Char owner ) {
		float delay = augment.delayFactor( DLY );
		int encumbrance = encumbrance( owner );
		if (encumbrance > 0) {
			delay *= Math.pow( ENCUMBRANCE_DELAY, encumbrance );
		}
		return delay;
	}

	//the attack time in use: the hero's ring of furor and a sword dance speed attacks up
	@Override
	public float delayFactor( Char owner ) {
		float delay = weaponBaseDelay( owner );
		if (owner instanceof Hero) {
			Hero hero = (Hero)owner;
			float multiplier = RingOfFuror.attackSpeedMultiplier( hero );
			if (hero.buff( Scimitar.SwordDance.class ) != null) {
				multiplier += 0.6f;
			}
			delay /= multiplier;
		}
		return delay;
	}

	@Override
	public int reachFactor( Char owner ) {
		// a ready dust bridge reaches one cell further
		int bridge = owner instanceof Hero ? DustManipulationTrait.bonusReach( (Hero)owner ) : 0;
		return (hasEnchant( Projecting.class, owner ) ? RCH + 1 : RCH) + bridge;
	}

	public int STRReq() {
		return STRReq( level() );
	}

	public abstract int STRReq( int lvl );

	//the usual requirement of a tier: 10 at tier 1, two more each tier, one less every two levels
	protected static int STRReq( int tier, int lvl ) {
		lvl = Math.max( 0, lvl );
		return (8 + tier * 2) - lvl / 2;
	}

	@Override
	public Item upgrade() {
		return upgrade( false );
	}

	//an upgrade that may also enchant a weapon without a good enchantment
	public Item upgrade( boolean enchant ) {
		if (enchant && (enchantment == null || hasCurseEnchant())) {
			enchant( Enchantment.random() );
		}
		return super.upgrade();
	}

	@Override
	public Item random() {
		//+0 in 6 of 9 cases, +1 in 2, +2 in 1
		int levelRoll = Random.Int( 9 );
		level( levelRoll < 6 ? 0 : (levelRoll < 8 ? 1 : 2) );

		//the curse and enchant rolls use their own generator, so they move the outer one by a
		//single draw
		Random.pushGenerator( Random.Long() );
		float effectRoll = Random.Float();
		if (effectRoll < ParchmentScrap.curseChanceMultiplier() * 0.3f) {
			enchant( Enchantment.randomCurse() );
			cursed = true;
		} else if (effectRoll >= 1f - ParchmentScrap.enchantChanceMultiplier() * 0.1f) {
			enchant();
		}
		Random.popGenerator();
		return this;
	}

	public Weapon enchant( Enchantment ench ) {
		enchantment = ench;
		updateQuickslot();
		return this;
	}

	//a random good enchantment, different from the current one
	public Weapon enchant() {
		Class<? extends Enchantment> oldEnchantment = enchantment != null ? enchantment.getClass() : null;
		Enchantment ench = Enchantment.random( oldEnchantment );
		return enchant( ench );
	}

	public boolean hasEnchant( Class<? extends Enchantment> type, Char owner ) {
		return enchantment != null && enchantment.getClass() == type;
	}

	public boolean hasGoodEnchant() {
		return enchantment != null && !enchantment.curse();
	}

	public boolean hasCurseEnchant() {
		return enchantment != null && enchantment.curse();
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return enchantment != null && (cursedKnown || !enchantment.curse()) ? enchantment.glowing() : null;
	}

	//the description's word on the hero's strength against the requirement
	protected String strengthInfo() {
		if (Dungeon.hero != null) {
			if (STRReq() > Dungeon.hero.STR()) {
				return " " + Messages.get( Weapon.class, "too_heavy" );
			} else if (Dungeon.hero.STR() > STRReq()) {
				return " " + Messages.get( Weapon.class, "excess_str", Dungeon.hero.STR() - STRReq() );
			}
		}
		return "";
	}

	//the description's paragraph on the augment
	protected String augmentInfo() {
		switch (augment) {
			case SPEED:
				return "\n\n" + Messages.get( Weapon.class, "faster" );
			case DAMAGE:
				return "\n\n" + Messages.get( Weapon.class, "stronger" );
			case NONE: default:
				return "";
		}
	}

	//the description's paragraph on an enchantment that shows
	protected String enchantInfo() {
		if (enchantment != null && (cursedKnown || !enchantment.curse())) {
			String info = "\n\n" + Messages.capitalize( Messages.get( Weapon.class, "enchanted", enchantment.name() ) );
			if (enchantHardened) {
				info += " " + Messages.get( Weapon.class, "enchant_hardened" );
			}
			return info + " " + enchantment.desc();
		}
		return "";
	}

	public void setDamageTypeId( String id ) {
		damageTypeId = id;
	}

	@Override
	public String getDamageType() {
		return damageTypeId;
	}

	public void setElement( String element ) {
		this.element = element;
	}

	@Override
	public String getElement() {
		return element;
	}

	/**
	 * An effect that acts when the weapon hits. Curses are enchantments too, with curse() true.
	 * Kept in the weapon's bundle by class, so every enchantment has a no-argument constructor.
	 */
	public static abstract class Enchantment extends Imbuement {

		private static final Class<?>[] common = new Class<?>[]{
				Blazing.class, Shocking.class };

		private static final Class<?>[] uncommon = new Class<?>[]{
				Projecting.class };

		private static final Class<?>[] rare = new Class<?>[]{
				Grim.class };

		//chances of a common, uncommon and rare enchantment
		private static final float[] typeChances = new float[]{ 50, 35, 15 };

		private static final Class<?>[] curses = new Class<?>[]{
				Dulling.class };

		public abstract int proc( Weapon weapon, Char attacker, Char defender, int damage );

		//the chance that the enchantment acts on a hit: a quarter at +0, 5% more each level
		protected float procChance( Weapon weapon ) {
			return Math.min( 1f, 0.25f + 0.05f * Math.max( 0, weapon.buffedLvl() ) );
		}

		public String name() {
			return Messages.get( this, "name" );
		}

		@SuppressWarnings("unchecked")
		public static Enchantment random( Class<? extends Enchantment>... toIgnore ) {
			return (Enchantment) pick( typeChances, new Class<?>[][]{ common, uncommon, rare }, toIgnore );
		}

		@SuppressWarnings("unchecked")
		public static Enchantment randomCurse( Class<? extends Enchantment>... toIgnore ) {
			return (Enchantment) pick( curses, toIgnore );
		}
	}
}
