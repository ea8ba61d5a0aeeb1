/*
 * Plays a brief monocle effect at the hero sprite's eye, with rings spreading from the sprite's
 * centre. show runs only when the hero's sprite is attached and visible, then builds the effect on
 * the render thread. createFx gives the raster both the eye point and the centre before starting
 * it. onTime moves only the eye point as the sprite moves, so the rings stay where they began.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;

public class RightMonocleFX extends RasterFX {

	private CharSprite sprite;

	private RightMonocleFX() {
		super(new RightMonocleRaster());
	}

	public static void showForSprite(CharSprite sprite) {
		createFx(sprite);
	}

	public static boolean canShow(Hero hero) {
		return hero != null
				&& hero.sprite != null
		        && hero.sprite.parent != null
		        && hero.sprite.visible;
	}

	private static int eyeX(CharSprite sprite) {
		int w = SpriteClip.frameWidth(sprite);
		// The eye is 8 px in from the left edge; a flipped sprite mirrors it to w - 9, so a 12 px
		// frame puts it at 3.
		return Math.round(sprite.x) + (sprite.flipHorizontal ? w - 9 : 8);
	}

	private static void createFx(CharSprite sprite) {
		// A detached sprite gets no effect.
		if (sprite.parent == null) return;

		RightMonocleFX fx = new RightMonocleFX();
		fx.sprite = sprite;

		RightMonocleRaster r = (RightMonocleRaster) fx.raster;
		r.reset(eyeX(sprite), Math.round(sprite.y) + 4,
				Math.round(sprite.x + sprite.width() / 2f),
				Math.round(sprite.y + sprite.height() / 2f));
		fx.start();
	}

	public static void show(Hero hero) {
        if (!canShow(hero)) return;

		CharSprite sprite = hero.sprite;
		// The sprite is read now on the calling thread, and the effect is built later on the
		// render thread.
		Game.runOnRenderThread(() -> createFx(sprite));
	}

	@Override
	public void onTime(float t) {
		// Once the sprite is detached, the eye keeps its last position.
		if (sprite != null && sprite.parent != null) {
			((RightMonocleRaster) raster).anchor(eyeX(sprite), Math.round(sprite.y) + 4);
		}
	}
}
