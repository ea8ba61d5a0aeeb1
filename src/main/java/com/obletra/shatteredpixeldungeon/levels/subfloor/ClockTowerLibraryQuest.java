/*
 * Runs a sliding-block puzzle on a 5-by-6 grid whose pieces carry door openings per cell, all held
 * in static state shared by every caller. initWithSeed lays the pieces out solved, then scrambles
 * them with legal one-cell slides from a seeded generator (or a fixed fallback walk) until the
 * path from the bottom-middle entrance to the top-middle exit is broken and the two rune pieces
 * are split. It then saves that start layout and the reversed walk. slide and undoLastSlide change
 * the board and bump a revision counter, and reachability queries rebuild an openings grid and
 * flood-fill it. spawn adds the machine room on a qualifying depth, and the bundle methods save
 * and restore the board.
 */
package com.obletra.shatteredpixeldungeon.levels.subfloor;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.quest.ClockTowerLibraryMachineRoom;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * All members are static, so one board exists per process; most public methods are synchronized on
 * the class and call ensureInitialized before reading or moving pieces.
 */
public final class ClockTowerLibraryQuest {

    /**
     * Columns run 0..4 and rows 0..5; the flood fill hard-codes column 2 as the middle, with the
     * entrance at (2, 5) and the exit at (2, 0).
     */
    private static final int GRID_W = 5;
    private static final int GRID_H = 6;

    // Opening bits of a single grid cell.
    private static final int OPENING_N = 1;
    /**
     * A cell value ORs these bits: 15 opens all four sides, 0 is a solid cell, and 13 (1+4+8)
     * opens north, south and west.
     */
    private static final int OPENING_E = 2;
    private static final int OPENING_S = 4;
    private static final int OPENING_W = 8;

    // Solved layout, one {col, row} per piece type in declaration order.
    private static final int[][] SOLVED_COORDS = new int[][]{
            new int[]{0, 0},
            new int[]{1, 0},
            new int[]{2, 0},
            new int[]{4, 0},
            new int[]{0, 1},
            new int[]{1, 1},
            new int[]{4, 1},
            new int[]{3, 2},
            new int[]{0, 3},
            new int[]{2, 3},
            new int[]{3, 3},
            new int[]{0, 4},
            new int[]{2, 4},
            new int[]{4, 4},
            new int[]{0, 5},
            new int[]{1, 5},
            new int[]{2, 5}
    };

    // Fixed reverse walk used when the seeded shuffle leaves the exit reachable or the rune chamber merged.
    private static final int[][] FALLBACK_REVERSE_STEPS = new int[][]{
            new int[]{PieceType.DEN_ROOM.ordinal(), 1, 0},
            new int[]{PieceType.RUNE_RIGHT.ordinal(), 1, 0},
            new int[]{PieceType.ENTRY_FOYER.ordinal(), 1, 0},
            new int[]{PieceType.POTION_PANTRY.ordinal(), 1, 0},
            new int[]{PieceType.BOOK_WALL_A.ordinal(), 1, 0},
            new int[]{PieceType.ITEM_CLOISTER.ordinal(), 1, 0},
            new int[]{PieceType.BARRACKS_2X1.ordinal(), 1, 0},
            new int[]{PieceType.ELITE_SANCTUM.ordinal(), 0, 1},
            new int[]{PieceType.GALLERY_1X2.ordinal(), 0, 1},
            new int[]{PieceType.RUNE_LEFT.ordinal(), 0, 1},
    };

    /**
     * Ordered north, east, south, west with row numbers growing downward; the shuffle enumerates
     * options in this order, so the order is part of what a given seed produces.
     */
    private static final Direction[] CARDINALS = new Direction[]{
            new Direction(0, -1),
            new Direction(1, 0),
            new Direction(0, 1),
            new Direction(-1, 0)
    };

    /**
     * questDepth stays -1 until spawn places the room, then remembers that depth so revisiting it
     * adds the room again.
     */
    private static boolean spawned = false;
    private static int questDepth = -1;

    private static boolean initialized = false;
    /**
     * Incremented on every board change so observers can spot a change by comparing against the
     * last value they saw.
     */
    private static int revision = 0;
    private static int moveCount = 0;
    /**
     * Latches once set; slide sets it on reaching the exit within par, and only initWithSeed,
     * reset or a restore clears it, not undo or resetBoardToInitial.
     */
    private static boolean parBonusClaimed = false;

    /**
     * Live board; after initWithSeed the index of each piece equals its type's ordinal, which the
     * shuffle and fallback walk rely on through pieces.get.
     */
    private static final ArrayList<PieceState> pieces = new ArrayList<>();
    /**
     * Copies of the scrambled starting layout, used by resetBoardToInitial and saved alongside the
     * live board.
     */
    private static final ArrayList<PieceState> initialSnapshot = new ArrayList<>();
    /**
     * Each entry is {ordinal, col, row} holding a piece's position before one slide.
     */
    private static final ArrayList<int[]> undoStack = new ArrayList<>();
    /**
     * Entries are {ordinal, dc, dr}; replayed in order from the start layout, they slide the board
     * back to SOLVED_COORDS.
     */
    private static final ArrayList<int[]> initialWitnessMoves = new ArrayList<>();

    /**
     * Declaration order matters: initWithSeed pairs each constant with the SOLVED_COORDS row at
     * its ordinal, and undo entries and fallback steps identify pieces by ordinal.
     */
    public enum PieceType {
        RUNE_LEFT("rune_left", RoomCategory.STUDY, 1, 1, new int[]{2}),
        RUNE_RIGHT("rune_right", RoomCategory.STUDY, 1, 1, new int[]{14}),
        DEN_ROOM("den_room", RoomCategory.MONSTER, 1, 1, new int[]{13}),
        SCROLL_SCRIPTORIUM("scroll_scriptorium", RoomCategory.STUDY, 1, 1, new int[]{4}),
        GALLERY_1X2("gallery_1x2", RoomCategory.HALL, 1, 2, new int[]{6, 5}),
        GRAND_READING_HALL("grand_reading_hall", RoomCategory.HALL, 2, 2, new int[]{15, 13, 3, 15}),
        TRAP_SHORTCUT("trap_shortcut", RoomCategory.TRAP, 1, 2, new int[]{5, 13}),
        HAZARD_CROSSING("hazard_crossing", RoomCategory.TRAP, 1, 1, new int[]{15}),
        ELITE_SANCTUM("elite_sanctum", RoomCategory.ELITE, 1, 1, new int[]{3}),
        PATROL_ROOM("patrol_room", RoomCategory.MONSTER, 1, 1, new int[]{7}),
        SUPPLY_VAULT_2X1("supply_vault_2x1", RoomCategory.ITEM, 2, 1, new int[]{11, 13}),
        BARRACKS_2X1("barracks_2x1", RoomCategory.MONSTER, 2, 1, new int[]{2, 14}),
        ITEM_CLOISTER("item_cloister", RoomCategory.ITEM, 1, 1, new int[]{13}),
        TREASURE_CHEST_ROOM("treasure_chest_room", RoomCategory.ITEM, 1, 1, new int[]{1}),
        BOOK_WALL_A("book_wall_a", RoomCategory.BLOCKER, 1, 1, new int[]{0}),
        POTION_PANTRY("potion_pantry", RoomCategory.ITEM, 1, 1, new int[]{3}),
        ENTRY_FOYER("entry_foyer", RoomCategory.HALL, 1, 1, new int[]{15});

        public final String id;
        public final RoomCategory category;
        public final int w;
        public final int h;
        /**
         * One opening mask per covered cell, row-major, so its length must equal w * h.
         */
        private final int[] subOpenings;

        PieceType(String id, RoomCategory category, int w, int h, int[] subOpenings) {
            this.id = id;
            this.category = category;
            this.w = w;
            this.h = h;
            this.subOpenings = subOpenings;
        }

        /**
         * Row-major lookup from the piece's top-left cell: for the 2x2 GRAND_READING_HALL, cell
         * (1, 0) reads index 0 * 2 + 1, giving 13.
         */
        public int openingsAt(int cellC, int cellR) {
            return subOpenings[cellR * w + cellC];
        }

        /**
         * Linear scan over the constants; returns null for an unknown id, which restoreFromBundle
         * treats as a piece to skip.
         */
        public static PieceType byId(String id) {
            for (PieceType type : values()) {
                if (type.id.equals(id)) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum RoomCategory {
        HALL("hall"),
        MONSTER("monster"),
        ELITE("elite"),
        ITEM("item"),
        TRAP("trap"),
        STUDY("study"),
        BLOCKER("blocker");

        public final String id;

        RoomCategory(String id) {
            this.id = id;
        }
    }

    /**
     * dc is the column offset and dr the row offset, so north is (0, -1).
     */
    public static final class Direction {
        public final int dc;
        public final int dr;

        public Direction(int dc, int dr) {
            this.dc = dc;
            this.dr = dr;
        }
    }

    /**
     * col and row give the top-left cell of the piece's w-by-h footprint. Public queries hand out
     * copies, so only this class moves live pieces.
     */
    public static final class PieceState {
        public final PieceType type;
        public int col;
        public int row;

        public PieceState(PieceType type, int col, int row) {
            this.type = type;
            this.col = col;
            this.row = row;
        }

        public PieceState copy() {
            return new PieceState(type, col, row);
        }
    }

    /**
     * Also regenerates when the board is incomplete, as after a restore that cleared it. A nonzero
     * dungeon seed is mixed with a constant, so a run always gets the same scramble; a zero seed
     * falls back to one fixed value.
     */
    public static synchronized void ensureInitialized() {
        if (initialized && pieces.size() == PieceType.values().length) {
            return;
        }
        long seed = Dungeon.seed;
        initWithSeed(seed != 0L ? seed ^ 0x5f3759dfL : 539365893L);
    }

    /**
     * Rebuilds the puzzle from scratch: the solved layout, a scramble, the witness moves and the
     * start snapshot, with counters cleared.
     */
    public static synchronized void initWithSeed(long seed) {
        pieces.clear();
        initialSnapshot.clear();

        PieceType[] types = PieceType.values();
        for (int i = 0; i < types.length; i++) {
            int[] coord = SOLVED_COORDS[i];
            pieces.add(new PieceState(types[i], coord[0], coord[1]));
        }

        ArrayList<int[]> reverseSteps = new ArrayList<>();

        // A pushed generator gives the shuffle its own stream, so one seed always yields one
        // board; the finally block pops it even if the shuffle throws.
        Random.pushGenerator(seed);
        try {
            PieceType lastType = null;
            int lastDc = 0;
            int lastDr = 0;

            // Shuffle from the solved layout; past 24 steps, keep going only while the layout is still solved-looking.
            for (int step = 0; step < 40
                    && (step < 24 || isExitReachableInternal() || isRuneChamberMergedInternal()); step++) {
                // The loop takes at least 24 steps unless no slide is possible, and at most 40;
                // past step 24 it continues only while the exit is reachable or the runes touch.
                // Options are rebuilt from the current board each step.
                ArrayList<int[]> options = new ArrayList<>();
                for (int i = 0; i < pieces.size(); i++) {
                    PieceState state = pieces.get(i);
                    for (Direction dir : CARDINALS) {
                        // Forbids the same piece sliding straight back along its last move, which
                        // would undo that step.
                        if (state.type == lastType && dir.dc == -lastDc && dir.dr == -lastDr) {
                            continue;
                        }
                        if (!canSlideInternal(state, dir.dc, dir.dr)) {
                            continue;
                        }
                        // Weights by area: a 2x2 piece lists each legal direction 4 times, a 1x2
                        // piece twice, a 1x1 piece once.
                        int weight = state.type.w * state.type.h;
                        for (int i2 = 0; i2 < weight; i2++) {
                            options.add(new int[]{i, dir.dc, dir.dr});
                        }
                    }
                }

                // Stops early when every piece is boxed in.
                if (options.isEmpty()) {
                    break;
                }

                int[] pick = options.get(Random.Int(options.size()));
                PieceState mover = pieces.get(pick[0]);
                mover.col += pick[1];
                mover.row += pick[2];
                // Records the forward step; its negation later becomes a witness move.
                reverseSteps.add(new int[]{mover.type.ordinal(), pick[1], pick[2]});

                lastType = mover.type;
                lastDc = pick[1];
                lastDr = pick[2];
            }
        } finally {
            Random.popGenerator();
        }

        // The seeded walk can still end with the exit open or the runes joined; then it is
        // discarded for the fixed walk.
        boolean badShuffle = isExitReachableInternal() || isRuneChamberMergedInternal();
        if (badShuffle) {
            pieces.clear();
            reverseSteps.clear();
            for (int i = 0; i < types.length; i++) {
                int[] coord = SOLVED_COORDS[i];
                pieces.add(new PieceState(types[i], coord[0], coord[1]));
            }
            for (int[] step : FALLBACK_REVERSE_STEPS) {
                PieceState mover = pieces.get(step[0]);
                // Each fallback step runs only if legal at that moment; skipped steps are not
                // recorded, so the witness list holds only moves actually made.
                if (canSlideInternal(mover, step[1], step[2])) {
                    mover.col += step[1];
                    mover.row += step[2];
                    reverseSteps.add(new int[]{step[0], step[1], step[2]});
                }
            }
        }

        initialWitnessMoves.clear();
        // Walking the recorded steps backwards with negated directions undoes each one in turn.
        // Every reversal is legal, because the cell the piece left has stayed free since.
        for (int i = reverseSteps.size() - 1; i >= 0; i--) {
            int[] step = reverseSteps.get(i);
            initialWitnessMoves.add(new int[]{step[0], -step[1], -step[2]});
        }

        // Copies, so later slides on the live pieces leave the start layout unchanged.
        for (PieceState state : pieces) {
            initialSnapshot.add(state.copy());
        }

        // revision is incremented rather than zeroed so anyone holding an old value sees the
        // change.
        undoStack.clear();
        moveCount = 0;
        parBonusClaimed = false;
        initialized = true;
        revision++;
    }

    /**
     * Returns the board to the scrambled start and clears undo history and the move count, but
     * keeps the par flag. Does nothing if the snapshot is incomplete.
     */
    public static synchronized void resetBoardToInitial() {
        ensureInitialized();
        if (initialSnapshot.size() != PieceType.values().length) {
            return;
        }
        pieces.clear();
        for (PieceState state : initialSnapshot) {
            pieces.add(state.copy());
        }
        undoStack.clear();
        moveCount = 0;
        revision++;
    }

    public static int revision() {
        ensureInitialized();
        return revision;
    }

    public static synchronized int moveCount() {
        ensureInitialized();
        return moveCount;
    }

    public static synchronized boolean slide(PieceType type, int dc, int dr) {
        ensureInitialized();
        // Accepts only single-cell orthogonal steps: (1, 1) sums to 2 and (0, 0) to 0, so both
        // fail.
        if (Math.abs(dc) + Math.abs(dr) != 1) {
            return false;
        }
        PieceState piece = findInternal(type);
        // An absent piece or a blocked or off-grid destination fails without changing any state.
        if (piece == null || !canSlideInternal(piece, dc, dr)) {
            return false;
        }

        undoStack.add(new int[]{type.ordinal(), piece.col, piece.row});
        // Keeps at most 96 entries by dropping the oldest, so moves before the last 96 cannot be
        // undone.
        if (undoStack.size() > 96) {
            undoStack.remove(0);
        }

        piece.col += dc;
        piece.row += dr;
        moveCount++;
        // Judged right after the move: opening the exit on move 45 qualifies, on move 46 it does
        // not, and the flag then stays set.
        if (!parBonusClaimed && moveCount <= 45 && isExitReachableInternal()) {
            parBonusClaimed = true;
        }
        revision++;
        return true;
    }

    /**
     * Returns a copy of the piece moved back, or null if nothing was undone. The entry is popped
     * even when the undo then fails.
     */
    public static synchronized PieceState undoLastSlide() {
        ensureInitialized();
        if (undoStack.isEmpty()) {
            return null;
        }

        int[] undo = undoStack.remove(undoStack.size() - 1);
        PieceType[] types = PieceType.values();
        if (undo[0] < 0 || undo[0] >= types.length) {
            return null;
        }
        PieceState piece = findInternal(types[undo[0]]);
        if (piece == null) {
            return null;
        }

        // The offset from the current cell back to the recorded one is the reverse of the recorded
        // slide, and the back-move happens only if that cell is still free.
        int dc = undo[1] - piece.col;
        int dr = undo[2] - piece.row;
        if (!canSlideInternal(piece, dc, dr)) {
            return null;
        }

        piece.col = undo[1];
        piece.row = undo[2];
        // Clamped at 0 so the count cannot go negative.
        moveCount = Math.max(0, moveCount - 1);
        revision++;
        return piece.copy();
    }

    public static synchronized boolean canUndo() {
        ensureInitialized();
        return !undoStack.isEmpty();
    }

    public static synchronized boolean isExitReachable() {
        ensureInitialized();
        return isExitReachableInternal();
    }

    public static synchronized boolean[][] computeReachableCells() {
        ensureInitialized();
        return computeReachableInternal();
    }

    public static synchronized boolean isRuneChamberMerged() {
        ensureInitialized();
        return isRuneChamberMergedInternal();
    }

    /**
     * True if the flag is latched, or if the exit is open now with at most 45 moves made.
     */
    public static synchronized boolean isParBonusQualified() {
        ensureInitialized();
        return parBonusClaimed || (moveCount <= 45 && isExitReachableInternal());
    }

    public static synchronized void markParBonusClaimed() {
        ensureInitialized();
        parBonusClaimed = true;
    }

    /**
     * Returns copies in board order, so callers can inspect the layout without moving pieces.
     */
    public static synchronized List<PieceState> snapshotPieces() {
        ensureInitialized();
        ArrayList<PieceState> snapshot = new ArrayList<>(pieces.size());
        for (PieceState state : pieces) {
            snapshot.add(state.copy());
        }
        return snapshot;
    }

    public static synchronized PieceState piece(PieceType type) {
        ensureInitialized();
        for (PieceState state : pieces) {
            if (state.type == type) {
                return state.copy();
            }
        }
        return null;
    }

    /**
     * Returns a copy of the piece covering the cell, or null for an empty or off-grid cell.
     */
    public static synchronized PieceState pieceAtCell(int col, int row) {
        ensureInitialized();
        if (col < 0 || row < 0 || col >= GRID_W || row >= GRID_H) {
            return null;
        }
        for (PieceState state : pieces) {
            if (col < state.col || col >= state.col + state.type.w) {
                continue;
            }
            if (row < state.row || row >= state.row + state.type.h) {
                continue;
            }
            return state.copy();
        }
        return null;
    }

    /**
     * Directions come back in north, east, south, west order; an absent piece gives an empty list.
     */
    public static synchronized List<Direction> validMoves(PieceType type) {
        ensureInitialized();
        ArrayList<Direction> moves = new ArrayList<>(4);
        PieceState piece = findInternal(type);
        if (piece == null) {
            return moves;
        }
        for (Direction dir : CARDINALS) {
            if (canSlideInternal(piece, dir.dc, dir.dr)) {
                moves.add(dir);
            }
        }
        return moves;
    }

    /**
     * Only branch 2, depths 12 to 14, with odds 1 in (15 - depth): 1 in 3 at depth 12, 1 in 2 at
     * depth 13, certain at 14 since Random.Int(1) is always 0. After one placement, other depths
     * add nothing, and the quest depth re-adds the room without a roll.
     */
    public static ArrayList<Room> spawn(ArrayList<Room> rooms) {
        if (!spawned || questDepth == Dungeon.depth) {
            if (Dungeon.branch == 2
                    && Dungeon.depth > 11
                    && Dungeon.depth <= 14
                    && (questDepth == Dungeon.depth || Random.Int(15 - Dungeon.depth) == 0)) {
                rooms.add(new ClockTowerLibraryMachineRoom());
                spawned = true;
                questDepth = Dungeon.depth;
                // Builds the board as soon as the room exists, so its seeded layout is ready
                // before any query.
                ensureInitialized();
            }
        }
        return rooms;
    }

    /**
     * Writes everything under one nested key. The undo stack and witness moves are not stored, so
     * after a restore there is nothing to undo.
     */
    public static synchronized void storeInBundle(Bundle bundle) {
        Bundle questBundle = new Bundle();
        questBundle.put("spawned", spawned);
        questBundle.put("quest_depth", questDepth);
        questBundle.put("initialized", initialized);
        questBundle.put("revision", revision);
        questBundle.put("move_count", moveCount);
        questBundle.put("par_bonus_claimed", parBonusClaimed);
        // Piece arrays are parallel and indexed together: id, column and row of each piece in
        // board order.
        if (initialized && !pieces.isEmpty()) {
            String[] pieceIds = new String[pieces.size()];
            int[] cols = new int[pieces.size()];
            int[] rows = new int[pieces.size()];
            for (int i = 0; i < pieces.size(); i++) {
                PieceState state = pieces.get(i);
                pieceIds[i] = state.type.id;
                cols[i] = state.col;
                rows[i] = state.row;
            }
            questBundle.put("piece_ids", pieceIds);
            questBundle.put("piece_cols", cols);
            questBundle.put("piece_rows", rows);
            if (initialSnapshot.size() == pieces.size()) {
                int[] initCols = new int[initialSnapshot.size()];
                int[] initRows = new int[initialSnapshot.size()];
                for (int i = 0; i < initialSnapshot.size(); i++) {
                    initCols[i] = initialSnapshot.get(i).col;
                    initRows[i] = initialSnapshot.get(i).row;
                }
                questBundle.put("init_cols", initCols);
                questBundle.put("init_rows", initRows);
            }
        }
        bundle.put("clocktower_library_quest", questBundle);
    }

    /**
     * Calls reset first, so a bundle without the key leaves a clean, unspawned state.
     */
    public static synchronized void restoreFromBundle(Bundle bundle) {
        reset();
        if (bundle == null || !bundle.contains("clocktower_library_quest")) {
            return;
        }

        Bundle questBundle = bundle.getBundle("clocktower_library_quest");
        spawned = questBundle.getBoolean("spawned");
        // Older saves without these keys fall back to no depth and zero moves.
        questDepth = questBundle.contains("quest_depth") ? questBundle.getInt("quest_depth") : -1;
        initialized = questBundle.getBoolean("initialized");
        revision = questBundle.getInt("revision");
        moveCount = questBundle.contains("move_count") ? questBundle.getInt("move_count") : 0;
        parBonusClaimed = questBundle.getBoolean("par_bonus_claimed");

        if (!initialized || !questBundle.contains("piece_ids")) {
            return;
        }

        String[] pieceIds = questBundle.getStringArray("piece_ids");
        int[] cols = questBundle.getIntArray("piece_cols");
        int[] rows = questBundle.getIntArray("piece_rows");
        // Without stored start positions, the current positions stand in for the start layout.
        int[] initCols = questBundle.contains("init_cols") ? questBundle.getIntArray("init_cols") : cols;
        int[] initRows = questBundle.contains("init_rows") ? questBundle.getIntArray("init_rows") : rows;
        if (pieceIds != null && cols != null && rows != null
                && pieceIds.length == cols.length && pieceIds.length == rows.length) {
            for (int i = 0; i < pieceIds.length; i++) {
                // Unknown ids are skipped, which makes the count check below fail.
                PieceType type = PieceType.byId(pieceIds[i]);
                if (type == null) {
                    continue;
                }
                pieces.add(new PieceState(type, cols[i], rows[i]));
                int initCol = initCols != null && i < initCols.length ? initCols[i] : cols[i];
                int initRow = initRows != null && i < initRows.length ? initRows[i] : rows[i];
                initialSnapshot.add(new PieceState(type, initCol, initRow));
            }
        }
        // An incomplete board is dropped and marked uninitialized, so the next ensureInitialized
        // scrambles a fresh board from the seed, which also zeroes moves and the par flag.
        if (pieces.size() != PieceType.values().length) {
            initialized = false;
            pieces.clear();
            initialSnapshot.clear();
        }
    }

    /**
     * Clears spawn state as well as the board, unlike resetBoardToInitial.
     */
    public static void reset() {
        spawned = false;
        questDepth = -1;
        initialized = false;
        revision = 0;
        moveCount = 0;
        parBonusClaimed = false;
        pieces.clear();
        initialSnapshot.clear();
        undoStack.clear();
        initialWitnessMoves.clear();
    }

    /**
     * Returns the live object, not a copy, so callers inside this class can move it in place.
     */
    private static PieceState findInternal(PieceType type) {
        for (PieceState piece : pieces) {
            if (piece.type == type) {
                return piece;
            }
        }
        return null;
    }

    private static boolean canSlideInternal(PieceState piece, int dc, int dr) {
        return canSlideInList(pieces, piece, dc, dr);
    }

    /**
     * Tests only the destination footprint, not a path; that is enough because callers move a
     * piece by one cell.
     */
    private static boolean canSlideInList(List<PieceState> list, PieceState mover, int dc, int dr) {
        int destCol = mover.col + dc;
        int destRow = mover.row + dr;
        // Keeps the whole footprint on the grid: a 2x1 piece at column 3 moving east needs columns
        // 4 and 5, and 4 + 2 > 5 rejects it.
        if (destCol < 0 || destRow < 0
                || destCol + mover.type.w > GRID_W
                || destRow + mover.type.h > GRID_H) {
            return false;
        }

        for (PieceState other : list) {
            if (other == mover) {
                continue;
            }
            // Rectangles overlap only when their column ranges and row ranges both intersect,
            // which rules out sharing any cell.
            boolean overlapX = destCol < other.col + other.type.w && destCol + mover.type.w > other.col;
            boolean overlapY = destRow < other.row + other.type.h && destRow + mover.type.h > other.row;
            if (overlapX && overlapY) {
                return false;
            }
        }
        return true;
    }

    /**
     * Merged means the left rune sits immediately west of the right one on the same row, as in the
     * solved layout at (0, 0) and (1, 0).
     */
    private static boolean isRuneChamberMergedInternal() {
        PieceState left = findInternal(PieceType.RUNE_LEFT);
        PieceState right = findInternal(PieceType.RUNE_RIGHT);
        return left != null
                && right != null
                && left.row == right.row
                && left.col + 1 == right.col;
    }

    /**
     * Works on any layout; cells with no piece stay 0 and so block the fill, and if pieces
     * overlap, the later one in the list wins.
     */
    public static int[][] buildOpeningsGrid(List<PieceState> layout) {
        int[][] openings = new int[GRID_H][GRID_W];
        for (PieceState piece : layout) {
            for (int pr = 0; pr < piece.type.h; pr++) {
                for (int pc = 0; pc < piece.type.w; pc++) {
                    int row = piece.row + pr;
                    int col = piece.col + pc;
                    if (row < 0 || row >= GRID_H || col < 0 || col >= GRID_W) {
                        continue;
                    }
                    openings[row][col] = piece.type.openingsAt(pc, pr);
                }
            }
        }
        return openings;
    }

    private static boolean isExitReachableForLayout(List<PieceState> layout) {
        int[][] openings = buildOpeningsGrid(layout);
        boolean[][] visited = computeReachableForGrid(openings);
        // Reaching the top-middle cell is not enough; that cell must also open to the north.
        return visited[0][2] && (openings[0][2] & OPENING_N) != 0;
    }

    private static boolean[][] computeReachableInternal() {
        return computeReachableForGrid(buildOpeningsGrid(pieces));
    }

    // Flood fill from the entrance at the bottom middle cell through matching openings.
    private static boolean[][] computeReachableForGrid(int[][] openings) {
        boolean[][] visited = new boolean[GRID_H][GRID_W];
        if ((openings[GRID_H - 1][2] & OPENING_S) == 0) {
            return visited;
        }

        ArrayDeque<int[]> frontier = new ArrayDeque<>();
        visited[GRID_H - 1][2] = true;
        frontier.add(new int[]{2, GRID_H - 1});

        // Each row is {dc, dr, bit this cell needs, bit the neighbour needs}: moving north needs
        // this cell's N and the neighbour's S.
        int[][] dirs = {
                new int[]{0, -1, OPENING_N, OPENING_S},
                new int[]{1, 0, OPENING_E, OPENING_W},
                new int[]{0, 1, OPENING_S, OPENING_N},
                new int[]{-1, 0, OPENING_W, OPENING_E}
        };

        while (!frontier.isEmpty()) {
            int[] cell = frontier.poll();
            int col = cell[0];
            int row = cell[1];
            int mine = openings[row][col];
            for (int[] dir : dirs) {
                if ((mine & dir[2]) == 0) {
                    continue;
                }
                int nc = col + dir[0];
                int nr = row + dir[1];
                if (nc < 0 || nr < 0 || nc >= GRID_W || nr >= GRID_H || visited[nr][nc]) {
                    continue;
                }
                // A one-sided opening does not connect; both cells must open toward each other.
                if ((openings[nr][nc] & dir[3]) == 0) {
                    continue;
                }
                visited[nr][nc] = true;
                frontier.add(new int[]{nc, nr});
            }
        }
        return visited;
    }

    private static boolean isExitReachableInternal() {
        return isExitReachableForLayout(pieces);
    }
}
