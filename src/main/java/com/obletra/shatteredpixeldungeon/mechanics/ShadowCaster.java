package com.obletra.shatteredpixeldungeon.mechanics;

import java.util.Arrays;

/**
 * Field of view by recursive shadow casting over the eight octants around a cell, limited to a
 * disc of the given radius.
 */
public final class ShadowCaster {

	public static final int MAX_DISTANCE = 20;

	// rounding[r][dy]: how far a row dy cells from the centre reaches sideways in a disc of
	// radius r (never more than r).
	public static int[][] rounding;
	static {
		rounding = new int[MAX_DISTANCE+1][];
		for (int r = 0; r <= MAX_DISTANCE; r++) {
			rounding[r] = new int[r+1];
			for (int dy = 0; dy <= r; dy++) {
				double reach = Math.sqrt( (r + 0.5) * (r + 0.5) - dy * dy );
				rounding[r][dy] = (int)Math.min( r, Math.floor( reach ) );
			}
		}
	}

	// The eight octants as (row dx, row dy, column dx, column dy) transforms.
	private static final int[][] OCTANTS = {
			{ 0, -1,  1,  0}, { 0, -1, -1,  0},
			{ 0,  1,  1,  0}, { 0,  1, -1,  0},
			{-1,  0,  0,  1}, {-1,  0,  0, -1},
			{ 1,  0,  0,  1}, { 1,  0,  0, -1}
	};

	/**
	 * Fills fieldOfView with the cells seen from (x, y) on a map of width w, where blocking marks
	 * cells that stop sight; sight reaches distance cells.
	 */
	public static void castShadow( int x, int y, int w, boolean[] fieldOfView, boolean[] blocking, int distance ) {

		distance = Math.max( 0, Math.min( distance, MAX_DISTANCE ) );

		Arrays.fill( fieldOfView, false );
		int h = fieldOfView.length / w;
		fieldOfView[y * w + x] = true;

		for (int[] o : OCTANTS) {
			scan( x, y, w, h, fieldOfView, blocking, distance, 1, 0.0, 1.0, o );
		}
	}

	// Scans the rows of one octant between two slopes (0 = straight ahead, 1 = diagonal). A run
	// of blocking cells narrows the slopes for the rows behind it.
	private static void scan( int x, int y, int w, int h, boolean[] fov, boolean[] blocking,
							  int distance, int row, double startSlope, double endSlope, int[] o ){

		if (startSlope > endSlope) return;

		for (int r = row; r <= distance; r++) {

			int first = (int) Math.ceil( r * startSlope - 0.5 );
			int last = (int) Math.min( rounding[distance][Math.min(r, distance)], Math.floor( r * endSlope + 0.5 ) );

			boolean prevBlocked = false;
			double newStart = startSlope;

			for (int c = first; c <= last; c++) {
				int cx = x + r * o[0] + c * o[2];
				int cy = y + r * o[1] + c * o[3];
				if (cx < 0 || cy < 0 || cx >= w || cy >= h) continue;

				int cell = cx + cy * w;
				fov[cell] = true;

				boolean blocked = blocking[cell];
				if (blocked && !prevBlocked) {
					// the rows behind are seen only up to this cell's near edge
					scan( x, y, w, h, fov, blocking, distance, r + 1, newStart, (c - 0.5) / (r + 0.5), o );
				} else if (!blocked && prevBlocked) {
					newStart = (c - 0.5) / (r - 0.5);
				}
				prevBlocked = blocked;
			}

			if (prevBlocked) return;
			startSlope = newStart;
		}
	}
}
