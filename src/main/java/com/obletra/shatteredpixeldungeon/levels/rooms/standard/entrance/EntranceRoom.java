package com.obletra.shatteredpixeldungeon.levels.rooms.standard.entrance;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StandardRoom;
import com.watabou.utils.Point;

/**
 * The room the floor is entered by: the entrance stairs on a floor cell clear of the doors.
 */
public class EntranceRoom extends StandardRoom {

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

		int entrance = level.pointToCell( stairsCell( this ) );
		Painter.set( level, entrance, Terrain.ENTRANCE );
		level.transitions.add( new LevelTransition( level, entrance, LevelTransition.Type.REGULAR_ENTRANCE ) );
	}

	// a random floor cell that does not touch a door of the room
	public static Point stairsCell( StandardRoom room ) {
		Point p;
		int tries = 0;
		do {
			p = room.random( 2 );
			tries++;
		} while (tries < 100 && room.nearDoor( p.x, p.y ));
		if (room.nearDoor( p.x, p.y )) {
			p = room.center();
		}
		return p;
	}
}
