/*
 * Drinking identifies the elixir and gives the hero a FireImbue buff for FireImbue.DURATION turns.
 * It then plays the burning sound, bursts ten flame particles from the hero's sprite and logs a
 * message. The burning attacks and fire resistance belong to FireImbue.
 */
package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FireImbue;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/**
 * Fills the drinker with dragon's fire: its attacks burn and it shrugs off flames for a while.
 */
public class ElixirOfDragonsBlood extends Elixir {

	{
		image = ItemSpriteSheet.ELIXIR_DRAGON;
	}

	@Override
	public void apply( Hero hero ) {
		identify();
		Buff.affect( hero, FireImbue.class, FireImbue.DURATION );
		Sample.INSTANCE.play( Assets.Sounds.BURNING );
		// Reads hero.sprite without a null check, so apply expects the hero to already have a
		// sprite.
		hero.sprite.emitter().burst( FlameParticle.FACTORY, 10 );
		GLog.p( Messages.get( this, "msg" ) );
	}

	@Override
	public int value() {
		return 70 * quantity;
	}
}
