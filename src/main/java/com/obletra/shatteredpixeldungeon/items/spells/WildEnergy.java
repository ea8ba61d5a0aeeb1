/*
 * Gives the caster two buffs, wand recharging and artifact recharging, each for DURATION, with
 * particles, a sound and a message, then passes a turn. No target or item is chosen, so the spell
 * is spent as soon as it is cast.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.buffs.ArtifactRecharge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.particles.EnergyParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/**
 * A burst of untamed energy: the caster's wands and artifacts recharge quickly for a short while.
 */
public class WildEnergy extends Spell {

	/**
	 * A single duration shared by both buffs.
	 */
	private static final float DURATION = 8f;

	{
		image = ItemSpriteSheet.WILD_ENERGY;
	}

	@Override
	protected void onCast( Hero hero ) {
		// Spent before any effect, since nothing can cancel this cast.
		useOne();

		Buff.prolong( hero, Recharging.class, DURATION );
		Buff.prolong( hero, ArtifactRecharge.class, DURATION );

		hero.sprite.centerEmitter().burst( EnergyParticle.FACTORY, 15 );
		Sample.INSTANCE.play( Assets.Sounds.CHARGEUP );
		GLog.i( Messages.get( this, "surge" ) );

		hero.sprite.operate( hero.pos );
		hero.spendAndNext( 1f );
		updateQuickslot();
	}

	@Override
	public int value() {
		return 40 * quantity;
	}
}
