/*
 * This potion works only when thrown. It splashes its cell and, if the hero sees it, identifies
 * itself with sound. It then seeds ConcentratedToxicGas on the landing cell and on each of its
 * eight neighbours.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ConcentratedToxicGas;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;

public class EnhancedPotionOfToxicGas extends EnhancedPotion {
	{
		icon = ItemSpriteSheet.Icons.POTION_ENH_TOXICGAS;
	}

	@Override
	public void shatter( int cell ) {
		splash(cell);
		if (Dungeon.level.heroFOV[cell]) {
			identify();
			Sample.INSTANCE.play(Assets.Sounds.SHATTER);
			Sample.INSTANCE.play(Assets.Sounds.GAS);
		}

		EnhancedPotionVfx.playToxicGasShatter(cell);
		// Each cell gets at least 4 units; for example, if gasVolume(10) returned 2, each cell
		// would still get 4.
		int amount = Math.max(4, Potion.gasVolume(10));
		for (int offset : PathFinder.NEIGHBOURS9) {
			int target = cell + offset;
			// The index bounds check runs first, so insideMap and the solid array are only queried
			// for valid cells near the map edge. Solid cells are skipped so that no gas is seeded
			// inside walls.
			if (target < 0 || target >= Dungeon.level.length() || !Dungeon.level.insideMap(target)) {
				continue;
			}
			if (Dungeon.level.solid[target]) {
				continue;
			}
			GameScene.add(Blob.seed(target, amount, ConcentratedToxicGas.class));
		}
	}
}
