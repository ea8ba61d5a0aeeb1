package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;

import java.util.ArrayList;

/**
 * A button showing an item: its sprite in the middle, its status at the top left, the strength it
 * needs at the top right and its upgrade level at the bottom right. Items that display themselves
 * (CustomItemSlotDisplay) choose the strength, the status colour and a row of ammo pips, and may
 * ask for their sprite to be refreshed every frame. An empty slot is disabled.
 */
public class ItemSlot extends Button {

	public static final int DEGRADED	= 0xFF4444;
	public static final int UPGRADED	= 0x44FF44;
	public static final int FADED       = 0x999999;
	public static final int WARNING		= 0xFF8800;

	private static final float ENABLED	= 1.0f;
	private static final float DISABLED	= 0.3f;

	protected ItemSprite sprite;
	protected Item item;
	protected BitmapText status;
	protected BitmapText extra;
	protected BitmapText level;

	private ArrayList<ColorBlock> pips = new ArrayList<>();

	// the colours of the texts that have no colour of their own
	private int inkText = 0xFFFFFF;
	private int inkFaded = FADED;

	// without texts, for slots that only show what the item looks like
	private boolean iconOnly = false;

	private static final String TXT_STRENGTH	= ":%d";
	private static final String TXT_TYPICAL_STR	= "%d?";
	private static final String TXT_LEVEL		= "%+d";

	public ItemSlot() {
		super();
		sprite.visible = false;
		enable( false );
	}

	public ItemSlot( Item item ) {
		this();
		item( item );
	}

	@Override
	protected void createChildren() {

		super.createChildren();

		sprite = new ItemSprite();
		add( sprite );

		status = new BitmapText( PixelScene.pixelFont );
		add( status );

		extra = new BitmapText( PixelScene.pixelFont );
		add( extra );

		level = new BitmapText( PixelScene.pixelFont );
		add( level );
	}

	@Override
	protected void layout() {
		super.layout();

		sprite.x = x + (width - sprite.width()) / 2f;
		sprite.y = y + (height - sprite.height()) / 2f;
		PixelScene.align( sprite );

		if (status != null) {
			status.measure();
			if (status.width > width - (extra.width() + 1)
					|| (item instanceof CustomItemSlotDisplay && ((CustomItemSlotDisplay)item).slotCompactTopLabels())) {
				status.scale.set( 0.8f );
			} else {
				status.scale.set( 1f );
			}
			status.x = x;
			status.y = y;
			PixelScene.align( status );
		}

		if (extra != null) {
			extra.x = x + (width - extra.width());
			extra.y = y;
			PixelScene.align( extra );
		}

		if (level != null) {
			level.x = x + (width - level.width());
			level.y = y + (height - level.baseLine() - 1);
			PixelScene.align( level );
		}

		// ammo pips along the bottom left
		for (int i = 0; i < pips.size(); i++) {
			ColorBlock pip = pips.get( i );
			pip.x = x + 1 + i * 2;
			pip.y = y + height - 2;
		}
	}

	public void item( Item item ) {
		this.item = item;

		if (item == null) {
			enable( false );
			sprite.visible = false;
			updateText();
		} else {
			enable( true );
			faceItem( item );
			sprite.visible = true;
			updateText();
		}
	}

	private void faceItem( Item item ) {
		sprite.view( item );
		if (item instanceof WndBag.Placeholder && ((WndBag.Placeholder)item).faded()) {
			sprite.alpha( 0.4f );
		}
	}

	public void clear() {
		item( null );
	}

	private void updateText() {

		status.text( null );
		extra.text( null );
		extra.scale.set( 1f );
		level.text( null );
		removePips();

		if (item == null || iconOnly) {
			layout();
			return;
		}

		String st = item.status();
		status.text( st );
		status.measure();
		if (item instanceof CustomItemSlotDisplay) {
			Integer color = ((CustomItemSlotDisplay)item).slotStatusColor();
			status.hardlight( color != null ? color : inkText );
		} else {
			status.hardlight( inkText );
		}

		// the strength it needs, red when the hero is too weak
		// an item that displays itself may name the strength; null leaves the usual one
		Integer str = null;
		if (item instanceof CustomItemSlotDisplay) {
			str = ((CustomItemSlotDisplay)item).slotStrengthReq();
		}
		if (str != null) {
			// named by the item
		} else if (item instanceof Weapon) {
			str = ((Weapon)item).STRReq();
		} else if (item instanceof Armor) {
			str = ((Armor)item).STRReq();
		}
		if (str != null) {
			if (item.levelKnown) {
				extra.text( format( TXT_STRENGTH, str ) );
				if (Dungeon.hero != null && str > Dungeon.hero.STR()) {
					extra.hardlight( DEGRADED );
				} else {
					extra.hardlight( inkText );
				}
			} else {
				extra.text( format( TXT_TYPICAL_STR, str ) );
				extra.hardlight( inkFaded );
			}
			extra.measure();
		}

		int lvl = item.visiblyUpgraded();
		if (lvl != 0) {
			level.text( format( TXT_LEVEL, lvl ) );
			level.measure();
			level.hardlight( lvl > 0 ? UPGRADED : DEGRADED );
		}

		if (item instanceof CustomItemSlotDisplay) {
			CustomItemSlotDisplay custom = (CustomItemSlotDisplay)item;
			int max = custom.slotAmmoPipMax();
			int cur = custom.slotAmmoPipCurrent();
			for (int i = 0; i < max; i++) {
				ColorBlock pip = new ColorBlock( 1, 1, i < cur ? 0xFFFFCC44 : 0xFF444444 );
				pips.add( pip );
				add( pip );
			}
			if (custom.slotCompactTopLabels()) {
				status.scale.set( 0.8f );
				extra.scale.set( 0.8f );
			}
		}

		layout();
	}

	private void removePips() {
		for (ColorBlock pip : pips) {
			remove( pip );
			pip.destroy();
		}
		pips.clear();
	}

	private static String format( String format, int value ) {
		return String.format( java.util.Locale.ENGLISH, format, value );
	}

	@Override
	public void update() {
		super.update();

		if (item instanceof CustomItemSlotDisplay) {
			CustomItemSlotDisplay custom = (CustomItemSlotDisplay)item;
			if (custom.slotNeedsSpriteRefresh()) {
				faceItem( item );
			}
			if (!iconOnly) {
				Integer dyn = custom.slotDynamicStatusColor( (long)(Game.timeTotal * 1000) );
				if (dyn != null) {
					status.hardlight( dyn );
				}
			}
		}
	}

	public void enable( boolean value ) {

		active = value;

		float alpha = value ? ENABLED : DISABLED;
		alpha( alpha );
	}

	public void alpha( float value ) {
		sprite.alpha( value );
		if (status != null) status.alpha( value );
		if (extra != null) extra.alpha( value );
		if (level != null) level.alpha( value );
		for (ColorBlock pip : pips) {
			pip.alpha( value );
		}
	}

	// the colours of the plain texts and of the faded ones, for slots drawn on a light face
	public void setInk( int text, int faded ) {
		inkText = text;
		inkFaded = faded;
		updateText();
	}

	public void iconOnly( boolean value ) {
		iconOnly = value;
		updateText();
	}

	// from green when whole through yellow to red when about to break
	public static int getDurabilityColor( float ratio ) {
		ratio = Math.max( 0f, Math.min( 1f, ratio ) );
		int r, g;
		if (ratio > 0.5f) {
			r = (int)(255 * (1 - ratio) * 2);
			g = 255;
		} else {
			r = 255;
			g = (int)(255 * ratio * 2);
		}
		return (r << 16) | (g << 8);
	}
}
