package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Degrade;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Reflection;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Base of everything the hero can carry: actions and their execution, stacking by quantity,
 * level and upgrades, identification, curses, moving into and out of a bag, throwing, price,
 * name and description, and saved state.
 */
public class Item implements Bundlable {

	protected static final String TXT_TO_STRING_LV = "%s %+d";
	protected static final String TXT_TO_STRING_X = "%s x%d";

	protected static final float TIME_TO_THROW   = 1.0f;
	protected static final float TIME_TO_PICK_UP = 1.0f;
	protected static final float TIME_TO_DROP    = 1.0f;

	public static final String AC_DROP  = "DROP";
	public static final String AC_THROW = "THROW";

	protected String defaultAction;
	//when true, the quickslot asks for a target before running the default action
	public boolean usesTargeting;

	public int image = 0;

	public boolean stackable = false;
	protected int quantity = 1;

	private int level = 0;
	public boolean levelKnown = false;

	public boolean cursed;
	public boolean cursedKnown;

	//only one of this kind can exist in a run
	public boolean unique = false;

	//whether the item may be left behind in a bones heap
	public boolean bones = false;

	//kept by the hero while the inventory is lost
	public boolean keptThoughLostInvent = false;

	//a copy conjured by the page library; it vanishes when the library lets the hero go
	public boolean pageIllusion = false;

	//the hero and item of the action being carried out, for callbacks that run later
	public static Hero curUser = null;
	public static Item curItem = null;

	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = new ArrayList<>();
		actions.add( AC_DROP );
		actions.add( AC_THROW );
		return actions;
	}

	public String actionName( String action, Hero hero ) {
		return Messages.get( this, "ac_" + action.toLowerCase( Locale.ENGLISH ) );
	}

	public boolean doPickUp( Hero hero ) {
		return doPickUp( hero, hero.pos );
	}

	public boolean doPickUp( Hero hero, int pos ) {
		if (collect( hero.belongings.backpack )) {

			GameScene.pickUp( this, pos );
			Sample.INSTANCE.play( "sounds/item.mp3" );
			hero.spendAndNext( TIME_TO_PICK_UP );
			return true;

		} else {
			return false;
		}
	}

	public void doDrop( Hero hero ) {
		hero.spendAndNext( TIME_TO_DROP );
		int pos = hero.pos;
		Dungeon.level.drop( detachAll( hero.belongings.backpack ), pos ).sprite.drop( pos );
	}

	//called when the item leaves the hero, either whole or as a part split off a stack
	public void onDetach(){}

	public void doThrow( Hero hero ) {
		GameScene.selectCell( thrower );
	}

	public void execute( Hero hero, String action ) {

		curUser = hero;
		curItem = this;

		if (action.equals( AC_DROP )) {

			if (hero.belongings.backpack.contains( this ) || isEquipped( hero )) {
				doDrop( hero );
			}

		} else if (action.equals( AC_THROW )) {

			if (hero.belongings.backpack.contains( this ) || isEquipped( hero )) {
				doThrow( hero );
			}

		}
	}

	//the default action; an item without one does nothing
	public void execute( Hero hero ) {
		String action = defaultAction();
		if (action != null) {
			execute( hero, action );
		}
	}

	public String defaultAction() {
		return defaultAction;
	}

	public boolean collect( Bag container ) {

		if (quantity <= 0) {
			return true;
		}

		ArrayList<Item> items = container.items;

		if (items.contains( this )) {
			return true;
		}

		//a bag inside the container that takes this kind of item is filled first
		for (Item item : items) {
			if (item instanceof Bag && ((Bag)item).canHold( this )) {
				if (collect( (Bag)item )) {
					return true;
				}
			}
		}

		if (stackable) {
			for (Item item : items) {
				if (isSimilar( item )) {
					item.merge( this );
					updateQuickslot();
					return true;
				}
			}
		}

		if (items.size() < container.capacity()) {

			items.add( this );
			updateQuickslot();
			return true;

		} else {

			GLog.n( Messages.get( Item.class, "pack_full", container.name() ) );
			return false;

		}
	}

	public boolean collect() {
		return collect( Dungeon.hero.belongings.backpack );
	}

	//takes one item off the stack, or the whole item if it is the last one
	public Item detach( Bag container ) {

		if (quantity <= 0) {

			return null;

		} else if (quantity == 1) {

			return detachAll( container );

		} else {

			Item detached = split( 1 );
			updateQuickslot();
			if (detached != null) detached.onDetach();
			return detached;

		}
	}

	public Item detachAll( Bag container ) {
		Dungeon.quickslot.clearItem( this );

		for (Item item : container.items) {
			if (item == this) {
				container.items.remove( this );
				item.onDetach();
				updateQuickslot();
				return this;
			} else if (item instanceof Bag) {
				Bag bag = (Bag)item;
				if (bag.contains( this )) {
					return detachAll( bag );
				}
			}
		}

		updateQuickslot();
		return this;
	}

	public boolean isSimilar( Item item ) {
		return level == item.level && getClass() == item.getClass();
	}

	public Item merge( Item other ) {
		if (isSimilar( other )) {
			quantity += other.quantity;
		}
		return this;
	}

	//splits off a new stack of the given size, or null if the stack is not bigger than that
	public Item split( int amount ) {
		if (amount <= 0 || amount >= quantity()) {
			return null;
		} else {
			Item split = copy();
			if (split == null) return null;
			split.quantity( amount );
			quantity -= amount;
			return split;
		}
	}

	//a copy with the same state and quantity
	public Item duplicate() {
		Item dupe = copy();
		if (dupe == null) return null;
		dupe.quantity( quantity() );
		return dupe;
	}

	private Item copy() {
		Item copy = Reflection.newInstance( getClass() );
		if (copy == null) return null;
		Bundle state = new Bundle();
		storeInBundle( state );
		copy.restoreFromBundle( state );
		return copy;
	}

	public int level() {
		return level;
	}

	//the level that counts in use; a Degrade on the hero halves the upgrades of what it carries
	public int buffedLvl() {
		int lvl = level();
		if (lvl > 0 && Dungeon.hero != null && Dungeon.hero.buff( Degrade.class ) != null
				&& (isEquipped( Dungeon.hero ) || Dungeon.hero.belongings.contains( this ))) {
			return lvl / 2;
		}
		return lvl;
	}

	public void level( int value ) {
		level = value;
		updateQuickslot();
	}

	public Item upgrade() {
		this.level++;
		updateQuickslot();
		return this;
	}

	public Item upgrade( int n ) {
		for (int i = 0; i < n; i++) {
			upgrade();
		}
		return this;
	}

	public Item degrade() {
		this.level--;
		return this;
	}

	public Item degrade( int n ) {
		for (int i = 0; i < n; i++) {
			degrade();
		}
		return this;
	}

	//the level the player can see
	public int visiblyUpgraded() {
		return levelKnown ? level() : 0;
	}

	public boolean isUpgradable() {
		return true;
	}

	public boolean isIdentified() {
		return levelKnown && cursedKnown;
	}

	public boolean isEquipped( Hero hero ) {
		return false;
	}

	public Item identify() {
		return identify( true );
	}

	public Item identify( boolean byHero ) {
		if (byHero && Dungeon.hero != null && Dungeon.hero.isAlive()) {
			Catalog.setSeen( getClass() );
		}

		levelKnown = true;
		cursedKnown = true;

		updateQuickslot();

		return this;
	}

	public boolean keptThroughLostInventory() {
		return keptThoughLostInvent;
	}

	@Override
	public String toString() {

		String name = name();

		if (visiblyUpgraded() != 0) {
			name = String.format( Locale.ENGLISH, TXT_TO_STRING_LV, name, visiblyUpgraded() );
		}

		if (quantity > 1) {
			name = String.format( Locale.ENGLISH, TXT_TO_STRING_X, name, quantity );
		}

		return name;
	}

	public String name() {
		return trueName();
	}

	//the name of the kind, even where name() hides it (e.g. an unknown potion)
	public String trueName() {
		return Messages.get( this, "name" );
	}

	public int image() {
		return image;
	}

	public ItemSprite.Glowing glowing() {
		return null;
	}

	public Emitter emitter() {
		return null;
	}

	//0 draws the sprite in full colour, 1 fully grey
	public float getDesaturation() {
		return 0f;
	}

	public String info() {
		return desc();
	}

	public String desc() {
		return Messages.get( this, "desc" );
	}

	//the name with the visible level and the stack size
	public String title() {
		return toString();
	}

	public int quantity() {
		return quantity;
	}

	public Item quantity( int value ) {
		quantity = value;
		return this;
	}

	//shop price of the stack
	public int value() {
		return 0;
	}

	//alchemy energy the stack gives
	public int energyVal() {
		return 0;
	}

	//rolls the random state of a freshly generated item (level, curse, ...)
	public Item random() {
		return this;
	}

	//text shown on the item's slot; a stack shows its size
	public String status() {
		return quantity != 1 ? Integer.toString( quantity ) : null;
	}

	//the name of an equipment tier, as shown next to a tiered item
	public static String tierName( int tier ) {
		return Messages.get( Item.class, "tier_" + tier );
	}

	public static void updateQuickslot() {
		QuickSlotButton.refresh();
	}

	private static final String QUANTITY      = "quantity";
	private static final String LEVEL         = "level";
	private static final String LEVEL_KNOWN   = "levelKnown";
	private static final String CURSED        = "cursed";
	private static final String CURSED_KNOWN  = "cursedKnown";
	private static final String KEPT_LOST     = "kept_lost";
	private static final String PAGE_ILLUSION = "page_illusion";

	@Override
	public void storeInBundle( Bundle bundle ) {
		bundle.put( QUANTITY, quantity );
		bundle.put( LEVEL, level );
		bundle.put( LEVEL_KNOWN, levelKnown );
		bundle.put( CURSED, cursed );
		bundle.put( CURSED_KNOWN, cursedKnown );
		bundle.put( KEPT_LOST, keptThoughLostInvent );
		bundle.put( PAGE_ILLUSION, pageIllusion );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		quantity = bundle.getInt( QUANTITY );
		levelKnown = bundle.getBoolean( LEVEL_KNOWN );
		cursedKnown = bundle.getBoolean( CURSED_KNOWN );

		level = bundle.getInt( LEVEL );

		cursed = bundle.getBoolean( CURSED );
		keptThoughLostInvent = bundle.getBoolean( KEPT_LOST );
		pageIllusion = bundle.getBoolean( PAGE_ILLUSION );
	}

	//the cell a throw at dst ends on
	public int throwPos( Hero user, int dst ) {
		return new Ballistica( user.pos, dst, Ballistica.PROJECTILE ).collisionPos;
	}

	public void throwSound() {
		Sample.INSTANCE.play( "sounds/miss.mp3", 0.6f, 0.6f, 1.5f );
	}

	public void cast( final Hero user, final int dst ) {

		final int cell = throwPos( user, dst );
		user.sprite.zap( cell );
		user.busy();

		throwSound();

		Char enemy = Actor.findChar( cell );
		QuickSlotButton.target( enemy );

		final float delay = castDelay( user, cell );

		((MissileSprite) user.sprite.parent.recycle( MissileSprite.class )).
				reset( user.pos, cell, this, new Callback() {
					@Override
					public void call() {
						curUser = user;
						Item i = Item.this.detach( user.belongings.backpack );
						if (i != null) i.onThrow( cell );
						//the throw lands "broken" unless the item lies on the landing cell afterwards
						Heap heap = Dungeon.level.heaps.get( cell );
						boolean broke = heap == null || !heap.items.contains( i );
						GameHooks.triggerItemThrowLanded( user, i != null ? i : Item.this, cell, broke );
						user.spendAndNext( delay );
					}
				} );
	}

	public float castDelay( Char user, int cell ) {
		return TIME_TO_THROW;
	}

	//the item lands on the cell
	public void onThrow( int cell ) {
		Heap heap = Dungeon.level.drop( this, cell );
		if (!heap.isEmpty()) {
			heap.sprite.drop( cell );
		}
	}

	protected static CellSelector.Listener thrower = new CellSelector.Listener() {
		@Override
		public void onSelect( Integer target ) {
			if (target != null) {
				curItem.cast( curUser, target );
			}
		}
		@Override
		public String prompt() {
			return Messages.get( Item.class, "prompt" );
		}
	};
}
