package com.obletra.shatteredpixeldungeon.levels.rooms.quest;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StandardRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.entrance.EntranceRoom;

/**
 * A smithy: an ordinary room with embers around its patterned floor. Saves from the time when
 * the smith's quest had rooms of its own load into it.
 */
public class BlacksmithRoom extends StandardRoom {

	{
		minSide = 6;
	}

	@Override
	public void paint( Level level ) {
		super.paint( level );

		Painter.fill( level, this, 1, Terrain.EMBERS );
		Painter.fill( level, this, 2, Terrain.EMPTY_SP );
	}

	/**
	 * The entrance room of the smith's quest floor: an ordinary entrance room.
	 */
	public static class QuestEntrance extends EntranceRoom {
	}
}
