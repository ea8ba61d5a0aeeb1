package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine;

import java.util.ArrayList;

/**
 * Preview trace recorder: trajectory segments between cells plus marks
 * (hits, wall impacts, bounces, hooks).
 */
public class DanmakuPreviewTrace {
    /**
     * Immutable once built; a trace only ever appends segments.
     */
    public static class Seg {
        /** Start cell. */
        public final int from;
        /** End cell. */
        public final int to;
        /** Travel distance already covered when this segment starts. */
        public final int startDist;
        /** Total travel range of the projectile. */
        public final int maxRange;
        /** Color hint for the segment. */
        public final int color;

        public Seg(int from, int to, int startDist, int maxRange, int color) {
            this.from = from; this.to = to;
            this.startDist = startDist; this.maxRange = maxRange; this.color = color;
        }
    }

    public static class Mark {
        /** 0=hook, 1=hit, 2=wall, 3=bounce. */
        public final int kind; public final int cell; public final int other;
        public Mark(int kind, int cell, int other) { this.kind = kind; this.cell = cell; this.other = other; }
    }
    public final ArrayList<Seg> segs = new ArrayList<>();
    public final ArrayList<Mark> marks = new ArrayList<>();
    /**
     * Only segments are checked, so a trace holding just marks still counts as empty.
     */
    public boolean isEmpty() { return segs.isEmpty(); }

    /** Append a trajectory segment. Skips zero-length segments (start cell == end cell). */
    public void segment(int from, int to, int startDist, int maxRange, int color) {
        // Dropping zero-length segments means a projectile that never left its cell leaves the
        // trace empty.
        if (from == to) return;
        segs.add(new Seg(from, to, startDist, maxRange, color));
    }

    /**
     * Hits and hooks have no direction, so -1 fills the other slot.
     */
    public void hit(int cell)  { add(1, cell, -1); }
    public void wall(int direction, int cell) { add(2, cell, direction); }
    public void bounce(int direction, int cell) { add(3, cell, direction); }
    public void hook(int cell) { add(0, cell, -1); }

    // Adds a mark unless one of the same kind already exists on that cell
    private void add(int kind, int cell, int other) {
        // Linear scan over all marks. A later mark of the same kind on the same cell is dropped,
        // even if its direction differs. Different kinds on one cell are all kept.
        for (Mark m : marks) if (m.kind == kind && m.cell == cell) return;
        marks.add(new Mark(kind, cell, other));
    }
}
