package com.obletra.shatteredpixeldungeon.levels.builders;

import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.entrance.EntranceRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.exit.ExitRoom;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Grows the floor from the entrance room: a path of ordinary rooms leads to the exit, the other
 * ordinary rooms branch off anywhere, and each special room hangs off an ordinary room by its one
 * door. Every room is set against a wall of a placed room, sharing that wall, and joined to it
 * by a door; neighbouring ordinary rooms then get some extra doors, which makes loops.
 */
public class BranchingBuilder extends Builder {

	// tries to set one room against another before giving up on the layout
	private static final int ATTACH_TRIES = 40;

	// the chance that two ordinary rooms that touch get a door between them too
	private static final float EXTRA_CONNECTION_CHANCE = 0.4f;

	@Override
	public ArrayList<Room> build( ArrayList<Room> rooms ) {

		Room entrance = null;
		Room exit = null;
		ArrayList<Room> standard = new ArrayList<>();
		ArrayList<Room> special = new ArrayList<>();

		for (Room r : rooms) {
			r.clearConnections();
			r.setEmpty();
			if (r instanceof EntranceRoom && entrance == null) {
				entrance = r;
			} else if (r instanceof ExitRoom && exit == null) {
				exit = r;
			} else if (r instanceof SpecialRoom) {
				special.add( r );
			} else {
				standard.add( r );
			}
		}

		if (entrance == null) {
			return null;
		}

		ArrayList<Room> placed = new ArrayList<>();
		ArrayList<Room> placedStandard = new ArrayList<>();

		entrance.setSize();
		entrance.setPos( 0, 0 );
		placed.add( entrance );
		placedStandard.add( entrance );

		// the way to the exit: about half the ordinary rooms, one after the other
		int pathLength = standard.isEmpty() ? 0 : Math.max( 1, standard.size() / 2 );
		Room last = entrance;
		for (int i = 0; i < pathLength; i++) {
			Room r = standard.remove( 0 );
			if (!attach( r, last, placed )) return null;
			placedStandard.add( r );
			last = r;
		}
		if (exit != null) {
			if (!attach( exit, last, placed )) return null;
			placedStandard.add( exit );
		}

		// the other ordinary rooms branch off anywhere
		for (Room r : standard) {
			boolean done = false;
			for (int i = 0; i < 5 && !done; i++) {
				done = attach( r, Random.element( placedStandard ), placed );
			}
			if (!done) return null;
			placedStandard.add( r );
		}

		// special rooms hang off ordinary rooms, never off the entrance or exit
		ArrayList<Room> hosts = new ArrayList<>( placedStandard );
		hosts.remove( entrance );
		if (exit != null) hosts.remove( exit );
		if (hosts.isEmpty()) hosts.addAll( placedStandard );
		for (Room r : special) {
			boolean done = false;
			for (int i = 0; i < 8 && !done; i++) {
				done = attach( r, Random.element( hosts ), placed );
			}
			if (!done) return null;
		}

		// loops between touching ordinary rooms
		for (int i = 0; i < placedStandard.size(); i++) {
			for (int j = i + 1; j < placedStandard.size(); j++) {
				Room a = placedStandard.get( i );
				Room b = placedStandard.get( j );
				if (!a.connected.containsKey( b ) && a.addNeighbour( b )
						&& Random.Float() < EXTRA_CONNECTION_CHANCE) {
					a.connect( b );
				}
			}
		}

		return placed;
	}

	/**
	 * Sets room r against a random wall of room to, overlapping it along at least three cells, where
	 * it covers no placed room, and joins the two. False when no spot was found.
	 */
	private static boolean attach( Room r, Room to, ArrayList<Room> placed ) {

		for (int tries = 0; tries < ATTACH_TRIES; tries++) {

			r.clearConnections();
			r.setEmpty();
			if (!r.setSize()) return false;

			int w = r.width() - 1;
			int h = r.height() - 1;

			int x, y;
			switch (Random.Int( 4 )) {
				case 0: default: // to the left
					x = to.left - w;
					y = Random.IntRange( to.top - h + 2, to.bottom - 2 );
					break;
				case 1: // above
					x = Random.IntRange( to.left - w + 2, to.right - 2 );
					y = to.top - h;
					break;
				case 2: // to the right
					x = to.right;
					y = Random.IntRange( to.top - h + 2, to.bottom - 2 );
					break;
				case 3: // below
					x = Random.IntRange( to.left - w + 2, to.right - 2 );
					y = to.bottom;
					break;
			}
			r.setPos( x, y );

			boolean free = true;
			for (Room p : placed) {
				if (overlaps( r, p )) {
					free = false;
					break;
				}
			}
			if (!free) continue;

			if (r.connect( to )) {
				placed.add( r );
				return true;
			}
		}

		r.clearConnections();
		return false;
	}
}
