package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;

/**
 * A blob that stays in the cells it was seeded in: each turn every cell just loses one until it
 * is empty.
 */
public class NonSpreadingBlob extends Blob {

	@Override
	public void evolve() {
		int width = Dungeon.level.width();
		for (int i = area.left; i < area.right; i++) {
			for (int j = area.top; j < area.bottom; j++) {
				int cell = i + j * width;
				off[cell] = cur[cell] > 0 ? cur[cell] - 1 : 0;
				volume += off[cell];
			}
		}
	}
}
