package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * Sends whoever and whatever is on the trap to a random place of the floor.
 */
public class TeleportationTrap extends Trap {

	{
		color = TEAL;
		shape = DOTS;
	}

	@Override
	public void activate() {

		Char ch = Actor.findChar( pos );
		if (ch != null && !ch.flying) {
			int cell = Dungeon.level.randomRespawnCell( ch );
			if (cell != -1) {
				teleportChar( ch, cell );
				if (ch == Dungeon.hero) {
					GLog.i( Messages.get( this, "tele" ) );
				}
			}
		}

		Heap heap = Dungeon.level.heaps.get( pos );
		if (heap != null && heap.type == Heap.Type.HEAP) {
			int cell = Dungeon.level.randomRespawnCell( null );
			if (cell != -1) {
				ArrayList<Item> items = new ArrayList<>( heap.items );
				heap.destroy();
				for (Item item : items) {
					Dungeon.level.drop( item, cell );
				}
			}
		}

		if (Dungeon.level.heroFOV[pos]) {
			Sample.INSTANCE.play( "sounds/teleport.mp3" );
		}
	}
}
