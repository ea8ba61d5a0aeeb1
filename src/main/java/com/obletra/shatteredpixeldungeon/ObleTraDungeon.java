package com.obletra.shatteredpixeldungeon;

import com.badlogic.gdx.Input;
import com.obletra.shatteredpixeldungeon.scenes.TitleScene;
import com.watabou.input.GameAction;
import com.watabou.input.KeyBindings;
import com.watabou.noosa.Game;
import com.watabou.noosa.PlatformSupport;
import com.watabou.noosa.Scene;

/**
 * The game application: registers the save aliases, binds the back key and starts on the title
 * scene.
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

		// the back key closes windows, leaves scenes and opens the game menu
		KeyBindings.addKeyBinding( Input.Keys.ESCAPE, GameAction.BACK );
		KeyBindings.addKeyBinding( Input.Keys.BACK, GameAction.BACK );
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
