// Stand-in for the engine's GameAction: a named action that keys are bound to. The game's own
// actions (e.g. the hero-info and bag keys) are further instances made by the game.
package com.watabou.input;

import java.util.ArrayList;

public class GameAction {

	private static final ArrayList<GameAction> ALL_ACTIONS = new ArrayList<>();

	private final int code;
	private final String name;

	public GameAction( String name ) {
		this.code = ALL_ACTIONS.size();
		this.name = name;
		ALL_ACTIONS.add( this );
	}

	public int code() {
		return code;
	}

	public String name() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	public static final GameAction NONE = new GameAction( "none" );
	public static final GameAction BACK = new GameAction( "back" );

	public static ArrayList<GameAction> allActions() {
		return new ArrayList<>( ALL_ACTIONS );
	}

}
