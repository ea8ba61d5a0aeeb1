// Stand-in for the engine's PathFinder: breadth-first distance maps over a map of
// width x height cells (cell = x + y * width). setMapSize must be called whenever a level of a
// new size becomes current; it sizes distance[] and sets the neighbour offsets for that width.
// NEIGHBOURS4/8 list the orthogonal / all adjacent offsets in reading order (top row first),
// NEIGHBOURS9 is NEIGHBOURS8 with the cell itself (offset 0) in the middle.
package com.watabou.utils;

import java.util.Arrays;

public class PathFinder {

	//steps from the target of the last buildDistanceMap; Integer.MAX_VALUE where it didn't reach
	public static int[] distance = new int[0];

	private static int width;
	private static int size;

	private static int[] queue = new int[0];

	public static int[] NEIGHBOURS4 = new int[0];
	public static int[] NEIGHBOURS8 = new int[0];
	public static int[] NEIGHBOURS9 = new int[0];

	//x offsets matching the entries of NEIGHBOURS8, to keep steps from wrapping round a row
	private static final int[] DX8 = { -1, 0, +1, -1, +1, -1, 0, +1 };

	public static void setMapSize( int width, int height ) {
		PathFinder.width = width;
		PathFinder.size = width * height;

		distance = new int[size];
		queue = new int[size];

		NEIGHBOURS4 = new int[]{ -width, -1, +1, +width };
		NEIGHBOURS8 = new int[]{ -width - 1, -width, -width + 1, -1, +1, +width - 1, +width, +width + 1 };
		NEIGHBOURS9 = new int[]{ -width - 1, -width, -width + 1, -1, 0, +1, +width - 1, +width, +width + 1 };
	}

	//distances from 'to' through passable cells (the start cell itself need not be passable)
	public static void buildDistanceMap( int to, boolean[] passable ) {
		buildDistanceMap( to, passable, Integer.MAX_VALUE );
	}

	//as above, but cells farther than limit are left at Integer.MAX_VALUE
	public static void buildDistanceMap( int to, boolean[] passable, int limit ) {
		Arrays.fill( distance, Integer.MAX_VALUE );

		int head = 0;
		int tail = 0;

		distance[to] = 0;
		queue[tail++] = to;

		while (head < tail) {
			int step = queue[head++];
			int nextDistance = distance[step] + 1;
			if (nextDistance > limit) {
				continue;
			}

			int x = step % width;
			for (int i = 0; i < NEIGHBOURS8.length; i++) {
				int nx = x + DX8[i];
				if (nx < 0 || nx >= width) {
					continue;
				}
				int n = step + NEIGHBOURS8[i];
				if (n >= 0 && n < size && passable[n] && distance[n] == Integer.MAX_VALUE) {
					distance[n] = nextDistance;
					queue[tail++] = n;
				}
			}
		}
	}

}
