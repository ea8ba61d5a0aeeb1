package com.obletra.shatteredpixeldungeon;

import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.remains.DustCrystal;
import com.obletra.shatteredpixeldungeon.items.remains.SealShard;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The remains of a fallen hero: an item left at the depth where the hero died, found by a later
 * hero who reaches that depth.
 */
public class Bones {

	private static final String BONES_FILE	= "bones.dat";

	private static final String LEVEL	= "level";
	private static final String BRANCH	= "branch";
	private static final String ITEMS	= "items";

	private static File file(){
		return new File( System.getProperty( "obletra.saves", "saves" ), BONES_FILE );
	}

	// Leaves one of the dead hero's items for the next hero at this depth.
	public static void leave() {

		if (Dungeon.hero == null) return;

		ArrayList<Item> candidates = new ArrayList<>();
		for (Item item : Dungeon.hero.belongings){
			candidates.add( item );
		}
		if (candidates.isEmpty()) return;

		ArrayList<Item> items = new ArrayList<>();
		items.add( Random.element( candidates ) );
		// with it lies the keepsake of the dead hero's class
		if (Dungeon.hero.heroClass == HeroClass.WARRIOR) items.add( new SealShard() );
		if (Dungeon.hero.heroClass == HeroClass.EI_V) items.add( new DustCrystal() );

		Bundle bundle = new Bundle();
		bundle.put( LEVEL, Dungeon.depth );
		bundle.put( BRANCH, Dungeon.branch );
		bundle.put( ITEMS, items );

		try {
			GamesInProgress.write( file(), bundle );
		} catch (IOException e) {
			com.watabou.noosa.Game.reportException( e );
		}
	}

	// The items left at the present depth, or null when there are none. Taking them removes them.
	public static ArrayList<Item> get() {

		File file = file();
		if (!file.exists()) return null;

		try {
			Bundle bundle = GamesInProgress.read( file );
			if (bundle.getInt( LEVEL ) != Dungeon.depth || bundle.getInt( BRANCH ) != Dungeon.branch){
				return null;
			}

			ArrayList<Item> items = new ArrayList<>();
			for (Bundlable b : bundle.getCollection( ITEMS )){
				items.add( (Item) b );
			}
			file.delete();
			return items.isEmpty() ? null : items;

		} catch (IOException e) {
			return null;
		}
	}
}
