/*
 * Lets the player pick a hero class for a new game. Each class button stores its class in
 * GamesInProgress.selectedClass and shows its title in a centred label. Start clears the hero and
 * sends InterlevelScene into DESCEND mode, and with no hero that mode begins a fresh game.
 */
package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GamesInProgress;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.ui.Archs;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.Game;

/**
 * Choosing the hero class of a new game; the start button begins the game with the chosen class.
 */
public class HeroSelectScene extends PixelScene {

	private static final int BTN_WIDTH = 80;
	private static final int BTN_HEIGHT = 16;
	private static final int GAP = 2;

	private RenderedTextBlock chosen;

	@Override
	public void create() {
		super.create();

		int w = uiCamera.width;

		add( new Archs().setSize( w, uiCamera.height ) );

		// With no earlier choice the rogue is preselected, so the label and start always have a
		// class.
		if (GamesInProgress.selectedClass == null) {
			GamesInProgress.selectedClass = HeroClass.ROGUE;
		}

		float y = 10;
		for (final HeroClass cls : HeroClass.values()) {
			RedButton btn = new RedButton( Messages.titleCase( cls.title() ) ) {
				@Override
				public void onClick() {
					select( cls );
				}
			};
			btn.camera = uiCamera;
			btn.icon( HeroSprite.heroSelectIcon( cls ) );
			// Buttons are centred, and each one sits BTN_HEIGHT + GAP = 18 pixels below the last,
			// giving y values of 10, 28, 46 and so on.
			btn.setRect( (w - BTN_WIDTH) / 2f, y, BTN_WIDTH, BTN_HEIGHT );
			add( btn );
			y += BTN_HEIGHT + GAP;
		}

		chosen = renderTextBlock( 8 );
		chosen.camera = uiCamera;
		add( chosen );
		// The label must exist before select runs. The setPos after it sets its row, and select
		// later keeps that row through top().
		select( GamesInProgress.selectedClass );
		chosen.setPos( (w - chosen.width()) / 2f, y + GAP );
		y += 12 + GAP;

		RedButton start = new RedButton( Messages.get( this, "start" ) ) {
			@Override
			public void onClick() {
				startGame();
			}
		};
		start.camera = uiCamera;
		start.setRect( (w - BTN_WIDTH) / 2f, y, BTN_WIDTH, BTN_HEIGHT );
		add( start );
	}

	private void select( HeroClass cls ){
		GamesInProgress.selectedClass = cls;
		chosen.text( Messages.titleCase( cls.title() ) );
		// Recentres the label for the new text width and keeps its current row.
		chosen.setPos( (uiCamera.width - chosen.width()) / 2f, chosen.top() );
	}

	// Starts a new game of the selected class in the present slot.
	private void startGame(){
		// A slot below 1 means none is chosen, so firstEmpty is used, and slot 1 if that is below
		// 1.
		if (GamesInProgress.curSlot < 1) {
			GamesInProgress.curSlot = Math.max( 1, GamesInProgress.firstEmpty() );
		}
		Dungeon.hero = null;
		InterlevelScene.mode = InterlevelScene.Mode.DESCEND;
		InterlevelScene.curTransition = null;
		Game.switchScene( InterlevelScene.class );
	}

	@Override
	protected void onBackPressed() {
		Game.switchScene( TitleScene.class );
	}
}
