package com.obletra.shatteredpixeldungeon.levels.builders;

import com.obletra.shatteredpixeldungeon.levels.rooms.Room;

import java.util.ArrayList;

/**
 * Places the rooms of a floor relative to each other and joins them with doors. The painter
 * later moves the whole layout onto the map.
 */
public abstract class Builder {

	// the placed rooms, or null when no layout was found (the caller tries again)
	public abstract ArrayList<Room> build( ArrayList<Room> rooms );

	// whether two rooms overlap more than a shared wall line
	protected static boolean overlaps( Room a, Room b ) {
		return Math.min( a.right, b.right ) - Math.max( a.left, b.left ) > 0
				&& Math.min( a.bottom, b.bottom ) - Math.max( a.top, b.top ) > 0;
	}
}
