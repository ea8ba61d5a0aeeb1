package com.obletra.shatteredpixeldungeon;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.watabou.glwrap.HeadlessGL20;
import com.watabou.noosa.Game;
import com.watabou.noosa.PlatformSupport;
import com.watabou.noosa.Scene;
import com.watabou.utils.Random;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Test support: boots the game class on libGDX's headless backend as the launcher does, but steps
 * its frames by hand (the backend's own loop runs an empty listener), with saves and settings in
 * fresh temporary folders, and starts games the way the hero selection does.
 */
public final class TestGame {

	public static ObleTraDungeon game;

	// libGDX's headless backend, as the launcher has it (application, files, audio, preferences);
	// settings go below the home folder, in a folder of this run
	static {
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.updatesPerSecond = 1;
		config.preferencesDirectory = ".obletra-tests/" + System.nanoTime() + "/";
		new HeadlessApplication( new ApplicationAdapter() {}, config );
	}

	private TestGame() {}

	/** The settings file the game reads, for settings that the game offers no setter for. */
	public static Preferences settings() {
		return Gdx.app.getPreferences( SPDSettings.PREFS_FILE );
	}

	/** A fresh game on its title scene. */
	public static ObleTraDungeon boot() {
		try {
			System.setProperty( "obletra.saves", Files.createTempDirectory( "obletra-saves" ).toString() );
		} catch (IOException e) {
			throw new UncheckedIOException( e );
		}
		Gdx.gl = Gdx.gl20 = new HeadlessGL20();
		// a player who has answered the title's support prompt; the prompt's own test clears it
		settings().putBoolean( SPDSettings.KEY_SUPPORT_NAGGED, true );
		Dungeon.hero = null;
		game = new ObleTraDungeon( new PlatformSupport() );
		game.create();
		step( 2 );
		return game;
	}

	public static void step( int frames ) {
		for (int i = 0; i < frames; i++) {
			game.render();
		}
	}

	/** Steps frames until the given scene is shown; fails after maxFrames. */
	public static <T extends Scene> T stepUntil( Class<T> scene, int maxFrames ) {
		for (int i = 0; i < maxFrames; i++) {
			if (scene.isInstance( Game.scene() )) {
				return scene.cast( Game.scene() );
			}
			game.render();
		}
		throw new AssertionError( "no " + scene.getSimpleName() + " after " + maxFrames
				+ " frames; scene is " + Game.scene() + ", level change error: " + InterlevelScene.error );
	}

	/** Boots and starts a new game of the given class, as the hero selection's start does. */
	public static GameScene newGame( HeroClass cls ) {
		boot();
		// the same run every time, so that no test's outcome hangs on the run's seed or weather
		Random.resetGenerators();
		Random.pushGenerator( 20261216 );
		GamesInProgress.selectedClass = cls;
		GamesInProgress.curSlot = 1;
		InterlevelScene.mode = InterlevelScene.Mode.DESCEND;
		InterlevelScene.curTransition = null;
		Game.switchScene( InterlevelScene.class );
		return stepUntil( GameScene.class, 20 );
	}
}
