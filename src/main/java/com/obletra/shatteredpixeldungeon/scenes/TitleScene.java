/*
 * Builds the main menu: a backdrop, a tinted title at a quarter of the height, and centred buttons
 * stacked downward from mid-screen. The Continue button appears only when savedSlot finds a saved
 * game, so New Game takes the top spot otherwise. Before switching scene, each button sets shared
 * static state (GamesInProgress.curSlot, InterlevelScene.mode) that the next scene reads. Once the
 * buttons are in place, the support window is added over the menu when both settings flags allow
 * it.
 */
package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.GamesInProgress;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.Archs;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.windows.WndSupportPrompt;
import com.watabou.noosa.Game;

/**
 * The title: the game's name and the buttons to start a new game, continue the saved one or see
 * the rankings. Once the introduction is over, it asks once for support.
 */
public class TitleScene extends PixelScene {

	/**
	 * Each button starts BTN_HEIGHT + GAP = 24 pixels below the one before it.
	 */
	private static final int BTN_WIDTH = 100;
	private static final int BTN_HEIGHT = 20;
	private static final int GAP = 4;

	@Override
	public void create() {
		super.create();

		int w = uiCamera.width;
		int h = uiCamera.height;

		add( new Archs().setSize( w, h ) );

		RenderedTextBlock title = renderTextBlock( Messages.get( this, "title" ), 12 );
		title.camera = uiCamera;
		title.hardlight( Archs.titleTintColor() );
		title.setPos( (w - title.width()) / 2f, h / 4f );
		add( title );

		float y = h / 2f;

		// Final so the anonymous Continue button can capture it.
		final int saved = savedSlot();
		if (saved != -1) {
			RedButton btnContinue = new RedButton( Messages.get( this, "continue" ) ) {
				@Override
				public void onClick() {
					// The slot and the mode must be set before the switch, because InterlevelScene
					// reads them to know what to load.
					GamesInProgress.curSlot = saved;
					InterlevelScene.mode = InterlevelScene.Mode.CONTINUE;
					Game.switchScene( InterlevelScene.class );
				}
			};
			btnContinue.camera = uiCamera;
			btnContinue.setRect( (w - BTN_WIDTH) / 2f, y, BTN_WIDTH, BTN_HEIGHT );
			add( btnContinue );
			y += BTN_HEIGHT + GAP;
		}

		RedButton btnNew = new RedButton( Messages.get( this, "new_game" ) ) {
			@Override
			public void onClick() {
				// The slot is picked at tap time, so it reflects the saves as they are then.
				GamesInProgress.curSlot = GamesInProgress.firstEmpty();
				Game.switchScene( HeroSelectScene.class );
			}
		};
		btnNew.camera = uiCamera;
		btnNew.setRect( (w - BTN_WIDTH) / 2f, y, BTN_WIDTH, BTN_HEIGHT );
		add( btnNew );
		y += BTN_HEIGHT + GAP;

		RedButton btnRankings = new RedButton( Messages.get( this, "rankings" ) ) {
			@Override
			public void onClick() {
				Game.switchScene( RankingsScene.class );
			}
		};
		btnRankings.camera = uiCamera;
		btnRankings.setRect( (w - BTN_WIDTH) / 2f, y, BTN_WIDTH, BTN_HEIGHT );
		add( btnRankings );

		// Shown only when the intro flag is off and support has not yet been asked for.
		if (!SPDSettings.intro() && !SPDSettings.supportNagged()) {
			add( new WndSupportPrompt() );
		}
	}

	// The first slot that holds a saved game, or -1.
	private static int savedSlot(){
		// Slots run from 1 to MAX_SLOTS inclusive, and the lowest saved slot wins; e.g. with slots
		// 2 and 3 saved, the result is 2.
		for (int i = 1; i <= GamesInProgress.MAX_SLOTS; i++){
			if (GamesInProgress.gameExists( i )) return i;
		}
		return -1;
	}
}
