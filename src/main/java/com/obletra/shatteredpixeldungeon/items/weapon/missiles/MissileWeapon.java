package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.PinCushion;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.traits.ThrowingMasterTrait;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.coating.WeaponCoating;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Projecting;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * A weapon that is thrown at a cell. Damage and strength follow the tier; a throw at a char is an
 * attack of the thrower. Thrown weapons come in stacks and wear out: each hit uses up part of the
 * durability, and a piece whose durability runs out breaks. A piece thrown off a stack keeps the
 * stack as its parent, and the wear of all pieces is kept on the stack, so the stack always shows
 * how worn its next piece is.
 */
abstract public class MissileWeapon extends Weapon {

	{
		stackable = true;
		levelKnown = true;

		bones = true;

		defaultAction = AC_THROW;
		usesTargeting = true;
	}

	public static final float MAX_DURABILITY = 100;

	public int tier;

	//how many hits a +0 piece survives
	protected float baseUses = 10;

	//a sticky piece that hits stays in the target until it dies
	protected boolean sticky = true;

	protected float durability = MAX_DURABILITY;

	//the stack this piece was thrown from, if any; not saved
	public MissileWeapon parent;

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		//thrown weapons are thrown, never held
		actions.remove( AC_EQUIP );
		actions.remove( AC_UNEQUIP );
		return actions;
	}

	@Override
	public boolean doEquip( Hero hero ) {
		return false;
	}

	@Override
	public int min( int lvl ) {
		return  2 * tier +
				(tier == 1 ? lvl : 2*lvl);
	}

	@Override
	public int max( int lvl ) {
		return  5 * tier +
				(tier == 1 ? 2*lvl : tier*lvl);
	}

	//a potion of mastery lowers the requirement by 2
	@Override
	public int STRReq( int lvl ) {
		int req = STRReq( tier, lvl );
		if (masteryPotionBonus) {
			req -= 2;
		}
		return Math.max( 1, req );
	}

	//the name of this weapon's tier
	public String tierName() {
		return tierName( tier );
	}

	@Override
	public int damageRoll( Char owner ) {
		int damage = augment.damageFactor( super.damageRoll( owner ) );

		//strength above the requirement adds up to that much damage
		if (owner instanceof Hero) {
			int exStr = ((Hero)owner).STR() - STRReq();
			if (exStr > 0) {
				damage += Hero.heroDamageIntRange( 0, exStr );
			}
		}

		return damage;
	}

	//a throw takes as long as an attack with the weapon
	@Override
	public float castDelay( Char user, int cell ) {
		return delayFactor( user );
	}

	@Override
	public int throwPos( Hero user, int dst ) {
		//projecting weapons fly past what is in the way, up to 4 cells
		if (hasEnchant( Projecting.class, user )
				&& (Dungeon.level.passable[dst] || Dungeon.level.avoid[dst] || Actor.findChar( dst ) != null)
				&& Dungeon.level.distance( user.pos, dst ) <= 4) {
			return dst;
		}
		return super.throwPos( user, dst );
	}

	@Override
	public void cast( final Hero user, final int dst ) {

		final int cell = MudAnaconda.bellyThrowPos( user, throwPos( user, dst ) );
		user.sprite.zap( cell );
		user.busy();

		throwSound();

		Char enemy = Actor.findChar( cell );
		QuickSlotButton.target( enemy );

		final float delay = castDelay( user, cell );

		Callback landed = new Callback() {
			@Override
			public void call() {
				curUser = user;
				final Item i = MissileWeapon.this.detach( user.belongings.backpack );
				if (i != null) {
					i.onThrow( cell );
				}

				//the throw lands "broken" unless the piece lies on the landing cell afterwards
				Heap heap = Dungeon.level.heaps.get( cell );
				boolean broke = heap == null || !heap.items.contains( i );
				GameHooks.triggerItemThrowLanded( user, i != null ? i : MissileWeapon.this, cell, broke );

				//a kill with lethal momentum gives the throw for free
				if (user.buff( Talent.LethalMomentumTracker.class ) != null) {
					user.buff( Talent.LethalMomentumTracker.class ).detach();
					user.next();
				} else {
					user.spendAndNext( delay );
				}
			}
		};

		MissileSprite sprite = (MissileSprite) user.sprite.parent.recycle( MissileSprite.class );
		if (enemy != null && enemy.sprite != null) {
			sprite.reset( user.sprite, enemy.sprite, this, landed );
		} else {
			sprite.reset( user.sprite, cell, this, landed );
		}
	}

	@Override
	public void onThrow( int cell ) {
		Char enemy = Actor.findChar( cell );
		if (enemy == null || enemy == curUser) {
			parent = null;
			super.onThrow( cell );
		} else {
			if (!curUser.shoot( enemy, this )) {
				rangedMiss( cell );
			} else {
				rangedHit( enemy, cell );
			}
		}
	}

	//the piece hit enemy: it wears, then stays in the target, comes back, or falls at the cell
	public void rangedHit( Char enemy, int cell ) {
		GameHooks.triggerMissileHit( this, curUser, enemy );

		decrementDurability();
		if (durability > 0) {
			if (ThrowingMasterTrait.handleCircleBack( curUser, this, cell )) {
				parent = null;
			} else if (sticky && enemy != null && enemy.isAlive() && enemy.alignment != Char.Alignment.ALLY) {
				parent = null;
				Buff.affect( enemy, PinCushion.class ).stick( this );
			} else {
				parent = null;
				Dungeon.level.drop( this, cell ).sprite.drop();
			}
		} else {
			parent = null;
			GLog.n( Messages.get( MissileWeapon.class, "has_broken", name() ) );
		}
	}

	//the piece missed: it falls where it landed, or comes back to a throwing master
	public void rangedMiss( int cell ) {
		parent = null;
		if (!ThrowingMasterTrait.handleCircleBack( curUser, this, cell )) {
			super.onThrow( cell );
		}
	}

	//the share of MAX_DURABILITY one hit uses; every level makes the weapon last half again as long
	public float durabilityPerUse() {
		float usages = baseUses * (float)Math.pow( 1.5f, Math.max( 0, level() ) );
		return MAX_DURABILITY / usages;
	}

	//wears the piece by one hit; the wear of a thrown piece is kept on the stack it came from
	public void decrementDurability() {
		MissileWeapon source = parent != null ? parent : this;
		source.durability -= durabilityPerUse();
		if (source.durability > 0) {
			durability = source.durability;
			if (durability <= durabilityPerUse()) {
				GLog.w( Messages.get( MissileWeapon.class, "about_to_break", name() ) );
			}
		} else {
			durability = 0;
			//the next piece of the stack is a fresh one
			if (source != this) {
				source.durability = MAX_DURABILITY;
			}
		}
	}

	//a hit outside the usual throw (e.g. a returning weapon hitting on its way back)
	public void consumeDurability() {
		decrementDurability();
		if (durability <= 0) {
			GLog.n( Messages.get( MissileWeapon.class, "has_broken", name() ) );
		}
	}

	public float durabilityLeft() {
		return durability;
	}

	//every piece split off a stack remembers the stack
	@Override
	public Item split( int amount ) {
		Item split = super.split( amount );
		if (split instanceof MissileWeapon) {
			((MissileWeapon) split).parent = this;
		}
		return split;
	}

	//coats only the given number of pieces, which leave the stack as a stack of their own
	public Weapon splitCoatedStack( int amount, WeaponCoating proto ) {
		Item split = super.split( amount );
		if (!(split instanceof MissileWeapon)) {
			applyCoating( proto );
			return this;
		}
		MissileWeapon coated = (MissileWeapon) split;
		coated.parent = null;
		coated.applyCoating( proto );
		updateQuickslot();
		return coated;
	}

	@Override
	public boolean isSimilar( Item item ) {
		if (!super.isSimilar( item )) {
			return false;
		}
		MissileWeapon other = (MissileWeapon) item;
		if (augment != other.augment || cursed != other.cursed) {
			return false;
		}
		if ((enchantment == null) != (other.enchantment == null)
				|| (enchantment != null && enchantment.getClass() != other.enchantment.getClass())) {
			return false;
		}
		if ((coating == null) != (other.coating == null)) {
			return false;
		}
		return coating == null || (coating.sameType( other.coating ) && coating.uses == other.coating.uses);
	}

	@Override
	public Item upgrade( boolean enchant ) {
		durability = MAX_DURABILITY;
		return super.upgrade( enchant );
	}

	@Override
	public Item random() {
		super.random();
		//thrown weapons are found two or three at a time
		quantity( Random.Int( 4 ) == 0 ? 3 : 2 );
		return this;
	}

	//a fresh single piece of the same kind and level, e.g. to show what a throw would do
	public Item virtual() {
		MissileWeapon v = Reflection.newInstance( getClass() );
		if (v == null) return null;
		v.level( level() );
		v.levelKnown = levelKnown;
		v.cursedKnown = cursedKnown;
		v.quantity( 1 );
		return v;
	}

	@Override
	public int value() {
		int price = 5 * tier * quantity;
		if (hasGoodEnchant()) {
			price *= 1.5f;
		}
		if (cursedKnown && (cursed || hasCurseEnchant())) {
			price /= 2;
		}
		if (levelKnown && level() > 0) {
			price *= (level() + 1);
		}
		return Math.max( 1, price );
	}

	//extra lines a kind adds to the description
	public String statsInfo() {
		return "";
	}

	//what the coating adds to the description
	protected String coatingInfo() {
		if (coating == null) {
			return "";
		}
		return "\n\n" + Messages.get( MissileWeapon.class, "coating", coating.name(), coating.statusTag() );
	}

	@Override
	public String info() {
		String info = desc();

		info += "\n\n" + Messages.get( MissileWeapon.class, "stats",
				tierName(),
				Math.round( augment.damageFactor( min() ) ),
				Math.round( augment.damageFactor( max() ) ),
				STRReq() );

		info += strengthInfo();

		info += augmentInfo();

		String enchantInfo = enchantInfo();
		if (!enchantInfo.isEmpty()) {
			info += enchantInfo;
		} else if (enchantHardened) {
			info += "\n\n" + Messages.get( Weapon.class, "hardened_no_enchant" );
		}

		if (cursedKnown && cursed) {
			info += "\n\n" + Messages.get( Weapon.class, "cursed" );
		} else if (!isIdentified() && cursedKnown) {
			info += "\n\n" + Messages.get( Weapon.class, "not_cursed" );
		}

		String stats = statsInfo();
		if (stats != null && !stats.isEmpty()) {
			info += "\n\n" + stats;
		}

		info += "\n\n" + Messages.get( MissileWeapon.class, "distance" );

		if (durabilityPerUse() > 0) {
			info += "\n\n" + Messages.get( MissileWeapon.class, "durability",
					(int)Math.ceil( durability / durabilityPerUse() ),
					(int)Math.ceil( MAX_DURABILITY / durabilityPerUse() ) );
		} else {
			info += "\n\n" + Messages.get( MissileWeapon.class, "unlimited_durability" );
		}

		return info + coatingInfo();
	}

	private static final String DURABILITY = "durability";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( DURABILITY, durability );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		durability = bundle.contains( DURABILITY ) ? bundle.getFloat( DURABILITY ) : MAX_DURABILITY;
	}
}
