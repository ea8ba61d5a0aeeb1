package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.Game;

/**
 * The rankings: the record of the last run.
 */
public class RankingsScene extends PixelScene {

	@Override
	public void create() {
		super.create();

		int w = uiCamera.width;

		RenderedTextBlock title = renderTextBlock( Messages.get( this, "title" ), 9 );
		title.camera = uiCamera;
		title.setPos( (w - title.width()) / 2f, 10 );
		add( title );

		RenderedTextBlock record = renderTextBlock(
				Messages.get( this, "record", Statistics.deepestFloor, Statistics.goldCollected ), 6 );
		record.camera = uiCamera;
		record.maxWidth( w - 20 );
		record.setPos( 10, title.bottom() + 10 );
		add( record );
	}

	@Override
	protected void onBackPressed() {
		Game.switchScene( TitleScene.class );
	}
}
