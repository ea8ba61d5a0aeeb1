/*
 * Builds a fixed 16x20 forest arena from the LAYOUT rows, turning each character into a terrain
 * value and registering ForestDeco custom tiles for the decoration cells. ForestDeco saves its
 * tile index, stump flag and hit count in the bundle, and tints itself once a stump has been hit.
 * The static decoAt and isStump look decorations up on whichever level is current in
 * Dungeon.level. Only the entrance transition and one Yuhuaqi are created; no items are placed.
 */
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Yuhuaqi;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.watabou.noosa.Tilemap;
import com.watabou.utils.Bundle;

import java.util.HashSet;

public class CustomForestBossLevel extends Level {

	{
		color1 = 0x534F3E;
		color2 = 0xB9D661;
	}
	
	/**
	 * Needs exactly 20 rows of exactly 16 characters each to match setSize in build; the single E
	 * becomes the entrance.
	 */
	private static final String[] LAYOUT = new String[]{
		"################",
		"#RRR.......RRRR#",
		"#RR..........RR#",
		"#..,,.\"\"..,,...#",
		"#...,........,.#",
		"#.\"\"..........\"#",
		"#..SS......SS..#",
		"#..SS.,....SS..#",
		"#.....\"\"\"..,...#",
		"#.,,......\".,,.#",
		"#.,....SS......#",
		"#......SS...,..#",
		"#..S...\"\"...S..#",
		"#.\"\"........\"\".#",
		"#..,,......,,..#",
		"#######..#######",
		"#,,,,,,..,,,,,,#",
		"#,,,,,,..,,,,,,#",
		"#,,,,,,.E,,,,,,#",
		"################"
	};

	@Override
	public boolean build() {
		setSize(16, 20);

		for (int y = 0; y < 20; y++) {
			String line = LAYOUT[y];

			for (int x = 0; x < 16; x++) {
				// Row-major index: the E at column 8 of row 18 becomes cell 18 × 16 + 8 = 296.
				int cell = y * 16 + x;
				char t = line.charAt(x);

				switch (t) {
					case 'R':
						// custom decoration tile, drawn by ForestDeco
						map[cell] = 23;
						customTiles.add(new ForestDeco(x, y, 48, false));
						break;
					// Same terrain value as R, but flagged as a stump and given a different tile
					// index.
					case 'S':
						map[cell] = 23;
						customTiles.add(new ForestDeco(x, y, 79, true));
						break;
					case '#':
						map[cell] = Terrain.WALL;
						break;
					case '"':
						map[cell] = Terrain.HIGH_GRASS;
						break;
					case ',':
						map[cell] = Terrain.GRASS;
						break;
					case 'E':
						map[cell] = Terrain.ENTRANCE;
						entrance = cell;
						break;
					// Dots and any unlisted character become empty floor.
					default:
						map[cell] = Terrain.EMPTY;
						break;
				}
			}
		}

		transitions.add(new LevelTransition(this, entrance,
				LevelTransition.Type.REGULAR_ENTRANCE));

		return true;
	}

	public static class ForestDeco extends CustomTilemap {

		public int tile;
		public boolean stump;
		public int hits = 0;

		public ForestDeco() {
			super();
			texture = "environment/tiles_forest.png";
		}

		@Override
		public Tilemap create() {
			// Draws a single tile; a stump with at least one recorded hit gets a reddish tint.
			Tilemap tiles = super.create();
			tiles.map(new int[]{tile}, 1);
			if (stump && hits > 0) {
				tiles.tint(0.35f, 0.08f, 0.04f, 0.4f);
			}
			return tiles;
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			tile = bundle.getInt("tile");
			stump = bundle.getBoolean("stump");
			// A saved stump with tile 73 is loaded as 79, the index build gives new stumps.
			if (stump && tile == 73)
				tile = 79;
			hits = bundle.getInt("hits");
		}

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put("tile", tile);
			bundle.put("stump", stump);
			bundle.put("hits", hits);
		}

		public ForestDeco(int tx, int ty, int tile, boolean stump) {
			this();
			tileX = tx;
			tileY = ty;
			tileW = 1;
			tileH = 1;
			this.tile = tile;
			this.stump = stump;
		}
	}

	@Override
	public void createMobs() {
		Char yuhuaqi = new Yuhuaqi();
		// width() + 8 is cell 24 on this 16-wide map, which is row 1, column 8, an empty floor
		// cell; ForestBossLevel puts its exit on the same cell.
		yuhuaqi.pos = this.width()+8;
		((HashSet) mobs).add(yuhuaqi);
	}

	@Override
	public void createItems() {
	}

	@Override
	public String tilesTex() {
		return "environment/tiles_forest.png";
	}

	@Override
	public String waterTex() {
		return "environment/water_forest.png";
	}

	/**
	 * Scans the current level's custom tiles in order. For example, the S at column 3 of row 6
	 * matches cell 3 + 6 × 16 = 99. Returns null when there is no level or no match.
	 */
	public static ForestDeco decoAt(int cell) {
		if (Dungeon.level == null)
			return null;
		int width = Dungeon.level.width();
		for (CustomTilemap tile : Dungeon.level.customTiles) {
			if (tile instanceof ForestDeco) {
				int cidx = tile.tileX + ((ForestDeco)tile).tileY * width;
				if (cidx == cell) {
					return (ForestDeco)tile;
				}
			}
		}
		return null;
	}

	public static boolean isStump(int cell) {
		ForestDeco deco = decoAt(cell);
		// Also requires the map cell to still hold terrain 23, so a stump whose terrain has
		// changed no longer counts.
		return deco != null && deco.stump &&
				Dungeon.level.map[cell] == 23;
	}

	@Override
	public String tileName( int tile ) {
		if (tile == 23)
			return Messages.get(CustomForestBossLevel.class, "stump_name");
		return super.tileName( tile );
	}

	@Override
	public String tileDesc(int tile) {
		if (tile == 23)
			return Messages.get(CustomForestBossLevel.class, "stump_desc");
		return super.tileDesc(tile);
	}
}
