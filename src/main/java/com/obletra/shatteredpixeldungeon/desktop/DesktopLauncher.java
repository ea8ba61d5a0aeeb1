package com.obletra.shatteredpixeldungeon.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.watabou.glwrap.HeadlessGL20;
import com.watabou.noosa.PlatformSupport;

/**
 * Starts the game on libGDX's headless backend; it runs until the program is ended.
 */
public class DesktopLauncher {

	public static void main( String[] args ) {

		// the headless backend leaves Gdx.gl empty
		Gdx.gl = Gdx.gl20 = new HeadlessGL20();

		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.updatesPerSecond = 60;

		new HeadlessApplication( new ObleTraDungeon( new PlatformSupport() ), config );
	}
}
