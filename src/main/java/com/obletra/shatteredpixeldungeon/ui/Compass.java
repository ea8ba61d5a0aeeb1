package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Image;
import com.watabou.utils.PointF;

/**
 * The needle on the hero's portrait that points at a cell (the exit, or the entrance once the
 * amulet is taken) while that cell is known and out of view. It turns around its origin.
 */
public class Compass extends Image {

	private static final float RAD_2_G	= 180f / 3.1415926f;
	private static final float RADIUS	= 12;

	private int cell;
	private PointF cellCenter;

	private PointF lastScroll = new PointF();

	public Compass( int cell ) {

		super();
		copy( Icons.get( Icons.TARGET ) );
		origin.set( width / 2, RADIUS );

		this.cell = cell;
		cellCenter = DungeonTilemap.tileCenterToWorld( cell );
		visible = false;
	}

	@Override
	public void update() {
		super.update();

		if (cell < 0 || Dungeon.level == null || cell >= Dungeon.level.length()) {
			visible = false;
			return;
		}

		if (!visible) {
			visible = Dungeon.level.visited[cell] || Dungeon.level.mapped[cell];
		}

		if (visible) {
			PointF scroll = Camera.main.scroll;
			if (!scroll.equals( lastScroll )) {
				lastScroll.set( scroll );
				PointF center = new PointF( Camera.main.width / 2f, Camera.main.height / 2f ).offset( scroll );
				angle = (float)Math.atan2( cellCenter.x - center.x, center.y - cellCenter.y ) * RAD_2_G;
			}
		}
	}
}
