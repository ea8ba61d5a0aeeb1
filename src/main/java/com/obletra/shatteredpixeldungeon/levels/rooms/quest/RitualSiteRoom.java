/*
 * Paints an ordinary room, then puts a pedestal on its centre cell amid a 3x3 patch of decorated
 * floor and adds a RitualMarker overlay over the same 3x3 patch.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.quest;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StandardRoom;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.watabou.noosa.Tilemap;
import com.watabou.utils.Point;

/**
 * A room with a ritual circle drawn around a pedestal at its centre.
 */
public class RitualSiteRoom extends StandardRoom {

	{
		// Five cells per side leave a 3x3 interior, the least that holds the patch inside the
		// walls.
		minSide = 5;
	}

	@Override
	public void paint( Level level ) {
		super.paint( level );

		Point c = center();
		Painter.fill( level, c.x - 1, c.y - 1, 3, 3, Terrain.EMPTY_DECO );
		Painter.set( level, c, Terrain.PEDESTAL );

		RitualMarker m = new RitualMarker();
		// The overlay's corner is the patch's top-left cell, one up and one left of the centre, so
		// the two line up.
		m.pos( c.x - 1, c.y - 1 );
		level.customTiles.add( m );
	}

	/**
	 * The 3x3 ritual circle around the pedestal.
	 */
	public static class RitualMarker extends CustomTilemap {

		{
			texture = "environment/custom_tiles/prison_quest.png";

			tileW = tileH = 3;
		}

		@Override
		public Tilemap create() {
			Tilemap v = super.create();
			v.map( mapSimpleImage( 0, 1, 3 * SIZE ), 3 );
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
