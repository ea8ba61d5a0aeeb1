package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.journal.Notes;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.watabou.utils.Bundle;
import com.watabou.utils.Rect;
import com.watabou.utils.Reflection;

/**
 * A gas, fluid or field spread over the cells of a level. cur holds the amount in each cell;
 * every turn evolve() works out the next amounts into off (by default each open cell takes the
 * average of itself and its open neighbours, less one), then the two are swapped. volume is the
 * sum of all cells and area a rectangle (in cell columns and rows) holding them.
 */
public class Blob extends Actor {

	{
		actPriority = BLOB_PRIO;
	}

	public int volume = 0;

	public int[] cur;
	public int[] off;

	public BlobEmitter emitter;

	public Rect area = new Rect();

	// Whether the blob's particles show outside the hero's view.
	public boolean alwaysVisible = false;

	private static final String CUR		= "cur";
	private static final String START	= "start";
	private static final String LENGTH	= "length";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );

		if (volume > 0 && cur != null) {

			// Only the stretch from the first to the last non-empty cell is saved.
			int start;
			for (start=0; start < cur.length; start++) {
				if (cur[start] > 0) {
					break;
				}
			}
			int end;
			for (end=cur.length-1; end > start; end--) {
				if (cur[end] > 0) {
					break;
				}
			}

			bundle.put( START, start );
			bundle.put( LENGTH, cur.length );
			bundle.put( CUR, trim( start, end + 1 ) );

		}
	}

	private int[] trim( int start, int end ) {
		int len = end - start;
		int[] copy = new int[len];
		System.arraycopy( cur, start, copy, 0, len );
		return copy;
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {

		super.restoreFromBundle( bundle );

		if (bundle.contains( CUR )) {

			cur = new int[bundle.getInt( LENGTH )];
			off = new int[cur.length];

			int[] data = bundle.getIntArray( CUR );
			int start = bundle.getInt( START );
			for (int i=0; i < data.length; i++) {
				cur[i + start] = data[i];
				volume += data[i];
			}

		}
	}

	@Override
	public boolean act() {

		spend( TICK );

		if (volume > 0) {

			if (area.isEmpty()) {
				setupArea();
			}

			volume = 0;

			evolve();
			int[] tmp = off;
			off = cur;
			cur = tmp;

			if (volume > 0) {
				GameHooks.processBlobReactions( this );
			}

		} else {
			if (!area.isEmpty()) {
				area.setEmpty();
				//clear any values remaining in off
				System.arraycopy( cur, 0, off, 0, cur.length );
			}
		}

		return true;
	}

	// Sets area to the smallest rectangle holding every non-empty cell.
	public void setupArea() {
		if (cur == null || Dungeon.level == null) return;
		int width = Dungeon.level.width();
		area.setEmpty();
		for (int cell=0; cell < cur.length; cell++) {
			if (cur[cell] != 0) {
				area.union( cell % width, cell / width );
			}
		}
	}

	// The area and one cell around it, inside the map: the cells a turn of the blob works on, as
	// it can spread into (or just have cleared from) that ring.
	protected Rect workArea() {
		int width = Dungeon.level.width();
		int height = Dungeon.level.height();
		return new Rect( Math.max( 0, area.left - 1 ), Math.max( 0, area.top - 1 ),
				Math.min( width, area.right + 1 ), Math.min( height, area.bottom + 1 ) );
	}

	// Works out the next amounts into off from cur, adds them to volume and grows area (the area
	// only grows while the blob lasts, so it always holds every non-empty cell of both arrays). By
	// default the blob spreads: every open cell takes the average of itself and its open
	// orthogonal neighbours, less one, so the blob thins out and fades.
	public void evolve() {

		Level level = Dungeon.level;
		boolean[] blocking = level.solid;
		int width = level.width();
		int height = level.height();

		Rect work = workArea();

		for (int i = work.top; i < work.bottom; i++) {
			for (int j = work.left; j < work.right; j++) {
				int cell = j + i * width;

				if (blocking[cell]) {
					off[cell] = 0;
					continue;
				}

				int count = 1;
				int sum = cur[cell];

				if (j > 0 && !blocking[cell - 1]) {
					sum += cur[cell - 1];
					count++;
				}
				if (j < width - 1 && !blocking[cell + 1]) {
					sum += cur[cell + 1];
					count++;
				}
				if (i > 0 && !blocking[cell - width]) {
					sum += cur[cell - width];
					count++;
				}
				if (i < height - 1 && !blocking[cell + width]) {
					sum += cur[cell + width];
					count++;
				}

				int value = sum >= count ? (sum / count) - 1 : 0;
				off[cell] = value;

				if (value > 0) {
					volume += value;
					area.union( j, i );
				}
			}
		}
	}

	// Each cell of the area keeps its amount: the blob neither spreads nor fades.
	protected void keepCells() {
		int width = Dungeon.level.width();
		for (int i = area.left; i < area.right; i++) {
			for (int j = area.top; j < area.bottom; j++) {
				int cell = i + j * width;
				off[cell] = cur[cell];
				volume += off[cell];
			}
		}
	}

	// Acts on each cell of the area that holds some of the blob.
	protected void actOnCells() {
		int width = Dungeon.level.width();
		for (int i = area.left; i < area.right; i++) {
			for (int j = area.top; j < area.bottom; j++) {
				int cell = i + j * width;
				if (cur[cell] > 0) {
					actOnCell( cell );
				}
			}
		}
	}

	// What the blob does to a cell holding some of it: by default it acts on the char there, if
	// that char is not immune to it.
	protected void actOnCell( int cell ) {
		Char ch = Actor.findChar( cell );
		if (ch != null && !ch.isImmune( this.getClass() )) {
			actOnChar( ch );
		}
	}

	protected void actOnChar( Char ch ) {
	}

	// Adds amount to the cell, making the cell arrays if the blob has none yet.
	public void seed( Level level, int cell, int amount ) {
		if (cur == null) cur = new int[level.length()];
		if (off == null) off = new int[cur.length];

		cur[cell] += amount;
		volume += amount;

		area.union( cell % level.width(), cell / level.width() );
	}

	// Empties one cell.
	public void clear( int cell ) {
		if (volume == 0 || cur == null) return;
		volume -= cur[cell];
		cur[cell] = 0;
	}

	// Empties every cell.
	public void fullyClear() {
		volume = 0;
		area.setEmpty();
		if (cur != null) {
			cur = new int[cur.length];
			off = new int[cur.length];
		}
	}

	// Called when the level rebuilds its terrain flags, so the blob can apply its own.
	public void onBuildFlagMaps( Level l ) {
		//do nothing by default
	}

	// Sets up the emitter that shows the blob.
	public void use( BlobEmitter emitter ) {
		this.emitter = emitter;
	}

	// What the blob looks like to the player, or null for nothing.
	public String tileDesc() {
		return null;
	}

	// The journal landmark the blob stands for, if any.
	public Notes.Landmark landmark() {
		return null;
	}

	// Seeds the blob of that class on the current level.
	public static <T extends Blob> T seed( int cell, int amount, Class<T> type ) {
		return seed( cell, amount, type, Dungeon.level );
	}

	// Seeds the blob of that class on the level, making it (and keeping it in the level's blobs)
	// if the level has none yet. The caller adds a new blob to the scene (GameScene.add).
	@SuppressWarnings("unchecked")
	public static <T extends Blob> T seed( int cell, int amount, Class<T> type, Level level ) {

		// A blob released inside the swallowing anaconda's belly acts on the boss instead.
		if (amount > 0 && level == Dungeon.level && MudAnaconda.bellyIntercept( cell, amount, type )) {
			amount = 0;
		}

		T gas = (T)level.blobs.get( type );

		if (gas == null) {
			gas = Reflection.newInstance( type );
			level.blobs.put( type, gas );
		}

		gas.seed( level, cell, amount );

		return gas;
	}

	// The amount of the blob of that class in the cell on the current level.
	public static int volumeAt( int cell, Class<? extends Blob> type ) {
		Blob gas = Dungeon.level.blobs.get( type );
		if (gas == null || gas.volume == 0 || gas.cur == null) {
			return 0;
		} else {
			return gas.cur[cell];
		}
	}
}
