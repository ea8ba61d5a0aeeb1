package com.obletra.shatteredpixeldungeon.levels.features;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Point;
import com.watabou.utils.Rect;

/**
 * A way off the floor: the area of cells (a Rect, right and bottom exclusive) that takes the hero
 * there, its kind, and the depth, branch and kind of transition it arrives at.
 */
public class LevelTransition extends Rect implements Bundlable {

	public enum Type {
		REGULAR_ENTRANCE,
		REGULAR_EXIT,
		BRANCH_ENTRANCE,
		BRANCH_EXIT,
		SUB_ENTRANCE,
		SUB_EXIT
	}

	public Type type;
	public int destDepth;
	public int destBranch;
	public Type destType;

	public int centerCell;

	//for restoring from a bundle
	public LevelTransition() {
		super();
	}

	/**
	 * A one-cell transition of the regular kind: an entrance leads up a depth to that floor's
	 * exit, an exit down a depth to that floor's entrance, both on the same branch.
	 */
	public LevelTransition( Level level, int cell, Type type ) {
		this( level, cell, type, defaultDepth( type ), Dungeon.branch, defaultDestType( type ) );
	}

	public LevelTransition( Level level, int cell, Type type, int destDepth, int destBranch, Type destType ) {
		super();
		centerCell = cell;
		Point p = level.cellToPoint( cell );
		set( p.x, p.y, p.x + 1, p.y + 1 );
		this.type = type;
		this.destDepth = destDepth;
		this.destBranch = destBranch;
		this.destType = destType;
	}

	private static int defaultDepth( Type type ) {
		switch (type) {
			case REGULAR_ENTRANCE:
				return Dungeon.depth - 1;
			case REGULAR_EXIT:
				return Dungeon.depth + 1;
			default:
				return Dungeon.depth;
		}
	}

	private static Type defaultDestType( Type type ) {
		switch (type) {
			case REGULAR_ENTRANCE:
				return Type.REGULAR_EXIT;
			case REGULAR_EXIT:
				return Type.REGULAR_ENTRANCE;
			case BRANCH_ENTRANCE:
				return Type.BRANCH_EXIT;
			case BRANCH_EXIT:
				return Type.BRANCH_ENTRANCE;
			case SUB_ENTRANCE:
				return Type.SUB_EXIT;
			default:
				return Type.SUB_ENTRANCE;
		}
	}

	// the cell the transition is made from, where the hero arrives when coming the other way
	public int cell() {
		return centerCell;
	}

	// whether a cell of the present floor lies in the transition's area
	public boolean inside( int cell ) {
		if (Dungeon.level == null || cell < 0 || cell >= Dungeon.level.length()) return false;
		return inside( Dungeon.level.cellToPoint( cell ) );
	}

	private static final String LEFT        = "left";
	private static final String TOP         = "top";
	private static final String RIGHT       = "right";
	private static final String BOTTOM      = "bottom";
	private static final String CENTER      = "center";
	private static final String TYPE        = "type";
	private static final String DEST_DEPTH  = "dest_depth";
	private static final String DEST_BRANCH = "dest_branch";
	private static final String DEST_TYPE   = "dest_type";

	@Override
	public void storeInBundle( Bundle bundle ) {
		bundle.put( LEFT, left );
		bundle.put( TOP, top );
		bundle.put( RIGHT, right );
		bundle.put( BOTTOM, bottom );
		bundle.put( CENTER, centerCell );
		bundle.put( TYPE, type );
		bundle.put( DEST_DEPTH, destDepth );
		bundle.put( DEST_BRANCH, destBranch );
		bundle.put( DEST_TYPE, destType );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		left = bundle.getInt( LEFT );
		top = bundle.getInt( TOP );
		right = bundle.getInt( RIGHT );
		bottom = bundle.getInt( BOTTOM );
		centerCell = bundle.getInt( CENTER );
		type = bundle.getEnum( TYPE, Type.class );
		destDepth = bundle.getInt( DEST_DEPTH );
		destBranch = bundle.getInt( DEST_BRANCH );
		destType = bundle.getEnum( DEST_TYPE, Type.class );
	}
}
