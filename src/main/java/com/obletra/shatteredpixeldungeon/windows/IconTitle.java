/*
 * Builds a window's title row from an icon and a label, taken from an item, a heap, or an icon and
 * text. The icon and label setters each rerun layout, so the row's height follows what it shows.
 * Layout derives the label's wrap width from the row width less the icon's space, then makes the
 * height the taller of the icon and the label block, and centres both on it. The health bar is
 * added hidden and counts toward the label block only once it is made visible.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.HealthBar;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.Image;
import com.watabou.noosa.ui.Component;

/**
 * The title line of a window: an icon at the left and the label beside it, centred on each other.
 * The height follows from the width (the label wraps); a health bar under the label shows only when
 * it is visible.
 */
public class IconTitle extends Component {

	private static final float FONT_SIZE = 9;

	private static final float GAP = 2;

	protected Image imIcon;
	protected RenderedTextBlock tfLabel;
	protected HealthBar health;

	public IconTitle() {
		super();
	}

	public IconTitle( Item item ) {
		ItemSprite icon = new ItemSprite();
		icon( icon );
		label( Messages.titleCase( item.title() ) );
		icon.view( item );
	}

	public IconTitle( Heap heap ) {
		ItemSprite icon = new ItemSprite();
		icon( icon );
		label( Messages.titleCase( heap.title() ) );
		icon.view( heap );
	}

	public IconTitle( Image icon, String label ) {
		super();

		icon( icon );
		label( label );
	}

	@Override
	protected void createChildren() {
		imIcon = new Image();
		add( imIcon );

		tfLabel = PixelScene.renderTextBlock( (int)FONT_SIZE );
		tfLabel.hardlight( Window.TITLE_COLOR );
		tfLabel.setHightlighting( false );
		add( tfLabel );

		health = new HealthBar();
		health.visible = false;
		add( health );
	}

	@Override
	protected void layout() {

		// With no icon, its size counts as zero, so the label starts at x and gets the full width.
		float iconWidth = imIcon != null ? imIcon.width() : 0;
		float iconHeight = imIcon != null ? imIcon.height() : 0;

		// Icons narrower than 16 are centred on a 16-wide column: a 10-wide icon gets an inset of
		// 8 - 5 = 3, and icons 16 or wider get none.
		float iconInset = imIcon != null ? Math.max( 0, 8 - iconWidth / 2 ) : 0;
		// The floor of 1 keeps the wrap width positive; with width 120 and a 16-wide icon the
		// label wraps at 120 - (0 + 16 + 2) = 102.
		tfLabel.maxWidth( (int)Math.max( 1, width - (iconInset + iconWidth + GAP) ) );

		float labelHeight = tfLabel.height();
		if (health.visible) {
			labelHeight += GAP + health.height();
		}

		height = Math.max( iconHeight, labelHeight );

		if (imIcon != null) {
			imIcon.x = x + Math.max( 0, 8 - iconWidth / 2 );
			imIcon.y = y + (height - iconHeight) / 2f;
			PixelScene.align( imIcon );
		}

		float labelX = imIcon != null ? imIcon.x + iconWidth + GAP : x;
		tfLabel.setPos( labelX, y + (height - labelHeight) / 2f );
		PixelScene.align( tfLabel );

		if (health.visible) {
			// The bar runs from the label's left edge to the row's right edge, just under the
			// label text.
			health.setRect( labelX, tfLabel.bottom() + GAP, width - (labelX - x), health.height() );
		}
	}

	public void icon( Image icon ) {
		if (imIcon != null) {
			remove( imIcon );
		}
		imIcon = icon;
		if (imIcon != null) {
			add( imIcon );
		}
		layout();
	}

	// what the title shows as its icon
	public Image iconVisual() {
		return imIcon;
	}

	public void label( String label ) {
		tfLabel.text( label );
		layout();
	}

	public void label( String label, int color ) {
		tfLabel.text( label );
		tfLabel.hardlight( color );
		layout();
	}

	public void color( int color ) {
		tfLabel.hardlight( color );
	}
}
