package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.Bones;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.builders.BranchingBuilder;
import com.obletra.shatteredpixeldungeon.levels.builders.Builder;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.newrooms.CustomRoomGenerator;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StandardRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.entrance.EntranceRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.exit.ExitRoom;
import com.obletra.shatteredpixeldungeon.levels.subfloor.SubFloors;
import com.obletra.shatteredpixeldungeon.levels.traps.WornDartTrap;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Point;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * A generated floor made of rooms: initRooms() chooses them, a builder places and joins them, the
 * region's painter paints them. Mobs and items are spread over the ordinary rooms.
 */
public abstract class RegularLevel extends Level {

	protected ArrayList<Room> rooms;

	protected Builder builder;

	protected Room roomEntrance;
	protected Room roomExit;

	@Override
	public void create() {

		// about one ordinary floor in four has a feeling
		if (!Dungeon.bossLevel()) {
			switch (Random.Int( 12 )) {
				case 0:
					feeling = Feeling.WATER;
					break;
				case 1:
					feeling = Feeling.GRASS;
					break;
				case 2:
					feeling = Feeling.DARK;
					viewDistance = Math.round( viewDistance / 2f );
					break;
			}
		}

		super.create();
	}

	@Override
	protected boolean build() {

		builder = builder();

		ArrayList<Room> initRooms = initRooms();
		Random.shuffle( initRooms );

		int tries = 0;
		do {
			rooms = builder.build( new ArrayList<>( initRooms ) );
		} while (rooms == null && ++tries < 100);

		if (rooms == null || !painter().paint( this, rooms )) {
			// the floor is built again: the run's rooms it took go back to the front of the queue
			CustomRoomGenerator.runRooms.addAll( 0, CustomRoomGenerator.floorRooms );
			return false;
		}

		return true;
	}

	/**
	 * The rooms of the floor: entrance, exit, the ordinary and special rooms, and a room of shelves
	 * where a sub-floor may hide its way in.
	 */
	public ArrayList<Room> initRooms() {
		ArrayList<Room> initRooms = new ArrayList<>();
		initRooms.add( roomEntrance = new EntranceRoom() );
		initRooms.add( roomExit = new ExitRoom() );

		int standards = standardRooms( false );
		for (int i = 0; i < standards; i++) {
			StandardRoom s;
			do {
				s = StandardRoom.createRoom();
			} while (!s.setSizeCat( standards - i ));
			i += s.sizeFactor() - 1;
			initRooms.add( s );
		}

		int specials = specialRooms( false );
		SpecialRoom.initForFloor();
		for (int i = 0; i < specials; i++) {
			SpecialRoom s = SpecialRoom.createRoom();
			if (s != null) initRooms.add( s );
		}

		if (SubFloors.eligible( Dungeon.depth, Dungeon.branch )) {
			for (int branch : SubFloors.POOL) {
				SubFloors.addRoomsFor( branch, initRooms );
			}
		}

		return initRooms;
	}

	public int standardRooms( boolean forceMax ) {
		if (forceMax) return 6;
		return 4 + Random.chances( new float[]{ 1, 2, 1 } );
	}

	public int specialRooms( boolean forceMax ) {
		if (forceMax) return 2;
		return 1 + Random.chances( new float[]{ 2, 1 } );
	}

	protected Builder builder() {
		return new BranchingBuilder();
	}

	public abstract Painter painter();

	public int nTraps() {
		return Random.NormalIntRange( 2, 3 + (Dungeon.depth / 5) );
	}

	// the traps of the floor and their chances; trapChances() must stay aligned with trapClasses()
	public Class<?>[] trapClasses() {
		return new Class<?>[]{ WornDartTrap.class };
	}

	public float[] trapChances() {
		return new float[]{ 1 };
	}

	// the room whose floor holds the cell (walls belong to no room), or null
	public Room room( int pos ) {
		if (rooms == null || pos < 0 || pos >= length()) return null;
		Point p = cellToPoint( pos );
		for (Room r : rooms) {
			if (r.inside( p )) {
				return r;
			}
		}
		return null;
	}

	// *************
	// *** Mobs ***
	// *************

	// how many mobs the floor keeps up (respawns stop at this many); more on deeper floors of a region
	@Override
	public int mobLimit() {
		if (Dungeon.depth <= 1) {
			return 4;
		}
		int mobs = 4 + Dungeon.depth % 5;
		if (feeling == Feeling.DARK) {
			mobs = Math.round( mobs * 1.5f );
		}
		return mobs;
	}

	private ArrayList<Room> mobRooms() {
		ArrayList<Room> stdRooms = new ArrayList<>();
		for (Room room : rooms) {
			if (room instanceof StandardRoom && room != roomEntrance) {
				stdRooms.add( room );
			}
		}
		if (stdRooms.isEmpty()) {
			stdRooms.add( roomEntrance );
		}
		return stdRooms;
	}

	// whether a character may start on the cell
	private boolean goodMobCell( Room room, int cell, Char ch ) {
		return passable[cell]
				&& !solid[cell]
				&& !pit[cell]
				&& cell != exit()
				&& cell != entrance()
				&& findMob( cell ) == null
				&& Actor.findChar( cell ) == null
				&& traps.get( cell ) == null
				&& plants.get( cell ) == null
				&& (!Char.hasProp( ch, Char.Property.LARGE ) || openSpace[cell])
				&& room.canPlaceCharacter( cellToPoint( cell ), this );
	}

	@Override
	protected void createMobs() {
		// the floor starts with its limit, give or take one
		int mobsToSpawn = mobLimit() - 1 + Random.Int( 3 );

		ArrayList<Room> stdRooms = mobRooms();

		int failures = 0;
		while (mobsToSpawn > 0 && failures < 20) {
			Mob mob = createMob();
			if (mob == null) {
				break;
			}

			Room roomToSpawn = Random.element( stdRooms );

			int tries = 30;
			int cell;
			do {
				cell = pointToCell( roomToSpawn.random() );
				tries--;
			} while (tries >= 0 && !goodMobCell( roomToSpawn, cell, mob ));

			if (tries >= 0) {
				mob.pos = cell;
				if (Random.Int( 2 ) == 0) {
					mob.state = mob.WANDERING;
				}
				mobs.add( mob );
				mobsToSpawn--;
			} else {
				failures++;
			}
		}
	}

	@Override
	public int randomRespawnCell( Char ch ) {
		ArrayList<Room> stdRooms = mobRooms();
		for (int count = 0; count < 30; count++) {
			Room room = Random.element( stdRooms );
			int cell = pointToCell( room.random() );
			if ((Dungeon.level != this || !heroFOV[cell]) && goodMobCell( room, cell, ch )) {
				return cell;
			}
		}
		return super.randomRespawnCell( ch );
	}

	// *************
	// *** Items ***
	// *************

	// a free floor cell of an ordinary room for an item, -1 if none was found
	protected int randomDropCell() {
		ArrayList<Room> stdRooms = new ArrayList<>();
		for (Room room : rooms) {
			if (room instanceof StandardRoom) {
				stdRooms.add( room );
			}
		}
		if (stdRooms.isEmpty()) return -1;

		for (int tries = 0; tries < 100; tries++) {
			Room room = Random.element( stdRooms );
			Point p = room.random();
			int cell = pointToCell( p );
			if (passable[cell]
					&& !solid[cell]
					&& !pit[cell]
					&& room.canPlaceItem( p, this )
					&& cell != entrance()
					&& cell != exit()
					&& getTransition( cell ) == null
					&& traps.get( cell ) == null
					&& heaps.get( cell ) == null
					&& findMob( cell ) == null
					&& !isSolidPropCell( cell )) {
				return cell;
			}
		}
		return -1;
	}

	@Override
	protected void createItems() {

		// a few items lie about; a lucky floor has a couple more
		int nItems = 3 + Random.chances( new float[]{ 6, 3, 1 } );
		for (int i = 0; i < nItems; i++) {
			Item toDrop = Generator.random();
			if (toDrop == null) continue;

			int cell = randomDropCell();
			if (cell == -1) continue;

			drop( toDrop, cell ).type = Heap.Type.HEAP;
		}

		// what the rooms asked for (keys, potions...)
		for (Item item : itemsToSpawn) {
			int cell = randomDropCell();
			if (cell == -1) cell = entrance();
			drop( item, cell ).type = Heap.Type.HEAP;
		}
		itemsToSpawn.clear();

		// the remains of an earlier hero, on a generator of their own so they shift no later roll
		Random.pushGenerator( Random.Long() );
		ArrayList<Item> bonesItems = Bones.get();
		if (bonesItems != null) {
			int cell = randomDropCell();
			if (cell != -1) {
				for (Item i : bonesItems) {
					drop( i, cell ).setHauntedIfCursed().type = Heap.Type.REMAINS;
				}
			}
		}
		Random.popGenerator();
	}

	// **************
	// *** Saving ***
	// **************

	private static final String ROOMS			= "rooms";
	private static final String ROOM_ENTRANCE	= "room_entrance";
	private static final String ROOM_EXIT		= "room_exit";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( ROOMS, rooms );
		bundle.put( ROOM_ENTRANCE, rooms.indexOf( roomEntrance ) );
		bundle.put( ROOM_EXIT, rooms.indexOf( roomExit ) );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );

		rooms = new ArrayList<>();
		for (Bundlable b : bundle.getCollection( ROOMS )) {
			if (b instanceof Room) rooms.add( (Room) b );
		}

		int entranceIndex = bundle.contains( ROOM_ENTRANCE ) ? bundle.getInt( ROOM_ENTRANCE ) : -1;
		int exitIndex = bundle.contains( ROOM_EXIT ) ? bundle.getInt( ROOM_EXIT ) : -1;
		roomEntrance = entranceIndex >= 0 && entranceIndex < rooms.size() ? rooms.get( entranceIndex ) : null;
		roomExit = exitIndex >= 0 && exitIndex < rooms.size() ? rooms.get( exitIndex ) : null;

		for (Room r : rooms) {
			r.onLevelLoad( this );
		}
	}
}
