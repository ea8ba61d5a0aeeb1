/*
 * Breaking it splashes the cell like any potion, identifies the kind when the hero sees the cell,
 * and seeds freezing at the cell and its neighbours. Unlike Potion.shatter it logs no shatter
 * message. Drunk, Potion.apply shatters it on the drinker, so the cold lands on them.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;

/**
 * Shatters into a freezing cloud over the cell and its neighbours.
 */
public class PotionOfFrost extends Potion {

	{
		icon = ItemSpriteSheet.Icons.POTION_FROST;
	}

	@Override
	public void shatter( int cell ) {

		splash( cell );
		if (Dungeon.level.heroFOV[cell]) {
			identify();

			Sample.INSTANCE.play( Assets.Sounds.SHATTER );
		}

		// Offsets that fall outside the map array or on a solid cell are skipped, so each open
		// cell gets 10 units of freezing and walls get none.
		for (int offset : PathFinder.NEIGHBOURS9) {
			int c = cell + offset;
			if (c >= 0 && c < Dungeon.level.length() && !Dungeon.level.solid[c]) {
				GameScene.add( Blob.seed( c, 10, Freezing.class ) );
			}
		}
	}

	@Override
	public int value() {
		// Known or not the price is 30 per potion, the same as Potion's default.
		return isKnown() ? 30 * quantity : super.value();
	}
}
