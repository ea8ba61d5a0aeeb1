package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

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
		if (GameScene.scene != null) {
			GameScene.updateMap( pos );
		}
		return this;
	}

	public Trap hide() {
		if (canBeHidden) {
			visible = false;
			if (GameScene.scene != null) {
				GameScene.updateMap( pos );
			}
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
		if (GameScene.scene != null) {
			GameScene.updateMap( pos );
		}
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
