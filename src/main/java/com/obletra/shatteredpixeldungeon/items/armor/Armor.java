package com.obletra.shatteredpixeldungeon.items.armor;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.buffs.Momentum;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.BrokenSeal;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.Imbuement;
import com.obletra.shatteredpixeldungeon.items.armor.curses.AntiEntropy;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.AntiMagic;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Brimstone;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Stone;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Viscosity;
import com.obletra.shatteredpixeldungeon.items.relics.RelicHooks;
import com.obletra.shatteredpixeldungeon.items.trinkets.ParchmentScrap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * Body armor, worn in the armor slot. Its tier sets the defence roll (DRMin..DRMax) and the
 * strength it needs; each missing point of strength slows the wearer and costs evasion. An augment
 * trades evasion for defence, a glyph (or a curse) acts when the wearer is hit, and a seal may be
 * affixed to it.
 */
public class Armor extends EquipableItem {

	//while set, the armor's evasion effects are left out (used when measuring bare evasion)
	public static boolean testingNoArmDefSkill = false;

	//each missing point of strength: evasion is divided by this, movement speed as well
	private static final float ENCUMBRANCE_EVASION = 1.5f;
	private static final float ENCUMBRANCE_SPEED   = 1.2f;

	/**
	 * Trades evasion for defence: EVASION adds evasion and takes defence, DEFENSE the other way
	 * round; both grow with the armor's level.
	 */
	public enum Augment {
		EVASION (2f , -1f),
		DEFENSE (-2f, 1f),
		NONE	(0f , 0f);

		private float evasionFactor;
		private float defenceFactor;

		Augment( float eva, float df ){
			evasionFactor = eva;
			defenceFactor = df;
		}

		public int evasionFactor( int level ){
			return Math.round( (2 + level) * evasionFactor );
		}

		public int defenseFactor( int level ){
			return Math.round( (2 + level) * defenceFactor );
		}
	}

	public Augment augment = Augment.NONE;

	public Glyph glyph;

	private BrokenSeal seal;

	public int tier;

	public Armor( int tier ) {
		this.tier = tier;
		image = ItemSpriteSheet.ARMOR_HOLDER;
	}

	private static final String AUGMENT = "augment";
	private static final String GLYPH   = "glyph";
	private static final String SEAL    = "seal";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( AUGMENT, augment );
		bundle.put( GLYPH, glyph );
		bundle.put( SEAL, seal );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		if (bundle.contains( AUGMENT )) {
			augment = bundle.getEnum( AUGMENT, Augment.class );
		}
		inscribe( (Glyph) bundle.get( GLYPH ) );
		seal = (BrokenSeal) bundle.get( SEAL );
	}

	@Override
	public boolean doEquip( Hero hero ) {

		detach( hero.belongings.backpack );

		if (hero.belongings.armor == null || hero.belongings.armor.doUnequip( hero, true, false )) {

			hero.belongings.armor = this;

			cursedKnown = true;
			if (cursed) {
				equipCursed( hero );
				GLog.n( Messages.get( Armor.class, "equip_cursed" ) );
			}

			if (hero.sprite instanceof HeroSprite) {
				((HeroSprite) hero.sprite).updateArmor();
			}
			activate( hero );
			updateQuickslot();

			hero.spendAndNext( timeToEquip( hero ) );
			return true;

		} else {

			collect( hero.belongings.backpack );
			return false;

		}
	}

	@Override
	public void activate( Char ch ) {
		if (seal != null) {
			Buff.affect( ch, BrokenSeal.WarriorShield.class ).setArmor( this );
		}
	}

	//the seal affixed to this armor, or null
	public BrokenSeal checkSeal(){
		return seal;
	}

	@Override
	public float timeToEquip( Hero hero ) {
		return 2 / hero.speed();
	}

	@Override
	public boolean doUnequip( Hero hero, boolean collect, boolean single ) {
		if (super.doUnequip( hero, collect, single )) {

			hero.belongings.armor = null;
			if (hero.sprite instanceof HeroSprite) {
				((HeroSprite) hero.sprite).updateArmor();
			}

			BrokenSeal.WarriorShield sealBuff = hero.buff( BrokenSeal.WarriorShield.class );
			if (sealBuff != null) sealBuff.setArmor( null );

			return true;

		} else {

			return false;

		}
	}

	@Override
	public boolean isEquipped( Hero hero ) {
		return hero != null && hero.belongings.armor() == this;
	}

	public final int DRMax(){
		int max = DRMax( buffedLvl() );
		if (Dungeon.hero != null && Dungeon.hero.belongings.armor == this) {
			max += RelicHooks.armorDRMaxBonus( Dungeon.hero, this, max );
		}
		return max;
	}

	public int DRMax( int lvl ){
		int max = tier * (2 + lvl) + augment.defenseFactor( lvl );
		if (lvl > max){
			return ((lvl - max) + 1) / 2;
		} else {
			return max;
		}
	}

	public final int DRMin(){
		return DRMin( buffedLvl() );
	}

	public int DRMin( int lvl ){
		int max = DRMax( lvl );
		if (lvl >= max){
			return (lvl - max);
		} else {
			return lvl;
		}
	}

	//the wearer's evasion with this armor on
	public float evasionFactor( Char owner, float evasion ){

		if (hasGlyph( Stone.class, owner ) && !Stone.testingEvasion()){
			return 0;
		}

		if (owner instanceof Hero){
			int aEnc = STRReq() - ((Hero) owner).STR();
			if (aEnc > 0) evasion /= Math.pow( ENCUMBRANCE_EVASION, aEnc );

			Momentum momentum = owner.buff( Momentum.class );
			if (momentum != null){
				evasion += momentum.evasionBonus( ((Hero) owner).lvl, Math.max( 0, -aEnc ) );
			}
		}

		return evasion + augment.evasionFactor( buffedLvl() );
	}

	//the wearer's movement speed with this armor on
	public float speedFactor( Char owner, float speed ){

		if (owner instanceof Hero) {
			int aEnc = STRReq() - ((Hero) owner).STR();
			if (aEnc > 0) speed /= Math.pow( ENCUMBRANCE_SPEED, aEnc );
		}

		return speed;
	}

	//the wearer's stealth with this armor on
	public float stealthFactor( Char owner, float stealth ){
		return stealth;
	}

	//runs the glyph when the wearer is hit; returns the damage that goes through
	public int proc( Char attacker, Char defender, int damage ) {

		if (glyph != null && defender.buff( MagicImmune.class ) == null) {
			damage = glyph.proc( this, attacker, defender, damage );
		}

		if (!levelKnown && defender == Dungeon.hero) {
			levelKnown = true;
			updateQuickslot();
		}

		return damage;
	}

	@Override
	public Item upgrade() {
		return upgrade( false );
	}

	//an upgrade that may also inscribe an armor without a good glyph
	public Item upgrade( boolean inscribe ) {

		if (inscribe && (glyph == null || glyph.curse())){
			inscribe( Glyph.random() );
		}

		cursed = false;

		return super.upgrade();
	}

	@Override
	public String name() {
		return glyph != null && (cursedKnown || !glyph.curse()) ? glyph.name( super.name() ) : super.name();
	}

	@Override
	public String info() {
		String info = desc();

		if (levelKnown) {
			info += "\n\n" + Messages.get( Armor.class, "curr_absorb", tier, DRMin(), DRMax(), STRReq() );

			if (Dungeon.hero != null && STRReq() > Dungeon.hero.STR()) {
				info += " " + Messages.get( Armor.class, "too_heavy" );
			}
		} else {
			info += "\n\n" + Messages.get( Armor.class, "avg_absorb", tier, DRMin( 0 ), DRMax( 0 ), STRReq( 0 ) );

			if (Dungeon.hero != null && STRReq( 0 ) > Dungeon.hero.STR()) {
				info += " " + Messages.get( Armor.class, "probably_too_heavy" );
			}
		}

		switch (augment) {
			case EVASION:
				info += "\n\n" + Messages.get( Armor.class, "evasion" );
				break;
			case DEFENSE:
				info += "\n\n" + Messages.get( Armor.class, "defense" );
				break;
			case NONE:
		}

		if (glyph != null && (cursedKnown || !glyph.curse())) {
			info += "\n\n" + Messages.capitalize( Messages.get( Armor.class, "inscribed", glyph.name() ) );
			info += " " + glyph.desc();
		}

		if (cursed && isEquipped( Dungeon.hero )) {
			info += "\n\n" + Messages.get( Armor.class, "cursed_worn" );
		} else if (cursedKnown && cursed) {
			info += "\n\n" + Messages.get( Armor.class, "cursed" );
		} else if (seal != null) {
			info += "\n\n" + Messages.get( Armor.class, "seal_attached" );
		} else if (!isIdentified() && cursedKnown) {
			info += "\n\n" + Messages.get( Armor.class, "not_cursed" );
		}

		return info;
	}

	@Override
	public Item random() {
		//+0 in 6 of 9 cases, +1 in 2, +2 in 1
		int levelRoll = Random.Int( 9 );
		level( levelRoll < 6 ? 0 : (levelRoll < 8 ? 1 : 2) );

		//the curse and glyph rolls use their own generator, so they move the outer one by a
		//single draw
		Random.pushGenerator( Random.Long() );
		float effectRoll = Random.Float();
		if (effectRoll < ParchmentScrap.curseChanceMultiplier() * 0.3f) {
			inscribe( Glyph.randomCurse() );
			cursed = true;
		} else if (effectRoll >= 1f - ParchmentScrap.enchantChanceMultiplier() * 0.15f) {
			inscribe();
		}
		Random.popGenerator();

		return this;
	}

	public int STRReq(){
		return STRReq( level() );
	}

	public int STRReq( int lvl ){
		lvl = Math.max( 0, lvl );
		//10 for tier 1, 2 more each tier; every two upgrades take one off
		return (8 + tier * 2) - lvl / 2;
	}

	@Override
	public int value() {
		if (seal != null) return 0;

		int price = 20 * tier;
		if (hasGoodGlyph()) {
			price *= 1.5;
		}
		if (cursedKnown && (cursed || hasCurseGlyph())) {
			price /= 2;
		}
		if (levelKnown && level() > 0) {
			price *= (level() + 1);
		}
		if (price < 1) {
			price = 1;
		}
		return price;
	}

	public Armor inscribe( Glyph glyph ) {
		this.glyph = glyph;
		updateQuickslot();
		return this;
	}

	//a random good glyph, different from the current one
	public Armor inscribe() {
		Class<? extends Glyph> oldGlyphClass = glyph != null ? glyph.getClass() : null;
		Glyph gl = Glyph.random( oldGlyphClass );
		return inscribe( gl );
	}

	public boolean hasGlyph( Class<? extends Glyph> type, Char owner ) {
		return glyph != null && glyph.getClass() == type && owner.buff( MagicImmune.class ) == null;
	}

	public boolean hasGoodGlyph(){
		return glyph != null && !glyph.curse();
	}

	public boolean hasCurseGlyph(){
		return glyph != null && glyph.curse();
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return glyph != null && (cursedKnown || !glyph.curse()) ? glyph.glowing() : null;
	}

	/**
	 * An effect that acts when the wearer is hit. Curses are glyphs too, with curse() true. Kept
	 * in the armor's bundle by class, so every glyph has a no-argument constructor.
	 */
	public static abstract class Glyph extends Imbuement {

		private static final Class<?>[] common = new Class<?>[]{
				Brimstone.class, Stone.class };

		private static final Class<?>[] uncommon = new Class<?>[]{
				Viscosity.class };

		private static final Class<?>[] rare = new Class<?>[]{
				AntiMagic.class };

		//chances of a common, uncommon and rare glyph
		private static final float[] typeChances = new float[]{ 50, 40, 10 };

		private static final Class<?>[] curses = new Class<?>[]{
				AntiEntropy.class };

		public abstract int proc( Armor armor, Char attacker, Char defender, int damage );

		//how much more often the wearer's glyphs act; 1 normally
		protected float procChanceMultiplier( Char defender ){
			return genericProcChanceMultiplier( defender );
		}

		//the glyph proc multiplier from what the wearer has on; 1 normally
		public static float genericProcChanceMultiplier( Char defender ){
			return 1f;
		}

		public String name() {
			if (!curse())
				return name( Messages.get( this, "glyph" ) );
			else
				return name( Messages.get( Item.class, "curse" ) );
		}

		//the armor's name with this glyph added
		public String name( String armorName ) {
			return Messages.get( this, "name", armorName );
		}

		@SuppressWarnings("unchecked")
		public static Glyph random( Class<? extends Glyph>... toIgnore ) {
			return (Glyph) pick( typeChances, new Class<?>[][]{ common, uncommon, rare }, toIgnore );
		}

		@SuppressWarnings("unchecked")
		public static Glyph randomCurse( Class<? extends Glyph>... toIgnore ) {
			return (Glyph) pick( curses, toIgnore );
		}
	}
}
