/*
 * Reading gives the reader ArtifactRecharge for its full standard duration and Recharging for half
 * of Recharging.DURATION. It bursts 15 energy particles, plays the charge-up sound, logs,
 * identifies the scroll and animates.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.buffs.ArtifactRecharge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.effects.particles.EnergyParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/**
 * Fills the reader's artifacts and wands with energy: both recharge quickly for a while.
 */
public class ScrollOfMysticalEnergy extends ExoticScroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_MYSTENRG;
	}

	@Override
	public void doRead() {

		Buff.affect( curUser, ArtifactRecharge.class, ArtifactRecharge.DURATION );
		// Recharging runs for only half its own standard duration, computed as a float, while the
		// artifact buff gets its full duration.
		Buff.affect( curUser, Recharging.class, Recharging.DURATION / 2f );
		curUser.sprite.centerEmitter().burst( EnergyParticle.FACTORY, 15 );

		Sample.INSTANCE.play( Assets.Sounds.CHARGEUP );
		GLog.i( Messages.get( this, "surge" ) );

		identify();

		readAnimation();
	}
}
