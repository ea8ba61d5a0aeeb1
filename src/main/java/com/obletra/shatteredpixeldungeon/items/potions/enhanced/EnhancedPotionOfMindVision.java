/*
 * Releases vision gas, either at the hero's cell when drunk or at a target cell when thrown, and
 * both paths seed the same VisionGas blob with Potion.gasVolume(1000). Drinking always identifies
 * the potion and plays the gas sound. A shatter does so only when the hero can see the landing
 * cell.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.VisionGas;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;

public class EnhancedPotionOfMindVision extends EnhancedPotion {
	{
		icon = ItemSpriteSheet.Icons.POTION_ENH_MINDVIS;
	}

	@Override
	public void apply(Hero hero) {
		identify();
		GameScene.add(Blob.seed(hero.pos, Potion.gasVolume(1000), VisionGas.class));

		// Dungeon.observe is called only while a GameScene is showing, so the hero's view is
		// refreshed once the gas has been added.
		if (Game.scene() instanceof GameScene) {
			Dungeon.observe();
		}
		Sample.INSTANCE.play(Assets.Sounds.GAS);
		GLog.i(Messages.get(this, "vision"));
	}

	@Override
	public void shatter( int cell ) {
		splash(cell);
		GameScene.add(Blob.seed(cell, Potion.gasVolume(1000), VisionGas.class));

		if (Game.scene() instanceof GameScene) {
			Hero h = Dungeon.hero;
			// A thrown potion can land while there is no hero or the hero is dead, so observe is
			// skipped in that case.
			if (h != null && h.isAlive()) {
				Dungeon.observe();
			}
		}

		if (Dungeon.level.heroFOV[cell]) {
			identify();
			
			Sample.INSTANCE.play( Assets.Sounds.SHATTER );
			Sample.INSTANCE.play( Assets.Sounds.GAS );
		}
	}
}
