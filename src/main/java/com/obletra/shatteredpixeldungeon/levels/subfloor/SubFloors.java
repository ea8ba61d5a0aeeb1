package com.obletra.shatteredpixeldungeon.levels.subfloor;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.RegularLevel;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.quest.ClockTowerLibraryMachineRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.secret.SecretRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.AtticShelfRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.LibraryRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.LibraryHallRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.LibraryRingRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.SegmentedLibraryRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StudyRoom;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Point;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Registry and placement of sub-floor branches, chosen per level and entered through a shelf cell.
 * Branch 10 is the only branch in POOL.
 */
public class SubFloors {

    /** Registered sub-floor branch pool (10 is the Attic). */
    public static final int[] POOL = { 10 };

    /**
     * A room of any of these classes, or a subclass, counts as already holding shelves, so
     * addRoomsFor adds no Attic shelf room.
     */
    private static final Class<?>[] SHELF_ROOMS = new Class<?>[]{
            LibraryRoom.class,
            LibraryHallRoom.class,
            LibraryRingRoom.class,
            SegmentedLibraryRoom.class,
            StudyRoom.class,
            ClockTowerLibraryMachineRoom.class
    };

    // ---- Registered sub-floors ---------------------------------------------------------------

    /** True if {@code branch} is a registered sub-floor branch. */
    public static boolean isSubBranch( int branch ) {
        for (int b : POOL) {
            if (b == branch) return true;
        }
        return false;
    }

    /** Adds an Attic shelf room to the room list for the Attic branch, unless a shelf room is already present. */
    public static void addRoomsFor( int branch, ArrayList<Room> rooms ) {
        if (branch != 10) return;
        for (Room room : rooms) {
            for (Class<?> shelfRoom : SHELF_ROOMS) {
                // isInstance also matches subclasses. One match anywhere in the list is enough to
                // skip the extra room.
                if (shelfRoom.isInstance(room)) return;
            }
        }
        rooms.add(new AtticShelfRoom());
    }

    /** True if a sub-floor may roll on this floor: a chapter one or main branch, depth 2 to 25, not a boss floor. */
    public static boolean eligible( int depth, int branch ) {
        // Branch 0 is allowed explicitly; any other branch must be a chapter one branch.
        if (!Dungeon.isChapterOneBranch(branch) && branch != 0) return false;
        if (depth <= 1 || depth > 25) return false;
        if (Dungeon.bossLevel(depth)) return false;
        return true;
    }

    /**
     * Roll for a sub-floor on a freshly built level.
     *
     * @return the sub-floor branch to generate, or -1 for none.
     */
    public static int rollForLevel( RegularLevel level ) {
        if (!eligible(Dungeon.depth, Dungeon.branch)) return -1;
        // Random.Float() is in [0,1), so a sub-floor rolls on about 18% of eligible levels.
        if (Random.Float() >= 0.18f) return -1;
        return POOL[Random.Int(POOL.length)];
    }

    /** Records a chosen sub-floor on the level (branch + entrance) and seeds its entrance flags. */
    public static void placeEntrance( RegularLevel level, int subBranch ) {
        if (subBranch == -1) return;
        int cell = -1;
        if (subBranch == 10) {
            cell = pickAtticShelf(level);
        }
        // add other sub-floors here

        if (cell == -1) return;
        // All fields are set before applySubEntranceFlags, which runs last so it sees the final
        // entrance state. The entrance starts hidden.
        level.subEntrance = cell;
        level.subEntranceFound = false;
        level.subBranch = subBranch;
        level.applySubEntranceFlags();
    }

    /** Bookshelf cells whose front cell is free and lies in a non-secret, non-machine room. */
    public static ArrayList<Integer> existingShelfCandidates( RegularLevel level ) {
        ArrayList<Integer> candidates = new ArrayList<>();
        int w = level.width();
        // The first and last rows are skipped, so the front cell i + w always stays inside the
        // map.
        for (int i = w; i < level.length() - w; i++) {
            if (level.map[i] != 27) continue;
            int targetCell = frontCell(level, i);
            if (!goodFrontCell(level, targetCell)) continue;
            Room targetRoom = level.room(targetCell);
            if (targetRoom != null && !(targetRoom instanceof SecretRoom)
                    && !(targetRoom instanceof ClockTowerLibraryMachineRoom)) {
                candidates.add(i);
            }
        }
        return candidates;
    }

    /** Prefers candidate shelves in front of an Attic shelf room, else any candidate; -1 if there is none. */
    private static int pickAtticShelf( RegularLevel level ) {
        ArrayList<Integer> candidates = existingShelfCandidates(level);

        ArrayList<Integer> atticShelves = new ArrayList<>();
        for (int cell : candidates) {
            // Candidates are filtered by the room of their front cell, not the room of the shelf
            // cell.
            if (level.room(frontCell(level, cell)) instanceof AtticShelfRoom) {
                atticShelves.add(cell);
            }
        }

        if (!atticShelves.isEmpty()) {
            return Random.element(atticShelves);
        } else if(!candidates.isEmpty()) {
            return Random.element(candidates);
        }
        return -1;
    }

    //places an attic entrance if there is none yet, then reveals it and its front cell
    public static int forceAttic( Level level ) {
        if (level.subEntrance == -1) {
            // no subfloor currently, attempt to place one
            if (!(level instanceof RegularLevel)) return -1;
            // No entrance is forced while already inside a sub-floor branch.
            if (isSubBranch(Dungeon.branch)) return -1;

            int cell = pickAtticShelf( (RegularLevel)level );
            if ( cell == -1 ) {
                return -1;
            }
            // Every candidate already has terrain 27, so the set only runs if the cell changed
            // after the scan.
            if (level.map[cell] != 27) {
                Level.set(cell, 27, level);
            }
            level.subEntrance   = cell;
            level.subEntranceFound = false;
            level.subBranch     = 10;
            level.applySubEntranceFlags();
        }

        int cell = level.subEntrance;

        // discover runs only for a hidden entrance. Visited and mapped are set on every call.
        if (!level.subEntranceFound) {
            level.discover(cell);
        }
        level.visited[cell] = level.mapped[cell] = true;

        int front = frontCell(level, cell);
        level.visited[front] = level.mapped[front] = true;
        return cell;
    }

    public static void onEntranceFound( Level level ) {
        // Repeat calls are no-ops, so only one SUB_ENTRANCE transition is ever added per entrance.
        if (level.subEntrance == -1 || level.subEntranceFound) return;

        level.subEntranceFound = true;
        level.applySubEntranceFlags();

        int cell = level.subEntrance;
        // The player arrives on the cell below the shelf, not on the shelf itself.
        int arrivalCell = frontCell(level, cell);

        LevelTransition transition = new LevelTransition(level, arrivalCell,
                LevelTransition.Type.SUB_ENTRANCE, Dungeon.depth, level.subBranch, LevelTransition.Type.SUB_EXIT);
        // The transition's top edge is raised to the shelf's row, so the area covers both the
        // shelf and its front cell. For example, with width 32 and shelf 100, the front cell is
        // 132 and top is row 3.
        transition.top = level.cellToPoint(cell).y;
        level.transitions.add(transition);

        // The message is logged only when the entrance is found on the level being played.
        if(level == Dungeon.level) GLog.w(Messages.get(SubFloors.class, "attic_found"));
    }

    public static LevelTransition entranceTransition(Level level) {
        for (LevelTransition lt : level.transitions) {
            if (lt.type == LevelTransition.Type.SUB_ENTRANCE) return lt;
        }

        return null;
    }

    /** The cell directly below a shelf cell. */
    public static int frontCell( Level level, int cell ) {
        // There is no bounds check here; callers either keep cell off the last row or check the
        // result.
        int targetCell = cell + level.width();
        return targetCell;
    }

    /** Whether the cell can hold the entrance transition: passable, not an excluded terrain, no trap, transition or heap. */
    private static boolean goodFrontCell( Level level, int targetCell ) {
        if (targetCell < 0 || targetCell >= level.length()) return false;
        if (!level.passable[targetCell]) return false;
        int t    = level.map[targetCell];
        // These terrain values are rejected even when the cell is passable.
        if (t == 5
                || t == 6
                || t == 7
                || t == 37
                || t == 8
                || t == 22
                || t == 24
                || t == 28
                || t == 11) return false;
        if (level.traps.get(targetCell) != null) return false;
        if (onTransition(level, targetCell)) return false;
        if (level.heaps.get(targetCell) != null) return false;
        return true;
    }

    private static boolean onTransition( Level level, int cell ) {
        Point pos = level.cellToPoint(cell);
        for (LevelTransition t : level.transitions) {
            if (t.inside(pos)) return true;
        }
        return false;
    }

    /** Moves a floor's attic entrance to another shelf candidate; returns the new cell, or -1 if it did not move. */
    public static int rerollAttic( Level level ) {
        if (!(level instanceof RegularLevel) || isSubBranch(Dungeon.branch)) return -1;
        int oldCell = level.subEntrance;
        if (oldCell == -1) return -1;
        RegularLevel reg = (RegularLevel) level;

        LevelTransition t = level.getTransition(frontCell(level, oldCell));
        // Only a SUB_ENTRANCE transition at the old front cell is removed, so other transitions
        // there stay.
        if (t != null && t.type == LevelTransition.Type.SUB_ENTRANCE) level.transitions.remove(t);

        level.subEntrance = -1;
        level.subEntranceFound = false;

        // The old cell is written back with its own terrain after subEntrance is cleared, so it
        // passes through Level.set without the entrance.
        Level.set(oldCell, level.map[oldCell], level);

        ArrayList<Integer> cands = existingShelfCandidates(reg);
        // The cast selects remove(Object) instead of remove(int index).
        cands.remove((Integer) oldCell);
        // With no other candidate the entrance stays at oldCell but is hidden again, and the
        // method returns -1.
        int newCell = cands.isEmpty() ? oldCell : Random.element(cands);
        if (level.map[newCell] != 27) {
            Level.set(newCell, 27, level);
        }
        level.subEntrance = newCell;
        level.subEntranceFound = false;
        level.subBranch = 10;
        level.applySubEntranceFlags();
        return newCell == oldCell ? -1 : newCell;
    }
}
