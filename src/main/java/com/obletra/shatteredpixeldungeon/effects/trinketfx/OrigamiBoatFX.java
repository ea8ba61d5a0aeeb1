/*
 * Plays the Origami Boat crossing between two cells and flashes the character's sprite.
 * showCrossing turns both cell indices into pixel centres on a 16 px grid, resets the raster with
 * them and the sprite's rounded y, then starts. show runs only when canShow passes and hands the
 * work to the render thread. Each onTime drives the flash, and onFinish unflashes if it is still
 * on.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import app.util.random.SpriteEffectCallback;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;

/**
 * Origami Boat trinket FX: runs an {@link OrigamiBoatRaster} between two cells and
 * flashes the character's sprite.
 */
public class OrigamiBoatFX extends RasterFX {

	private CharSprite sprite;
	private int flashState;

	private OrigamiBoatFX() {
		super(new OrigamiBoatRaster());
	}

	public static void showCrossing( int fromPos, CharSprite sprite, int width, int toPos ) {
		if (sprite.parent == null) return;
		// A cell index maps to x = pos % width * 16 + 8 and y = pos / width * 16 + 8; with width
		// 32, pos 70 gives (104, 40).
		OrigamiBoatFX fx = new OrigamiBoatFX();
		fx.sprite = sprite;
		// cell centers in pixels
		((OrigamiBoatRaster) fx.raster).reset(
				fromPos % width * 16 + 8, fromPos / width * 16 + 8,
				toPos % width * 16 + 8, toPos / width * 16 + 8,
				Math.round(sprite.y));
		fx.start();
	}

	/**
	 * Visibility is checked only for ch's current cell in the hero's field of view; the starting
	 * cell is not checked.
	 */
	public static boolean canShow(Char ch) {
		return ch != null
				&& ch.sprite != null
				&& ch.sprite.parent != null
				&& ch.sprite.visible
				&& Dungeon.level != null
				&& Dungeon.level.heroFOV[ch.pos];
	}

	public static void show(int fromPos, Char ch) {
		if (!canShow(ch)) return;
		Game.runOnRenderThread(
				new SpriteEffectCallback(ch.sprite, fromPos, Dungeon.level.width(), ch.pos));
	}

	@Override
	public void onFinish() {
		if (flashState == 1) RasterFX.unflash(sprite);
		flashState = 2;
	}

	/** Brief light-blue flash on the sprite. */
	@Override
	public void onTime( float time ) {
		// Flash state is carried between frames so that onFinish knows whether to unflash.
		flashState = RasterFX.flash(sprite, flashState, time, 0.18f, 0.24f, 0x9AD8FF, 0.60f);
	}
}
