package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.PointF;

/**
 * Emitters of the game scene placed on a cell: over the whole tile, at its centre, or along its
 * bottom edge. Null when there is no game scene.
 */
public class CellEmitter {

	public static Emitter get( int cell ) {

		PointF p = DungeonTilemap.tileToWorld( cell );

		Emitter emitter = GameScene.emitter();
		if (emitter != null) {
			emitter.pos( p.x, p.y, DungeonTilemap.SIZE, DungeonTilemap.SIZE );
		}

		return emitter;
	}

	public static Emitter center( int cell ) {

		PointF p = DungeonTilemap.tileToWorld( cell );

		Emitter emitter = GameScene.emitter();
		if (emitter != null) {
			emitter.pos( p.x + DungeonTilemap.SIZE / 2, p.y + DungeonTilemap.SIZE / 2 );
		}

		return emitter;
	}

	public static Emitter bottom( int cell ) {

		PointF p = DungeonTilemap.tileToWorld( cell );

		Emitter emitter = GameScene.emitter();
		if (emitter != null) {
			emitter.pos( p.x, p.y + DungeonTilemap.SIZE, DungeonTilemap.SIZE, 0 );
		}

		return emitter;
	}
}
