/*
 * Builds a static screen on the UI camera: a backdrop, a centred title, the last run's deepest
 * floor and gold, then a grid with an icon for every badge. Each block is placed from the bottom
 * of the block above it, so a longer record pushes the badges lower. Each icon gets a 16x16 tap
 * area at the same spot that opens the badge window.
 */
package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.effects.BadgeBanner;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.Archs;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.windows.WndBadge;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.PointerArea;

/**
 * The rankings: the record of the last run, and the badges; a tap on a badge shows it.
 */
public class RankingsScene extends PixelScene {

	@Override
	public void create() {
		super.create();

		int w = uiCamera.width;

		add( new Archs().setSize( w, uiCamera.height ) );

		RenderedTextBlock title = renderTextBlock( Messages.get( this, "title" ), 9 );
		title.camera = uiCamera;
		// Centres horizontally; e.g. w=180 and a 60-pixel title gives x=60.
		title.setPos( (w - title.width()) / 2f, 10 );
		add( title );

		RenderedTextBlock record = renderTextBlock(
				Messages.get( this, "record", Statistics.deepestFloor, Statistics.goldCollected ), 6 );
		record.camera = uiCamera;
		// Wrapping to w-20 with x=10 leaves a 10-pixel margin on both sides, and the wrapped
		// height decides where the badges start.
		record.maxWidth( w - 20 );
		record.setPos( 10, title.bottom() + 10 );
		add( record );

		// the badges, locked ones dimmed, in rows below the record
		float x = 10, y = record.bottom() + 10;
		for (final Badges.Badge badge : Badges.Badge.values()) {
			// Wraps when a 16-pixel icon would cross the right margin; e.g. w=100 places icons at
			// x=10, 30, 50 and 70, then x=90 gives 106 > 90, so the next icon goes to x=10, 20
			// pixels lower.
			if (x + 16 > w - 10) {
				x = 10;
				y += 20;
			}
			Image icon = BadgeBanner.image( badge.image );
			if (!Badges.isUnlocked( badge )) icon.brightness( 0.4f );
			icon.camera = uiCamera;
			icon.x = x;
			icon.y = y;
			add( icon );
			PointerArea area = new PointerArea( x, y, 16, 16 ) {
				@Override
				protected void onClick( PointerEvent event ) {
					// The unlock state is read at tap time, not when the grid is built.
					add( new WndBadge( badge, Badges.isUnlocked( badge ) ) );
				}
			};
			area.camera = uiCamera;
			add( area );
			x += 20;
		}
	}

	@Override
	protected void onBackPressed() {
		Game.switchScene( TitleScene.class );
	}
}
