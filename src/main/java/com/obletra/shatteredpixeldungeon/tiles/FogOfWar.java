package com.obletra.shatteredpixeldungeon.tiles;

import app.render.tasks.DispatchRunnable;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

/**
 * The fog over the level: every cell is seen, visited (remembered), mapped (known but never
 * seen) or unknown. Changes are gathered as dirty areas and applied on the render thread, where
 * the soft field turns them into fog with soft edges, four pixels to a cell, fading over frames.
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

	// the soft fog drawn over the level, and the texture it is copied into
	public final SoftFogField soft;
	private final SmartTexture fogTexture;

	// the middle of the field's three brightness levels
	private static final int BRIGHTNESS = 1;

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

		soft = new SoftFogField( mapWidth, mapHeight );
		fogTexture = TextureCache.create( new Object(), soft.pW, soft.pH );
		texture( fogTexture );
		scale.set( DungeonTilemap.SIZE / 4f );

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

			fog.soft.updateTargets( fog.dirtyLeft, fog.dirtyTop, fog.dirtyRight - 1, fog.dirtyBottom - 1,
					visible, visited, mapped, Dungeon.level.discoverable, Dungeon.level.solid,
					Dungeon.level.flamable, BRIGHTNESS, false, 0, 0, 0, false );

			fog.clearDirty();
		}
	}

	@Override
	public synchronized void update() {
		super.update();
		if (soft.stepAnimation( Game.elapsed, BRIGHTNESS )) {
			int[] rgba = soft.getPackedRgba();
			for (int y = soft.getUploadMinY(); y <= soft.getUploadMaxY(); y++) {
				for (int x = soft.getUploadMinX(); x <= soft.getUploadMaxX(); x++) {
					fogTexture.bitmap.drawPixel( x, y, rgba[x + y * soft.pW] );
				}
			}
			soft.clearUploadRange();
			fogTexture.reload();
		}
	}
}
