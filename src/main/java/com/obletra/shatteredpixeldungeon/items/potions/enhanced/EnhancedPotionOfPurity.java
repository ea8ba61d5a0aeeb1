/*
 * Drinking gives the hero BlobImmunity for 40 turns, with a spell sprite and a positive message.
 * Throwing instead splashes the cell, plays the pheromone visual and seeds PheromoneGas there. A
 * throw identifies the potion only when the hero can see the landing cell, but the visual and the
 * gas are placed every time.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.PheromoneGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.BlobImmunity;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.SpellSprite;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

public class EnhancedPotionOfPurity extends EnhancedPotion {
	{
		icon = ItemSpriteSheet.Icons.POTION_ENH_PURITY;
	}

	@Override
	public void apply(Hero hero) {
		identify();
		// Buff.prolong adds or refreshes the immunity with a 40-turn duration.
		Buff.prolong(hero, BlobImmunity.class, 40f);
		SpellSprite.show(hero, 7);
		GLog.p(Messages.get(this, "protected"));
	}

	@Override
	public void shatter( int cell ) {
		splash(cell);
		if (Dungeon.level.heroFOV[cell]) {
			identify();
			Sample.INSTANCE.play(Assets.Sounds.SHATTER);
			Sample.INSTANCE.play(Assets.Sounds.GAS);
		}

		// The visual plays before the gas is seeded, and neither depends on visibility.
		EnhancedPotionVfx.playPheromoneShatter(cell);
		GameScene.add(Blob.seed(cell, Potion.gasVolume(1000), PheromoneGas.class));
	}
}
