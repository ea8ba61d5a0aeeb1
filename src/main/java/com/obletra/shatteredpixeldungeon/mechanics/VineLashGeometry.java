package com.obletra.shatteredpixeldungeon.mechanics;

/**
 * Picks the direction a vine lash pushes a char: the line from the char's cell toward the map
 * edge along which it can be pushed the farthest.
 */
public final class VineLashGeometry {

	// How far the char can be pushed along the line from the origin toward (endX, endY).
	public interface Openness {
		int openness( int originX, int originY, int endX, int endY );
	}

	// The chosen push line: its end cell.
	public static final class Result {
		public final int endX;
		public final int endY;
		public final int openness;

		public Result( int endX, int endY, int openness ){
			this.endX = endX;
			this.endY = endY;
			this.openness = openness;
		}
	}

	private static final int[][] DIRECTIONS = {
			{-1,-1}, {0,-1}, {1,-1},
			{-1, 0},         {1, 0},
			{-1, 1}, {0, 1}, {1, 1}
	};

	/**
	 * Chooses among the eight directions from the char at (targetX, targetY), the lash coming
	 * from (originX, originY). The most open direction wins; ties go to the one pointing most
	 * away from the origin, then to the given side (1 or -1) of the origin-target line.
	 */
	public static Result choose( int originX, int originY, int targetX, int targetY,
								 int width, int height, Openness openness, int side ){

		int awayX = Integer.signum( targetX - originX );
		int awayY = Integer.signum( targetY - originY );

		Result best = null;
		int bestAway = Integer.MIN_VALUE;
		int bestSide = Integer.MIN_VALUE;

		for (int[] d : DIRECTIONS){
			// walk to the last cell inside the map
			int ex = targetX, ey = targetY;
			while (ex + d[0] >= 0 && ex + d[0] < width && ey + d[1] >= 0 && ey + d[1] < height){
				ex += d[0];
				ey += d[1];
			}
			if (ex == targetX && ey == targetY) continue;

			int open = openness.openness( targetX, targetY, ex, ey );
			int away = d[0]*awayX + d[1]*awayY;
			// cross product: which side of the origin-target line the direction points to
			int onSide = Integer.signum( awayX*d[1] - awayY*d[0] ) * side;

			if (best == null
					|| open > best.openness
					|| (open == best.openness && away > bestAway)
					|| (open == best.openness && away == bestAway && onSide > bestSide)){
				best = new Result( ex, ey, open );
				bestAway = away;
				bestSide = onSide;
			}
		}

		if (best == null){
			best = new Result( targetX, targetY, 0 );
		}
		return best;
	}
}
