package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;

import java.util.ArrayList;

/**
 * A window with a row of tabs under its frame. Tabs are added in order; layoutTabs() spreads them
 * over the frame's width. Selecting a tab deselects the one selected before; subclasses show the
 * content that belongs to it when its select(boolean) is called.
 */
public class WndTabbed extends Window {

	protected ArrayList<Tab> tabs = new ArrayList<>();
	protected Tab selected;

	public WndTabbed() {
		super( 0, 0, Chrome.get( Chrome.Type.WINDOW ) );
	}

	protected Tab add( Tab tab ) {

		tab.setPos( tabs.size() == 0 ?
				-chrome.marginLeft() + 1 :
				tabs.get( tabs.size() - 1 ).right(), height );
		tab.select( false );
		super.add( tab );

		tabs.add( tab );

		return tab;
	}

	public void select( int index ) {
		select( tabs.get( index ) );
	}

	public void select( Tab tab ) {
		if (tab != selected) {
			for (Tab t : tabs) {
				if (t == selected) {
					t.select( false );
				} else if (t == tab) {
					t.select( true );
				}
			}

			selected = tab;
		}
	}

	@Override
	public void resize( int w, int h ) {
		super.resize( w, h );

		// the tabs stay under the frame
		for (Tab tab : tabs) {
			tab.setPos( tab.left(), height );
		}
	}

	// tabs of equal width over the whole frame width, under the frame
	public void layoutTabs() {
		int fullWidth = width + chrome.marginHor();
		int numTabs = tabs.size();

		if (numTabs == 0) {
			return;
		}

		int spacing = -1;
		float tabWidth = (fullWidth - spacing * (numTabs - 1)) / (float)numTabs;

		float pos = -chrome.marginLeft();
		for (Tab tab : tabs) {
			tab.setRect( pos, height, tabWidth, tabHeight() );
			pos = tab.right() + spacing;
		}
	}

	protected int tabHeight() {
		return 25;
	}

	// the tabs hang under the frame but belong to the window: a tap on one, even on the selected
	// (inactive) tab, does not close it
	@Override
	protected boolean insideFrame( PointerEvent event ) {
		PointF p = camera().screenToCamera( (int)event.current.x, (int)event.current.y );
		for (Tab tab : tabs) if (tab.inside( p.x, p.y )) return true;
		return super.insideFrame( event );
	}

	protected void onClick( Tab tab ) {
		select( tab );
	}

	public class Tab extends Button {

		protected final int CUT = 5;

		protected boolean selected;

		protected NinePatch bg;

		@Override
		protected void layout() {
			super.layout();

			if (bg != null) {
				bg.x = x;
				bg.y = y;
				bg.size( width, height );
			}
		}

		protected void select( boolean value ) {

			active = !(selected = value);

			if (bg != null) {
				remove( bg );
			}

			bg = Chrome.get( selected ?
					Chrome.Type.RED_BUTTON :
					Chrome.Type.GREY_BUTTON );
			addToBack( bg );

			layout();
		}

		@Override
		protected void onClick() {
			Sample.INSTANCE.play( "sounds/click.mp3", 0.7f, 0.7f, 1.2f );
			WndTabbed.this.onClick( this );
		}
	}

	public class LabeledTab extends Tab {

		private RenderedTextBlock btLabel;

		public LabeledTab( String label ) {

			super();

			btLabel.text( label );
		}

		@Override
		protected void createChildren() {
			super.createChildren();

			btLabel = PixelScene.renderTextBlock( 9 );
			add( btLabel );
		}

		@Override
		protected void layout() {
			super.layout();

			btLabel.setPos(
					x + (width - btLabel.width()) / 2,
					y + (height - btLabel.height()) / 2 - 1 );
			PixelScene.align( btLabel );
		}

		@Override
		protected void select( boolean value ) {
			super.select( value );
			btLabel.alpha( selected ? 1.0f : 0.6f );
		}
	}

	public class IconTab extends Tab {

		private Image icon;

		public IconTab( Image icon ) {
			super();

			this.icon = icon;
			add( icon );
		}

		@Override
		protected void layout() {
			super.layout();

			if (icon != null) {
				icon.x = x + (width - icon.width()) / 2;
				icon.y = y + (height - icon.height()) / 2 - 1;
				PixelScene.align( icon );
			}
		}

		@Override
		protected void select( boolean value ) {
			super.select( value );
			if (icon != null) {
				icon.am = selected ? 1.0f : 0.6f;
			}
		}
	}
}
