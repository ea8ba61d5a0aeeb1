package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import app.render.tasks.DispatchCallback;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.NordenSprite;
import com.obletra.shatteredpixeldungeon.windows.WndTitledMessage;
import com.watabou.noosa.Game;

/**
 * A resident of the depth-0 library who talks to the hero in a window. It can't be harmed or
 * affected and stays where it stands.
 */
public class Norden extends ImmovableNPC {

	{
		spriteClass = NordenSprite.class;
	}

	@Override
	protected void talk() {
		Game.runOnRenderThread( new DispatchCallback( this, 16 ) );
	}

	// Opens the window in which Norden talks to the hero.
	public static void showWindow( Norden npc ) {
		GameScene.show( new WndTitledMessage( npc.sprite(), Messages.titleCase( npc.name() ), Messages.get( npc, "greeting" ) ) );
	}
}
