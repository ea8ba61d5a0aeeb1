package com.obletra.shatteredpixeldungeon.tiles;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Tilemap;
import com.watabou.utils.PointF;

/**
 * A tilemap over the whole level: each cell shows the frame getTileVisual() picks for the cell's
 * terrain (-1 shows nothing). Also the conversions between cells and world pixels, 16 per cell.
 */
public abstract class DungeonTilemap extends Tilemap {

	public static final int SIZE = 16;

	// the level map the visuals are made from
	protected int[] map;

	public DungeonTilemap( String tex ) {
		super( tex, new TextureFilm( tex, SIZE, SIZE ) );
	}

	// the visuals of the whole map are worked out on the next update (a map made only to lend its
	// frames is never asked for them)
	private boolean fullUpdate = false;

	@Override
	public synchronized void map( int[] data, int cols ) {
		map = data;
		DungeonTileSheet.setupVariance( data.length, Dungeon.seedCurDepth() );
		super.map( new int[data.length], cols );
		java.util.Arrays.fill( this.data, -1 );
		fullUpdate = true;
	}

	@Override
	public synchronized void update() {
		super.update();
		if (fullUpdate) {
			updateMap();
		}
	}

	public synchronized void updateMap() {
		if (map == null) return;
		fullUpdate = false;
		for (int i = 0; i < data.length; i++) {
			data[i] = getTileVisual( i, map[i], false );
		}
	}

	// a cell's visual can depend on its neighbours, so they are redone too
	public synchronized void updateMapCell( int cell ) {
		if (map == null || fullUpdate) return;
		int x = cell % mapWidth;
		int y = cell / mapWidth;
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int nx = x + dx;
				int ny = y + dy;
				if (nx < 0 || ny < 0 || nx >= mapWidth || ny >= mapHeight) continue;
				int i = nx + ny * mapWidth;
				data[i] = getTileVisual( i, map[i], false );
			}
		}
	}

	public abstract int getTileVisual( int pos, int tile, boolean flat );

	/**
	 * The cell under a screen point, -1 off the map. With wallAssist a tap on the lower part of a
	 * wall that stands above an open cell counts as that cell.
	 */
	public int screenToTile( int x, int y, boolean wallAssist ) {
		PointF p = camera().screenToCamera( x, y );
		float wx = (p.x - this.x) / SIZE;
		float wy = (p.y - this.y) / SIZE;

		int cx = (int) Math.floor( wx );
		int cy = (int) Math.floor( wy );

		if (cx < 0 || cy < 0 || cx >= mapWidth || cy >= mapHeight) {
			return -1;
		}

		if (wallAssist && map != null && cy + 1 < mapHeight
				&& wy - cy > 0.5f
				&& DungeonTileSheet.wallStitcheable( map[cx + cy * mapWidth] )
				&& !DungeonTileSheet.wallStitcheable( map[cx + (cy + 1) * mapWidth] )) {
			cy++;
		}

		return cx + cy * mapWidth;
	}

	@Override
	public boolean overlapsPoint( float x, float y ) {
		return true;
	}

	public static PointF tileToWorld( int pos ) {
		return new PointF( pos % Dungeon.level.width(), pos / Dungeon.level.width() ).scale( SIZE );
	}

	public static PointF tileCenterToWorld( int pos ) {
		return new PointF(
				(pos % Dungeon.level.width() + 0.5f) * SIZE,
				(pos / Dungeon.level.width() + 0.5f) * SIZE );
	}

	// the centre of the upper part of a cell, where raised things (walls, statues) stand
	public static PointF raisedTileCenterToWorld( int pos ) {
		return new PointF(
				(pos % Dungeon.level.width() + 0.5f) * SIZE,
				(pos / Dungeon.level.width() + 0.1f) * SIZE );
	}
}
