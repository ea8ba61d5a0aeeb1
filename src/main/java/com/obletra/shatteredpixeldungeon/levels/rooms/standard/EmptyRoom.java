package com.obletra.shatteredpixeldungeon.levels.rooms.standard;

/**
 * The plainest room: walls, floor and ordinary doors. Also serves as a bare rectangle that other
 * rooms fill while they paint.
 */
public class EmptyRoom extends StandardRoom {

	@Override
	public float[] sizeCatProbs() {
		return new float[]{ 9, 3, 1 };
	}
}
