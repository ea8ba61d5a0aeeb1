/*
 * Builds the in-game menu as a vertical stack of buttons. Settings and the main-menu exit always
 * appear. Challenges appears when Dungeon.challenges is above zero. Start and Rankings appear when
 * there is no hero or the hero is dead. addButton places each button at the running offset, and
 * the constructor then sizes the window to that final offset.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GamesInProgress;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.HeroSelectScene;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.obletra.shatteredpixeldungeon.scenes.RankingsScene;
import com.obletra.shatteredpixeldungeon.scenes.TitleScene;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.Game;

import java.io.IOException;

public class WndGame extends Window {
	
	/**
	 * Running y offset for the next button; once all buttons are added it equals the window's
	 * content height.
	 */
	private int pos;

	public WndGame() {
		
		RedButton btnSettings = new RedButton( Messages.get(this, "settings") ) {
			@Override
			public void onClick() {
				hide();
				GameScene.show( new WndSettings() );
			}
		};
		addButton( btnSettings );
		btnSettings.icon(Icons.get(Icons.PREFS));

		if (Dungeon.challenges > 0) {
			RedButton btnChallenges = new RedButton(Messages.get(this, "challenges")) {
				@Override
				public void onClick() {
					hide();
					GameScene.show(new WndChallenges(Dungeon.challenges, false));
				}
			};
			addButton(btnChallenges);
			btnChallenges.icon(Icons.get(Icons.CHALLENGE_COLOR));
		}

		if (Dungeon.hero == null || Dungeon.hero.isAlive() != true){
			RedButton btnStart = new RedButton(Messages.get(this, "start")) {
				@Override
				public void onClick() {
					// Preselects the current hero's class and points the new game at the first
					// empty save slot.
					GamesInProgress.selectedClass = Dungeon.hero.heroClass;
					GamesInProgress.curSlot = GamesInProgress.firstEmpty();
					Game.switchScene(HeroSelectScene.class);
				}
			};
			addButton(btnStart);
			btnStart.icon(Icons.get(Icons.ENTER));
			btnStart.textColor(TITLE_COLOR);

			RedButton btnAnlRank = new RedButton(Messages.get(this, "rankings")) {
				@Override
				public void onClick() {
					InterlevelScene.mode = InterlevelScene.Mode.DESCEND;
					Game.switchScene(RankingsScene.class);
				}
			};
			addButton(btnAnlRank);
			btnAnlRank.icon(Icons.get(Icons.RANKINGS));

		}
		
		RedButton btnExit = new RedButton( Messages.get(this, "menu") ) {
			@Override
			public void onClick() {
				// A failed save is reported, but the switch to the title scene still happens.
				try {
					Dungeon.saveAll();
				} catch (IOException e) {
					Game.reportException(e);
				}
				Game.switchScene(TitleScene.class);
			}
		};
		addButton( btnExit );
		btnExit.icon(Icons.get(Icons.DISPLAY));
		
		// During the intro the exit button is shown but disabled.
		if (SPDSettings.intro()){
			btnExit.enable(false);
		}
		
		resize(120, pos);
	}

	private void addButton( RedButton btn ) {
		add( btn );
		// The gap goes only between buttons. Three buttons sit at y 0, 22 and 44, leaving pos at
		// 64.
		if (pos > 0) pos += 2;
		btn.setRect( 0, pos, 120, 20 );
		pos += 20;
	}
}
