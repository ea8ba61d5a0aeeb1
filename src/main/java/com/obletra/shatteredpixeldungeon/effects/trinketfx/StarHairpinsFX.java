/*
 * Plays the star-hairpins effect centred on a character's sprite with n passed to the raster. It
 * flashes the sprite yellow and calls onLand once, at t 0.1 or at the finish, whichever comes
 * first. show builds the effect on the render thread. canShow tests the same visibility conditions
 * as the other effects.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;
import com.watabou.utils.Callback;

public class StarHairpinsFX extends RasterFX {

	private CharSprite sprite;
	private int flashState;
	/**
	 * Cleared before it is called, so it runs at most once even if called again while running.
	 */
	private Callback onLand;

	private StarHairpinsFX() {
		super(new StarHairpinsRaster());
	}

	public static void showForSprite(CharSprite sprite, Callback onLand, int n) {
		createFx(sprite, onLand, n);
	}

	public static boolean canShow(Char ch) {
		return ch != null
		        && ch.sprite != null
		        && ch.sprite.parent != null
		        && ch.sprite.visible
				&& Dungeon.level != null && Dungeon.level.heroFOV[ch.pos];
	}

	private static void createFx(CharSprite sprite, Callback onLand, int n) {
		StarHairpinsFX fx = new StarHairpinsFX();
		fx.sprite = sprite;
		fx.onLand = onLand;
		((StarHairpinsRaster) fx.raster).reset(
				Math.round(sprite.x + sprite.width() / 2f),
				Math.round(sprite.y + sprite.height() / 2f), n);
		fx.start();
	}

	private void land() {
		if (onLand == null) return;
		Callback c = onLand;
		onLand = null;
        c.call();
	}

	public static void show(Char ch, int n, Callback onLand) {
		CharSprite sprite = ch.sprite;
		Game.runOnRenderThread(() -> createFx(sprite, onLand, n));
	}

	@Override
	public void onTime(float t) {
        // Lands from 0.1; onFinish also lands, so the callback still runs if the effect ends
        // before a tick reaches 0.1.
        if (t >= 0.1) land();
		// Flash window 0.1 to 0.18, in the ring yellow used by the monocle.
		flashState = flash(sprite, flashState, t, 0.1f, 0.18f, 0xFFD23C, 0.75f);
	}

	@Override
	public void onFinish() {
		if (flashState == 1) unflash(sprite);
		flashState = 2;
		land();
	}
}
