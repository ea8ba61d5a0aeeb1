package com.obletra.shatteredpixeldungeon.tiles;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.watabou.noosa.Image;
import com.watabou.utils.RectF;

/**
 * The terrain layer of the present level, drawn from the level's own tile sheet. The last one made
 * also serves the static helpers.
 */
public class DungeonTerrainTilemap extends DungeonTilemap {

	private static DungeonTerrainTilemap instance;

	public DungeonTerrainTilemap() {
		super( Dungeon.level.tilesTex() );

		map( Dungeon.level.map, Dungeon.level.width() );

		instance = this;
	}

	@Override
	public int getTileVisual( int pos, int tile, boolean flat ) {
		return DungeonTileSheet.getVisual( pos, tile );
	}

	// whether the terrain of the present level is laid out and can be drawn over
	public static boolean isReady() {
		return instance != null && Dungeon.level != null
				&& instance.map == Dungeon.level.map
				&& instance.mapWidth == Dungeon.level.width();
	}

	/** The raised top of a tall tile at a cell, as an image of its own; null for tiles without one. */
	public static Image raisedTile( int pos, int tile ) {
		if (instance == null) return null;
		int visual = DungeonTileSheet.getRaisedVisual( pos, tile );
		if (visual == -1) return null;
		RectF frame = instance.tileset.get( visual );
		if (frame == null) return null;
		Image img = new Image( instance.texture );
		img.frame( frame );
		return img;
	}

	@Override
	public void destroy() {
		super.destroy();
		if (instance == this) {
			instance = null;
		}
	}
}
