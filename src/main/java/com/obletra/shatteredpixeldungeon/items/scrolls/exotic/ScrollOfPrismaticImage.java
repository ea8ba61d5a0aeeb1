/*
 * Reading gives the reader PrismaticGuard for that buff's standard duration, bursts 8 light
 * specks, logs a message, then identifies the scroll and animates.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.PrismaticGuard;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * Calls up a prismatic image that guards the reader for a while.
 */
public class ScrollOfPrismaticImage extends ExoticScroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_PRISIMG;
	}

	@Override
	public void doRead() {

		// The guard is a buff on the reader, applied with Buff.affect.
		Buff.affect( curUser, PrismaticGuard.class, PrismaticGuard.DURATION );
		curUser.sprite.emitter().burst( Speck.factory( Speck.LIGHT ), 8 );
		GLog.i( Messages.get( this, "msg" ) );

		identify();

		readAnimation();
	}
}
