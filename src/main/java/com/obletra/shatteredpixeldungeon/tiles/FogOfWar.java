package com.obletra.shatteredpixeldungeon.tiles;

import app.render.tasks.DispatchRunnable;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

/**
 * The fog over the level: every cell is seen, visited (remembered), mapped (known but never
 * seen) or unknown. Changes are gathered as dirty areas and applied on the render thread.
 */
public class FogOfWar extends Image {

	public static final int VISIBLE     = 0;
	public static final int VISITED     = 1;
	public static final int MAPPED      = 2;
	public static final int INVISIBLE   = 3;

	private final int mapWidth;
	private final int mapHeight;
	private final int mapLength;

	// the fog state of each cell, as last applied
	public final int[] states;

	// the area waiting to be applied (right and bottom exclusive), empty when left > right
	private int dirtyLeft, dirtyTop, dirtyRight, dirtyBottom;
	private boolean pending = false;

	public FogOfWar( int mapWidth, int mapHeight ) {
		super();

		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		mapLength = mapWidth * mapHeight;

		states = new int[mapLength];
		java.util.Arrays.fill( states, INVISIBLE );

		width = mapWidth * DungeonTilemap.SIZE;
		height = mapHeight * DungeonTilemap.SIZE;

		clearDirty();
		updateFog();
	}

	private void clearDirty() {
		dirtyLeft = mapWidth;
		dirtyTop = mapHeight;
		dirtyRight = 0;
		dirtyBottom = 0;
	}

	public synchronized void updateFog() {
		updateFogArea( 0, 0, mapWidth, mapHeight );
	}

	public synchronized void updateFogArea( int x, int y, int w, int h ) {
		dirtyLeft = Math.max( 0, Math.min( dirtyLeft, x ) );
		dirtyTop = Math.max( 0, Math.min( dirtyTop, y ) );
		dirtyRight = Math.min( mapWidth, Math.max( dirtyRight, x + w ) );
		dirtyBottom = Math.min( mapHeight, Math.max( dirtyBottom, y + h ) );

		if (!pending) {
			pending = true;
			final DispatchRunnable task = new DispatchRunnable( this, 6 );
			Game.runOnRenderThread( task::run );
		}
	}

	/** Brings the fog of the dirty area up to date with what the hero sees and knows. */
	public static void applyUpdate( FogOfWar fog ) {
		synchronized (fog) {
			fog.pending = false;
			if (Dungeon.level == null || Dungeon.level.length() != fog.mapLength) {
				fog.clearDirty();
				return;
			}

			boolean[] visible = Dungeon.level.heroFOV;
			boolean[] visited = Dungeon.level.visited;
			boolean[] mapped = Dungeon.level.mapped;

			for (int y = fog.dirtyTop; y < fog.dirtyBottom; y++) {
				for (int x = fog.dirtyLeft; x < fog.dirtyRight; x++) {
					int cell = x + y * fog.mapWidth;
					if (visible[cell]) {
						fog.states[cell] = VISIBLE;
					} else if (visited[cell]) {
						fog.states[cell] = VISITED;
					} else if (mapped[cell]) {
						fog.states[cell] = MAPPED;
					} else {
						fog.states[cell] = INVISIBLE;
					}
				}
			}

			fog.clearDirty();
		}
	}
}
