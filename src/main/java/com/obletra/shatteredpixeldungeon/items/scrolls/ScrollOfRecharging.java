/*
 * doRead gives the reader the Recharging buff for Recharging.DURATION, with an energy burst and a
 * charge-up sound. It then logs, identifies this scroll kind and ends with readAnimation, which
 * spends the reading turn.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.effects.particles.EnergyParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/**
 * Fills the reader's wands with energy: they recharge quickly for a while.
 */
public class ScrollOfRecharging extends Scroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_RECHARGE;
	}

	@Override
	public void doRead() {

		// curUser was set by Scroll.execute before doRead is called.
		Buff.affect( curUser, Recharging.class, Recharging.DURATION );
		curUser.sprite.centerEmitter().burst( EnergyParticle.FACTORY, 15 );

		Sample.INSTANCE.play( Assets.Sounds.CHARGEUP );

		GLog.i( Messages.get( this, "surge" ) );
		identify();

		readAnimation();
	}

	@Override
	public int value() {
		// Both branches give 30 per scroll, matching Scroll.value().
		return isKnown() ? 30 * quantity : super.value();
	}
}
