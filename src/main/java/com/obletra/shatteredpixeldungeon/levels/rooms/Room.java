package com.obletra.shatteredpixeldungeon.levels.rooms;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Point;
import com.watabou.utils.Random;
import com.watabou.utils.Rect;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A room of a generated floor. Unlike a plain Rect its bounds are inclusive: left, top, right and
 * bottom are the room's own walls, so width() and height() count the walls too and the floor lies
 * strictly inside. Rooms next to each other share a wall line; a connection between two rooms is
 * a door on that shared line, stored in both rooms' connected maps.
 */
public abstract class Room extends Rect implements Bundlable {

	public ArrayList<Room> neighbours = new ArrayList<>();
	public LinkedHashMap<Room, Door> connected = new LinkedHashMap<>();

	// the sides of a room, as used by the connection limits
	public static final int ALL		= 0;
	public static final int LEFT	= 1;
	public static final int TOP		= 2;
	public static final int RIGHT	= 3;
	public static final int BOTTOM	= 4;

	public Room() {
		super();
	}

	public Room( Rect other ) {
		super( other );
	}

	// ************
	// *** Size ***
	// ************

	public int minWidth() { return -1; }
	public int maxWidth() { return -1; }

	public int minHeight() { return -1; }
	public int maxHeight() { return -1; }

	@Override
	public int width() {
		return super.width() + 1;
	}

	@Override
	public int height() {
		return super.height() + 1;
	}

	public boolean setSize() {
		return setSize( minWidth(), maxWidth(), minHeight(), maxHeight() );
	}

	public boolean forceSize( int w, int h ) {
		return setSize( w, w, h, h );
	}

	/** Picks a size no larger than w by h; false when the room can't be that small. */
	public boolean setSizeWithLimit( int w, int h ) {
		if (w < minWidth() || h < minHeight()) {
			return false;
		} else {
			setSize();
			if (width() > w || height() > h) {
				resize( Math.min( width(), w ) - 1, Math.min( height(), h ) - 1 );
			}
			return true;
		}
	}

	protected boolean setSize( int minW, int maxW, int minH, int maxH ) {
		if (minW < minWidth()
				|| maxW > maxWidth()
				|| minH < minHeight()
				|| maxH > maxHeight()
				|| minW > maxW
				|| minH > maxH) {
			return false;
		} else {
			// the top-left corner stays, the size is counted with the walls
			resize( Random.NormalIntRange( minW, maxW ) - 1,
					Random.NormalIntRange( minH, maxH ) - 1 );
			return true;
		}
	}

	// a random point at least m cells in from the walls (m = 1: any floor cell)
	public Point random() {
		return random( 1 );
	}

	public Point random( int m ) {
		return new Point( Random.IntRange( left + m, right - m ),
				Random.IntRange( top + m, bottom - m ) );
	}

	// strictly inside the walls
	@Override
	public boolean inside( Point p ) {
		return p.x > left && p.y > top && p.x < right && p.y < bottom;
	}

	@Override
	public Point center() {
		return new Point( (left + right) / 2, (top + bottom) / 2 );
	}

	// all the cells of the room, walls included
	public ArrayList<Point> getPoints() {
		ArrayList<Point> points = new ArrayList<>();
		for (int i = left; i <= right; i++) {
			for (int j = top; j <= bottom; j++) {
				points.add( new Point( i, j ) );
			}
		}
		return points;
	}

	// *******************
	// *** Connections ***
	// *******************

	public int minConnections( int direction ) {
		if (direction == ALL)   return 1;
		else                    return 0;
	}

	public int curConnections( int direction ) {
		if (direction == ALL) {
			return connected.size();

		} else {
			int total = 0;
			for (Room r : connected.keySet()) {
				Rect i = intersect( r );
				if      (direction == LEFT && i.width() == 0 && i.left == left)         total++;
				else if (direction == TOP && i.height() == 0 && i.top == top)           total++;
				else if (direction == RIGHT && i.width() == 0 && i.right == right)      total++;
				else if (direction == BOTTOM && i.height() == 0 && i.bottom == bottom)  total++;
			}
			return total;
		}
	}

	public int remConnections( int direction ) {
		if (curConnections( ALL ) >= maxConnections( ALL )) return 0;
		else return maxConnections( direction ) - curConnections( direction );
	}

	public int maxConnections( int direction ) {
		if (direction == ALL)   return 16;
		else                    return 4;
	}

	// whether a cell touches one of the room's doors (those cells are kept walkable)
	public boolean nearDoor( int x, int y ) {
		for (Door d : connected.values()) {
			if (Math.abs( d.x - x ) <= 1 && Math.abs( d.y - y ) <= 1) {
				return true;
			}
		}
		return false;
	}

	// a door may go on one wall but never on a corner
	public boolean canConnect( Point p ) {
		return (p.x == left || p.x == right) != (p.y == top || p.y == bottom);
	}

	public boolean canConnect( int direction ) {
		return remConnections( direction ) > 0;
	}

	public boolean canConnect( Room r ) {
		Rect i = intersect( r );

		boolean foundPoint = false;
		for (Point p : linePoints( i )) {
			if (canConnect( p ) && r.canConnect( p )) {
				foundPoint = true;
				break;
			}
		}
		if (!foundPoint) return false;

		if (i.width() == 0 && i.left == left) {
			return canConnect( LEFT ) && r.canConnect( RIGHT );
		} else if (i.height() == 0 && i.top == top) {
			return canConnect( TOP ) && r.canConnect( BOTTOM );
		} else if (i.width() == 0 && i.right == right) {
			return canConnect( RIGHT ) && r.canConnect( LEFT );
		} else if (i.height() == 0 && i.bottom == bottom) {
			return canConnect( BOTTOM ) && r.canConnect( TOP );
		} else {
			return false;
		}
	}

	// the cells of an intersection of two rooms (a line when they share a wall)
	private static ArrayList<Point> linePoints( Rect i ) {
		ArrayList<Point> points = new ArrayList<>();
		for (int x = i.left; x <= i.right; x++) {
			for (int y = i.top; y <= i.bottom; y++) {
				points.add( new Point( x, y ) );
			}
		}
		return points;
	}

	/** Two rooms are neighbours when they share a wall line long enough for a door (3 cells). */
	public boolean addNeighbour( Room other ) {
		if (neighbours.contains( other )) return true;

		Rect i = intersect( other );
		if ((i.width() == 0 && i.height() >= 2) ||
				(i.height() == 0 && i.width() >= 2)) {
			neighbours.add( other );
			other.neighbours.add( this );
			return true;
		}
		return false;
	}

	/** Joins two neighbouring rooms with a door on a random cell of their shared wall. */
	public boolean connect( Room room ) {
		if ((neighbours.contains( room ) || addNeighbour( room ))
				&& !connected.containsKey( room ) && canConnect( room )) {

			Rect i = intersect( room );
			ArrayList<Point> doorSpots = new ArrayList<>();
			for (Point p : linePoints( i )) {
				if (canConnect( p ) && room.canConnect( p )) {
					doorSpots.add( p );
				}
			}
			if (doorSpots.isEmpty()) return false;

			Door door = new Door( Random.element( doorSpots ) );
			connected.put( room, door );
			room.connected.put( this, door );
			return true;
		}
		return false;
	}

	public void clearConnections() {
		for (Room r : neighbours) {
			r.neighbours.remove( this );
		}
		neighbours.clear();
		for (Room r : connected.keySet()) {
			r.connected.remove( this );
		}
		connected.clear();
	}

	// *****************
	// *** Painting ***
	// *****************

	public abstract void paint( Level level );

	public boolean canPlaceWater( Point p ) {
		return inside( p );
	}

	public boolean canPlaceGrass( Point p ) {
		return inside( p );
	}

	public boolean canPlaceTrap( Point p ) {
		return inside( p );
	}

	public boolean canPlaceItem( Point p, Level l ) {
		return inside( p );
	}

	public boolean canPlaceCharacter( Point p, Level l ) {
		return inside( p );
	}

	// called when the level the room belongs to is loaded
	public void onLevelLoad( Level level ) {
		//does nothing by default
	}

	// **************
	// *** Saving ***
	// **************

	@Override
	public void storeInBundle( Bundle bundle ) {
		bundle.put( "left", left );
		bundle.put( "top", top );
		bundle.put( "right", right );
		bundle.put( "bottom", bottom );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		left = bundle.getInt( "left" );
		top = bundle.getInt( "top" );
		right = bundle.getInt( "right" );
		bottom = bundle.getInt( "bottom" );
	}

	/**
	 * A door of a room: a cell of its wall. Its type is what the painter puts there, and rooms
	 * set it while painting (the one painted last decides).
	 */
	public static class Door extends Point implements Bundlable {

		public enum Type {
			EMPTY, TUNNEL, REGULAR, UNLOCKED, HIDDEN, BARRICADE, LOCKED, CRYSTAL
		}

		public Type type = Type.EMPTY;

		public Door() {
		}

		public Door( Point p ) {
			super( p );
		}

		public Door( int x, int y ) {
			super( x, y );
		}

		public void set( Type type ) {
			this.type = type;
		}

		@Override
		public void storeInBundle( Bundle bundle ) {
			bundle.put( "x", x );
			bundle.put( "y", y );
			bundle.put( "type", type );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			x = bundle.getInt( "x" );
			y = bundle.getInt( "y" );
			type = bundle.getEnum( "type", Type.class );
		}
	}
}
