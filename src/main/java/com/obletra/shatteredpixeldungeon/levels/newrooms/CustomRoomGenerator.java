/*
 * Keeps the run's queue of custom special-room classes as static state shared by all callers.
 * initForRun copies the default list and shuffles it. storeRoomsInBundle and
 * restoreRoomsFromBundle carry the queue through a Bundle under one key. Restoring falls back to a
 * fresh shuffle when nothing usable was saved.
 */
package com.obletra.shatteredpixeldungeon.levels.newrooms;

import com.obletra.shatteredpixeldungeon.levels.rooms.special.OrchardRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Arrays;

public class CustomRoomGenerator {
    public static final ArrayList<Class<? extends SpecialRoom>> DEFAULT_CUSTOM_ROOMS = new ArrayList<>(Arrays.asList(
            OrchardRoom.class,
            BunkerRoom.class,
            StatueTrinketRoom.class,
            ShelfLineRoom.class
    ));

    public static ArrayList<Class<? extends SpecialRoom>> runRooms = new ArrayList<>();
    public static ArrayList<Class<? extends SpecialRoom>> floorRooms = new ArrayList<>();

    public static float spawnChance = 0.5f;

    public static void initForRun() {
        runRooms = new ArrayList<>(DEFAULT_CUSTOM_ROOMS);
        Random.shuffle(runRooms);
    }

    /**
     * Saved classes keep their saved order, with nulls, classes outside the defaults and repeats
     * dropped. storeRoomsInBundle writes nothing for an empty queue, so restoring that save also
     * ends in initForRun.
     */
    public static void restoreRoomsFromBundle(Bundle bundle) {
        runRooms.clear();

        if (bundle.contains("custom_special_rooms_queue")) {
            for (Class<?> clazz : bundle.getClassArray("custom_special_rooms_queue")) {
                if (clazz != null
                        && SpecialRoom.class.isAssignableFrom(clazz)
                        && DEFAULT_CUSTOM_ROOMS.contains(clazz)
                        && !runRooms.contains(clazz)) {
                    runRooms.add((Class<? extends SpecialRoom>) clazz);
                }
            }
        }

        if (runRooms.isEmpty()) {
            initForRun();
        }
    }

    public static void storeRoomsInBundle(Bundle bundle) {
        if (runRooms != null && !runRooms.isEmpty()) {
            bundle.put("custom_special_rooms_queue", runRooms.toArray(new Class[0]));
        }
    }
}
