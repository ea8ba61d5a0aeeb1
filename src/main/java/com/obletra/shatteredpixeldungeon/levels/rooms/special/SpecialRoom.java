package com.obletra.shatteredpixeldungeon.levels.rooms.special;

import com.obletra.shatteredpixeldungeon.levels.newrooms.CustomRoomGenerator;
import com.obletra.shatteredpixeldungeon.levels.newrooms.WishingWellRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.watabou.utils.Point;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A room with one door and a purpose of its own (a locked prize room, a garden, a laboratory...).
 * The floor's overlays of water, grass and traps stay out of it.
 */
public abstract class SpecialRoom extends Room {

	@Override
	public int minWidth() { return 5; }
	@Override
	public int maxWidth() { return 10; }

	@Override
	public int minHeight() { return 5; }
	@Override
	public int maxHeight() { return 10; }

	@Override
	public int maxConnections( int direction ) {
		return 1;
	}

	// the one door of the room
	public Door entrance() {
		if (connected.isEmpty()) return null;
		return connected.values().iterator().next();
	}

	@Override
	public boolean canPlaceWater( Point p ) {
		return false;
	}

	@Override
	public boolean canPlaceGrass( Point p ) {
		return false;
	}

	@Override
	public boolean canPlaceTrap( Point p ) {
		return false;
	}

	// the special rooms any floor may have
	private static final ArrayList<Class<? extends SpecialRoom>> ALL_SPEC = new ArrayList<>( Arrays.asList(
			LaboratoryRoom.class,
			MagicalFireRoom.class,
			LibraryRoom.class,
			WishingWellRoom.class
	) );

	private static ArrayList<Class<? extends SpecialRoom>> floorSpecials = new ArrayList<>();

	// every floor draws its special rooms without repeats
	public static void initForFloor() {
		floorSpecials = new ArrayList<>( ALL_SPEC );
		Random.shuffle( floorSpecials );
		CustomRoomGenerator.floorRooms.clear();
	}

	/**
	 * The next special room of the floor: one of the run's own rooms (each comes once a run, in
	 * the run's order) at CustomRoomGenerator.spawnChance, else one of the common rooms.
	 */
	public static SpecialRoom createRoom() {
		if (!CustomRoomGenerator.runRooms.isEmpty()
				&& CustomRoomGenerator.floorRooms.isEmpty()
				&& Random.Float() < CustomRoomGenerator.spawnChance) {
			Class<? extends SpecialRoom> cls = CustomRoomGenerator.runRooms.remove( 0 );
			CustomRoomGenerator.floorRooms.add( cls );
			return Reflection.newInstance( cls );
		}

		if (floorSpecials.isEmpty()) {
			initForFloor();
		}
		return Reflection.newInstance( floorSpecials.remove( 0 ) );
	}
}
