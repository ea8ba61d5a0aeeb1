/*
 * Defines extra key-bindable actions as static constants, each built once through the protected
 * constructor and told apart only by the name string it hands to GameAction.
 */
package com.obletra.shatteredpixeldungeon;

import com.watabou.input.GameAction;

/**
 * The game's key-bindable actions.
 */
public class SPDAction extends GameAction {

	protected SPDAction( String name ){
		super( name );
	}

	public static final GameAction HERO_INFO    = new SPDAction("hero_info");

	/**
	 * The five bag actions differ only by their numbered names, bag_1 through bag_5.
	 */
	public static final GameAction BAG_1        = new SPDAction("bag_1");
	public static final GameAction BAG_2        = new SPDAction("bag_2");
	public static final GameAction BAG_3        = new SPDAction("bag_3");
	public static final GameAction BAG_4        = new SPDAction("bag_4");
	public static final GameAction BAG_5        = new SPDAction("bag_5");
}
