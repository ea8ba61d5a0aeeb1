/*
 * Draws a chrome frame with a text and an optional icon, and lays both out inside the frame each
 * time the text, the icon or the size changes. A press brightens the frame and plays a click, and
 * a release restores its colour. reqWidth and reqHeight report the size that fits the text and the
 * icon inside the frame's margins.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.audio.Sample;

/**
 * A button with a chrome frame, a text and an optional icon. Icon and text are centred together,
 * or start at the left edge with leftJustify. With multiline the text wraps to the button's width.
 */
public class StyledButton extends Button {

	protected NinePatch bg;
	protected RenderedTextBlock text;
	protected Image icon;

	public boolean leftJustify = false;
	public boolean multiline = false;

	public StyledButton( Chrome.Type type, String label ) {
		this( type, label, 9 );
	}

	public StyledButton( Chrome.Type type, String label, int size ) {
		super();

		bg = Chrome.get( type );
		addToBack( bg );

		text = PixelScene.renderTextBlock( size );
		text.text( label );
		add( text );
	}

	@Override
	protected void layout() {

		super.layout();

		bg.x = x;
		bg.y = y;
		bg.size( width, height );

		float iconWidth = icon != null ? icon.width() : 0;
		// The 2-pixel gap appears only when there is both an icon and some text.
		float gap = (icon != null && !text.text().isEmpty()) ? 2 : 0;

		if (multiline) {
			// Wrapping is set before contentWidth is measured, because it changes the text's
			// width.
			text.maxWidth( (int)Math.max( 1, width - bg.marginHor() - iconWidth - gap ) );
		}

		float contentWidth = iconWidth + gap + text.width();

		float left;
		if (leftJustify) {
			left = x + bg.marginLeft() + 1;
		} else {
			// A 60-wide button with an 8-wide icon, the gap and a 30-wide text has 40 of content,
			// so the content starts 10 in from x.
			left = x + (width - contentWidth) / 2f;
		}

		if (icon != null) {
			icon.x = left;
			icon.y = y + (height - icon.height()) / 2f;
			PixelScene.align( icon );
		}

		text.setPos( left + iconWidth + gap, y + (height - text.height()) / 2f );
		PixelScene.align( text );
	}

	@Override
	protected void onPointerDown() {
		bg.brightness( 1.2f );
		Sample.INSTANCE.play( "sounds/click.mp3" );
	}

	@Override
	protected void onPointerUp() {
		bg.resetColor();
	}

	public void enable( boolean value ) {
		// Only the text and the icon fade; the frame keeps its colour.
		active = value;
		text.alpha( value ? 1.0f : 0.3f );
		if (icon != null) icon.alpha( value ? 1.0f : 0.3f );
	}

	public void text( String value ) {
		text.text( value );
		layout();
	}

	public String text() {
		return text.text();
	}

	public void textColor( int value ) {
		text.hardlight( value );
	}

	public void icon( Image icon ) {
		// The previous icon is taken off the button before the new one, or null, takes its place.
		if (this.icon != null) {
			remove( this.icon );
		}
		this.icon = icon;
		if (this.icon != null) {
			add( this.icon );
			layout();
		}
	}

	public Image icon() {
		return icon;
	}

	public void alpha( float value ) {
		bg.alpha( value );
		text.alpha( value );
		if (icon != null) icon.alpha( value );
	}

	// the width that shows the whole text and icon inside the frame
	public float reqWidth() {
		float w = text.width();
		if (icon != null) {
			w += icon.width() + 2;
		}
		return w + bg.marginHor() + 2;
	}

	public float reqHeight() {
		float h = text.height();
		if (icon != null) {
			h = Math.max( h, icon.height() );
		}
		return h + bg.marginVer() + 2;
	}
}
