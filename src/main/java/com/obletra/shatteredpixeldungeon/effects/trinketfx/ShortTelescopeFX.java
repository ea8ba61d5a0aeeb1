/*
 * Turns the hero's cell and the target cells into pixel centres at 16 px per cell. It then plays
 * arc waves that spread from the hero toward each target, drawn only over cells that don't block
 * sight. show converts positions on the calling thread. On the render thread it builds the effect
 * only if the level is unchanged and a scene exists. The raster's visibility test closes over that
 * captured level, and the effect is added above the fog.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Game;

public class ShortTelescopeFX extends RasterFX {

	private ShortTelescopeFX() {
		super(new ShortTelescopeRaster());
	}

	/** Whether the cell under a pixel position (16 px per cell) is inside the level and doesn't block line of sight */
	public static boolean isCellVisible(int w, int h, Level level, int x16, int y16) {
		return checkCellVisible(w, h, level, x16, y16);
	}

	private static boolean checkCellVisible(int w, int h, Level level, int x16, int y16) {
		int cx = x16 / 16;
		int cy = y16 / 16;
		// Integer division truncates toward zero, so a negative value that is not a multiple of 16
		// is stepped down; -5 gives cell -1, which is then rejected as out of bounds.
		if (x16 - cx * 16 != 0 && x16 < 0) cx--; //floorDiv
		if (y16 - cy * 16 != 0 && y16 < 0) cy--; //floorDiv
		if (cx < 0 || cy < 0 || cx >= w || cy >= h) return false;
		// Row-major index into the level's sight-blocking flags.
		return !level.losBlocking[cy * w + cx];
	}

	public static void show(Hero hero, int range, int[] targetXYs) {
		if (hero == null || targetXYs == null || targetXYs.length == 0) return;
		Level level = Dungeon.level;
		if (level == null) return;
		final int w = level.width();
		final int h = level.height();

		// Cell centre: with width 32, pos 37 is column 5 and row 1, giving (88, 24).
		final int x0 = hero.pos % w * 16 + 8;
		final int y0 = hero.pos / w * 16 + 8;
		// Interleaved x, y pairs, hence twice the length.
		final int[] t = new int[targetXYs.length * 2];
		for (int i = 0; i < targetXYs.length; i++) {
			final int pos = targetXYs[i];
			t[i * 2] = pos % w * 16 + 8;
			t[i * 2 + 1] = pos / w * 16 + 8;
		}
		// Base radius is at least one cell: range 3 gives 45.6 and range 1 gives 16.
		final double rBase = Math.max(16, (range - 0.15) * 16);

		Game.runOnRenderThread(() -> {
			if (Dungeon.level != level) return; //level changed before this ran
			if (GameScene.scene == null) return;
			ShortTelescopeFX fx = new ShortTelescopeFX();
			((ShortTelescopeRaster) fx.raster).reset(x0, y0, rBase, t, (x, y) -> checkCellVisible(w, h, level, x, y));
			fx.start();
		});
	}

	@Override
	public void addVisualToScene() {
		GameScene.addOverFogVisual(this);
	}
}
