/*
 * A test-mode tool for moving the hero. Teleport asks for a cell and moves the hero there
 * directly; ascend and descend hand a plain mode to the level-change scene; the interlevel window
 * edits the tool's saved depth and branch and leaves through a transition it builds; view maps the
 * current floor. Each route that leaves the floor goes through travel(), which sets the
 * level-change scene's mode and transition before switching to that scene.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * Test-mode tool for moving about: "teleport" puts the hero on a chosen free cell of this floor,
 * "ascend" and "descend" go one floor up or down the branch, "interlevel_tp" opens a window to go
 * to any depth of the main dungeon or the chapter-one branch, and "view" maps the whole floor.
 */
public class LevelTeleporter extends TestItem {

	private static final String AC_TELEPORT    = "teleport";
	private static final String AC_INTERLEVEL  = "interlevel_tp";
	private static final String AC_ASCEND      = "ascend";
	private static final String AC_DESCEND     = "descend";
	private static final String AC_VIEW        = "view";

	/**
	 * The deepest depth the tool offers; it bounds the window's depth bar, and descending is
	 * refused from this depth.
	 */
	private static final int MAX_DEPTH = 26;

	//the depth and branch the window travels to; saved with the tool
	private int destDepth = 1;
	private int destBranch = Dungeon.CHAPTER_ONE_BRANCH;

	{
		image = ItemSpriteSheet.SCROLL_ISAZ;
		defaultAction = AC_TELEPORT;
		usesTargeting = true;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_TELEPORT );
		actions.add( AC_INTERLEVEL );
		actions.add( AC_ASCEND );
		actions.add( AC_DESCEND );
		actions.add( AC_VIEW );
		return actions;
	}

	@Override
	public String actionName( String action, Hero hero ) {
		switch (action) {
			case AC_TELEPORT:   return Messages.get( this, "ac_teleport" );
			case AC_INTERLEVEL: return Messages.get( this, "ac_interlevel" );
			case AC_ASCEND:     return Messages.get( this, "ac_ascend" );
			case AC_DESCEND:    return Messages.get( this, "ac_descend" );
			case AC_VIEW:       return Messages.get( this, "ac_view" );
		}
		return super.actionName( action, hero );
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );
		curUser = hero;
		curItem = this;

		switch (action) {
			case AC_TELEPORT:
				GameScene.selectCell( teleporter );
				break;
			case AC_INTERLEVEL:
				// The window opens on the current spot, with the depth clamped to 0..26: from
				// depth 27 it would start at 26.
				destDepth = Math.max( 0, Math.min( MAX_DEPTH, Dungeon.depth ) );
				destBranch = Dungeon.branch;
				GameScene.show( new WndInterlevel() );
				break;
			case AC_ASCEND:
				// Depth 0 is the top the tool allows; ascending there only gives a warning.
				if (Dungeon.depth <= 0) {
					GLog.w( Messages.get( this, "no_ascend" ) );
				} else {
					travel( InterlevelScene.Mode.ASCEND, null );
				}
				break;
			case AC_DESCEND:
				if (Dungeon.depth >= MAX_DEPTH) {
					GLog.w( Messages.get( this, "no_descend" ) );
				} else {
					travel( InterlevelScene.Mode.DESCEND, null );
				}
				break;
			case AC_VIEW:
				viewLevel();
				break;
		}
	}

	//moves the hero to the cell of this floor at once, as a step onto it
	public static void teleportToLocation( Hero hero, int cell ) {
		// A cell off the map is dropped without a message; an impassable or occupied cell gets a
		// warning.
		if (Dungeon.level == null || cell < 0 || cell >= Dungeon.level.length()) {
			return;
		}
		if (!Dungeon.level.passable[cell] || Actor.findChar( cell ) != null) {
			GLog.w( Messages.get( LevelTeleporter.class, "bad_cell" ) );
			return;
		}

		// The hero's current action is stopped, then the sprite is put straight on the cell with
		// any running motion cut short, so no walk is shown.
		hero.interrupt();
		hero.move( cell, false );
		if (hero.sprite != null) {
			hero.sprite.interruptMotion();
			hero.sprite.place( cell );
		}
		// Vision is recomputed for the new cell before the fog is redrawn.
		Dungeon.observe();
		GameScene.updateFog();
	}

	//maps and reveals the whole floor
	private static void viewLevel() {
		for (int i = 0; i < Dungeon.level.length(); i++) {
			Dungeon.level.mapped[i] = true;
			Dungeon.level.visited[i] = true;
			// Secret cells are also discovered, not only mapped.
			if (Dungeon.level.secret[i]) {
				Dungeon.level.discover( i );
			}
		}
		GameScene.updateMap();
		GameScene.updateFog();
		Dungeon.observe();
		GLog.p( Messages.get( LevelTeleporter.class, "viewed" ) );
	}

	//leaves the floor; with a transition, for its destination
	private static void travel( InterlevelScene.Mode mode, LevelTransition transition ) {
		// The level-change scene reads these static fields once it starts, so both are set before
		// the switch; ascend and descend pass a null transition.
		InterlevelScene.mode = mode;
		InterlevelScene.curTransition = transition;
		Game.switchScene( InterlevelScene.class );
	}

	private final CellSelector.Listener teleporter = new CellSelector.Listener() {
		@Override
		public void onSelect( Integer cell ) {
			if (cell == null) return;
			// Falls back to the game's hero if no current user was stored.
			teleportToLocation( curUser != null ? curUser : Dungeon.hero, cell );
		}

		@Override
		public String prompt() {
			return Messages.get( LevelTeleporter.class, "prompt" );
		}
	};

	private static final String DEST_DEPTH  = "dest_depth";
	private static final String DEST_BRANCH = "dest_branch";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( DEST_DEPTH, destDepth );
		bundle.put( DEST_BRANCH, destBranch );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		// A save without these keys keeps the defaults: depth 1 in the chapter-one branch.
		if (bundle.contains( DEST_DEPTH )) {
			destDepth = bundle.getInt( DEST_DEPTH );
			destBranch = bundle.getInt( DEST_BRANCH );
		}
	}

	/**
	 * Picks a depth (0 to 26) and a branch (main dungeon or chapter one) and goes there.
	 */
	public class WndInterlevel extends Window {

		private final TestUi.PillBtn b_main;
		private final TestUi.PillBtn b_chapter;

		public WndInterlevel() {
			super();

			int w = TestUi.subWidth();

			RenderedTextBlock title = PixelScene.renderTextBlock( Messages.get( LevelTeleporter.class, "wnd_title" ), 8 );
			title.hardlight( TITLE_COLOR );
			title.setPos( 2, 2 );
			add( title );

			float y = title.bottom() + 4;

			b_main = new TestUi.PillBtn( Messages.get( LevelTeleporter.class, "branch_main" ), 6 ) {
				@Override
				public void onClick() {
					destBranch = 0;
					refreshBranch();
				}
			};
			add( b_main );
			b_chapter = new TestUi.PillBtn( Messages.get( LevelTeleporter.class, "branch_chapter" ), 6 ) {
				@Override
				public void onClick() {
					destBranch = Dungeon.CHAPTER_ONE_BRANCH;
					refreshBranch();
				}
			};
			add( b_chapter );
			// Two equal halves with a 2-pixel gap: a width of 100 gives half = 49, which puts the
			// chapter pill at x = 51, 49 wide.
			float half = (w - 2) / 2f;
			b_main.setRect( 0, y, half, 13 );
			b_chapter.setRect( half + 2, y, w - half - 2, 13 );
			y = b_main.bottom() + 3;
			// Called only once both pills exist, since refreshBranch() uses each of them.
			refreshBranch();

			// The bar runs from 0 to MAX_DEPTH, starts at destDepth and writes each change back to
			// it.
			TestUi.StepLevelBar depthBar = new TestUi.StepLevelBar( "D", Messages.get( LevelTeleporter.class, "depth" ),
					destDepth, 0, MAX_DEPTH, new int[]{1, 6, 11, 16},
					( v ) -> destDepth = v );
			add( depthBar );
			depthBar.setRect( 0, y, w, 14 );
			y = depthBar.bottom() + 3;

			RedButton hub = TestUi.returnHubButton( this );
			add( hub );
			RedButton go = new RedButton( Messages.get( LevelTeleporter.class, "btn_go" ), 6 ) {
				@Override
				public void onClick() {
					hide();
					// The window is already hidden; picking the current depth and branch only logs
					// a message.
					if (destDepth == Dungeon.depth && destBranch == Dungeon.branch) {
						GLog.i( Messages.get( LevelTeleporter.class, "already_here" ) );
						return;
					}
					// A transition from the hero's current cell to the chosen depth and branch,
					// arriving at a regular entrance; it is sent in DESCEND mode whichever way the
					// depth lies.
					LevelTransition transition = new LevelTransition( Dungeon.level, Dungeon.hero.pos,
							LevelTransition.Type.REGULAR_EXIT, destDepth, destBranch,
							LevelTransition.Type.REGULAR_ENTRANCE );
					travel( InterlevelScene.Mode.DESCEND, transition );
				}
			};
			add( go );
			// The hub and go buttons use the same halves as the branch pills.
			hub.setRect( 0, y, half, 16 );
			go.setRect( half + 2, y, w - half - 2, 16 );

			resize( w, (int)(go.bottom() + 2) );
		}

		private void refreshBranch() {
			// Branch 0 lights the main pill; any other branch lights the chapter pill.
			b_main.setSelected( destBranch == 0 );
			b_chapter.setSelected( destBranch != 0 );
		}
	}
}
