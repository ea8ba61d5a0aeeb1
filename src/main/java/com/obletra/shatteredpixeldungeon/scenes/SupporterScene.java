/*
 * Shows a static text screen on the UI camera: a backdrop, a centred title and the body text
 * wrapped below it. Back returns to the title scene.
 */
package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.Archs;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.Game;

/**
 * A word from the developers about supporting the game.
 */
public class SupporterScene extends PixelScene {

	@Override
	public void create() {
		super.create();

		int w = uiCamera.width;

		add( new Archs().setSize( w, uiCamera.height ) );

		RenderedTextBlock title = renderTextBlock( Messages.get( this, "title" ), 9 );
		title.camera = uiCamera;
		title.setPos( (w - title.width()) / 2f, 10 );
		add( title );

		RenderedTextBlock text = renderTextBlock( Messages.get( this, "text" ), 6 );
		text.camera = uiCamera;
		// Wraps within 10-pixel margins on both sides, to match x=10.
		text.maxWidth( w - 20 );
		text.setPos( 10, title.bottom() + 10 );
		add( text );
	}

	@Override
	protected void onBackPressed() {
		Game.switchScene( TitleScene.class );
	}
}
