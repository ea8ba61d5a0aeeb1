/*
 * Draws the layer above the clock-tower boss arena: a mood veil behind an overlay texture filled
 * from the director's raster, a light-blended flash on top, and a letterbox added to the game
 * scene while the director asks for one. Each update uses the same texture rebuild and upload path
 * as the ground layer, keyed on its own cache name and over dirty flag. It then sets the veil,
 * flash and letterbox from impactPhase, moodDark, flashIntensity and letterboxFrac. destroy tells
 * the director the visual is gone and frees the letterbox and cached texture.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ClockTowerBossOverVisual extends Group {

	private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

	private final ClockTowerBossLevel level;
	private final Image overImg;
	private final ColorBlock unifiedMoodVeil;
	private final ColorBlock flashOverlay;

	private SmartTexture tex;
	private int lastReloadCounter = -1;
	/**
	 * Lives in GameScene rather than this group, so it has to be removed explicitly.
	 */
	private ClockTowerBossLetterbox letterbox;
	private boolean uploadedOnce = false;
	private int[] uploadScratch;

	public ClockTowerBossOverVisual( ClockTowerBossLevel level ) {
		this.level = level;

		unifiedMoodVeil = new ColorBlock(368f, 544f, 0xFF060814);
		unifiedMoodVeil.x = 0f;
		unifiedMoodVeil.y = 0f;
		unifiedMoodVeil.alpha(0f);
		unifiedMoodVeil.visible = false;
		add(unifiedMoodVeil);

		overImg = new Image();
		overImg.x = 0f;
		overImg.y = 96f;
		add(overImg);

		// Light-mode blending brightens what lies beneath, and the switch back to normal mode
		// keeps later draws unaffected.
		flashOverlay = new ColorBlock(368f, 544f, 0xFFFFEED2) {
			@Override
			public void draw() {
				Blending.setLightMode();
				super.draw();
				Blending.setNormalMode();
			}
		};
		flashOverlay.x = 0f;
		flashOverlay.y = 0f;
		flashOverlay.alpha(0f);
		flashOverlay.visible = false;
		add(flashOverlay);
	}

	private void ensureTexture() {
		if (tex == null || !TextureCache.contains("fpd_clocktower_boss_over")) {
			tex = TextureCache.create("fpd_clocktower_boss_over", 368, 352);
			tex.filter(Texture.NEAREST, Texture.NEAREST);
			overImg.texture(tex);
			uploadedOnce = false;
			lastReloadCounter = TextureCache.reloadCounter;
			return;
		}
		if (lastReloadCounter != TextureCache.reloadCounter) {
			lastReloadCounter = TextureCache.reloadCounter;
			uploadedOnce = false;
		}
	}

	private void upload( int[] pixels ) {
		Pixmap b = tex.bitmap;
		if (b == null || b.isDisposed()) return;
		java.nio.ByteBuffer buf = b.getPixels();
		if (buf == null || buf.capacity() < pixels.length * 4) return;

		if (uploadScratch == null || uploadScratch.length < pixels.length) {
			uploadScratch = new int[pixels.length];
		}

		int[] out = uploadScratch;
		if (LITTLE_ENDIAN) {
			for (int i = 0; i < pixels.length; i++) {
				out[i] = Integer.reverseBytes(pixels[i]);
			}
		} else {
			System.arraycopy(pixels, 0, out, 0, pixels.length);
		}

		java.nio.ByteBuffer view = buf.duplicate().order(java.nio.ByteOrder.nativeOrder());
		view.clear();
		view.asIntBuffer().put(out, 0, pixels.length);
		buf.position(0);

		if (tex.id == -1) {
			tex.bind();
		} else {
			tex.bind();
			Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 4);
			Gdx.gl.glTexSubImage2D(
					GL20.GL_TEXTURE_2D, 0, 0, 0,
					b.getWidth(), b.getHeight(),
					b.getGLFormat(), b.getGLType(),
					buf
			);
			buf.position(0);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		// The director is notified before the letterbox and texture are released.
		ClockTowerBossDirector director = level.getDirector();
		if (director != null) director.onVisualDestroyed();

		if (letterbox != null) {
			letterbox.killAndErase();
			letterbox = null;
		}
		if (tex != null) {
			TextureCache.remove("fpd_clocktower_boss_over");
			tex = null;
		}
	}

	@Override
	public void update() {
		super.update();
		ClockTowerBossDirector director = level.getDirector();
		if (director == null) return;

		ensureTexture();
		// The over dirty flag is consumed only after the first upload, because of
		// short-circuiting.
		if (tex != null && (!uploadedOnce || director.consumeOverDirty())) {
			upload(director.raster.overPx);
			uploadedOnce = true;
		}

		// Outside phase 1 the veil scales with moodDark: 0.5 gives alpha 0.17, capped at 0.42 from
		// about 1.235 upward. During phase 1 it is a fixed faint veil in a darker tint.
		if (director.impactPhase != 1) {
			if (director.moodDark > 0.004f) {
				unifiedMoodVeil.color(0x060814);
				unifiedMoodVeil.alpha(Math.min(0.42f, director.moodDark * 0.34f));
				unifiedMoodVeil.visible = true;
			} else {
				unifiedMoodVeil.visible = false;
			}
		} else {
			unifiedMoodVeil.color(0x040610);
			unifiedMoodVeil.alpha(0.14f);
			unifiedMoodVeil.visible = true;
		}

		// The flash shows only in impact phase 2; an intensity of 1 gives alpha 0.24.
		if (director.impactPhase == 2 && director.flashIntensity > 0.01f) {
			flashOverlay.alpha(director.flashIntensity * 0.24f);
			flashOverlay.visible = true;
		} else {
			flashOverlay.visible = false;
		}

		if (director.letterboxFrac > 0.008f) {
			// A letterbox that is no longer alive is replaced; with no game scene none is made,
			// and the null check below skips the update.
			if (letterbox == null || !letterbox.alive) {
				if (GameScene.scene != null) {
					letterbox = new ClockTowerBossLetterbox();
					GameScene.scene.add(letterbox);
				}
			}
			if (letterbox != null) {
				// Any nonzero impact phase switches the trim to its lighter colour.
				letterbox.setProgress(director.letterboxFrac, director.impactPhase > 0);
			}
		} else if (letterbox != null) {
			letterbox.killAndErase();
			letterbox = null;
		}
	}
}
