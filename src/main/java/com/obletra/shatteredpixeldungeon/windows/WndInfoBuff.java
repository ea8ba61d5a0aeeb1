package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;

/**
 * A buff's window: its large icon and name over its description.
 */
public class WndInfoBuff extends WndTitledMessage {

	public WndInfoBuff( Buff buff ) {
		super( new BuffIcon( buff, true ), Messages.titleCase( buff.name() ), buff.desc() );
	}
}
