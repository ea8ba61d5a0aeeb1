package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.BArray;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;

import java.util.ArrayList;

/**
 * A trap on one cell. Triggered, it goes off (activate()) and, unless it says otherwise, is spent.
 * Its colour and shape pick its picture: frame color + 16 * shape of the terrain features sheet,
 * or column 8 once spent. A trap is also the cause of the harm it does.
 */
public abstract class Trap implements Bundlable {

	// colours
	public static final int RED     = 0;
	public static final int ORANGE  = 1;
	public static final int YELLOW  = 2;
	public static final int GREEN   = 3;
	public static final int TEAL    = 4;
	public static final int VIOLET  = 5;
	public static final int WHITE   = 6;
	public static final int GREY    = 7;
	public static final int BLACK   = 8;

	// shapes
	public static final int DOTS        = 0;
	public static final int WAVES       = 1;
	public static final int GRILL       = 2;
	public static final int STARS       = 3;
	public static final int DIAMOND     = 4;
	public static final int CROSSHAIR   = 5;
	public static final int LARGE_DOT   = 6;
	public static final int WEB         = 7;

	public int color;
	public int shape;

	public int pos;

	public boolean visible = true;
	public boolean active = true;
	public boolean disarmedByActivation = true;

	public boolean canBeHidden = true;
	// traps that would be too cruel in a narrow way (the painter keeps them out of corridors)
	public boolean avoidsHallways = false;

	// set when a hero's spell, not the dungeon, set the trap off
	public boolean reclaimed = false;

	public Trap set( int pos ) {
		this.pos = pos;
		return this;
	}

	public Trap reveal() {
		visible = true;
		showCell();
		return this;
	}

	public Trap hide() {
		if (canBeHidden) {
			visible = false;
			showCell();
			return this;
		} else {
			return reveal();
		}
	}

	public void trigger() {
		if (active) {
			if (Dungeon.level.heroFOV[pos]) {
				Sample.INSTANCE.play( "sounds/trap.mp3" );
			}
			if (disarmedByActivation) {
				disarm();
			}
			Dungeon.level.discover( pos );
			activate();
		}
	}

	public abstract void activate();

	public void disarm() {
		active = false;
		Level.set( pos, Terrain.INACTIVE_TRAP );
		showCell();
	}

	// the depth the harm of a trap grows with
	protected int scalingDepth() {
		return Dungeon.scalingDepth();
	}

	/**
	 * Moves a character to another cell at once, as traps that warp do: the move counts as a
	 * step onto the new cell, and the hero's view is updated.
	 */
	protected static void teleportChar( Char ch, int cell ) {
		ch.move( cell, false );
		if (ch.sprite != null) {
			ch.sprite.place( cell );
		}
		if (ch == Dungeon.hero) {
			((Hero) ch).interrupt();
			Dungeon.observe();
			GameScene.updateFog();
		}
	}

	// the cells around the trap that no wall fills, the trap's own cell among them
	protected ArrayList<Integer> openCellsAround() {
		ArrayList<Integer> cells = new ArrayList<>();
		for (int i : PathFinder.NEIGHBOURS9) {
			int cell = pos + i;
			if (cell >= 0 && cell < Dungeon.level.length() && !Dungeon.level.solid[cell]) {
				cells.add( cell );
			}
		}
		return cells;
	}

	// the cells a blast from the trap reaches: within dist steps that go round walls
	protected ArrayList<Integer> cellsInReach( int dist ) {
		PathFinder.buildDistanceMap( pos, BArray.not( Dungeon.level.solid, null ), dist );
		ArrayList<Integer> cells = new ArrayList<>();
		for (int i = 0; i < PathFinder.distance.length; i++) {
			if (PathFinder.distance[i] < Integer.MAX_VALUE) {
				cells.add( i );
			}
		}
		return cells;
	}

	// the cells of the given neighbourhood of the trap where a mob could stand
	protected ArrayList<Integer> freeCellsAround( int[] neighbours ) {
		ArrayList<Integer> cells = new ArrayList<>();
		for (int i : neighbours) {
			int p = pos + i;
			if (p >= 0 && p < Dungeon.level.length()
					&& Actor.findChar( p ) == null
					&& Dungeon.level.passable[p]
					&& !Dungeon.level.pit[p]) {
				cells.add( p );
			}
		}
		return cells;
	}

	// puts up to nMobs mobs of the floor on the cells, in their order; returns those it made
	protected static ArrayList<Mob> summonMobs( ArrayList<Integer> cells, int nMobs, boolean hunting, float delay ) {
		ArrayList<Mob> summoned = new ArrayList<>();
		for (int cell : cells) {
			if (summoned.size() >= nMobs) break;
			Mob mob = Dungeon.level.createMob();
			if (mob == null) break;
			mob.pos = cell;
			mob.state = hunting ? mob.HUNTING : mob.WANDERING;
			GameScene.add( mob, delay );
			summoned.add( mob );
		}
		return summoned;
	}

	// flings the character on the trap, unless it flies, to a random cell; returns it if it went
	protected Char warpChar() {
		Char ch = Actor.findChar( pos );
		if (ch != null && !ch.flying) {
			int cell = Dungeon.level.randomRespawnCell( ch );
			if (cell != -1) {
				teleportChar( ch, cell );
				return ch;
			}
		}
		return null;
	}

	// sends the items lying loose on the trap to a random cell of the floor
	protected void scatterHeap() {
		Heap heap = Dungeon.level.heaps.get( pos );
		if (heap != null && heap.type == Heap.Type.HEAP) {
			int cell = Dungeon.level.randomRespawnCell( null );
			if (cell != -1) {
				ArrayList<Item> items = new ArrayList<>( heap.items );
				heap.destroy();
				for (Item item : items) {
					Dungeon.level.drop( item, cell );
				}
			}
		}
	}

	// redraws the trap's cell when a floor is shown
	private void showCell() {
		if (GameScene.scene != null) {
			GameScene.updateMap( pos );
		}
	}

	public String name() {
		return Messages.get( this, "name" );
	}

	public String desc() {
		return Messages.get( this, "desc" );
	}

	private static final String POS	    = "pos";
	private static final String VISIBLE	= "visible";
	private static final String ACTIVE  = "active";
	private static final String RECLAIMED = "reclaimed";

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		pos = bundle.getInt( POS );
		visible = bundle.getBoolean( VISIBLE );
		if (bundle.contains( ACTIVE )) {
			active = bundle.getBoolean( ACTIVE );
		}
		reclaimed = bundle.getBoolean( RECLAIMED );
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		bundle.put( POS, pos );
		bundle.put( VISIBLE, visible );
		bundle.put( ACTIVE, active );
		bundle.put( RECLAIMED, reclaimed );
	}
}
