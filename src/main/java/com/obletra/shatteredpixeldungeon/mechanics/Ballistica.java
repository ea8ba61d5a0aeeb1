package com.obletra.shatteredpixeldungeon.mechanics;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.levels.Level;

import java.util.ArrayList;
import java.util.List;

/**
 * A straight trajectory over the level's cells, from a source cell toward a target cell and on
 * to the edge of the map. The collision flags decide where it stops: at the target, at the first
 * char (a hidden part of the mud anaconda lets it pass), or at the last cell before a solid one.
 */
public class Ballistica {

	// The traced cells, from the source to the edge of the map.
	public ArrayList<Integer> path = new ArrayList<>();
	public Integer sourcePos = null;
	// The cell where the trajectory stops.
	public Integer collisionPos = null;
	public int collisionProperties;
	// Index of the collision cell in path.
	public Integer dist = 0;

	public static final int STOP_TARGET = 1;	//ballistica will stop at the target cell
	public static final int STOP_CHARS = 2;		//ballistica will stop on first char hit
	public static final int STOP_SOLID = 4;		//ballistica will stop on solid terrain
	public static final int PASS_HERO = 16;		//ballistica will not stop on the hero's cell

	public static final int PROJECTILE = STOP_TARGET | STOP_CHARS | STOP_SOLID;

	public static final int MAGIC_BOLT = STOP_CHARS | STOP_SOLID;

	public static final int WONT_STOP = 0;

	public Ballistica( int from, int to, int params ){
		sourcePos = from;
		collisionProperties = params;
		build( from, to,
				(params & STOP_TARGET) > 0,
				(params & STOP_CHARS) > 0,
				(params & STOP_SOLID) > 0 );

		if (collisionPos != null) {
			dist = path.indexOf( collisionPos );
		} else if (!path.isEmpty()) {
			collisionPos = path.get( dist = path.size() - 1 );
		} else {
			path.add( from );
			collisionPos = from;
			dist = 0;
		}
	}

	private void build( int from, int to, boolean stopTarget, boolean stopChars, boolean stopTerrain ) {
		Level level = Dungeon.level;
		int w = level.width();

		int x0 = from % w;
		int x1 = to % w;
		int y0 = from / w;
		int y1 = to / w;

		int dx = x1 - x0;
		int dy = y1 - y0;

		int stepX = dx > 0 ? +1 : -1;
		int stepY = dy > 0 ? +1 : -1;

		dx = Math.abs( dx );
		dy = Math.abs( dy );

		// the trajectory walks the longer axis one cell at a time and the shorter one as its
		// error builds up
		int stepA;
		int stepB;
		int dA;
		int dB;

		if (dx > dy) {

			stepA = stepX;
			stepB = stepY * w;
			dA = dx;
			dB = dy;

		} else {

			stepA = stepY * w;
			stepB = stepX;
			dA = dy;
			dB = dx;

		}

		int cell = from;

		int err = dA / 2;
		while (Dungeon.level.insideMap( cell ) || cell == from) {

			// a solid cell with no char in it stops the trajectory on the cell before it
			if (collisionPos == null
					&& stopTerrain
					&& cell != sourcePos
					&& level.solid[cell]
					&& Actor.findChar( cell ) == null) {
				collide( path.get( path.size() - 1 ) );
			}

			path.add( cell );

			if (collisionPos == null && (
					(stopTerrain && cell != sourcePos && level.solid[cell]) ||
					(cell != sourcePos && stopChars && Actor.findChar( cell ) != null
							&& !MudAnaconda.boltPasses( Actor.findChar( cell ), to )
							&& !((collisionProperties & PASS_HERO) > 0 && Actor.findChar( cell ) == Dungeon.hero)) ||
					(cell == to && stopTarget))){
				collide( cell );
			}

			if (dA == 0) break;

			cell += stepA;

			err += dB;
			if (err >= dA) {
				err = err - dA;
				cell = cell + stepB;
			}
		}
	}

	private void collide( int cell ){
		if (collisionPos == null) {
			collisionPos = cell;
		}
	}

	// Cells of the path from index start to index end, both included.
	public List<Integer> subPath( int start, int end ){
		try {
			end = Math.min( end, path.size() - 1 );
			return path.subList( start, end + 1 );
		} catch (IndexOutOfBoundsException | IllegalArgumentException e){
			return new ArrayList<>();
		}
	}
}
