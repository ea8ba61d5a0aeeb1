/*
 * Reading gives the reader MagicImmune for that buff's standard duration, bursts 8 rising shadow
 * particles, logs a message, then identifies the scroll and plays the read animation.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.effects.particles.ShadowParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * Suppresses all magic on the reader for a while: magic neither helps nor harms it.
 */
public class ScrollOfAntiMagic extends ExoticScroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_ANTIMAGIC;
	}

	@Override
	public void doRead() {
		// Buff.affect applies the buff to curUser, the character reading the scroll.
		Buff.affect( curUser, MagicImmune.class, MagicImmune.DURATION );
		curUser.sprite.emitter().burst( ShadowParticle.UP, 8 );
		GLog.i( Messages.get( this, "msg" ) );

		identify();

		readAnimation();
	}
}
