/*
 * Plays the Magic Eraser on a character sprite. showForSprite builds the effect, resets the raster
 * at the rounded sprite position with its frame width, adds a darkening SpriteClip to the scene
 * and starts. show checks canShow and queues a SpriteEffectCallback on the render thread. Each
 * onTime re-anchors the raster, turns the wipe edge into a clip width, tints the clip and drives
 * the flash. onFinish clears the flash and removes the clip.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import app.render.tasks.SpriteEffectCallback;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;

/**
 * Magic Eraser controller: drives a {@link MagicEraserRaster} over the sprite, darkens the
 * sprite through a {@link SpriteClip} that follows the wipe edge, and flashes it white.
 */
public class MagicEraserFX extends RasterFX {
	private CharSprite sprite;
	private SpriteClip darkClip;
	/**
	 * Flash progress from RasterFX.flash; 1 means the flash is still applied, and it becomes 2
	 * once finished.
	 */
	private int flashState;

	private MagicEraserFX() {
		super(new MagicEraserRaster());
	}

	public static void showForSprite( CharSprite sprite ) {
		if (sprite.parent == null) return;
		MagicEraserFX fx = new MagicEraserFX();
		fx.sprite = sprite;
		((MagicEraserRaster) fx.raster).reset(Math.round(sprite.x), Math.round(sprite.y), SpriteClip.frameWidth(sprite));
		GameScene.effect(fx.darkClip = new SpriteClip(sprite));
		fx.start();
	}

	public static boolean canShow( Hero hero ) {
		return hero != null
				&& hero.sprite != null
				&& hero.sprite.parent != null
				&& hero.sprite.visible;
	}

	public static void show( Hero hero ) {
		if (!canShow(hero)) return;
		Game.runOnRenderThread(new SpriteEffectCallback(hero.sprite, 2));
	}

	@Override
	public void onTime( float time ) {
		MagicEraserRaster raster = (MagicEraserRaster) this.raster;
		// If the sprite has left the scene the clip is hidden and nothing else runs.
		if (sprite == null || sprite.parent == null) {
			darkClip.visible = false;
			return;
		}
		int spriteX = Math.round(sprite.x);
		raster.anchor(spriteX, Math.round(sprite.y));
		int frameW = SpriteClip.frameWidth(sprite);
		int frameH = SpriteClip.frameHeight(sprite);
		double wipeXPx = raster.wipeX(time);
		// After the wipe the clip hides. Before it the clip syncs with a zero third argument, and
		// during it with the edge offset: wipe edge 103.4 over spriteX 100 gives clipW 4.
		if (wipeXPx == Double.POSITIVE_INFINITY) {
			darkClip.visible = false;
		} else if (wipeXPx == Double.NEGATIVE_INFINITY) {
			darkClip.sync(0, frameH, 0, frameW);
		} else {
			int clipW = (int) Math.ceil(wipeXPx - spriteX);
			darkClip.sync(0, frameH, clipW, frameW);
		}
		if (wipeXPx != Double.POSITIVE_INFINITY) {
			// Colour multipliers of 0.4 with zero offsets, and alpha scaled by darkAlpha and the
			// sprite's own alpha, are set every frame while the clip is in use.
			darkClip.bm = darkClip.gm = darkClip.rm = 0.4f;
			darkClip.ba = darkClip.ga = darkClip.ra = 0f;
			darkClip.am = (float) MagicEraserRaster.darkAlpha(time) * sprite.am;
		}
		flashState = RasterFX.flash(sprite, flashState, time, 0.28f, 0.32f, 0xFFFFFF, 1f);
	}

	@Override
	public void onFinish() {
		// Unflash only if the flash is still on, and the null check covers a clip that was never
		// made.
		if (flashState == 1) RasterFX.unflash(sprite);
		flashState = 2;
		if (darkClip != null) darkClip.killAndErase();
	}
}
