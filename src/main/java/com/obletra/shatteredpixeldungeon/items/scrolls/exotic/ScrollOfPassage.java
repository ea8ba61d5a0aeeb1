/*
 * Reading identifies the scroll, then aims at the level's entrance cell. If a character is
 * standing there, the target becomes the first passable, unoccupied neighbour instead. Without a
 * valid target, or when the reader already stands on it, only a warning is logged. Otherwise
 * teleportToLocation moves the reader there.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.PathFinder;

/**
 * Carries the reader back to the entrance of the floor (or next to it, when someone stands on
 * it).
 */
public class ScrollOfPassage extends ExoticScroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_PASSAGE;
	}

	@Override
	public void doRead() {

		identify();

		// The dest >= 0 test covers a negative entrance; the later check then treats it as
		// failure.
		int dest = Dungeon.level.entrance();
		if (dest >= 0 && Actor.findChar( dest ) != null) {
			int free = -1;
			// The neighbours are tried in NEIGHBOURS8 order and the first free one wins. The
			// bounds test keeps edge offsets inside the level arrays, and if none is free, dest
			// becomes -1.
			for (int offset : PathFinder.NEIGHBOURS8) {
				int c = dest + offset;
				if (c >= 0 && c < Dungeon.level.length() && Dungeon.level.passable[c] && Actor.findChar( c ) == null) {
					free = c;
					break;
				}
			}
			dest = free;
		}

		// A reader already on the target cell is not moved and gets the same warning as a failed
		// teleport.
		if (dest < 0 || dest == curUser.pos) {
			GLog.w( Messages.get( ScrollOfTeleportation.class, "no_tele" ) );
		} else {
			ScrollOfTeleportation.teleportToLocation( curUser, dest );
			GLog.i( Messages.get( this, "msg" ) );
		}

		readAnimation();
	}
}
