package com.obletra.shatteredpixeldungeon.levels.rooms.standard;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.newrooms.WarehouseRoom;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

/**
 * An ordinary room of a floor, reached freely. Its size comes from one of three categories,
 * picked by sizeCatProbs(); a larger room counts as more than one of the floor's rooms.
 */
public abstract class StandardRoom extends Room {

	public enum SizeCategory {

		NORMAL(4, 8, 1),
		LARGE(8, 12, 2),
		GIANT(12, 16, 3);

		public final int minDim, maxDim;
		public final int roomValue;

		SizeCategory( int min, int max, int val ) {
			minDim = min;
			maxDim = max;
			roomValue = val;
		}
	}

	public SizeCategory sizeCat;

	{
		setSizeCat();
	}

	// the chances of the size categories, in their order
	public float[] sizeCatProbs() {
		return new float[]{1, 0, 0};
	}

	public boolean setSizeCat() {
		return setSizeCat( 0, SizeCategory.values().length - 1 );
	}

	// a category worth at most maxRoomValue rooms
	public boolean setSizeCat( int maxRoomValue ) {
		return setSizeCat( 0, maxRoomValue - 1 );
	}

	protected boolean setSizeCat( int minOrdinal, int maxOrdinal ) {
		float[] probs = sizeCatProbs();
		SizeCategory[] categories = SizeCategory.values();

		if (probs.length != categories.length) return false;

		for (int i = 0; i < minOrdinal; i++)                    probs[i] = 0;
		for (int i = maxOrdinal + 1; i < categories.length; i++) probs[i] = 0;

		int ordinal = Random.chances( probs );

		if (ordinal != -1) {
			sizeCat = categories[ordinal];
			return true;
		} else {
			return false;
		}
	}

	public int sizeFactor() {
		return sizeCat.roomValue;
	}

	// the least width and height a room needs for what it paints, if more than its size category's
	protected int minSide = 0;

	@Override
	public int minWidth() { return Math.max( sizeCat.minDim, minSide ); }
	@Override
	public int maxWidth() { return sizeCat.maxDim; }
	@Override
	public int minHeight() { return Math.max( sizeCat.minDim, minSide ); }
	@Override
	public int maxHeight() { return sizeCat.maxDim; }

	// larger rooms take more doors
	@Override
	public int maxConnections( int direction ) {
		if (direction == ALL) return 4 * sizeFactor();
		else return 2 * sizeFactor();
	}

	// plain walls and floor with ordinary doors; the rooms with a layout of their own override this
	@Override
	public void paint( Level level ) {
		Painter.fill( level, this, Terrain.WALL );
		Painter.fill( level, this, 1, Terrain.EMPTY );

		for (Door door : connected.values()) {
			door.set( Door.Type.REGULAR );
		}
	}

	// the kinds of standard room a floor is made of, with their chances
	private static final Class<?>[] rooms = new Class<?>[]{
			EmptyRoom.class,
			StudyRoom.class,
			LibraryHallRoom.class,
			LibraryRingRoom.class,
			SegmentedLibraryRoom.class,
			WarehouseRoom.class
	};

	private static final float[] chances = new float[]{ 20, 2, 1, 1, 1, 1 };

	public static StandardRoom createRoom() {
		return (StandardRoom) Reflection.newInstance( rooms[Random.chances( chances )] );
	}
}
