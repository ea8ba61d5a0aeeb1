package com.obletra.shatteredpixeldungeon;

import com.obletra.shatteredpixeldungeon.scenes.TitleScene;
import com.watabou.noosa.Game;
import com.watabou.noosa.PlatformSupport;
import com.watabou.noosa.Scene;

/**
 * The game application: registers the save aliases and starts on the title scene.
 */
public class ObleTraDungeon extends Game {

	public ObleTraDungeon( PlatformSupport platform ) {
		super( TitleScene.class, platform );
	}

	@Override
	public void create() {
		super.create();

		// old class names in saves resolve to their present classes
		SaveAliases.register();
	}

	// Rebuilds the present scene, e.g. after the interface theme changed.
	public static void seamlessResetScene(){
		resetScene();
	}

	// Switches scene without a fade.
	public static void switchNoFade( Class<? extends Scene> c ){
		switchScene( c );
	}
}
