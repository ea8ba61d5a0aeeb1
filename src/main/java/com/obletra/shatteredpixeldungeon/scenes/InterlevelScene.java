package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GamesInProgress;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleBake;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.watabou.noosa.Game;

import java.io.IOException;

/**
 * The scene between levels: it saves the level being left, builds or loads the next one and
 * puts the hero there, then goes on to the game scene. With no hero yet it starts a new game.
 */
public class InterlevelScene extends PixelScene {

	public enum Mode {
		// to a deeper level, or the start of a new game
		DESCEND,
		// to a shallower level
		ASCEND,
		// down a chasm to a random cell of the level below
		FALL,
		// the saved game of the present slot
		CONTINUE
	}

	public static Mode mode;

	// The transition the hero took, giving the destination depth, branch and arrival.
	public static LevelTransition curTransition = null;

	// The error of the last level change, if it failed.
	public static Throwable error = null;

	@Override
	public void create() {
		super.create();

		error = null;
		// a new level (not a saved game going on) starts with the hero facing the default way
		if (mode != Mode.CONTINUE) GameHooks.resetLastMovedDir();
		try {
			switch (mode == null ? Mode.DESCEND : mode) {
				case DESCEND:
					descend();
					break;
				case ASCEND:
					ascend();
					break;
				case FALL:
					fall();
					break;
				case CONTINUE:
					restore();
					break;
			}
		} catch (IOException | RuntimeException e) {
			error = e;
			Game.reportException( e );
			Game.switchScene( TitleScene.class );
			return;
		}

		// a jungle floor's ground is baked now, ready for the game scene that shows it
		JungleBake.prebake( Dungeon.level );

		curTransition = null;
		Game.switchScene( GameScene.class );
	}

	private void descend() throws IOException {

		if (Dungeon.hero == null) {
			Dungeon.init();
			Level level = Dungeon.newLevel();
			Dungeon.switchLevel( level, level.entrance() );
			return;
		}

		Actor.fixTime();
		Dungeon.saveAll();

		if (Dungeon.depth == 0) {
			// the first descent from the library ends the introduction
			SPDSettings.intro( false );
		}

		if (curTransition != null) {
			Dungeon.depth = curTransition.destDepth;
			Dungeon.branch = curTransition.destBranch;
		} else {
			Dungeon.depth++;
		}

		Level level = getLevel();
		Dungeon.switchLevel( level, arrivalCell( level, level.entrance() ) );
	}

	private void ascend() throws IOException {

		Actor.fixTime();
		Dungeon.saveAll();

		if (curTransition != null) {
			Dungeon.depth = curTransition.destDepth;
			Dungeon.branch = curTransition.destBranch;
		} else {
			Dungeon.depth--;
		}

		Level level = getLevel();
		Dungeon.switchLevel( level, arrivalCell( level, level.exit() ) );
	}

	private void fall() throws IOException {

		Actor.fixTime();
		Dungeon.saveAll();

		Dungeon.depth++;

		Level level = getLevel();
		int pos = level.randomRespawnCell( Dungeon.hero );
		Dungeon.switchLevel( level, pos != -1 ? pos : level.entrance() );

		Chasm.heroLand();
	}

	private void restore() throws IOException {

		Actor.fixTime();

		Dungeon.loadGame( GamesInProgress.curSlot );
		Level level = Dungeon.loadLevel( GamesInProgress.curSlot );
		Dungeon.switchLevel( level, Dungeon.hero.pos );
	}

	// The saved level of the present depth and branch, or a new one.
	private static Level getLevel() throws IOException {
		if (Dungeon.levelHasBeenGenerated( Dungeon.depth, Dungeon.branch )) {
			return Dungeon.loadLevel( GamesInProgress.curSlot );
		} else {
			return Dungeon.newLevel();
		}
	}

	// The cell of the new level's transition that matches the one taken, or fallback.
	private static int arrivalCell( Level level, int fallback ){
		if (curTransition != null) {
			LevelTransition arrival = level.getTransition( curTransition.destType );
			if (arrival != null) {
				return arrival.cell();
			}
		}
		return fallback;
	}
}
