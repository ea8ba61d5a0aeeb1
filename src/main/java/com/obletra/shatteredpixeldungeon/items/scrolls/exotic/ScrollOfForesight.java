package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Foresight;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * Gives the reader foresight for a long while: secrets and traps near it reveal themselves.
 */
public class ScrollOfForesight extends ExoticScroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_FORESIGHT;
	}

	@Override
	public void doRead() {
		Buff.affect( curUser, Foresight.class, Foresight.DURATION );
		GLog.i( Messages.get( this, "msg" ) );

		identify();

		readAnimation();
	}
}
