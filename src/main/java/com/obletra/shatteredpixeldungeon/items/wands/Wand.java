package com.obletra.shatteredpixeldungeon.items.wands;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.actors.buffs.WandEmpower;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.relics.RelicHooks;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfEnergy;
import com.obletra.shatteredpixeldungeon.items.traits.SwiftChargeTrait;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * A wand: zapped at a cell, its bolt flies along a Ballistica and onZap() acts where it stops.
 * Each zap spends charges (chargesPerCast(), which the hero's wand hooks may change) and the wand
 * recharges over time while carried, through its Charger buff. The level adds charges. Set into a
 * MagesStaff, the wand also acts on the staff's melee hits (onHit) and colours its glow (staffFx).
 * The hero's wand hooks are told of every cast, may change damage and zap time, and may echo a
 * cast once more.
 */
public abstract class Wand extends Item implements Elements {

	public static final String AC_ZAP	= "ZAP";

	private static final float TIME_TO_ZAP	= 1f;

	public int maxCharges = initialCharges();
	public int curCharges = maxCharges;
	public float partialCharge = 0f;

	protected Charger charger;

	public boolean curChargeKnown = false;

	//zaps left before the wand identifies itself
	protected int usesLeftToID = 10;

	protected int collisionProperties = Ballistica.MAGIC_BOLT;

	{
		image = ItemSpriteSheet.WAND_HOLDER;

		defaultAction = AC_ZAP;
		usesTargeting = true;
		bones = true;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		if (curCharges > 0 || !curChargeKnown) {
			actions.add( AC_ZAP );
		}

		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {

		super.execute( hero, action );

		if (action.equals( AC_ZAP )) {

			curUser = hero;
			curItem = this;
			GameScene.selectCell( zapper );

		}
	}

	//what the bolt does where it stops
	public abstract void onZap( Ballistica attack );

	//what the wand adds to a hit of the staff it is set in
	public abstract void onHit( MagesStaff staff, Char attacker, Char defender, int damage );

	//the element of the wand's magic; a wand hitting with its own element sticks twice as hard
	@Override
	public String getElement() {
		return "HIGH_ENERGY_ELEMENT";
	}

	//whether the owner may zap at the target now: no magic immunity and enough charges
	public boolean tryToZap( Hero owner, int target ){

		if (owner.buff( MagicImmune.class ) != null){
			GLog.w( Messages.get( Wand.class, "no_magic" ) );
			return false;
		}

		if ( curCharges >= chargesPerCast() ){
			return true;
		} else {
			GLog.w( Messages.get( Wand.class, "fizzles" ) );
			return false;
		}
	}

	@Override
	public boolean collect( Bag container ) {
		if (super.collect( container )) {
			if (Dungeon.hero != null && Dungeon.hero.belongings.contains( this )) {
				charge( Dungeon.hero );
			}
			return true;
		} else {
			return false;
		}
	}

	public void gainCharge( float amt ){
		partialCharge += amt;
		while (partialCharge >= 1) {
			curCharges = Math.min( maxCharges, curCharges + 1 );
			partialCharge--;
			updateQuickslot();
		}
	}

	//starts recharging on the owner
	public void charge( Char owner ) {
		if (charger == null) charger = new Charger();
		charger.attachTo( owner );
	}

	@Override
	public void onDetach( ) {
		stopCharging();
	}

	public void stopCharging() {
		if (charger != null) {
			charger.detach();
			charger = null;
		}
	}

	public void level( int value) {
		super.level( value );
		updateLevel();
	}

	@Override
	public Item identify( boolean byHero ) {

		curChargeKnown = true;
		super.identify( byHero );

		updateQuickslot();

		return this;
	}

	@Override
	public String info() {
		String desc = desc();

		desc += "\n\n" + statsDesc();

		if (cursed && cursedKnown) {
			desc += "\n\n" + Messages.get( Wand.class, "cursed" );
		} else if (!isIdentified() && cursedKnown){
			desc += "\n\n" + Messages.get( Wand.class, "not_cursed" );
		}

		return desc;
	}

	//what the wand does, with the numbers of its level
	public String statsDesc(){
		return Messages.get( this, "stats_desc" );
	}

	//the first and second stat the upgrade window shows for a level; null when there is none
	public String upgradeStat1( int level ){
		return null;
	}

	public String upgradeStat2( int level ){
		return null;
	}

	@Override
	public boolean isIdentified() {
		return super.isIdentified() && curChargeKnown;
	}

	@Override
	public String status() {
		if (levelKnown) {
			return (curChargeKnown ? curCharges : "?") + "/" + maxCharges;
		} else {
			return null;
		}
	}

	@Override
	public Item upgrade() {

		super.upgrade();

		if (Random.Int( 3 ) == 0) {
			cursed = false;
		}

		updateLevel();
		curCharges = Math.min( curCharges + 1, maxCharges );
		updateQuickslot();

		return this;
	}

	@Override
	public Item degrade() {
		super.degrade();

		updateLevel();
		updateQuickslot();

		return this;
	}

	public void updateLevel() {
		maxCharges = Math.min( initialCharges() + level(), 10 );
		curCharges = Math.min( curCharges, maxCharges );
	}

	protected int initialCharges() {
		return 2;
	}

	//how many charges one zap spends
	public int chargesPerCast() {
		return 1;
	}

	//the flight of the bolt; the callback deals the zap's effect where it lands
	public void fx( Ballistica bolt, Callback callback ) {
		MagicMissile.boltFromChar( curUser.sprite.parent,
				zapMissileType(),
				curUser.sprite,
				bolt.collisionPos,
				callback );
		Sample.INSTANCE.play( Assets.Sounds.ZAP );
	}

	//the trail type of the wand's bolt (see MagicMissile)
	public int zapMissileType(){
		return 0;
	}

	//styles one particle of the glow of a staff holding this wand
	public void staffFx( MagesStaff.StaffParticle particle ){
		particle.color( 0xFFFFFF ); particle.am = 0.3f;
		particle.setLifespan( 1f );
		particle.speed.polar( Random.Float( 6.283185f ), 2f );
		particle.setSize( 1f, 2f );
		particle.radiateXY( 0.5f );
	}

	//the trajectory flags of a zap at the target
	public int collisionProperties( int target ){
		return collisionProperties;
	}

	//a damage roll of a zap on the target: stronger while the user's wands are empowered, then
	//changed by the user's spell damage hooks
	protected int spellDamage( Char target, int min, int max ){
		int damage = Hero.heroDamageIntRange( min, max );
		if (curUser != null) {
			if (curUser.buff( WandEmpower.class ) != null) {
				damage = Math.round( damage * 1.5f );
			}
			damage = GameHooks.triggerSpellDamage( curUser, this, target, damage );
		}
		return damage;
	}

	//deals a zap's damage to the target and tells the user's hooks of the hit
	protected void hit( Char target, int damage ){
		target.damage( damage, this );
		if (curUser != null) {
			GameHooks.triggerWandHit( this, curUser, target, damage );
		}
	}

	//the wand's own on-hit effects of a hit with the wand's level and the charges used
	protected void wandProc( Char target, int chargesUsed ){
		wandProc( target, buffedLvl(), chargesUsed );
	}

	//effects every wand hit carries on a char: the hit counts as the hero's attack on it
	public static void wandProc( Char target, int wandLevel, int chargesUsed ){
		if (target == null || Dungeon.hero == null || target == Dungeon.hero) return;
		if (wandLevel < 0 || chargesUsed <= 0) return;

		target.LastAttacker = Dungeon.hero.id();
	}

	//spends the zap's charges and time, once the bolt has done its work
	protected void wandUsed() {
		if (!isIdentified()) {
			usesLeftToID -= 1;
			if (usesLeftToID <= 0) {
				identify();
				GLog.p( Messages.get( Wand.class, "identify" ) );
			}
		}

		int charges = chargesPerCast();
		if (curUser != null) {
			charges = GameHooks.triggerWandChargesPerCast( curUser, this, charges );
		}
		curCharges = Math.max( 0, curCharges - charges );

		//a cursed wand's charges are shown once it has been used; a known wand keeps showing them
		if (!curChargeKnown && (cursed || levelKnown)) {
			curChargeKnown = true;
		}

		updateQuickslot();

		if (curUser != null) {
			//magic reveals the caster, unless a hook keeps the invisibility
			if (!GameHooks.shouldPreventInvisDispelOnWandCast( curUser, this )) {
				Invisibility.dispel( curUser );
			}

			curUser.spendAndNext( GameHooks.triggerWandZapTime( curUser, this, TIME_TO_ZAP ) );
		}
	}

	@Override
	public int value() {
		int price = 75;
		if (cursed && cursedKnown) {
			price /= 2;
		}
		if (levelKnown) {
			if (level() > 0) {
				price *= (level() + 1);
			} else if (level() < 0) {
				price /= (1 - level());
			}
		}
		if (price < 1) {
			price = 1;
		}
		return price;
	}

	private static final String USES_LEFT_TO_ID     = "uses_left_to_id";
	private static final String CUR_CHARGES         = "curCharges";
	private static final String CUR_CHARGE_KNOWN    = "curChargeKnown";
	private static final String PARTIALCHARGE       = "partialCharge";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( USES_LEFT_TO_ID, usesLeftToID );
		bundle.put( CUR_CHARGES, curCharges );
		bundle.put( CUR_CHARGE_KNOWN, curChargeKnown );
		bundle.put( PARTIALCHARGE, partialCharge );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		if (bundle.contains( USES_LEFT_TO_ID )) {
			usesLeftToID = bundle.getInt( USES_LEFT_TO_ID );
		}

		updateLevel();

		curCharges = bundle.getInt( CUR_CHARGES );
		curChargeKnown = bundle.getBoolean( CUR_CHARGE_KNOWN );
		partialCharge = bundle.getFloat( PARTIALCHARGE );
	}

	/**
	 * The bolt starts where the hero stands and flies toward the chosen cell; zapping at one's own
	 * cell does nothing. After the zap, a hook may echo it: the bolt's effect is dealt once more,
	 * without spending charges.
	 */
	protected static CellSelector.Listener zapper = new CellSelector.Listener() {

		@Override
		public void onSelect( Integer target ) {

			if (target != null) {

				final Wand curWand;
				if (curItem instanceof Wand) {
					curWand = (Wand) Wand.curItem;
				} else {
					return;
				}

				final Ballistica shot = new Ballistica( curUser.pos, target, curWand.collisionProperties( target ));
				int cell = shot.collisionPos;

				if (target == curUser.pos || cell == curUser.pos) {
					GLog.i( Messages.get( Wand.class, "self_target" ) );
					return;
				}

				curUser.sprite.zap( cell );

				//attempts to target the cell aimed at if something is there, otherwise targets the collision pos.
				if (Actor.findChar( target ) != null) {
					QuickSlotButton.target( Actor.findChar( target ) );
				} else {
					QuickSlotButton.target( Actor.findChar( cell ) );
				}

				if (curWand.tryToZap( curUser, target )) {

					curUser.busy();

					if (curWand.cursed) {
						//a cursed wand's magic goes wild instead
						if (!curWand.cursedKnown) {
							GLog.n( Messages.get( Wand.class, "curse_discover", curWand.name() ) );
						}
						curWand.cursedKnown = true;
						CursedWand.cursedZap( curWand, curUser, shot, new Callback() {
							@Override
							public void call() {
								curWand.wandUsed();
								GameHooks.triggerWandCast( curUser, curWand );
							}
						} );
						return;
					}

					curWand.fx( shot, new Callback() {
						public void call() {
							curWand.onZap( shot );
							if (GameHooks.triggerWandEcho( curUser, curWand, shot )) {
								curWand.onZap( shot );
								GameHooks.triggerAfterWandEcho( curUser, curWand, shot );
							}
							curWand.wandUsed();
							//told after the bolt's hits and the charge cost: a cast that hit nothing, or the cast after an echo, is known then
							GameHooks.triggerWandCast( curUser, curWand );
						}
					} );

				}

			}
		}

		@Override
		public String prompt() {
			return Messages.get( Wand.class, "prompt" );
		}
	};

	/**
	 * Recharges the wand while its owner carries it: a charge takes longer the fuller the wand
	 * is (10 turns when empty, up to 40 when nearly full), the owner's relics, ring of energy and
	 * swift charge trait may speed it up, and the Recharging buff adds a quarter charge each turn.
	 * Magic immunity stops it.
	 */
	public class Charger extends Buff {

		private static final float BASE_CHARGE_DELAY = 10f;
		private static final float FULLNESS_CHARGE_DELAY = 30f;

		@Override
		public boolean attachTo( Char target ) {
			if (super.attachTo( target )) {
				//a charger that is re-attached keeps its time
				return true;
			}
			return false;
		}

		@Override
		public boolean act() {
			if (curCharges < maxCharges && target.buff( MagicImmune.class ) == null) {
				recharge();
			}

			while (partialCharge >= 1 && curCharges < maxCharges) {
				partialCharge--;
				curCharges++;
				updateQuickslot();
			}

			if (curCharges >= maxCharges) {
				partialCharge = 0;
			}

			spend( TICK );

			return true;
		}

		private void recharge(){
			float fullness = curCharges / (float)Math.max( 1, maxCharges );
			float turnsToCharge = BASE_CHARGE_DELAY + FULLNESS_CHARGE_DELAY * fullness;

			partialCharge += (1f / turnsToCharge) * RelicHooks.wandRechargeMultiplier( target )
					* RingOfEnergy.wandChargeMultiplier( target ) * SwiftChargeTrait.chargeMultiplier( target );

			if (target.buff( Recharging.class ) != null) {
				partialCharge += 0.25f;
			}
		}

		public Wand wand(){
			return Wand.this;
		}
	}
}
