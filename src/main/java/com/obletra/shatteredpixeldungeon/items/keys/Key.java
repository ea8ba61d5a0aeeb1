package com.obletra.shatteredpixeldungeon.items.keys;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.watabou.utils.Bundle;

/**
 * A key to a locked door of one floor: it knows the depth and branch it belongs to. Keys of the
 * same kind and floor stack.
 */
public abstract class Key extends Item {

	public static final float TIME_TO_UNLOCK = 1f;

	{
		stackable = true;
		unique = true;
	}

	public int depth;
	public int branch;

	public Key( int depth ) {
		this( depth, Dungeon.branch );
	}

	public Key( int depth, int branch ) {
		super();
		this.depth = depth;
		this.branch = branch;
	}

	//whether the key opens a lock of the present floor
	public boolean fitsHere() {
		return depth == Dungeon.depth && branch == Dungeon.branch;
	}

	@Override
	public boolean isSimilar( Item item ) {
		return super.isSimilar( item ) && ((Key) item).depth == depth && ((Key) item).branch == branch;
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	private static final String DEPTH  = "depth";
	private static final String BRANCH = "branch";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( DEPTH, depth );
		bundle.put( BRANCH, branch );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		depth = bundle.getInt( DEPTH );
		branch = bundle.getInt( BRANCH );
	}
}
