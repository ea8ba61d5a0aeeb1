package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.EnhancedRings;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.ItemStatusHandler;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.crystal.CrystalCraft;
import com.obletra.shatteredpixeldungeon.items.trinkets.ParchmentScrap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemOverlay;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * A ring, worn in the ring slot (or, when that is taken, in the misc slot). While worn, its
 * RingBuff sits on the wearer; each kind reads the summed bonus of its buffs (getBonus by level,
 * getBuffedBonus by the level in use) to scale its effect, and a few kinds give static multipliers
 * for that. A ring's bonus is its level plus one, or its level when below zero. Until its kind is
 * known, a ring goes by the gem it is set with; each run deals the gems out afresh.
 */
public class Ring extends EquipableItem implements CrystalCraft.Holder, ItemOverlay {

	protected Buff buff;

	private static final Class<?>[] rings = {
			RingOfAccuracy.class,
			RingOfElements.class,
			RingOfEnergy.class,
			RingOfEvasion.class,
			RingOfForce.class,
			RingOfFuror.class,
			RingOfHaste.class,
			RingOfMight.class,
	};

	//the gems a ring may be set with, and their frames
	private static final LinkedHashMap<String, Integer> gems = new LinkedHashMap<String, Integer>() {
		{
			put( "garnet", ItemSpriteSheet.RING_EMERALD );
			put( "ruby", ItemSpriteSheet.RING_EMERALD );
			put( "topaz", ItemSpriteSheet.RING_EMERALD );
			put( "emerald", ItemSpriteSheet.RING_EMERALD );
			put( "onyx", ItemSpriteSheet.RING_EMERALD );
			put( "opal", ItemSpriteSheet.RING_EMERALD );
			put( "tourmaline", ItemSpriteSheet.RING_EMERALD );
			put( "sapphire", ItemSpriteSheet.RING_EMERALD );
			put( "amethyst", ItemSpriteSheet.RING_EMERALD );
			put( "quartz", ItemSpriteSheet.RING_EMERALD );
			put( "agate", ItemSpriteSheet.RING_EMERALD );
			put( "diamond", ItemSpriteSheet.RING_EMERALD );
		}
	};

	private static ItemStatusHandler<Ring> handler;

	private String gem;

	//the crystal life of a crystal ring; null for an ordinary ring
	private CrystalCraft crystal;

	@SuppressWarnings("unchecked")
	public static void initGems() {
		handler = new ItemStatusHandler<>( (Class<? extends Ring>[]) rings, gems );
	}

	public static void save( Bundle bundle ) {
		if (handler != null) handler.save( bundle );
	}

	@SuppressWarnings("unchecked")
	public static void restore( Bundle bundle ) {
		handler = new ItemStatusHandler<>( (Class<? extends Ring>[]) rings, gems, bundle );
	}

	public Ring() {
		super();
		reset();
	}

	//takes the gem this kind has in the present run
	public void reset() {
		if (handler != null && handler.contains( this )) {
			image = handler.image( this );
			gem = handler.label( this );
		} else {
			image = ItemSpriteSheet.RING_EMERALD;
			gem = "emerald";
		}
	}

	//the gem the ring is set with
	public String getGem() {
		return gem;
	}

	public void activate( Char ch ) {
		if (buff != null) {
			buff.detach();
			buff = null;
		}
		buff = buff();
		if (buff != null) {
			buff.attachTo( ch );
		}
	}

	@Override
	public boolean doEquip( Hero hero ) {

		detach( hero.belongings.backpack );

		if (hero.belongings.ring == null) {
			hero.belongings.ring = this;
		} else if (hero.belongings.misc == null) {
			hero.belongings.misc = this;
		} else if (hero.belongings.ring.doUnequip( hero, true, false )) {
			hero.belongings.ring = this;
		} else {
			collect( hero.belongings.backpack );
			return false;
		}

		cursedKnown = true;
		if (cursed) {
			equipCursed( hero );
			GLog.n( Messages.get( this, "equip_cursed" ) );
		}

		activate( hero );
		updateQuickslot();

		hero.spendAndNext( timeToEquip( hero ) );
		return true;
	}

	@Override
	public boolean doUnequip( Hero hero, boolean collect, boolean single ) {
		if (super.doUnequip( hero, collect, single )) {

			if (hero.belongings.ring == this) {
				hero.belongings.ring = null;
			} else if (hero.belongings.misc == this) {
				hero.belongings.misc = null;
			}

			if (buff != null) {
				buff.detach();
				buff = null;
			}

			return true;

		} else {

			return false;

		}
	}

	@Override
	public boolean isEquipped( Hero hero ) {
		return hero != null && (hero.belongings.ring() == this || hero.belongings.misc() == this);
	}

	public boolean isKnown() {
		return handler == null || !handler.contains( this ) || handler.isKnown( this );
	}

	public void setKnown() {
		if (!isKnown()) {
			handler.know( this );
		}
	}

	@Override
	public String name() {
		return isKnown() ? super.name() : Messages.get( Ring.class, gem );
	}

	@Override
	public String desc() {
		return isKnown() ? super.desc() : Messages.get( Ring.class, "unknown_desc" );
	}

	@Override
	public String info() {
		String desc = desc();

		if (cursed && isEquipped( Dungeon.hero )) {
			desc += "\n\n" + Messages.get( Ring.class, "cursed_worn" );
		} else if (cursed && cursedKnown) {
			desc += "\n\n" + Messages.get( Ring.class, "curse_known" );
		} else if (!isIdentified() && cursedKnown) {
			desc += "\n\n" + Messages.get( Ring.class, "not_cursed" );
		}

		if (isKnown()) {
			desc += "\n\n" + statsInfo();
		}

		if (crystal != null) {
			desc += "\n\n" + crystal.desc();
		}

		return desc;
	}

	//the numbers of the ring's effect, at its level when that is known
	protected String statsInfo() {
		return "";
	}

	@Override
	public Item upgrade() {
		super.upgrade();

		if (Random.Int( 3 ) == 0) {
			cursed = false;
		}

		return this;
	}

	@Override
	public Item identify( boolean byHero ) {
		setKnown();
		return super.identify( byHero );
	}

	@Override
	public boolean isIdentified() {
		return super.isIdentified() && isKnown();
	}

	@Override
	public Item random() {
		//+1 most often, +2 a third of the time and +3 one time in fifteen
		int n = 1;
		if (Random.Int( 3 ) == 0) {
			n++;
			if (Random.Int( 5 ) == 0) {
				n++;
			}
		}
		level( n );

		//a cursed ring is negative
		if (Random.Float() < 0.3f * ParchmentScrap.curseChanceMultiplier()) {
			level( -n );
			cursed = true;
		}

		return this;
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

	//the ring's buff; null for a ring without an effect
	protected RingBuff buff() {
		return null;
	}

	//makes this a crystal ring that shatters when its life runs out
	public void makeCrystal( CrystalCraft crystal ) {
		this.crystal = crystal;
	}

	@Override
	public CrystalCraft crystal() {
		return crystal;
	}

	//a crystal ring shows how far its life has run
	@Override
	public ItemOverlay.Layer itemOverlay() {
		return crystal != null ? crystal.overlay() : null;
	}

	@Override
	public void onCrystalShatter( Hero hero ) {
		if (buff != null) {
			buff.detach();
			buff = null;
		}
	}

	@Override
	public boolean collect( Bag container ) {
		//also when picked up from the floor, which collects into the backpack directly
		if (super.collect( container )) {
			if (crystal != null) crystal.onCollected( Dungeon.hero );
			return true;
		}
		return false;
	}

	//the sum of the bonuses of the target's ring buffs of a kind, by level; 0 under magic immunity
	public static int getBonus( Char target, Class<? extends RingBuff> type ) {
		if (target.buff( MagicImmune.class ) != null) return 0;
		int bonus = 0;
		for (RingBuff buff : target.buffs( type )) {
			bonus += buff.level();
		}
		return bonus;
	}

	//as getBonus, by the level in use (halved by degrade, raised by enhanced rings)
	public static int getBuffedBonus( Char target, Class<? extends RingBuff> type ) {
		if (target.buff( MagicImmune.class ) != null) return 0;
		int bonus = 0;
		for (RingBuff buff : target.buffs( type )) {
			bonus += buff.buffedLvl();
		}
		return bonus;
	}

	//the ring's own bonus
	public int soloBonus() {
		return level() >= 0 ? level() + 1 : level();
	}

	//the ring's own bonus by the level in use
	public int soloBuffedBonus() {
		int lvl = buffedLvl();
		int bonus = lvl >= 0 ? lvl + 1 : lvl;
		if (Dungeon.hero != null && isEquipped( Dungeon.hero ) && Dungeon.hero.buff( EnhancedRings.class ) != null) {
			bonus++;
		}
		return bonus;
	}

	private static final String CRYSTAL = "crystal";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		if (crystal != null) bundle.put( CRYSTAL, crystal );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		if (bundle.contains( CRYSTAL )) {
			crystal = (CrystalCraft) bundle.get( CRYSTAL );
		}
	}

	/**
	 * The buff a worn ring keeps on its wearer; the ring's kind is told by the buff's class.
	 */
	public class RingBuff extends Buff {

		{
			type = buffType.NEUTRAL;
		}

		@Override
		public boolean act() {
			spend( TICK );
			return true;
		}

		public int level() {
			return Ring.this.soloBonus();
		}

		public int buffedLvl() {
			return Ring.this.soloBuffedBonus();
		}
	}
}
