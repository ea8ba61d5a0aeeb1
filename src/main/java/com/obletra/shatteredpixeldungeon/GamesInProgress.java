package com.obletra.shatteredpixeldungeon;

import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.watabou.utils.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The save slots. Each slot is a folder holding the game file and one file per visited level;
 * the folders live under the save root (system property "obletra.saves", default "saves").
 */
public class GamesInProgress {

	public static final int MAX_SLOTS = 4;

	// The slot of the game being played.
	public static int curSlot;

	// The class chosen for the next new game.
	public static HeroClass selectedClass;

	private static final String GAME_FOLDER = "game%d";
	private static final String GAME_FILE	= "game.dat";
	private static final String DEPTH_FILE	= "depth%d_%d.dat";

	private static File root(){
		return new File( System.getProperty( "obletra.saves", "saves" ) );
	}

	public static File gameFolder( int slot ){
		return new File( root(), String.format( GAME_FOLDER, slot ) );
	}

	public static File gameFile( int slot ){
		return new File( gameFolder( slot ), GAME_FILE );
	}

	public static File depthFile( int slot, int depth, int branch ) {
		return new File( gameFolder( slot ), String.format( DEPTH_FILE, depth, branch ) );
	}

	public static boolean gameExists( int slot ){
		return gameFile( slot ).exists();
	}

	// The first slot without a saved game, or -1 when all are taken.
	public static int firstEmpty(){
		for (int i = 1; i <= MAX_SLOTS; i++){
			if (!gameExists( i )) return i;
		}
		return -1;
	}

	// Removes every file of the slot.
	public static void delete( int slot ){
		File folder = gameFolder( slot );
		File[] files = folder.listFiles();
		if (files != null){
			for (File f : files){
				f.delete();
			}
		}
		folder.delete();
	}

	public static void write( File file, Bundle bundle ) throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream( file )){
			Bundle.write( bundle, out );
		}
	}

	public static Bundle read( File file ) throws IOException {
		try (InputStream in = new FileInputStream( file )){
			return Bundle.read( in );
		}
	}
}
