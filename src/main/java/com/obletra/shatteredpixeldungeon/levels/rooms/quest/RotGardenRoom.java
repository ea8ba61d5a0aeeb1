/*
 * Paints a walled garden whose outer floor ring is grass and whose inner cells are tall grass, and
 * locks its door when it has one.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.quest;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;

/**
 * An overgrown garden behind a locked door, thick with tall grass.
 */
public class RotGardenRoom extends SpecialRoom {

	@Override
	public int minWidth() { return 7; }
	@Override
	public int minHeight() { return 7; }

	@Override
	public void paint( Level level ) {

		Painter.fill( level, this, Terrain.WALL );
		Painter.fill( level, this, 1, Terrain.GRASS );
		// This fill overwrites all but the ring next to the walls, so a 7x7 room gets a 3x3
		// tall-grass core.
		Painter.fill( level, this, 2, Terrain.HIGH_GRASS );

		Door entrance = entrance();
		if (entrance != null) {
			entrance.set( Door.Type.LOCKED );
		}
	}
}
