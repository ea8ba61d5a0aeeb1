/*
 * Paints an ordinary room and places the level's regular exit stairs, choosing the cell with the
 * same helper the entrance room uses and registering a matching transition.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.standard.exit;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StandardRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.entrance.EntranceRoom;
import com.watabou.utils.Point;

/**
 * The room the floor is left by: the exit stairs on a floor cell clear of the doors.
 */
public class ExitRoom extends StandardRoom {

	{
		minSide = 5;
	}

	@Override
	public boolean canPlaceTrap( Point p ) {
		return false;
	}

	@Override
	public void paint( Level level ) {
		super.paint( level );

		// stairsCell tries up to 100 random cells of the room and falls back to the centre if the
		// last one tried still lies near a door.
		int exit = level.pointToCell( EntranceRoom.stairsCell( this ) );
		Painter.set( level, exit, Terrain.EXIT );
		level.transitions.add( new LevelTransition( level, exit, LevelTransition.Type.REGULAR_EXIT ) );
	}
}
