/*
 * Keeps a static list of landmark records, each tagged with the depth that was current when it was
 * added. The add, contains and remove methods all compare against Dungeon.depth, so the same
 * landmark can be noted once per depth. The list is shared by all callers and reset empties it.
 * Saving writes two parallel arrays of names and depths, and restoring reads them back pair by
 * pair.
 */
package com.obletra.shatteredpixeldungeon.journal;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * The hero's notes: landmarks seen on each depth.
 */
public class Notes {

	public enum Landmark {
		JUNGLE_ALCHEMIST
	}

	// A landmark noted at a depth.
	private static class Record {
		final Landmark landmark;
		final int depth;

		Record( Landmark landmark, int depth ){
			this.landmark = landmark;
			this.depth = depth;
		}
	}

	private static final ArrayList<Record> records = new ArrayList<>();

	// Notes the landmark at the present depth; false if it is noted already.
	public static boolean add( Landmark landmark ){
		if (contains( landmark )) return false;
		records.add( new Record( landmark, Dungeon.depth ) );
		return true;
	}

	public static boolean contains( Landmark landmark ){
		for (Record r : records){
			if (r.landmark == landmark && r.depth == Dungeon.depth) return true;
		}
		return false;
	}

	// Takes the landmark off the notes of the present depth.
	public static boolean remove( Landmark landmark ){
		for (Record r : records){
			if (r.landmark == landmark && r.depth == Dungeon.depth){
				// Returning right after the removal keeps the for-each loop from going on over a
				// changed list.
				records.remove( r );
				return true;
			}
		}
		return false;
	}

	public static void reset(){
		records.clear();
	}

	private static final String LANDMARKS = "landmarks";
	private static final String DEPTHS    = "landmark_depths";

	public static void storeInBundle( Bundle bundle ){
		String[] names = new String[records.size()];
		int[] depths = new int[records.size()];
		for (int i = 0; i < records.size(); i++){
			names[i] = records.get(i).landmark.name();
			depths[i] = records.get(i).depth;
		}
		bundle.put( LANDMARKS, names );
		bundle.put( DEPTHS, depths );
	}

	public static void restoreFromBundle( Bundle bundle ){
		reset();
		if (!bundle.contains( LANDMARKS )) return;
		String[] names = bundle.getStringArray( LANDMARKS );
		int[] depths = bundle.getIntArray( DEPTHS );
		// If the two arrays differ in length, only the pairs both hold are restored. A name that
		// matches no Landmark makes valueOf throw.
		for (int i = 0; i < names.length && i < depths.length; i++){
			records.add( new Record( Landmark.valueOf( names[i] ), depths[i] ) );
		}
	}
}
