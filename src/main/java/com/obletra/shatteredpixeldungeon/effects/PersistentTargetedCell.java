/*
 * Shows a tinted target icon over one cell for as long as the supplied check returns true, then
 * removes itself. It also removes itself when the check is null or the cell is outside the current
 * level. While the cell is outside the hero's field of view, the icon is hidden and its pulse
 * pauses. Otherwise alpha pulses between 0.42 and 0.90 and scale between 0.92 and 1.02, once every
 * 2π/5.2 ≈ 1.2 seconds.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

import java.util.function.BooleanSupplier;

public class PersistentTargetedCell extends Image {

	private final int cell;
	private final BooleanSupplier activeCheck;
	private float phase;

	public PersistentTargetedCell( int cell, int color, BooleanSupplier activeCheck ) {
		super( Icons.get( Icons.TARGET ) );
		this.cell = cell;
		this.activeCheck = activeCheck;
		hardlight( color );
		origin.set( width / 2f );
		point( DungeonTilemap.tileToWorld( cell ) );
		alpha( 0.85f );
	}

	@Override
	public void update() {
		super.update();
		if (activeCheck == null || !activeCheck.getAsBoolean()
				|| Dungeon.level == null
				|| cell < 0
				|| cell >= Dungeon.level.length()) {
			killAndErase();
			return;
		}

		visible = Dungeon.level.heroFOV != null
				&& cell < Dungeon.level.heroFOV.length
				&& Dungeon.level.heroFOV[cell];
		if (!visible) {
			return;
		}

		phase += Game.elapsed * 5.2f;
		float pulse = 0.5f + 0.5f * (float) Math.sin( phase );
		alpha( 0.42f + 0.48f * pulse );
		scale.set( 0.92f + 0.10f * pulse );
	}
}
