/*
 * Paints a walled room of patterned floor behind a barricaded door, then lays a Bones overlay over
 * its inner floor. Bones fills its whole rectangle with one texture frame and gives the same
 * localised name and description for any tile of it.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.quest;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.watabou.noosa.Tilemap;

/**
 * A grave room behind a barricade, its floor strewn with bones.
 */
public class MassGraveRoom extends SpecialRoom {

	@Override
	public int minWidth() { return 7; }
	@Override
	public int minHeight() { return 7; }

	@Override
	public void paint( Level level ) {

		Painter.fill( level, this, Terrain.WALL );
		Painter.fill( level, this, 1, Terrain.EMPTY_SP );

		Door entrance = entrance();
		if (entrance != null) {
			entrance.set( Door.Type.BARRICADE );
		}

		Bones b = new Bones();
		// The overlay covers the inner floor only: in a 7x7 room it starts one cell in from the
		// corner and spans 5x5 cells.
		b.setRect( left + 1, top + 1, width() - 2, height() - 2 );
		level.customTiles.add( b );
	}

	/**
	 * The bones scattered over the room's floor.
	 */
	public static class Bones extends CustomTilemap {

		// the frame of scattered bones in the texture
		private static final int BONES = 7;

		{
			texture = "environment/custom_tiles/prison_quest.png";
		}

		public void setRect( int x, int y, int w, int h ) {
			tileX = x;
			tileY = y;
			tileW = w;
			tileH = h;
		}

		@Override
		public Tilemap create() {
			Tilemap v = super.create();
			// One entry per tile, all set to the same frame; the map is read in rows of tileW, so
			// the size given to setRect decides the grid.
			int[] data = new int[tileW * tileH];
			for (int i = 0; i < data.length; i++) {
				data[i] = BONES;
			}
			v.map( data, tileW );
			return v;
		}

		@Override
		public String name( int tileX, int tileY ) {
			return Messages.get( this, "name" );
		}

		@Override
		public String desc( int tileX, int tileY ) {
			return Messages.get( this, "desc" );
		}
	}
}
