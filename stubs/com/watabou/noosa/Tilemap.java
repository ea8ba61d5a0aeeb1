// Stand-in for the engine's Tilemap: a grid of tiles, each cell showing a frame
// of the tileset by id. Its size is the map's size in pixels; nothing is drawn.
package com.watabou.noosa;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.utils.RectF;

public class Tilemap extends Visual {

	protected SmartTexture texture;
	protected TextureFilm tileset;

	protected int[] data;
	protected int mapWidth;
	protected int mapHeight;
	protected int size;

	private float cellW;
	private float cellH;

	public Tilemap( Object tx, TextureFilm tileset ) {

		super( 0, 0, 0, 0 );

		this.texture = TextureCache.get( tx );
		this.tileset = tileset;

		RectF r = tileset.get( 0 );
		if (r != null) {
			cellW = tileset.width( r );
			cellH = tileset.height( r );
		}
	}

	public void texture( Object tx ) {
		this.texture = TextureCache.get( tx );
	}

	public void map( int[] data, int cols ) {

		this.data = data;

		mapWidth = cols;
		mapHeight = data.length / cols;
		size = mapWidth * mapHeight;

		width = cellW * mapWidth;
		height = cellH * mapHeight;
	}

	protected NoosaScript script() {
		return NoosaScript.get();
	}

	@Override
	public void draw() {
		super.draw();
	}
}
