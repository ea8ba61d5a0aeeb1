package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.ItemStatusHandler;
import com.obletra.shatteredpixeldungeon.items.LabelledItem;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.relics.RelicHooks;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * A scroll is read once. Every run gives each kind of scroll a random rune; a kind stays unknown
 * (shown by its rune) until it is identified, and then every scroll of that kind is known. A
 * scroll cannot be read while blind or while magic is suppressed.
 */
public abstract class Scroll extends LabelledItem {

	public static final String AC_READ = "READ";

	protected static final float TIME_TO_READ = 1f;

	//the kinds of scroll that get a rune in each run
	private static final Class<?>[] scrolls = {
			ScrollOfUpgrade.class,
			ScrollOfIdentify.class,
			ScrollOfRemoveCurse.class,
			ScrollOfMirrorImage.class,
			ScrollOfRecharging.class,
			ScrollOfTeleportation.class,
			ScrollOfLullaby.class,
			ScrollOfMagicMapping.class,
			ScrollOfRage.class,
			ScrollOfRetribution.class,
			ScrollOfTerror.class,
			ScrollOfTransmutation.class
	};

	//the runes, with the frame of the scroll bearing that rune
	private static final LinkedHashMap<String, Integer> runes = new LinkedHashMap<String, Integer>() {
		{
			put( "KAUNAN", ItemSpriteSheet.SCROLL_KAUNAN );
			put( "SOWILO", ItemSpriteSheet.SCROLL_SOWILO );
			put( "LAGUZ", ItemSpriteSheet.SCROLL_LAGUZ );
			put( "YNGVI", ItemSpriteSheet.SCROLL_YNGVI );
			put( "GYFU", ItemSpriteSheet.SCROLL_GYFU );
			put( "RAIDO", ItemSpriteSheet.SCROLL_RAIDO );
			put( "ISAZ", ItemSpriteSheet.SCROLL_ISAZ );
			put( "MANNAZ", ItemSpriteSheet.SCROLL_MANNAZ );
			put( "NAUDIZ", ItemSpriteSheet.SCROLL_NAUDIZ );
			put( "BERKANAN", ItemSpriteSheet.SCROLL_BERKANAN );
			put( "ODAL", ItemSpriteSheet.SCROLL_ODAL );
			put( "TIWAZ", ItemSpriteSheet.SCROLL_TIWAZ );
		}
	};

	protected static ItemStatusHandler<Scroll> handler;

	protected String rune;

	//the mark drawn on a known scroll
	public int icon;

	{
		stackable = true;
		defaultAction = AC_READ;
	}

	public Scroll() {
		super();
		reset();
	}

	//gives every kind of scroll a fresh random rune; called when a new run starts
	@SuppressWarnings("unchecked")
	public static void initLabels() {
		handler = new ItemStatusHandler<>( (Class<? extends Scroll>[]) scrolls, runes );
	}

	public static void save( Bundle bundle ) {
		handler.save( bundle );
	}

	@SuppressWarnings("unchecked")
	public static void restore( Bundle bundle ) {
		handler = new ItemStatusHandler<>( (Class<? extends Scroll>[]) scrolls, runes, bundle );
	}

	public static HashSet<Class<? extends Scroll>> getKnown() {
		return handler.known();
	}

	public static HashSet<Class<? extends Scroll>> getUnknown() {
		return handler.unknown();
	}

	public static boolean allKnown() {
		return handler != null && handler.known().size() == scrolls.length;
	}

	//takes the rune and frame of this kind from the current run
	public void reset() {
		if (handler != null && handler.contains( this )) {
			image = handler.image( this );
			rune = handler.label( this );
		} else {
			image = ItemSpriteSheet.SCROLL_KAUNAN;
			rune = "KAUNAN";
		}
	}

	//a scroll that needs no identifying to be used and shows the plain scroll
	public void anonymize() {
		if (!isKnown()) {
			image = ItemSpriteSheet.SCROLL_HOLDER;
		}
		anonymous = true;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_READ );
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {

		super.execute( hero, action );

		if (action.equals( AC_READ )) {

			if (hero.buff( MagicImmune.class ) != null) {
				GLog.w( Messages.get( Scroll.class, "no_magic" ) );
			} else if (hero.buff( Blindness.class ) != null) {
				GLog.w( Messages.get( Scroll.class, "blinded" ) );
			} else {
				curUser = hero;
				curItem = detach( hero.belongings.backpack );
				doRead();
			}
		}
	}

	//what reading does; the scroll is already out of the pack
	public abstract void doRead();

	//the hero reads: it takes a turn; a relic may let the hero keep the scroll
	protected void readAnimation() {
		Invisibility.dispel();
		curUser.spend( TIME_TO_READ );
		curUser.busy();
		curUser.sprite.operate( curUser.pos );
		Sample.INSTANCE.play( "sounds/read.mp3" );

		if (!anonymous) {
			Catalog.countUse( getClass() );
		}

		boolean kept = RelicHooks.shouldKeepScroll( curUser, this );
		if (kept && curItem instanceof Scroll && !curItem.collect( curUser.belongings.backpack )) {
			Dungeon.level.drop( curItem, curUser.pos ).sprite.drop();
		}
		//the relics are told the hero read this scroll (by the player's own hand)
		RelicHooks.onScrollRead( curUser, this, true );
	}

	//puts the scroll taken out for reading back into the pack, e.g. when the reader cancels a choice
	protected static void returnToPack() {
		if (curItem != null && !curItem.collect( curUser.belongings.backpack )) {
			Dungeon.level.drop( curItem, curUser.pos ).sprite.drop();
		}
	}

	//reading an unknown scroll that asks for an item identifies it, so cancelling the choice
	//then still uses it up
	protected boolean identifiedByUse = false;

	//reads a scroll that asks for an item of the pack
	protected void readForItem( WndBag.ItemSelector choice ) {
		identifiedByUse = !isKnown();
		identify();
		GameScene.selectItem( choice );
	}

	//the choice was cancelled or came to nothing
	protected void cancelChoice() {
		if (identifiedByUse) {
			readAnimation();
		} else {
			returnToPack();
		}
	}

	/**
	 * The item of the backpack a scroll asks for, under the scroll's "inv_title"; closing the
	 * window cancels the choice.
	 */
	protected abstract class ItemChoice extends WndBag.ItemSelector {

		@Override
		public String textPrompt() {
			return Messages.get( Scroll.this, "inv_title" );
		}

		@Override
		public Class<? extends Bag> preferredBag() {
			return Belongings.Backpack.class;
		}

		@Override
		public void onSelect( Item item ) {
			if (item == null) {
				cancelChoice();
				return;
			}
			onChoose( item );
		}

		protected abstract void onChoose( Item item );
	}

	@Override
	protected ItemStatusHandler<?> labels() {
		return handler;
	}

	@Override
	public String name() {
		return isKnown() ? super.name() : Messages.get( Scroll.class, rune );
	}

	@Override
	public String desc() {
		return isKnown() ? super.desc() : Messages.get( Scroll.class, "unknown_desc" );
	}

	@Override
	public int value() {
		return 30 * quantity;
	}

	@Override
	public int energyVal() {
		return 6 * quantity;
	}
}
