package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import app.render.tasks.DispatchCallback;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.RikaSprite;
import com.obletra.shatteredpixeldungeon.windows.WndTitledMessage;
import com.watabou.noosa.Game;

/**
 * A resident of the depth-0 library who talks to the hero in a window. It can't be harmed or
 * affected and stays where it stands.
 */
public class Rika extends NPC {

	{
		spriteClass = RikaSprite.class;

		properties.add( Property.IMMOVABLE );
	}

	@Override
	protected boolean act() {
		if (Dungeon.level.heroFOV[pos] && sprite != null) {
			sprite.turnTo( pos, Dungeon.hero.pos );
		}
		return super.act();
	}

	@Override
	public int defenseSkill( Char enemy ) {
		return INFINITE_EVASION;
	}

	@Override
	public void damage( int dmg, Object src ) {
	}

	@Override
	public boolean add( Buff buff ) {
		return false;
	}

	@Override
	public boolean getCloser( int target ) {
		return false;
	}

	@Override
	public boolean getFurther( int target ) {
		return false;
	}

	@Override
	public boolean reset() {
		return true;
	}

	@Override
	public boolean interact( Char c ) {

		if (sprite != null) sprite.turnTo( pos, c.pos );

		if (c != Dungeon.hero) {
			return super.interact( c );
		}

		Game.runOnRenderThread( new DispatchCallback( this, 17 ) );
		return true;
	}

	// Opens the window in which Rika talks to the hero.
	public static void showWindow( Rika npc ) {
		GameScene.show( new WndTitledMessage( npc.sprite(), Messages.titleCase( npc.name() ), Messages.get( npc, "greeting" ) ) );
	}
}
