/*
 * Holds frame ids for melee weapon sprites on a 16-pixel grid sheet and registers each id's frame
 * when the class loads. Ids come from 1-based column and row pairs passed through xy; assignRect
 * then splits an id back into column (id % 16) and row (id / 16) and places the frame at that
 * cell's top-left corner.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import app.util.random.LevelEffectCallback;

import com.watabou.noosa.TextureFilm;

public class NewColdWeapons {

	public static TextureFilm film = new TextureFilm( "fpd/png/new_melee_weapons.png", 16, 16 );

	/**
	 * PREDATOR is set to this same value, so both names refer to one frame.
	 */
	public static final int WEAPONS			= xy( 1, 1 );

	// tier 1
	public static final int PREDATOR		= WEAPONS ;//掠食者

	// tier 2
	public static final int DUST_BLADE		= xy( 3, 1 );//蝶尘

	// tier 3
	public static final int REGROWTH_WHIP = xy(1, 2);  // 新稻草鞭
	public static final int BLADE_WHIP = xy(2, 2); //刀鞭
	public static final int DEAD_BRANCH = xy(1, 3); //白虹

	// tier 4
	public static final int GEMINI = xy(1, 4); //铁莲花
	public static final int HUNTING_CROSSBOW = xy(2, 4); //狩猎者的十字弓
	/**
	 * Open and closed umbrella states share a column on consecutive rows and so get separate ids.
	 */
	public static final int SAKURA_UMBRELLA_OPEN = xy(1, 5); //樱花伞-伞开
	public static final int SAKURA_UMBRELLA_CLOSED = xy(1, 6); //樱花伞-伞关
	public static final int VINE_UMBRELLA_OPEN = xy(2, 5); //白梗伞-伞开
	public static final int VINE_UMBRELLA_CLOSED = xy(2, 6); //白梗伞-伞关
	public static final int THREAD_SPOOL = xy(1, 7); //线轴

	// tier 5
	public static final int ACTIVE_LASER = xy(1, 15); // 激光武器启用状态
	public static final int CRYSTAL_BOW = xy(1, 16); // 结晶弓

	static {

		//tier 1
		assignRect(PREDATOR, 16, 16);

		//tier 2
		assignRect(DUST_BLADE, 16, 16);

		//tier 3
		assignRect(REGROWTH_WHIP, 16, 16);
		assignRect(BLADE_WHIP, 16, 16);
		assignRect(DEAD_BRANCH, 16, 16);

		//tier 4
		assignRect(GEMINI, 16, 16);
		assignRect(HUNTING_CROSSBOW, 16, 16);
		assignRect(SAKURA_UMBRELLA_OPEN, 16, 16);
		assignRect(SAKURA_UMBRELLA_CLOSED, 16, 16);
		assignRect(VINE_UMBRELLA_OPEN, 16, 16);
		assignRect(VINE_UMBRELLA_CLOSED, 16, 16);
		assignRect(THREAD_SPOOL, 16, 16);

		//tier 5
		assignRect(ACTIVE_LASER, 16, 16);
		assignRect(CRYSTAL_BOW, 16, 16);
	}

	/**
	 * Needs film already set; the static block follows film and the id constants, and Java runs
	 * static initializers in textual order. Example: id 17 gives col 1 and row 1, a box from
	 * (16,16) to (32,32). Every call here passes 16 by 16, so each frame fills its whole cell.
	 */
	private static void assignRect(int index, int w, int h){
		int col = index % 16;
		int row = index / 16;
		film.add(index, col*16f, row*16f, col*16f+w, row*16f+h);
	}

	/**
	 * Passes the 1-based row, -1, 16 and the zero-based column to gridIndex; the result has to
	 * match assignRect's id % 16 and id / 16 split for frames to land on the intended cells.
	 */
	private static int xy( int x, int y ){
		return LevelEffectCallback.gridIndex( y, -1, 16, x-1 );
	}

}
