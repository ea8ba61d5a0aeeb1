/*
 * Draws the clock-tower boss floor by copying the director's raster ground pixels into a 368x352
 * cached texture placed 96 pixels down. It also shows a dark veil over the whole area during
 * impact phase 1. Each update advances the director by the frame time and recreates the texture if
 * it has left the cache. Pixels are uploaded on the first frame, after a cache reload, or when the
 * director reports the ground dirty. upload rewrites the pixmap's buffer in native byte order and
 * sends it to the GPU with a sub-image update once the texture has a GL id.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ClockTowerBossGroundVisual extends Group {

	/**
	 * Decides whether each pixel int needs a byte swap before being written as a native int.
	 */
	private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

	private final ClockTowerBossLevel level;
	private final Image groundImg;
	private final ColorBlock impactGroundVeil;

	private SmartTexture tex;
	/**
	 * A change in TextureCache.reloadCounter means textures were rebuilt, so the pixels must be
	 * sent again.
	 */
	private int lastReloadCounter = -1;
	private boolean uploadedOnce = false;
	private int[] uploadScratch;

	public ClockTowerBossGroundVisual( ClockTowerBossLevel level ) {
		this.level = level;

		groundImg = new Image();
		groundImg.x = 0f;
		groundImg.y = 96f;
		add(groundImg);

		impactGroundVeil = new ColorBlock(368f, 544f, 0xFF040610);
		impactGroundVeil.x = 0f;
		impactGroundVeil.y = 0f;
		impactGroundVeil.alpha(0f);
		impactGroundVeil.visible = false;
		add(impactGroundVeil);
	}

	private void ensureTexture() {
		if (tex == null || !TextureCache.contains("fpd_clocktower_boss_ground")) {
			tex = TextureCache.create("fpd_clocktower_boss_ground", 368, 352);
			tex.filter(Texture.NEAREST, Texture.NEAREST);
			groundImg.texture(tex);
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
		// Skips the upload if the buffer cannot hold four bytes per pixel.
		if (buf == null || buf.capacity() < pixels.length * 4) return;

		if (uploadScratch == null || uploadScratch.length < pixels.length) {
			uploadScratch = new int[pixels.length];
		}

		int[] out = uploadScratch;
		// Swapping here and then writing in native order stores 0xAABBCCDD as bytes AA BB CC DD,
		// the same layout the big-endian branch gets by a plain copy.
		if (LITTLE_ENDIAN) {
			for (int i = 0; i < pixels.length; i++) {
				out[i] = Integer.reverseBytes(pixels[i]);
			}
		} else {
			System.arraycopy(pixels, 0, out, 0, pixels.length);
		}

		// The duplicate leaves the pixmap buffer's own order untouched, and clear() starts the
		// write at byte 0.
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
		if (tex != null) {
			TextureCache.remove("fpd_clocktower_boss_ground");
			tex = null;
		}
	}

	@Override
	public void update() {
		super.update();
		ClockTowerBossDirector director = level.getDirector();
		if (director == null) return;

		// The over visual reads director state without advancing it; this call drives the director
		// once per frame.
		director.update(Game.elapsed);

		ensureTexture();
		// Because of short-circuiting, the dirty flag is consumed only after the first upload, so
		// a pending flag survives until then.
		if (tex != null && (!uploadedOnce || director.consumeGroundDirty())) {
			upload(director.raster.groundPx);
			uploadedOnce = true;
		}

		if (director.impactPhase == 1) {
			impactGroundVeil.alpha(0.82f);
			impactGroundVeil.visible = true;
		} else {
			impactGroundVeil.visible = false;
		}
	}
}
