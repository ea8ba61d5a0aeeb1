/*
 * Sends the char standing on the trap, and any loose items on it, to one stored destination cell.
 * That cell is reused for as long as nothing stands on it and it stays passable. activate() picks
 * a new cell when one is needed, moves a non-flying char with teleportChar, then moves a plain
 * heap's items there. telePos is kept across saves by the bundle methods.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * A gateway that stays open: whoever and whatever comes onto it is sent to the same place every
 * time, chosen at random the first time it works.
 */
public class GatewayTrap extends Trap {

	{
		color = TEAL;
		shape = CROSSHAIR;

		// Always shown and never spent by going off, so it can work any number of times.
		canBeHidden = false;
		disarmedByActivation = false;
	}

	/**
	 * -1 means no destination has been chosen yet; a bundle without the key also restores to it.
	 */
	private int telePos = -1;

	@Override
	public void activate() {

		Char ch = Actor.findChar( pos );

		// A new cell is drawn when none is set, when a char now stands on the old one, or when the
		// old one can't be walked on; if no cell is found, nothing moves.
		if (telePos == -1 || Actor.findChar( telePos ) != null || !Dungeon.level.passable[telePos]) {
			int cell = Dungeon.level.randomRespawnCell( ch );
			if (cell == -1) return;
			telePos = cell;
		}

		if (ch != null && !ch.flying) {
			teleportChar( ch, telePos );
		}

		Heap heap = Dungeon.level.heaps.get( pos );
		if (heap != null && heap.type == Heap.Type.HEAP) {
			// The items are copied out before heap.destroy(), so the loop does not walk the list
			// of a destroyed heap.
			ArrayList<Item> items = new ArrayList<>( heap.items );
			heap.destroy();
			for (Item item : items) {
				Dungeon.level.drop( item, telePos );
			}
		}

		if (Dungeon.level.heroFOV[pos] || Dungeon.level.heroFOV[telePos]) {
			Sample.INSTANCE.play( "sounds/teleport.mp3" );
		}
	}

	private static final String TELE_POS = "tele_pos";

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		telePos = bundle.contains( TELE_POS ) ? bundle.getInt( TELE_POS ) : -1;
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( TELE_POS, telePos );
	}
}
