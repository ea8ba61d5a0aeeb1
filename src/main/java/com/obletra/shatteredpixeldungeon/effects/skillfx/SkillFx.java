/*
 * Plays an animated effect by drawing it each frame into one or two pixel canvases, whose pixels
 * are copied into textures shown as images: the front image sits in this group, and the optional
 * back image sits in the scene's terrain overlay. On each update, time advances and the step hook
 * runs. If finished reports true, the effect ends; otherwise both canvases are cleared, render is
 * called and the pixels are uploaded. An effect may also dim the screen and hold the actor queue
 * with a QueueHold until end or destroy releases it. The ended flag makes sure cleanup of the
 * images, the dim and the cached textures runs only once.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import app.render.tasks.SpriteEffectCallback;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.ScreenDim;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class SkillFx extends Group {

	protected final PixelCanvas front;
	protected final PixelCanvas back;

	protected float time = 0f;

	/**
	 * Plain objects serve as cache keys, so each instance gets its own texture entries, which are
	 * later removed by these same keys.
	 */
	private final Object frontKey = new Object();
	private final Object backKey  = new Object();

	private SmartTexture frontTx;
	private SmartTexture backTx;

	private Image frontImg;
	private Image backImg;

	private ScreenDim screenDim;
	private QueueHold hold;

	private boolean ended = false;

	// ── Public API ────────────────────────────────────────────────────────────

	public SkillFx(int w, int h, boolean hasBack) {
		front = new PixelCanvas(w, h);
		back  = hasBack ? new PixelCanvas(w, h) : null;

		frontTx  = makeTx(frontKey, w, h);
		frontImg = new Image(frontTx);
		add(frontImg);

		if (back != null) {
			backTx  = makeTx(backKey, w, h);
			backImg = new Image(backTx);
			// The back image is not a child of this group, so shown() and cleanup() must handle it
			// separately.
			GameScene.addTerrainOverlayVisual(backImg);
		}
	}

	public abstract boolean finished(float time);

	public static boolean crossed(float from, float to, float threshold) {
		// This is true only on the frame whose step reaches the threshold. For example, from 0.48
		// to 0.52 with a threshold of 0.5 gives true, but the next step from 0.52 to 0.56 gives
		// false, so one-off events fire once.
		return from < threshold && to >= threshold;
	}

	public static void attackAnim(Char target, int timeFrames) {
		if (target == null || target.sprite == null) return;

		target.sprite.attack(timeFrames, new SpriteEffectCallback(target.sprite, 0));
	}

	// ── Rendering ─────────────────────────────────────────────────────────────

	public abstract void render(float time);

	public ScreenDim screenDim(int color) {
		// The dim is created once; later calls return it whatever color they pass.
		if (screenDim == null) {
			screenDim = new ScreenDim(color);
			addToBack(screenDim);
		}
		return screenDim;
	}

	public void holdQueue() {
		// An effect has at most one hold, which stalls the actor queue once it acts before being
		// released.
		if (hold == null) {
			hold = new QueueHold();
			Actor.add(hold);
		}
	}

	public void onEnd() {}

	public SkillFx play() {
		GameScene.effectGroup(this);
		return this;
	}

	// ── Lifecycle ─────────────────────────────────────────────────────────────

	public boolean ended() { return ended; }

	@Override
	public void destroy() {
		// Destroying without end() skips onEnd but still releases the hold and frees the
		// resources.
		if (!ended) {
			ended = true;
			if (hold != null) {
				hold.release();
			}
			cleanup();
		}
		super.destroy();
	}

	public void end() {
		if (ended) return;
		ended = true;
		onEnd();

		if (hold != null) {
			hold.release();
		}

		cleanup();
		killAndErase();
	}

	private int[] scratch;

	private void cleanup() {
		if (screenDim != null) {
			screenDim.killAndErase();
			screenDim.destroy();
			screenDim = null;
		}

		if (frontImg != null) {
			frontImg.killAndErase();
			frontImg.destroy();
			frontImg = null;
		}

		if (backImg != null) {
			backImg.killAndErase();
			backImg.destroy();
			backImg = null;
		}

		TextureCache.remove(frontKey);
		TextureCache.remove(backKey);

		backTx = null;
		frontTx = null;
	}

	public void step(float t, float elapsed) {}

	private static SmartTexture makeTx(Object key, int w, int h) {
		SmartTexture tx = TextureCache.create(key, w, h);
		tx.filter(Texture.NEAREST, Texture.NEAREST);
		tx.wrap(Texture.CLAMP, Texture.CLAMP);
		tx.bitmap.setBlending(Pixmap.Blending.None);
		return tx;
	}

	@Override
	public void update() {
		super.update();
		if (ended) return;

		// Java evaluates arguments left to right, so step receives the old time and then the
		// advanced time.
		step(time, time += Game.elapsed);
		// step may have called end().
		if (ended) return;

		if (finished(time)) { end(); return; }

		redraw();
	}

	public void redraw() {
		front.clear();
		if (back != null) back.clear();
		render(time);

		upload(front, frontTx, frontImg);
		if (back != null) upload(back, backTx, backImg);
	}

	private void upload(PixelCanvas canvas, SmartTexture tex, Image img) {
		// After cleanup the textures are null, so uploading stops.
		if (tex == null || tex.bitmap == null) return;

		img.x = canvas.ox;
		img.y = canvas.oy;

		int[] px = canvas.px;
		// The scratch buffer only grows, and both canvases reuse it.
		if (scratch == null || scratch.length < px.length) {
			scratch = new int[px.length];
		}

		// ARGB -> RGBA
		for (int i = 0; i < px.length; i++) {
			int p = px[i];
			// Rotating left by 8 turns 0xAARRGGBB into 0xRRGGBBAA; for example, 0x80FF0000 becomes
			// 0xFF000080, which a big-endian write stores as the bytes R, G, B, A.
			scratch[i] = (p >>> 24) | (p << 8);
		}

		// The duplicate has its own position and limit, and clear() puts the write at index 0
		// without moving the pixmap's buffer.
		ByteBuffer b = tex.bitmap.getPixels().duplicate();
		b.clear();
		b.order(ByteOrder.BIG_ENDIAN).asIntBuffer().put(scratch, 0, px.length);

		tex.bitmap(tex.bitmap);
	}

	public void shown(boolean value) {
		// The back image must be toggled directly because it lives outside this group.
		visible = value;
		if (backImg != null) backImg.visible = value;
	}

	// ── Nested classes ────────────────────────────────────────────────────────

	public static class QueueHold extends Actor {

		private boolean waiting;
		private boolean released;

		private QueueHold() {
			actPriority = 105;
			waiting = false;
			released = false;
		}

		@Override
		public synchronized boolean act() {
			// Returning true lets the queue continue; false leaves it waiting until release()
			// calls next().
			Actor.remove(this);

			if (released) {
				return true;
			}

			waiting = true;
			return false;
		}

		public synchronized void release() {
			// Repeated releases do nothing.
			if (released) return;

			released = true;
			Actor.remove(this);

			if (waiting) {
				next();
			}
		}
	}
}
