package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.ScrollArea;

/**
 * Turns taps on the level into cells and hands them to the present listener: by default the
 * hero acts on the cell; items and abilities set their own listener to pick a target.
 */
public class CellSelector extends ScrollArea {

	public Listener listener = null;

	public boolean enabled;

	private final DungeonTilemap tilemap;

	// While the pointer is held down the hero keeps walking toward it.
	private boolean held = false;

	public CellSelector( DungeonTilemap map ) {
		super( 0, 0, 0, 0 );
		target = map;
		tilemap = map;
		camera = map.camera();
		enabled = Dungeon.hero != null && Dungeon.hero.ready;
	}

	@Override
	protected void onPointerDown( PointerEvent event ) {
		held = true;
	}

	@Override
	protected void onPointerUp( PointerEvent event ) {
		held = false;
	}

	@Override
	protected void onClick( PointerEvent event ) {
		int cell = tilemap.screenToTile(
				(int) event.current.x,
				(int) event.current.y,
				true );
		// a right click describes what is on the cell instead of acting on it
		if (event.button == PointerEvent.RIGHT) {
			if (enabled && cell != -1) GameScene.examineCell( cell );
			return;
		}
		select( cell );
	}

	// Gives the cell to the listener (the default one when none is set).
	public void select( int cell ) {
		if (enabled && listener != null && cell != -1) {

			Listener l = listener;
			// the default listener stays in place; any other answers once: it is taken off
			// first, so that going back to the default doesn't cancel it before it answers
			if (l != GameScene.defaultCellListener) {
				listener = null;
				GameScene.ready();
			}
			l.onSelect( cell );

		} else if (listener != GameScene.defaultCellListener) {

			GameScene.cancel();

		}
	}

	public void enable( boolean value ){
		enabled = value;
	}

	// Whether the player is holding a move toward a cell.
	public boolean hasActiveDirectionHold(){
		return held && listener == GameScene.defaultCellListener;
	}

	public void resetKeyHold(){
		held = false;
	}

	// Tells the listener that no cell was chosen and goes back to the default listener.
	public void cancel() {

		if (listener != null) {
			Listener l = listener;
			listener = null;
			l.onSelect( null );
		}

		GameScene.ready();
	}

	public static abstract class Listener {
		public abstract void onSelect( Integer cell );
		public abstract String prompt();
	}
}
