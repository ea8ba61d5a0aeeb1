/*
 * Draws plants, traps and some depth-dependent decorations by mapping each dungeon cell to a frame
 * of one terrain-features sheet. getTileVisual chooses the frame, checking traps before plants and
 * returning -1 for cells with nothing to draw. The static helpers borrow the latest instance's
 * texture and frames to build standalone images, and growPlant animates a new plant before the
 * tilemap takes the cell back.
 */
package com.obletra.shatteredpixeldungeon.tiles;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.LastShopLevel;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleBake;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.watabou.noosa.Image;
import com.watabou.noosa.tweeners.ScaleTweener;
import com.watabou.utils.PointF;
import com.watabou.utils.RectF;
import com.watabou.utils.SparseArray;

public class TerrainFeaturesTilemap extends DungeonTilemap {

	private SparseArray<Plant> plants;
	private SparseArray<Trap> traps;

	public TerrainFeaturesTilemap(SparseArray<Plant> plants, SparseArray<Trap> traps){
		super( "environment/terrain_features.png" );

		this.plants = plants;
		this.traps = traps;
		// Mapping is skipped when no level is loaded, as with the null-argument instances the
		// static helpers create just to reach the sheet.
		if (Dungeon.level != null)
				map( Dungeon.level.map, Dungeon.level.width() );

		// Each construction replaces the instance that the static helpers read.
		instance = this;
	}

	private static TerrainFeaturesTilemap instance;

	public static Image getPlantVisual(Plant p){
		if (instance == null) instance = new TerrainFeaturesTilemap(null, null);

		if (p.hasCustomVisual()) {
			return p.customVisual();
		} else {
			// Plant frames start at 112, so a plant whose image is 3 uses frame 115.
			RectF r = instance.tileset.get(112 + p.image);
			if (r == null) return null;
			else {
				Image img = new Image(instance.texture);
				img.frame(r);
				return img;
			}
		}
	}

	public static Image getTrapVisual(Trap trap){
		if (instance == null) instance = new TerrainFeaturesTilemap(null, null);
		// Inactive traps use column 8 in place of their color: color 3 with shape 2 gives 3 + 32 =
		// 35, or 8 + 32 = 40 once inactive.
		RectF r = instance.tileset.get((trap.active ? trap.color : 8) + 16*trap.shape);
		if (r == null) return null;
		else {
			Image img = new Image(instance.texture);
			img.frame(r);
			return img;
		}
	}

	public static Image tile(int pos, int tileVal){
		// Unlike the two helpers above, this one creates no instance, so a tilemap must already
		// have been constructed.
		if (instance.plants != null
				&& instance.plants.get(pos) != null
				&& instance.plants.get(pos).hasCustomVisual()) {
			return instance.plants.get(pos).customVisual();
		} else {
			RectF r = instance.tileset.get(instance.getTileVisual(pos, tileVal, true));
			if (r == null) return null;
			else {
				Image img = new Image(instance.texture);
				img.frame(r);
				return img;
			}
		}
	}

	@Override
	public int getTileVisual(int pos, int tileVal, boolean flat) {
		if (traps.get(pos) != null){
			Trap t = traps.get(pos);
			if (!t.visible) return -1;
			else {
				return (t.active ? t.color : 8) + 16*t.shape;
			}

		} else if (plants.get(pos) != null){
			if (plants.get(pos).hasCustomVisual()){
				return -1;
			} else {
				return 112 + plants.get(pos).image;
			}
		} else if (JungleBake.active()) {
			return -1;
		} else {
			// Five depths share a row: depth 12 gives 11 / 5 = 2, depth 21 in the last shop level
			// drops from 4 to 3, and deeper rows clamp at 4.
			int tileIdx = (Dungeon.depth - 1) / 5;
			if (Dungeon.depth == 21 && Dungeon.level instanceof LastShopLevel) {
				tileIdx--;
			}
			tileIdx = Math.min(tileIdx, 4);

			// Variance of 50 or more picks the second frame of a pair, so tileVal 15 on row 2
			// gives 41 or 42.
			if (tileVal == 15) return tileIdx * 16 + 9 + (DungeonTileSheet.tileVariance[pos] >= 50 ? 1 : 0);
			if (tileVal == 30) return tileIdx * 16 + 11 + (DungeonTileSheet.tileVariance[pos] >= 50 ? 1 : 0);
			if (tileVal == 2) return tileIdx * 16 + 13 + (DungeonTileSheet.tileVariance[pos] >= 50 ? 1 : 0);
			if (tileVal == 9) return 89 + (DungeonTileSheet.tileVariance[pos] >= 50 ? 1 : 0);

		}
		return -1;
	}

	public void growPlant( final int pos ){
		final Image plant = tile(pos, map[pos]);
		if (plant == null) return;
		// Scaling from (8, 12) makes the plant grow out of that point rather than from the image
		// corner.
		plant.origin.set( 8, 12 );
		plant.scale.set( 0 );
		plant.point( DungeonTilemap.tileToWorld( pos ) );
		parent.add( plant );

		parent.add( new ScaleTweener( plant, new PointF(1, 1), 0.2f ){
			@Override
			public void onComplete() {
				// Once fully grown, the temporary sprite and this tweener are removed and the cell
				// is redrawn, so the tilemap itself shows the plant.
				plant.killAndErase();
				killAndErase();
				updateMapCell( pos );
			}
		} );
	}
}
