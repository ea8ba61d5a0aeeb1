/*
 * Two dark bars grow in from the top and bottom of the UI camera, with thin trim lines along their
 * inner edges. Every setProgress call resizes and recolours them from a progress fraction.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Group;

public class ClockTowerBossLetterbox extends Group {

	private final ColorBlock topBar;
	private final ColorBlock botBar;
	private final ColorBlock topTrim;
	private final ColorBlock botTrim;

	public ClockTowerBossLetterbox() {
		camera = PixelScene.uiCamera;
		topBar = new ColorBlock(1f, 1f, 0xFF05060A);
		botBar = new ColorBlock(1f, 1f, 0xFF05060A);
		topTrim = new ColorBlock(1f, 1f, 0xFF5C4E38);
		botTrim = new ColorBlock(1f, 1f, 0xFF5C4E38);
		topTrim.camera = botTrim.camera = botBar.camera = topBar.camera = PixelScene.uiCamera;
		add(topBar);
		add(botBar);
		add(topTrim);
		add(botTrim);
	}

	public void setProgress( float targetFrac, boolean impact ) {
		Camera cam = PixelScene.uiCamera;
		if (cam == null) return;

		float sw = cam.width;
		float sh = cam.height;
		// At full progress each bar is 6.8% of screen height; for a height of 360 and progress 0.5
		// that is 12.24 pixels.
		float barH = Math.max(0f, sh * 0.068f * targetFrac);
		float barA = ClockTowerBossRaster.smootherstep(targetFrac / 0.35f);
		topBar.size(sw, barH);
		topBar.x = 0f;
		topBar.y = 0f;
		topBar.alpha(barA);
		botBar.size(sw, barH);
		botBar.x = 0f;
		botBar.y = sh - barH;
		botBar.alpha(barA);

		// Trim starts only once progress passes 0.35, and lines at opacity 0.02 or below are
		// hidden.
		float trimA = ClockTowerBossRaster.smootherstep((targetFrac - 0.35f) / 0.45f);
		boolean showTrim = trimA > 0.02f;
		topTrim.visible = botTrim.visible = showTrim;
		if (showTrim) {
			// During impact the trim uses the lighter colour.
			int trimCol = impact ? 0xC4B28A : 0x5C4E38;
			topTrim.color(trimCol);
			botTrim.color(trimCol);
			topTrim.alpha(trimA);
			botTrim.alpha(trimA);
			topTrim.size(sw, 1f);
			topTrim.x = 0f;
			// Both trims sit just outside their bars, toward the centre of the screen.
			topTrim.y = barH;
			botTrim.size(sw, 1f);
			botTrim.x = 0f;
			botTrim.y = botBar.y - 1f;
		}
	}
}
