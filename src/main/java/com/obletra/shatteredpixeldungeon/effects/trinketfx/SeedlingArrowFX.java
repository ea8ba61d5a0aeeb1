/*
 * Plays a seed-sprouting effect on a character's sprite and tints the sprite green for a moment.
 * show runs only if the character's sprite is attached and visible and its cell is in the hero's
 * view, then builds the effect on the render thread. Each tick, onTime keeps the seed on the
 * sprite's middle column and advances the flash. onFinish undoes a flash left active.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;

public class SeedlingArrowFX extends RasterFX {

	private CharSprite sprite;
	/**
	 * Returned by flash on each tick; onFinish calls unflash only while it is 1, then sets it to
	 * 2.
	 */
	private int flashState;

	private SeedlingArrowFX() {
		super(new SeedlingArrowRaster());
	}

	public static void showForSprite(CharSprite sprite) {
		createFx(sprite);
	}

	public static boolean canShow(Char ch) {
		return ch != null
		        && ch.sprite != null
		        && ch.sprite.parent != null
		        && ch.sprite.visible
				&& Dungeon.level != null
		        && Dungeon.level.heroFOV[ch.pos];
	}

	private void follow() {
		if (sprite == null || sprite.parent == null) return;
		// Places the 2 px seed at w / 2 - 1 so it straddles the middle, e.g. a 12 px frame puts it
		// at columns 5 and 6.
		int w = SpriteClip.frameWidth(sprite);
		((SeedlingArrowRaster) raster).anchor(Math.round(sprite.x) + w / 2 - 1,
		        Math.round(sprite.y) + 4);
	}

	private static void createFx(CharSprite sprite) {
		if (sprite.parent == null) return;

		SeedlingArrowFX fx = new SeedlingArrowFX();
		fx.sprite = sprite;
		// Anchors before starting so the first frame already has a position.
		fx.follow();
		fx.start();
	}

	public static void show(Char ch) {
        if (!canShow(ch)) return;

		CharSprite sprite = ch.sprite;
		Game.runOnRenderThread(() -> createFx(sprite));
	}

	@Override
	public void onTime(float t) {
		follow();
		// Uses the same green as the sprout stem.
		flashState = flash(sprite, flashState, t, 0.06f, 0.10f, 0x58B030, 0.5f);
	}

	@Override
	public void onFinish() {
		if (flashState == 1) unflash(sprite);
		flashState = 2;
	}
}
