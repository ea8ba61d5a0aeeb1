/*
 * Grid rules for a creature whose body is an array of cell indices (y*w+x), with index 0 treated
 * as the head, plus small formulas for its status effects, damage, scales and flooding. The class
 * holds no state of its own; callers pass level size and a CellTest for passability, and a few
 * methods write into arrays they are given. Movement planners (coil, knock, slither, roll) share
 * one pattern: build a trial copy of the body, re-chain segments with followCell or followFrom
 * toward their old cells, reject it unless connected, and keep the lowest-displacement result.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import java.util.Arrays;

public final class AnacondaRules {

    /**
     * Caller-supplied predicate on a cell index, so these rules can ask about passability without
     * knowing the level.
     */
    public interface CellTest {
        boolean ok( int cell );
    }

    /**
     * Neighbour offsets in row-major order: top row left to right, then middle, then bottom;
     * followCell and rollFollow scan in this order, so ties go to the earliest cell in it.
     */
    private static final int[] DX = { -1, 0, 1, -1, 1, -1, 0, 1 };
    private static final int[] DY = { -1, -1, -1, 0, 0, 1, 1, 1 };
    /**
     * Directions clockwise from north with y growing downward: 0 N, 1 NE, 2 E, 3 SE, 4 S, 5 SW, 6
     * W, 7 NW; adding 2 turns 90° clockwise and (d+7)%8 turns 45° counter-clockwise.
     */
    public static final int[] CW_X  = {  0,  1, 1, 1, 0, -1, -1, -1 };
    public static final int[] CW_Y  = { -1, -1, 0, 1, 1,  1,  0, -1 };

    /**
     * Reduces the offset to its signs before matching, so (3,1) gives 3 (SE) just like (1,1); only
     * (0,0) returns -1.
     */
    public static int dirIndex( int dx, int dy ) {
        int sx = Integer.signum(dx), sy = Integer.signum(dy);
        for( int i = 0; i < 8; i++ )
            if( CW_X[i] == sx && CW_Y[i] == sy ) return i;
        return -1;
    }

    /**
     * Half of gorged plus one, capped at 9, with negative input treated as 0: gorged 5 gives 3,
     * gorged 20 gives 11, capped to 9.
     */
    public static int bulgeIndex( int gorged ) {
        int half = Math.max( 0, gorged ) / 2;
        return Math.min( 9, half + 1 );
    }

    private static final float PARA_DURATION  = 10f;
    private static final float VERTIGO_DUR    = 10f;
    private static final float FROST_DURATION = 10f;

    public enum BellyGas { TOXIC, PARALYTIC, CONFUSION, CORROSIVE, FIRE, FROST, STENCH, OTHER }

    public enum BellyEffect { POISON, PARALYSIS, VERTIGO, CORROSION, BURNING, FROST, NONE }

    /**
     * PARALYTIC and STENCH share paralysis and differ only in bellyDuration; OTHER yields NONE.
     */
    public static BellyEffect bellyEffect( BellyGas gas ) {
        switch( gas ) {
            case TOXIC: return BellyEffect.POISON;
            case PARALYTIC:
            case STENCH: return BellyEffect.PARALYSIS;
            case CONFUSION: return BellyEffect.VERTIGO;
            case CORROSIVE: return BellyEffect.CORROSION;
            case FIRE: return BellyEffect.BURNING;
            case FROST: return BellyEffect.FROST;
            default: return BellyEffect.NONE;
        }
    }

    /**
     * TOXIC divides phasePreHP by 80 with integer division, then clamps to 3..12 (400 gives 5, 100
     * gives 1, raised to 3); CORROSIVE divides by 100 and clamps to 3..10; gases without a case
     * get 0.
     */
    public static float bellyDuration( BellyGas gas, int phasePreHP ) {
        switch( gas ) {
            case TOXIC: return Math.max( 3, Math.min( 12, phasePreHP / 80 ) );
            case PARALYTIC: return PARA_DURATION;
            case STENCH: return 2f;
            case CONFUSION: return VERTIGO_DUR;
            case CORROSIVE: return Math.max( 3, Math.min( 10, phasePreHP / 100 ) );
            case FROST: return FROST_DURATION;
            default: return 0f;
        }
    }

    /**
     * A quarter of phasePreHP, rounded half up and never negative: 150 gives 37.5, rounded to 38.
     */
    public static int bellyBombHeroDamage( int phasePreHP ) {
        return Math.max( 0, Math.round( phasePreHP / 4f ) );
    }

    public enum EffectSource { CHAR, ITEM, BLOB, DOT, OTHER }

    /**
     * Blocks only when the char flag is set, and a DOT source always gets through.
     */
    public static boolean effectBlocked( boolean charAdvised, EffectSource source ) {
        return charAdvised && source != EffectSource.DOT;
    }

    public static float dilutedDuration( float duration ) {
        return duration / 10f;
    }

    /**
     * steps holds the cells passed through in order; hit is the cell where a landing test stopped
     * the dash, or -1.
     */
    public static final class Dash {
        public final int[] steps;
        public final int hit;
        public Dash( int[] steps, int hit ) { this.steps = steps; this.hit = hit; }
    }

    /**
     * Walks cells 1..len from `from` in direction dir; the grid edge or an impassable cell ends it
     * with no hit, and the first cell passing `lands` becomes hit and is left out of steps.
     * Example: len 4, cell 2 lands, so steps holds cell 1 and hit is cell 2. len sizes the buffer,
     * so it must not be negative.
     */
    public static Dash dash( int from, int dir, int len, int w, int h, CellTest passable, CellTest lands ) {
        int[] buf = new int[len];
        int n = 0, hit = -1;
        for( int s = 1; s <= len; s++ ) {
            int c = step( from, dir, s, w, h );
            if( c < 0 || !passable.ok( c ) ) break;
            if( lands.ok( c ) ) { hit = c; break; }
            buf[n++] = c;
        }
        int[] steps = new int[n];
        System.arraycopy( buf, 0, steps, 0, n );
        return new Dash( steps, hit );
    }

    /**
     * Same walk without a landing test; the result is shorter than len when blocked and empty if
     * the first cell is blocked.
     */
    public static int[] dashLine( int from, int dir, int len, int w, int h, CellTest passable ) {
        int[] buf = new int[len];
        int n = 0;
        for( int s = 1; s <= len; s++ ) {
            int c = step( from, dir, s, w, h );
            if( c < 0 || !passable.ok( c ) ) break;
            buf[n++] = c;
        }
        int[] steps = new int[n];
        System.arraycopy( buf, 0, steps, 0, n );
        return steps;
    }

    /**
     * cells is the whole new body, whose first ringLen entries wrap the target; gap is the last
     * ring cell, where the rest of the body leaves the ring; closed means all eight neighbours are
     * used.
     */
    public static final class CoilPlan {
        public final int[] cells;
        public final int ringLen;
        public final int gap;
        public final boolean closed;
        public CoilPlan( int[] cells, int ringLen, int gap, boolean closed ) {
            this.cells = cells; this.ringLen = ringLen; this.gap = gap; this.closed = closed;
        }
    }

    /**
     * Wraps the head end of the body around the target's free neighbours. It needs 2..body-length
     * free neighbours, and in an open ring they must be one unbroken arc. It tries every start (8
     * if closed, 1 if open) in both winding directions and fills the rest by followCell toward the
     * old cells, keeping the cheapest connected layout or returning null.
     */
    public static CoilPlan coilPlan( int[] body, int target, int w, int h, CellTest passable ) {
        final int len = body.length;
        // the target cell itself is never part of the coil
        CellTest free = c -> c != target && passable.ok( c );
        int[] ring = new int[8];
        boolean[] ok = new boolean[8];
        int count = 0;
        for( int d = 0; d < 8; d++ ) {
            int c = step( target, d, 1, w, h );
            ring[d] = c;
            ok[d] = c >= 0 && free.ok( c );
            if( ok[d] ) count++;
        }
        // Example: a six-cell body with seven free neighbours gets null, since the ring cannot
        // fit.
        if( count < 2 || count > len ) return null;
        final boolean closed = count == 8;
        int startsFrom;
        int startCount = closed ? 8 : 1;
        if( !closed ) {
            startsFrom = -1;
            int breaks = 0;
            // A break is a free cell whose counter-clockwise neighbour is blocked; with one break,
            // that cell is the arc's first cell clockwise.
            for( int d = 0; d < 8; d++ )
                if( ok[d] && !ok[(d + 7) % 8] ) { startsFrom = d; breaks++; }
            // an open ring must be a single contiguous arc
            if( breaks != 1 ) return null;
        } else startsFrom = -1;

        long bestCost = Long.MAX_VALUE;
        int bestGap = -1;
        int[] bestCells = null;
        int[] seq = new int[count];
        // A closed ring yields 16 candidates (8 starts × 2 windings); an open arc yields 2.
        for( int start = 0; start < startCount; start++ )
            for( int dir = 0; dir < 2; dir++ ) {
                int from = closed ? start : startsFrom;
                for( int i = 0; i < count; i++ )
                    seq[i] = ring[(from + i) % 8];
                if( dir == 1 )
                    for( int i = 0, j = count - 1; i < j; i++, j-- ) {
                        int t = seq[i]; seq[i] = seq[j]; seq[j] = t;
                    }
                // Later slots are set to -1 so followCell sees them as unplaced and must choose a
                // fresh cell next to the previous one.
                int[] trial = body.clone();
                for( int i = 0; i < count; i++ ) trial[i] = seq[i];
                for( int i = count; i < len; i++ ) trial[i] = -1;
                boolean ok2 = true;
                for( int i = count; i < len; i++ ) {
                    int prev = trial[i - 1];
                    int c = followCell( trial, i, prev, body[i], w, h, free );
                    if( c < 0 ) { ok2 = false; break; }
                    trial[i] = c;
                }
                if( !ok2 || !connected( trial, w ) ) continue;
                // head displacement weighs far more than the rest of the body
                long cost = 0;
                // Example: a head moved by (1,1) adds 100·2 = 200, while a tail segment moved by
                // (2,1) adds 5; the strict comparison below keeps the first of equal costs.
                for( int i = 0; i < len; i++ ) {
                    int dxp = trial[i] % w - body[i] % w;
                    int dyp = trial[i] / w - body[i] / w;
                    cost += (i == 0 ? 100L : 1L) * (long)( dxp*dxp + dyp*dyp );
                }
                if( cost < bestCost ) {
                    bestCost = cost;
                    bestCells = trial;
                    // The last placed ring cell is one end of an open arc, or the cell beside the
                    // start in a closed ring.
                    bestGap = seq[count - 1];
                }
            }
        if( bestCells == null ) return null;
        return new CoilPlan( bestCells, count, bestGap, closed );
    }

    // routes the body segments past the ring outward from the gap, keeping the nearest layout
    public static int[] blockOutside( CoilPlan plan, int target, int[] body, int w, int h, CellTest passable ) {
        int[] cells = plan.cells;
        int len = cells.length;
        // tail counts the segments outside the ring; with none there is nothing to route.
        int tail = len - plan.ringLen;
        if( tail <= 0 ) return cells;
        int gap = plan.gap;
        // gap is a neighbour of target, so this is one of the eight unit directions.
        int dir = dirIndex( gap % w - target % w, gap / w - target / w );
        if( dir < 0 ) return plan.cells;
        // out lies one step beyond gap away from target; left and right are gap stepped 45° either
        // side of that direction, and each touches both gap and out.
        int out = step( gap, dir, 1, w, h );
        int left = step( gap, (dir + 7) % 8, 1, w, h );
        int right = step( gap, (dir + 1) % 8, 1, w, h );
        // Either wrap across the outer side of the gap (both orders) or go straight out and turn;
        // only the first min(tail, length) cells are used, so a one-segment tail tries left,
        // right, out, out.
        int[][] options = {
                { left, out, right },
                { right, out, left },
                { out, left },
                { out, right } };
        CellTest free = c -> c != target && passable.ok( c );
        int[] best = null;
        long bestCost = Long.MAX_VALUE;
        for( int[] option : options ) {
            int n = Math.min( tail, option.length );
            int[] trial = plan.cells.clone();
            for( int i = plan.ringLen; i < len; i++ ) trial[i] = -1;
            boolean ok = true;
            for( int i = 0; i < n && ok; i++ ) {
                int c = option[i];
                int idx = plan.ringLen + i;
                // For i = 0 the previous segment is the gap cell at index ringLen-1.
                if( c >= 0 && free.ok( c ) && !contains( trial, c ) && adjacent( c, trial[idx - 1], w ) )
                    trial[idx] = c;
                else
                    ok = false;
            }
            // Segments past the chosen option follow toward their old cells.
            for( int i = plan.ringLen + n; i < len && ok; i++ ) {
                int c = followCell( trial, i, trial[i - 1], body[i], w, h, free );
                if( c < 0 ) ok = false;
                else trial[i] = c;
            }
            if( ok && connected( trial, w ) ) {
                // Unlike coilPlan, every segment here, head included, weighs the same.
                long cost = 0;
                for( int i = 0; i < len; i++ ) {
                    int dxp = trial[i] % w - body[i] % w;
                    int dyp = trial[i] / w - body[i] / w;
                    cost += (long)( dxp*dxp + dyp*dyp );
                }
                if( cost < bestCost ) {
                    bestCost = cost;
                    best = trial;
                }
            }
        }
        // If no option chains, the ring plan comes back unchanged.
        return best == null ? plan.cells : best;
    }

    /**
     * dist is how far along the ray the pushed segment moved; collided says the push fell short of
     * maxDist.
     */
    public static final class KnockResult {
        public final int[] cells;
        public final int dist;
        public final boolean collided;
        public KnockResult( int[] cells, int dist, boolean collided ) {
            this.cells = cells; this.dist = dist; this.collided = collided;
        }
    }

    /**
     * Pushes segment index bulge along ray (ray[0] is never a destination). The reach is capped by
     * maxDist, landingCap and ray length, and cut before the first blocked cell. It then tries
     * distances from farthest to nearest, re-chaining both sides with followFrom, and returns the
     * first that works, or an unmoved copy with dist 0.
     */
    public static KnockResult knock( int[] body, int bulge, int[] ray, int landingCap, int maxDist,
                                     int w, int h, CellTest free ) {
        // Example: maxDist 3, landingCap 5 and a three-entry ray give want 2, and collided is true
        // before any scan.
        int want = Math.min( maxDist, Math.min( landingCap, ray.length - 1 ) );
        boolean collided = want < maxDist;
        for( int i = 1; i <= want; i++ ) {
            int c = ray[i];
            if( c < 0 || c >= w * h || !free.ok( c ) || occupiedByOther( body, bulge, c ) ) {
                want = i - 1;
                collided = true;
                break;
            }
        }
        for( int d = want; d >= 1; d-- ) {
            int[] trial = body.clone();
            trial[bulge] = ray[d];
            if( followFrom( trial, body, bulge, w, h, free ) )
                return new KnockResult( trial, d, collided );
        }
        return new KnockResult( body.clone(), 0, collided );
    }

    /**
     * Strength over 3, rounded half up; 1 or less gives 0: strength 10 gives 3, strength 2 gives
     * 1.
     */
    public static int knockDisplacement( int heroStr ) {
        if( heroStr <= 1 ) return 0;
        return Math.round( heroStr / 3f );
    }

    /**
     * Searches square rings of radius 1..3 around the pursuer and returns the best free cell of
     * the first ring that has one, or -1. The score puts moving away from setUpCell (dot product
     * ×100) first and a smaller squared offset second.
     */
    public static int expelCell( int pursuerCell, int setUpCell, int w, int h, CellTest free ) {
        int px = pursuerCell % w, py = pursuerCell / w;
        int hx = setUpCell % w, hy = setUpCell / w;
        int dx0 = Integer.signum( px - hx ), dy0 = Integer.signum( py - hy );
        for( int r = 1; r <= 3; r++ ) {
            int best = -1;
            long bestScore = Long.MIN_VALUE;
            for( int y = py - r; y <= py + r; y++ )
                for( int x = px - r; x <= px + r; x++ ) {
                    int dx = x - px, dy = y - py;
                    if( Math.max( Math.abs(dx), Math.abs(dy) ) != r ) continue;
                    if( x < 0 || y < 0 || x >= w || y >= h ) continue;
                    int c = y * w + x;
                    if( !free.ok( c ) ) continue;
                    // Example: with setUp directly west, east (1,0) scores 99 and NE 98, so
                    // straight away wins; if both cells are equal only -(dx²+dy²) counts, and
                    // north wins as the first orthogonal cell scanned.
                    long score = (long)(dx * dx0 + dy * dy0) * 100L - (dx*dx + dy*dy);
                    if( score > bestScore ) { bestScore = score; best = c; }
                }
            if( best >= 0 ) return best;
        }
        return -1;
    }

    public static int expelTurns() {
        return 1 + 15;
    }

    /**
     * husks holds a count per cell; returns true only for an in-range positive entry, which it
     * zeroes.
     */
    public static boolean destroyHusk( int[] husks, int cell ) {
        if( cell < 0 || cell >= husks.length || husks[cell] <= 0 ) return false;
        husks[cell] = 0;
        return true;
    }

    /**
     * Cells within Chebyshev radius of center, clipped to the grid, whose husk flag is set, in
     * row-major order; the buffer is sized for the full square.
     */
    public static int[] murkyCells( int center, int radius, boolean[] husk, int w, int h ) {
        int[] buf = new int[(2*radius + 1) * (2*radius + 1)];
        int n = 0, cx = center % w, cy = center / w;
        for( int y = cy - radius; y <= cy + radius; y++ )
            for( int x = cx - radius; x <= cx + radius; x++ ) {
                if( x < 0 || y < 0 || x >= w || y >= h ) continue;
                int c = y * w + x;
                if( husk[c] ) buf[n++] = c;
            }
        int[] out = new int[n];
        System.arraycopy( buf, 0, out, 0, n );
        return out;
    }

    private static final int SWALLOW_MIN_ADDS = 4;

    /**
     * True with at least four adds this phase, or gorged at most 35% of safeCap: safeCap 20 gives
     * 7.0, so gorged 7 qualifies and 8 does not.
     */
    public static boolean shouldSwallow( int phaseAdds, int gorged, int safeCap ) {
        return phaseAdds >= SWALLOW_MIN_ADDS || gorged <= safeCap * 0.35f;
    }

    /**
     * Strength up to 12 needs 3, 13–15 needs 2, 16+ needs 1; integer division truncates toward
     * zero, so lower strengths also need 3.
     */
    public static int struggleNeeded( int heroStr ) {
        return Math.max( 1, 3 - Math.max( 0, (heroStr - 10) / 3 ) );
    }

    /**
     * Strength clamped to 0..3 plus 3 gives 3..6; rooted scales by 1.5 rounded half up: 6 gives 9,
     * 5 gives 8.
     */
    public static int squeezeDamage( int heroStr, boolean rooted ) {
        int base = Math.max( 0, Math.min( 3, heroStr ) ) + 3;
        return rooted ? Math.round( base * 1.5f ) : base;
    }

    /**
     * floor(35% of body length) minus used, not below 0: 20 cells with 3 used gives 7 - 3 = 4.
     */
    public static int floodBudget( int bodyLen, int used ) {
        return Math.max( 0, (int)Math.floor( 0.35f * bodyLen ) - used );
    }

    /**
     * Cumulative quarters rounded up: bodyLen 10 gives 3, 5, 8 for turns 0..2, and 10 from turn 3
     * on.
     */
    public static int floodUpTo( int bodyLen, int turns ) {
        if( turns >= 3 ) return bodyLen;
        return (int)Math.ceil( bodyLen * (turns + 1) / 4.0 );
    }

    // breadth-first spread from the source cells; cells of equal depth come out in index order
    public static int[] floodOrder( boolean[] from, boolean[] open, int w, int h, int budget ) {
        // Seeds are not tested against open and never appear in the output; only cells of depth 1
        // or more count toward the budget.
        if( budget <= 0 ) return new int[0];
        int size = w * h;
        int[] depth = new int[size];
        Arrays.fill( depth, -1 );
        int[] queue = new int[size];
        int tail = 0;
        for( int c = 0; c < size; c++ )
            if( from[c] ) { depth[c] = 0; queue[tail++] = c; }
        int max = Math.min( budget, size );
        int[] buf = new int[max];
        int n = 0;
        // Dequeuing stops once the buffer is full, so at the cutoff the kept cells of the last
        // depth follow discovery order; only those kept are then sorted.
        for( int head = 0; head < tail && n < max; head++ ) {
            int c = queue[head];
            if( depth[c] > 0 ) buf[n++] = c;
            int x = c % w, y = c / w;
            for( int d = 0; d < 8; d++ ) {
                int nx = x + CW_X[d], ny = y + CW_Y[d];
                if( nx < 0 || ny < 0 || nx >= w || ny >= h ) continue;
                int nc = ny * w + nx;
                if( depth[nc] < 0 && open[nc] ) {
                    depth[nc] = depth[c] + 1;
                    queue[tail++] = nc;
                }
            }
        }
        // buf is in nondecreasing depth, so each equal-depth run is contiguous, and sorting runs
        // separately gives depth-then-index order.
        for( int i = 0, j; i < n; i = j ) {
            for( j = i; j < n && depth[buf[j]] == depth[buf[i]]; j++ ) {}
            Arrays.sort( buf, i, j );
        }
        int[] out = new int[n];
        System.arraycopy( buf, 0, out, 0, n );
        return out;
    }

    /**
     * Damage may bring HP down to 150 but no lower: curHP 170 with 50 incoming gives 20, and at
     * 150 or below gives 0.
     */
    public static int phase1Damage( int curHP, int incoming ) {
        if( incoming <= 0 ) return 0;
        return Math.max( 0, Math.min( incoming, curHP - 150 ) );
    }

    /**
     * 30 for n ≤ 0, 12 for n ≥ 9, and 20 in between.
     */
    public static int scaleMax( int n ) {
        if( n <= 0 ) return 30;
        if( n >= 9 ) return 12;
        return 20;
    }

    /**
     * Excess of this round over the previous one, with a negative previous read as 0: previous 5,
     * this round 8 gives 3.
     */
    public static int scaleOverflow( int previous, int thisRound ) {
        if( thisRound <= 0 ) return 0;
        return Math.max( 0, thisRound - Math.max( 0, previous ) );
    }

    /**
     * Subtracts hit, never below 0; a non-positive hit leaves the count, also floored at 0.
     */
    public static int scaleAfter( int scales, int hit ) {
        if( hit <= 0 ) return Math.max( 0, scales );
        return Math.max( 0, scales - hit );
    }

    /**
     * bulge here is a cell, not an index; the first keep entries, capped at body length, must each
     * touch it, and keep ≤ 0 gives true.
     */
    public static boolean ringIntact( int[] body, int keep, int bulge, int w ) {
        for( int i = 0; i < keep && i < body.length; i++ )
            if( !adjacent( body[i], bulge, w ) ) return false;
        return true;
    }

    /**
     * Applies slither once per start, each result feeding the next; the test accepts every cell,
     * so passability is not checked.
     */
    public static int[] crawl( int[] body, int[] starts, int w, int h ) {
        int[] eff = body.clone();
        for( int s : starts )
            eff = slither( eff, s, w, h, c -> true );
        return eff;
    }

    /**
     * Nearest of the eight directions from the segment three indices higher to the one three
     * lower, clamped at the array ends. If those coincide it falls back to the immediate
     * neighbours, then to head versus second segment, so it needs at least two cells. It returns
     * -1 only if that last pair also coincides.
     */
    public static int tangentDir( int[] body, int bulge, int w ) {
        final int N = body.length;
        int a = body[Math.max( 0, bulge - 3 )];
        int b = body[Math.min( N - 1, bulge + 3 )];
        int d = nearestDir( a % w - b % w, a / w - b / w );
        if( d < 0 ) {
            int a2 = body[Math.max( 0, bulge - 1 )];
            int b2 = body[Math.min( N - 1, bulge + 1 )];
            d = nearestDir( a2 % w - b2 % w, a2 / w - b2 / w );
        }
        if( d < 0 ) {
            int a3 = body[0];
            int b3 = body[1];
            d = nearestDir( a3 % w - b3 % w, a3 / w - b3 / w );
        }
        return d;
    }

    /**
     * A high-tier projectile or disabled hiding means visible; dormant means hidden; otherwise
     * hidden only while reclaiming with callsLeft negative or above 1, so 0 and 1 stay visible.
     */
    public static boolean hiddenPart( boolean hidingEnabled, boolean dormant,
                                      boolean reclaiming, int callsLeft,
                                      boolean highTierProjectile ) {
        if( highTierProjectile || !hidingEnabled ) return false;
        if( dormant ) return true;
        return reclaiming && ( callsLeft < 0 || callsLeft > 1 );
    }

    /**
     * Turns the tangent 90°: +2 (clockwise) for positive dir, +6 (counter-clockwise) otherwise,
     * including dir 0; tangent N with positive dir gives E.
     */
    public static int rollDir( int[] body, int bulge, int dir, int w ) {
        int tan = tangentDir( body, bulge, w );
        if( tan < 0 ) return -1;
        int off = dir > 0 ? 2 : 6;
        return (tan + off) % 8;
    }

    /**
     * Shifts each segment one cell across its own tangent, leaving blocked or off-grid ones in
     * place. If that chain breaks, it keeps dest[0] for the head and rebuilds the rest with
     * rollFollow. It returns null when nothing chains or nothing moved.
     */
    public static int[] rollPlan( int[] body, int dir, int w, int h, CellTest open ) {
        int len = body.length;
        int[] dest = new int[len];
        for( int i = 0; i < len; i++ ) {
            int rd = rollDir( body, i, dir, w );
            int c = rd >= 0 ? step( body[i], rd, 1, w, h ) : -1;
            if( c < 0 || !open.ok( c ) ) c = body[i];
            dest[i] = c;
        }
        int[] trial = dest.clone();
        boolean ok = connected( trial, w );
        if( !ok ) {
            // re-chain the body behind the head, staying close to the old cells
            for( int i = 1; i < len; i++ ) trial[i] = -1;
            ok = true;
            for( int i = 1; i < len && ok; i++ ) {
                int c = rollFollow( trial, i, body[i], dest[i], w, h, open, body );
                if( c < 0 ) ok = false;
                else trial[i] = c;
            }
            ok = ok && connected( trial, w );
        }
        if( !ok ) return null;
        boolean moved = false;
        for( int i = 0; i < len; i++ )
            if( trial[i] != body[i] ) moved = true;
        return moved ? trial : null;
    }

    /**
     * Pairs path[i] with body[i] and skips entries landing on any old body cell; each result is
     * {cell, sign-reduced direction from the old cell}. path must not be longer than body.
     */
    public static int[][] rollHits( int[] body, int[] path, int w ) {
        int n = 0;
        int[] cells = new int[path.length];
        int[] dirs = new int[path.length];
        for( int i = 0; i < path.length; i++ ) {
            if( contains( body, path[i] ) ) continue;
            int dir = dirIndex( path[i]%w - body[i]%w, path[i]/w - body[i]/w );
            cells[n] = path[i];
            dirs[n] = dir;
            n++;
        }
        int[][] out = new int[n][2];
        for( int i = 0; i < n; i++ ) {
            out[i][0] = cells[i];
            out[i][1] = dirs[i];
        }
        return out;
    }

    /**
     * Moves the head to cell bulge. Next to the old head, every segment takes the place of the one
     * ahead; otherwise the rest start on their old cells, any on the new head cell is cleared, and
     * followFrom re-chains with swallowOk. If that fails, the rest stay where they were behind the
     * new head. The old head cell itself is not adjacent, so it takes the re-chain path.
     */
    public static int[] slither( int[] body, int bulge, int w, int h, CellTest swallowOk ) {
        int[] next = new int[body.length];
        next[0] = bulge;
        if( adjacent( bulge, body[0], w ) ) {
            System.arraycopy( body, 0, next, 1, body.length - 1 );
            return next;
        }
        System.arraycopy( body, 1, next, 1, body.length - 1 );
        int[] trial = next.clone();
        for( int i = 1; i < trial.length; i++ )
            if( trial[i] == bulge ) trial[i] = -1;
        return followFrom( trial, body, 0, w, h, swallowOk ) ? trial : next;
    }

    /**
     * Raises each in-range cell to at least value, never lowering it, and counts cells that were
     * non-positive beforehand.
     */
    public static int seedHusk( int[] husk, int[] cells, int value ) {
        int n = 0;
        for( int c : cells ) {
            if( c < 0 || c >= husk.length ) continue;
            if( husk[c] <= 0 ) n++;
            husk[c] = Math.max( husk[c], value );
        }
        return n;
    }

    /**
     * Forward is the sign offset from the second segment to the head, so the body needs two cells.
     * The search returns the best chain of new cells starting next to the head, over open cells
     * outside the body, at most minGrowth long, and shorter or empty when blocked. One-element
     * arrays carry the best across recursion.
     */
    public static int[] moltPath( int[] body, int minGrowth, int w, int h, CellTest open ) {
        int dx0 = Integer.signum( body[0] % w - body[1] % w );
        int dy0 = Integer.signum( body[0] / w - body[1] / w );
        int[] best = new int[0];
        int[] path = new int[minGrowth];
        long[] bs = { Long.MIN_VALUE }; int[][] bb = { best };
        moltDfs( body, body[0], 0, minGrowth, path, 0L, dx0, dy0, w, h, open, bs, bb );
        return bb[0];
    }

    // depth-first search for the longest new path, favouring cells ahead of the head
    private static void moltDfs( int[] body, int cur, int len, int minGrowth, int[] path,
                                 long favor, int fwdX, int fwdY, int w, int h, CellTest open,
                                 long[] bestScore, int[][] bestPath ) {
        // Each cell is worth 1000, and favor adds -6..4 per step, so a longer path always beats a
        // shorter one for minGrowth up to 100; equal scores keep the first found, in
        // clockwise-from-north order.
        long score = len * 1000L + favor;
        if( score > bestScore[0] ) {
            bestScore[0] = score;
            int[] p = new int[len];
            System.arraycopy( path, 0, p, 0, len );
            bestPath[0] = p;
        }
        if( len >= minGrowth ) return;
        int cx = cur % w, cy = cur / w;
        for( int d = 0; d < 8; d++ ) {
            int nx = cx + CW_X[d], ny = cy + CW_Y[d];
            if( nx < 0 || ny < 0 || nx >= w || ny >= h ) continue;
            int c = ny * w + nx;
            if( !open.ok( c ) || contains( body, c ) ) continue;
            boolean dup = false;
            for( int i = 0; i < len; i++ ) if( path[i] == c ) { dup = true; break; }
            if( dup ) continue;
            path[len] = c;
            // Example: heading east, an E step adds 2, NE adds 1, N adds -1 and W adds -2.
            long gain = CW_X[d] * fwdX + CW_Y[d] * fwdY;
            long side = Math.abs( CW_X[d] * fwdY - CW_Y[d] * fwdX );
            moltDfs( body, c, len + 1, minGrowth, path, favor + (gain * 2 - side),
                    fwdX, fwdY, w, h, open, bestScore, bestPath );
        }
    }

    /**
     * Rooted scales by 1.5 rounded half up: 5 gives 8.
     */
    public static int rollDamage( int base, boolean rooted ) {
        return rooted ? Math.round( base * 1.5f ) : base;
    }

    /**
     * Picks a neighbour of the previous placed segment that stays within one cell of this
     * segment's old cell and is that cell, its roll destination, open, or any old body cell. It
     * must be unused by lower indices, and the one closest to dest wins, ties going to the
     * earliest in row-major order.
     */
    private static int rollFollow( int[] trial, int i, int oldI, int dest,
                                   int w, int h, CellTest open, int[] oldBody ) {
        int px = trial[i - 1] % w, py = trial[i - 1] / w;
        int best = -1, bestDx = Integer.MAX_VALUE;
        for( int d = 0; d < 8; d++ ) {
            int nx = px + DX[d], ny = py + DY[d];
            if( nx < 0 || ny < 0 || nx >= w || ny >= h ) continue;
            int c = ny * w + nx;
            if( chebyshev( c, oldI, w ) > 1 ) continue;
            if( c != oldI && c != dest
                    && !open.ok( c ) && !contains( oldBody, c ) ) continue;
            boolean taken = false;
            for( int j = 0; j < i; j++ ) if( trial[j] == c ) {
                taken = true; break;
            }
            if( taken ) continue;
            int ddx = nx - dest % w, ddy = ny - dest / w;
            int score = ddx * ddx + ddy * ddy;
            if( score < bestDx ) {
                bestDx = score;
                best = c;
            }
        }
        return best;
    }

    public static int chebyshev( int a, int b, int w ) {
        return Math.max( Math.abs(a % w - b % w), Math.abs(a / w - b / w) );
    }

    /**
     * Skips index 0, the head; a body of one cell or none gives Integer.MAX_VALUE.
     */
    public static int bodyDist( int cell, int[] body, int w ) {
        int best = Integer.MAX_VALUE;
        for( int i = 1; i < body.length; i++ )
            best = Math.min( best, chebyshev( cell, body[i], w ) );
        return best;
    }

    // picks a neighbouring cell that stays close to the body, preferring marked cells
    public static int dragCell( int cell, int[] body, boolean[] favored, int w, int h, CellTest passable ) {
        // A non-favoured cell may not move farther from the body. The score is body distance
        // ×1000, plus 1,000,000 when not favoured, plus squared distance to the head: a favoured
        // cell at distance 2 scores about 2000 and beats a non-favoured one at distance 1 (over
        // 1,001,000). Returns -1 if no neighbour qualifies.
        int curDist = bodyDist( cell, body, w );
        int best = -1;
        long bestScore = Long.MAX_VALUE;
        for( int d = 0; d < 8; d++ ) {
            int c = step( cell, d, 1, w, h );
            if( c < 0 || !passable.ok( c ) || contains( body, c ) ) continue;
            boolean pref = favored != null && favored[c];
            int dist = bodyDist( c, body, w );
            if( !pref && dist > curDist ) continue;
            int dx = c % w - body[0] % w, dy = c / w - body[0] / w;
            long score = dist * 1000L + (pref ? 0L : 1000000L) + (dx*dx + dy*dy);
            if( score < bestScore ) {
                bestScore = score;
                best = c;
            }
        }
        return best;
    }

    /**
     * Every consecutive pair must be 8-adjacent and no cell may repeat; a -1 entry fails
     * adjacency, and an array of zero or one cell passes.
     */
    public static boolean connected( int[] cells, int w ) {
        for( int i = 1; i < cells.length; i++ )
            if( !adjacent( cells[i], cells[i - 1], w ) ) return false;
        for( int i = 0; i < cells.length; i++ )
            for( int j = i + 1; j < cells.length; j++ )
                if( cells[i] == cells[j] ) return false;
        return true;
    }

    /**
     * Compares x and y separately, so cells at opposite ends of neighbouring rows are not
     * adjacent; the same cell or a negative index gives false.
     */
    public static boolean adjacent( int a, int b, int w ) {
        if( a == b || a < 0 || b < 0 ) return false;
        int dx = a % w - b % w, dy = a / w - b / w;
        return Math.abs( dx ) <= 1 && Math.abs( dy ) <= 1;
    }

    /**
     * Only the eight straight or diagonal lines count: (2,1) gives -1 and (3,3) gives 3.
     */
    public static int straightDir( int frontCell, int next, int w ) {
        int dx = next % w - frontCell % w, dy = next / w - frontCell / w;
        if( dx == 0 && dy == 0 ) return -1;
        if( dx != 0 && dy != 0 && Math.abs( dx ) != Math.abs( dy ) ) return -1;
        return dirIndex( dx, dy );
    }

    /**
     * Only the end is bounds-checked; cells between lie on a straight segment inside the
     * rectangle.
     */
    public static int step( int cell, int dir, int dist, int w, int h ) {
        int x = cell % w + CW_X[dir] * dist;
        int y = cell / w + CW_Y[dir] * dist;
        if( x < 0 || y < 0 || x >= w || y >= h ) return -1;
        return y * w + x;
    }

    public static int nearestDir( int dx, int dy ) {
        if( dx == 0 && dy == 0 ) return -1;
        // The atan2 angle, with y downward, is split into 45° octants and rounded, then shifted by
        // two so east (angle 0) lands on index 2: (0,-1) gives octant -2, so 0 (N), and (2,1)
        // gives 0.59, so 1, then 3 (SE).
        return ((int)Math.round( Math.atan2(dy, dx) / (Math.PI/4) ) + 2 % 8 + 8) % 8;
    }

    /**
     * Keeps trial[i] if it already touches prev and no other index holds it. Otherwise it chooses
     * a neighbour of prev held by no other index, open or equal to dest, closest to dest, so the
     * result always touches prev; -1 if none.
     */
    public static int followCell( int[] trial, int i, int prev, int dest,
                                  int w, int h, CellTest open ) {
        int cur = trial[i];
        if( cur != prev && adjacent( cur, prev, w )
                && !occupiedByOther( trial, i, cur ) )
            return trial[i];
        int px = prev % w, py = prev / w;
        int dx2 = dest % w, dy2 = dest / w;
        int best = -1, bestD2 = Integer.MAX_VALUE;
        for( int d = 0; d < 8; d++ ) {
            int nx = px + DX[d], ny = py + DY[d];
            if( nx < 0 || ny < 0 || nx >= w || ny >= h ) continue;
            int c = ny * w + nx;
            if( occupiedByOther( trial, i, c ) ) continue;
            if( c != dest && !open.ok( c ) ) continue;
            int ddx = nx - dx2, ddy = ny - dy2;
            int dd = ddx * ddx + ddy * ddy;
            if( dd < bestD2 ) {
                bestD2 = dd;
                best = c;
            }
        }
        return best;
    }

    /**
     * Re-chains toward the end from from+1, then toward index 0 from from-1, pulling each segment
     * toward its old cell; cell `from` is untouched. It edits trial in place, so on false trial is
     * partly rewritten.
     */
    public static boolean followFrom( int[] trial, int[] oldBody, int from,
                                      int w, int h, CellTest open ) {
        for( int i = from + 1; i < trial.length; i++ ) {
            int c = followCell( trial, i, trial[i - 1], oldBody[i], w, h, open );
            if( c < 0 ) return false;
            trial[i] = c;
        }
        for( int i = from - 1; i >= 0; i-- ) {
            int c = followCell( trial, i, trial[i + 1], oldBody[i], w, h, open );
            if( c < 0 ) return false;
            trial[i] = c;
        }
        return true;
    }

    /**
     * Returns three cells around bulge facing target, with direction sign-reduced: ahead-left,
     * ahead, ahead-right; off-grid entries are -1, and all three are -1 if bulge equals target.
     */
    public static int[] sweepArc( int bulge, int target, int w, int h ) {
        int dir = dirIndex( target % w - bulge % w, target / w - bulge / w );
        if( dir < 0 ) return new int[]{ -1, -1, -1 };
        return new int[]{
                step( bulge, ( dir + 7 ) % 8, 1, w, h ),
                step( bulge, dir, 1, w, h ),
                step( bulge, ( dir + 1 ) % 8, 1, w, h ) };
    }

    /**
     * True if any index other than idx holds the cell.
     */
    private static boolean occupiedByOther( int[] body, int idx, int cell ) {
        for( int i = 0; i < body.length; i++ )
            if( i != idx && body[i] == cell ) return true;
        return false;
    }

    public static boolean contains( int[] arr, int v ) {
        for( int c : arr ) if( c == v ) return true;
        return false;
    }
}
