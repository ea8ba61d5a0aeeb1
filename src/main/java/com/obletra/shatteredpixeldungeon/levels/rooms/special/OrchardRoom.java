/*
 * Builds a locked orchard around one tree of a random TreeType. A wide orchard has a floor of
 * terrain 1 with terrain 2 scattered over it. A narrow one is terrain 2 with a Foliage blob seeded
 * on each inside cell and, in rooms at least 6 by 6, a ring of terrain 15. The tree's cells become
 * terrain 101 and are registered with a shadow or lighting tile plus a TreeFeature, and its fruit,
 * if any, is dropped on a free cell. The wide flag sets the size limits, drops to false when
 * setSizeWithLimit is given a width under 8, and is saved in the bundle.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.special;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Foliage;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.OrchardLighting;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.TreeFeature;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.TreeShadow;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.TreeType;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public class OrchardRoom extends SpecialRoom {

	public boolean wide;
	
	public OrchardRoom(){
		// Rolls wide about one time in ten.
		this(Random.Int(10) == 0);
	}
	
	public OrchardRoom( boolean wide ){
		this.wide = wide;
	}

	@Override
	public int minWidth() {
		return wide ? 8 : 5;
	}

	@Override
	public int maxWidth() {
		return wide ? 10 : 7;
	}

	@Override
	public int minHeight() {
		return 5;
	}

	@Override
	public int maxHeight() {
		return wide ? 6 : 7;
	}

	@Override
	public void paint(Level level) {
		
		Painter.fill( level, this, 4 );

		Door entrance = entrance();
		
		if (entrance != null){
			entrance.set( Door.Type.LOCKED );
			level.addItemToSpawn(new IronKey(Dungeon.depth));
		}
		
		if (wide) {

			Painter.fill(level, this, 1, 1);

			for (int j = top + 1; j < bottom; j++) {
				for (int i = left + 1; i < right; i++) {
					// Each inside cell has a 22% chance of becoming terrain 2.
					if (Random.Float() < 0.22f) {
						level.map[BufferUtils2.cellAt(level,j,i)] = 2;

					}
				}
			}

			if (entrance != null)
				Painter.drawInside( level, this, entrance, 1, 1 );
			
		} else {
			
			Painter.fill( level, this, 1, 2 );

			// Paints a ring of terrain 15 one tile in and refills the core with 2. For a 6 by 6
			// room spanning 0 to 5, the ring lies on 1 and 4 and the core covers 2 to 3.
			if (width() >= 6 && height() >= 6) {
				Painter.fill(level, this, 1, 15);
				Painter.fill(level, this, 2, 2);
			}

			if (entrance != null)
				Painter.drawInside( level, this, entrance, 1, 2 );

			// Reuses the level's existing Foliage blob if there is one, so several orchards share
			// it, and registers it after seeding.
			Blob patch = level.blobs.get(Foliage.class);
			if (patch == null) {
				patch = new Foliage();
			}
			for (int i = top + 1; i < bottom; i++) {
				for (int j = left + 1; j < right; j++) {
					Foliage f = ((Foliage)patch);
					f.seed( level, BufferUtils2.cellAt(level,i,j), 1 );
				}
			}
			
			level.blobs.put( Foliage.class, patch );
			
		}
		
		TreeType type = Random.element(TreeType.values());
		int treeWidth = type.width;
		// Two-wide trees extend to the right from tx. So tx moves one left when the entrance is on
		// the right wall, or when that keeps it inside the room, and it does not move when the
		// entrance is on the left. For example, left=0 and right=6 give tx=3, shifted to 2,
		// covering 2 and 3.
		int tx = (left+right)/2;
		int ty = (top+bottom)/2;
		if (treeWidth == 2 && (entrance == null || entrance.x != left)){
			if (entrance != null && entrance.x == right){
				tx--;
			} else if (tx-1 >= left + 1){
				tx--;
			}
		}
		int treePos = BufferUtils2.cellAt(level,ty,tx);
		for (int i = 0; i < treeWidth; i++){
			// Tree cells are consecutive in one row, so treePos+i walks right along it.
			level.map[(treePos+i)] = 101;
		}
		
		if (wide) {
			TreeShadow tree = new TreeShadow(left, top, width(), height(),
					tx + ((float)treeWidth/2f),
					ty + 1f,
					type.width, 2.5f);
			level.customTiles.add(tree);
			// Only adds the tile to the live scene when this level is the one shown; otherwise it
			// is kept only in customTiles.
			if (GameScene.scene != null && Dungeon.level == level) {
				GameScene.add(tree, false);
			}
		} else {
			// The narrow orchard has no tree shadow; its light falls from the tree instead.
			OrchardLighting light = new OrchardLighting();
			light.pos(left, top);
			light.tileW = width();
			light.tileH = height();
			light.treeX = tx;
			light.treeY = ty;
			light.treeW = treeWidth;
			level.customTiles.add(light);
			if (GameScene.scene != null && Dungeon.level == level) {
				GameScene.add(light, false);
			}
		}
		
		TreeFeature feature = new TreeFeature(type, treePos, level.width());
		feature.hasFruit = true;
		// Records the floor painted under the tree: terrain 1 for wide and terrain 2 for narrow.
		feature.originalTerrain = wide ? 1 : 2;
		level.customTiles.add(feature);
		if (GameScene.scene != null && Dungeon.level == level) {
			GameScene.add(feature, false);
		}

		Item item = type.createFruit();
		if (item != null) {
			int pos;
			int count = 0;
			// Up to 30 tries for a cell that is not tree and has no heap; the check after the loop
			// means the fruit is not dropped if every try failed.
			do {
				pos = level.pointToCell(random());
				count++;
			} while ((level.map[pos] == 101 || level.heaps.get(pos) != null) && count < 30);
			
			if (level.map[pos] != 101 && level.heaps.get(pos) == null) {
				level.drop(item, pos);
			}
		}
	}

	private static final String WIDE = "wide";

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// An older bundle without the key leaves wide at its current value.
		if (bundle.contains(WIDE)){
			wide = bundle.getBoolean(WIDE);
		}
	}

	@Override
	public boolean setSizeWithLimit(int w, int h) {
		// A width under 8 is below the wide minimum, so the room falls back to the narrow layout
		// before sizing.
		if (wide && w < 8) {
			wide = false;
		}
		return super.setSizeWithLimit(w, h);
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(WIDE, wide);
	}
}
