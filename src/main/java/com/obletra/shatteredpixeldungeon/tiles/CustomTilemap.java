package com.obletra.shatteredpixeldungeon.tiles;

import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Tilemap;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

/**
 * A piece of art laid over a block of cells of the level (tileW by tileH cells from tileX, tileY),
 * drawn from its own texture. It is saved with the level; its visual is made anew by create()
 * whenever the level is shown.
 */
public abstract class CustomTilemap implements Bundlable {

	protected static final int SIZE = DungeonTilemap.SIZE;

	public int tileX;
	public int tileY;
	public int tileW = 1;
	public int tileH = 1;

	protected Object texture;
	protected Tilemap vis = null;

	public void pos( int tileX, int tileY ) {
		this.tileX = tileX;
		this.tileY = tileY;
	}

	public Tilemap create() {
		if (vis != null && vis.alive) {
			vis.killAndErase();
		}
		vis = new TileVisual( texture, new TextureFilm( texture, SIZE, SIZE ) );
		vis.x = tileX * SIZE;
		vis.y = tileY * SIZE;
		return vis;
	}

	public Tilemap getVisual() {
		return vis;
	}

	public void destroyVisual() {
		if (vis != null) {
			vis.killAndErase();
			vis = null;
		}
	}

	/**
	 * The frames of a tileW by tileH block taken straight from the texture, starting at frame
	 * (txX, txY) of a texture texW pixels wide.
	 */
	protected int[] mapSimpleImage( int txX, int txY, int texW ) {
		int[] data = new int[tileW * tileH];
		int texTileWidth = texW / SIZE;
		int x = txX, y = txY;
		for (int i = 0; i < data.length; i++) {
			data[i] = x + y * texTileWidth;

			x++;
			if ((x - txX) == tileW) {
				x = txX;
				y++;
			}
		}
		return data;
	}

	// the image of one of the cells (relative to the block), for looking at it; null when there is none
	public Image image( int tileX, int tileY ) {
		if (!(vis instanceof TileVisual)) return null;
		int frame = ((TileVisual) vis).frameAt( tileX + tileY * tileW );
		if (frame < 0) return null;
		Image img = new Image( texture );
		img.frame( new TextureFilm( texture, SIZE, SIZE ).get( frame ) );
		return img;
	}

	// the name and description of a cell when looked at; null keeps the terrain's own
	public String name( int tileX, int tileY ) {
		return null;
	}

	public String desc( int tileX, int tileY ) {
		return null;
	}

	private static final String TILE_X  = "tileX";
	private static final String TILE_Y  = "tileY";
	private static final String TILE_W  = "tileW";
	private static final String TILE_H  = "tileH";

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		tileX = bundle.getInt( TILE_X );
		tileY = bundle.getInt( TILE_Y );
		tileW = bundle.getInt( TILE_W );
		tileH = bundle.getInt( TILE_H );
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		bundle.put( TILE_X, tileX );
		bundle.put( TILE_Y, tileY );
		bundle.put( TILE_W, tileW );
		bundle.put( TILE_H, tileH );
	}

	// the default visual, which can tell the frame it shows at a cell
	private static class TileVisual extends Tilemap {

		TileVisual( Object tx, TextureFilm tileset ) {
			super( tx, tileset );
		}

		int frameAt( int i ) {
			if (data == null || i < 0 || i >= data.length) return -1;
			return data[i];
		}
	}
}
