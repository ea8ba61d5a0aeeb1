package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.InventorySlot;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * The hero's bags. With no selector a tap on an item opens its window of actions; with a selector
 * only the items it accepts are enabled, and a tap hands the item to it (closing the window
 * first, unless the selector keeps it open). Closing the window without a choice hands null to the
 * selector. The layout is the modern one of BagModernLayout when it fits on the screen, else a
 * plain grid of the equipped items and the bag's items, with a tab per bag that shows that bag.
 */
public class WndBag extends Window {

	// the plain grid
	private static final int COLUMNS = 5;
	private static final int SLOT_SIZE = 20;
	private static final int SLOT_MARGIN = 1;

	private static final int TITLE_HEIGHT = 14;

	private ItemSelector selector;

	private Bag bag;

	public WndBag( Bag bag ) {
		this( bag, null );
	}

	public WndBag( Bag bag, ItemSelector selector ) {

		this( selector, preferredBag( bag, selector ) );
	}

	// a selector may ask for one of the other bags to be shown first
	private static Bag preferredBag( Bag bag, ItemSelector selector ) {
		if (selector != null && selector.preferredBag() != null && Dungeon.hero != null) {
			Bag preferred = Dungeon.hero.belongings.getItem( selector.preferredBag() );
			if (preferred != null) {
				return preferred;
			}
		}
		return bag;
	}

	// the window on the given bag, as a bag tab shows it
	private WndBag( ItemSelector selector, Bag bag ) {

		super();

		this.selector = selector;
		this.bag = bag;

		if (!BagModernLayout.build( this, bag )) {
			layoutGrid( bag );
		}
	}

	private void layoutGrid( Bag bag ) {

		Belongings stuff = Dungeon.hero.belongings;
		ArrayList<Item> eq = new ArrayList<>( Arrays.asList( stuff.weapon, stuff.innerArmor, stuff.armor,
				stuff.artifact, stuff.misc, stuff.ring, stuff.secondWep ) );
		eq.addAll( stuff.equippedTrinkets );
		eq.removeIf( Objects::isNull );

		int nItems = 0;
		for (Item item : bag.items) {
			if (!(item instanceof Bag)) nItems++;
		}
		int slots = Math.max( bag.capacity(), nItems );

		// more columns while the equipment's rows and the bag's rows are taller than the screen
		int maxRows = (PixelScene.uiCamera.height - chromeMarginVer() - TITLE_HEIGHT + SLOT_MARGIN) / (SLOT_SIZE + SLOT_MARGIN);
		int cols = COLUMNS;
		while (cols < slots && (eq.size() + cols - 1) / cols + (slots + cols - 1) / cols > maxRows) {
			cols++;
		}
		int eqRows = (eq.size() + cols - 1) / cols;
		int rows = eqRows + (slots + cols - 1) / cols;

		ArrayList<Bag> bags = stuff.getBags();
		int w = cols * (SLOT_SIZE + SLOT_MARGIN) - SLOT_MARGIN;
		int h = TITLE_HEIGHT + Math.max( rows, bags.size() ) * (SLOT_SIZE + SLOT_MARGIN) - SLOT_MARGIN;

		// the tabs take a strip of 14 on the right
		resize( w + 14, h );
		placeTitleFor( bag, w );

		for (int i = 0; i < eq.size(); i++) {
			placeSlot( eq.get( i ), i, cols );
		}
		int i = eqRows * cols;
		for (Item item : bag.items) {
			if (item instanceof Bag) continue;
			placeSlot( item, i++, cols );
		}
		while (i < eqRows * cols + slots) {
			placeSlot( null, i++, cols );
		}

		for (int b = 0; b < bags.size(); b++) {
			final Bag tabBag = bags.get( b );
			BagModernLayout.BagTabButton tab = new BagModernLayout.BagTabButton( tabBag, b, null, 0 ) {
				@Override
				public void onClick() {
					hide();
					Game.scene().addToFront( new WndBag( selector, tabBag ) );
				}
			};
			tab.select( tabBag == bag );
			tab.setRect( w + 2, TITLE_HEIGHT + b * (SLOT_SIZE + SLOT_MARGIN), 12, SLOT_SIZE );
			add( tab );
		}
	}

	private void placeSlot( Item item, int index, int cols ) {
		BagSlot slot = new BagSlot( item, null );
		int col = index % cols;
		int row = index / cols;
		slot.setRect( col * (SLOT_SIZE + SLOT_MARGIN),
				TITLE_HEIGHT + row * (SLOT_SIZE + SLOT_MARGIN),
				SLOT_SIZE, SLOT_SIZE );
		add( slot );

		if (item == null || (selector != null && !selector.itemSelectable( item ))) {
			slot.enable( false );
		}
	}

	// the title strip over the bag: the selector's prompt, or the bag's name
	public void placeTitleFor( Bag bag, int width ) {
		String text = selector != null && selector.textPrompt() != null ?
				selector.textPrompt() :
				Messages.titleCase( bag.name() );

		RenderedTextBlock title = PixelScene.renderTextBlock( text, 8 );
		title.hardlight( TITLE_COLOR );
		title.maxWidth( width );
		title.setPos( (width - title.width()) / 2f, (TITLE_HEIGHT - title.height()) / 2f );
		PixelScene.align( title );
		add( title );
	}

	public int chromeMarginHor() {
		return chrome.marginHor();
	}

	public int chromeMarginVer() {
		return chrome.marginVer();
	}

	public ItemSelector selector() {
		return selector;
	}

	@Override
	public void onBackPressed() {
		if (selector != null) {
			ItemSelector s = selector;
			selector = null;
			s.onSelect( null );
		}
		super.onBackPressed();
	}

	// the icon that stands for a bag: the backpack's own icon, else the bag's sprite
	public static Image icon( Bag bag ) {
		if (bag instanceof Belongings.Backpack) {
			return Icons.get( Icons.BACKPACK );
		} else {
			return new ItemSprite( bag );
		}
	}

	// an empty equipment or socket slot: shows only the given sprite and can't be used
	public static class Placeholder extends Item {

		private boolean faded;

		public Placeholder( int image ) {
			this( image, false );
		}

		public Placeholder( int image, boolean faded ) {
			this.image = image;
			this.faded = faded;
		}

		public boolean faded() {
			return faded;
		}

		@Override
		public String name() {
			return null;
		}

		@Override
		public boolean isIdentified() {
			return true;
		}
	}

	// what the window asks for when it is opened to choose an item
	public abstract static class ItemSelector {

		// the text over the bag, or null for the bag's name
		public String textPrompt() {
			return null;
		}

		// the bag to show first, or null for the one given
		public Class<? extends Bag> preferredBag() {
			return null;
		}

		public boolean itemSelectable( Item item ) {
			return true;
		}

		// the chosen item, or null when the window was closed without a choice
		public abstract void onSelect( Item item );

		public boolean hideAfterSelecting() {
			return true;
		}
	}

	// a slot of an item in this window; in a scroll pane a tap is ignored when the pane scrolled
	// while it was held
	public class BagSlot extends InventorySlot {

		private final ScrollPane pane;
		private float pressScroll;

		public BagSlot( Item item, ScrollPane pane ) {
			super( item );
			this.pane = pane;
			if (pane != null) {
				// drags go on to the pane
				hotArea.blockLevel = 2;
			}
		}

		@Override
		public void onPointerDown() {
			super.onPointerDown();
			if (pane != null) {
				pressScroll = pane.content().camera.scroll.y;
			}
		}

		@Override
		protected void onClick() {
			if (item == null || item instanceof Placeholder) {
				return;
			}
			if (pane != null && Math.abs( pane.content().camera.scroll.y - pressScroll ) > 1.5f) {
				return;
			}

			if (selector != null) {
				if (selector.itemSelectable( item )) {
					ItemSelector s = selector;
					if (s.hideAfterSelecting()) {
						selector = null;
						hide();
					}
					s.onSelect( item );
				}
			} else {
				Game.scene().addToFront( new WndUseItem( WndBag.this, item ) );
			}
		}

		@Override
		protected boolean onLongClick() {
			if (selector == null && item != null && !(item instanceof Placeholder)) {
				Game.scene().addToFront( new WndInfoItem( item ) );
				return true;
			}
			return false;
		}
	}
}
