package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.watabou.noosa.Image;
import com.watabou.noosa.ui.Component;

import java.util.function.Function;

/**
 * A window with a title bar over a message. It starts narrow and grows wider while the message
 * would be taller than targetHeight(); past the screen's height the body scrolls.
 */
public class WndTitledMessage extends SafeWindow {

	protected static final int WIDTH_MIN   = 120;
	protected static final int WIDTH_MAX   = 220;
	protected static final int GAP         = 2;

	protected Component titlebar;
	protected RenderedTextBlock text;

	public WndTitledMessage( Image icon, String title, String message ) {
		this( new IconTitle( icon, title ), message, null );
	}

	public WndTitledMessage( Image icon, String title, String message, Function<String, Image> iconProvider ) {
		this( new IconTitle( icon, title ), message, iconProvider );
	}

	public WndTitledMessage( Component titlebar, String message ) {
		this( titlebar, message, null );
	}

	private WndTitledMessage( Component titlebar, String message, Function<String, Image> iconProvider ) {
		super();

		this.titlebar = titlebar;

		text = PixelScene.renderTextBlock( 6 );
		text.localIconProvider = iconProvider;
		text.text( message );

		int width = WIDTH_MIN;
		text.maxWidth( width );
		while (PixelScene.landscape()
				&& text.height() > targetHeight()
				&& width < WIDTH_MAX) {
			width += 20;
			text.maxWidth( width );
		}

		initLayout( width, maxScreenHeight( 20 ) );
	}

	// the message height the window tries to stay within by growing wider
	public float targetHeight() {
		return PixelScene.landscape() ? 100 : 160;
	}

	@Override
	public void buildBody( VBox content ) {
		content.gap( GAP );
		content.addItem( titlebar, LayoutAlign.STRETCH );
		content.addSpacer( GAP );
		content.addItem( text, LayoutAlign.STRETCH );
	}
}
