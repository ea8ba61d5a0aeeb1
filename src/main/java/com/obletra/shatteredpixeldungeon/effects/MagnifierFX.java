/*
 * Plays a one-shot focus-lens animation as a screen-space visual above the scene. show works out a
 * start point beside the hero sprite and the pixel centre of the target tile, then builds an
 * instance on the render thread, resets it and adds it to the scene. Each update advances time,
 * asks MagnifierRaster.frame to rebuild its quad list and upload copies that list into a direct
 * float buffer that draw passes to the shader. After the focus phase the target sprite is tinted
 * white for a moment and then restored, and onFocused runs at most once per reset, from update or
 * from kill.
 */
package com.obletra.shatteredpixeldungeon.effects;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Visual;
import com.watabou.utils.Callback;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

// Focus lens: screen-space effects above the scene
public class MagnifierFX extends Visual {

	private final MagnifierRaster raster = new MagnifierRaster();
	private int quadCount, maxQuads = 0;
	private FloatBuffer vertices;
	private final float[] matrix = new float[8 * 2];
	private float time;
	private CharSprite targetSprite;
	private int flashState;
	private Callback onFocused;

	public MagnifierFX() {
		super(0, 0, 0, 0);
	}

	/**
	 * Returns true only when the hero's sprite is attached to a parent and target is a valid cell
	 * that is currently in the hero's field of view; the bounds check runs before heroFOV is
	 * indexed.
	 */
	public static boolean canShow(Hero hero, int target) {
		if (hero != null) {
			Gizmo sprite = hero.sprite;
			if (sprite != null && sprite.parent != null) {
				Level level = Dungeon.level;
				return level != null && target >= 0 && target < level.length() && Dungeon.level.heroFOV[target];
			}
		}
		return false;
	}

	@Override
	public Camera camera() {
		return Camera.main == null ? super.camera() : Camera.main;
	}

	@Override
	public void destroy() {
		// Restores the sprite before teardown so a target that is mid-flash is not left tinted
		// white.
		restoreSprite();
		super.destroy();
		quadCount = 0;
		vertices = null;
		maxQuads = 0;
		targetSprite = null;
		onFocused = null;
	}

	@Override
	public void draw() {
		if (!visible || quadCount <= 0 || vertices == null) return;

		SnowScript shader = SnowScript.get();
		shader.camera(camera());
		Matrix.setIdentity(matrix);
		shader.uModel.valueM4(matrix);
		shader.lighting(1, 1, 1, 1, 0, 0, 0, 0);

		Blending.enable();
		Blending.setNormalMode();
		vertices.position(0);
		shader.drawQuadSet(vertices, quadCount);
	}

	private void fireCallback() {
		// Clears the field before calling so that a kill or update triggered from inside the
		// callback cannot run it a second time.
		Callback cb = onFocused;
		onFocused = null;
		if (cb != null) cb.call();
	}

	@Override
	public boolean isVisible() {
		return visible && (parent == null || parent.isVisible());
	}

	@Override
	public void kill() {
		super.kill();
		quadCount = 0;
		restoreSprite();
		fireCallback();
	}

	public void reset(int lx, int ly, int tx, int ty, CharSprite target, Callback onFocused) {
		revive();
		raster.reset(lx, ly, tx, ty);
		targetSprite = target;
		flashState = 0;
		this.onFocused = onFocused;
		time = 0;
		quadCount = 0;
		visible = true;
		// Builds and uploads frame 0 right away, so the first draw already has quads.
		raster.frame(0.0);
		upload();
	}

	private void restoreSprite() {
		// flashState is 0 before the flash, 1 while the tint is applied and 2 once finished; the
		// tint is undone only in state 1.
		if (flashState == 1 && targetSprite != null) unflash(targetSprite);
		flashState = 2;
	}

	public static void show(Hero hero, int target, Char cell, Callback onFocused) {
		CharSprite hs = hero.sprite;
		hs.turnTo(hero.pos, target);
		int sx = (int) Math.rint(hs.x), sy = (int) Math.rint(hs.y), lw = (int) Math.rint(hs.width());
		// Places the lens near the facing side of the sprite; with x=100 and width 12, it is 111
		// when facing right and 100 when flipped.
		int lx = hs.flipHorizontal ? sx + lw - 12 : sx + 11;
		int ly = sy + 6;
		int width = Dungeon.level.width();
		// Pixel centre of the target cell; cell 35 on a level 32 wide is column 3, row 1, giving
		// tx=56 and ty=25.
		int tx = 8 + (target % width) * 16;
		int ty = 9 + (target / width) * 16;
		CharSprite cs = cell != null ? cell.sprite : null;
		// Coordinates are captured on the calling thread, while the effect itself is created on
		// the render thread.
		Game.runOnRenderThread(() -> {
			MagnifierFX ef = new MagnifierFX();
			ef.reset(lx, ly, tx, ty, cs, onFocused);
			GameScene.effect(ef);
		});
	}

	private static void unflash(CharSprite sprite) {
		if (sprite.ch != null && sprite.ch.isAlive()) {
			sprite.resetColor();
		} else {
			// If the character is dead or missing, the colour multipliers and offsets are set back
			// to neutral directly instead of through resetColor.
			sprite.bm = sprite.gm = sprite.rm = 1f;
			sprite.ba = sprite.ga = sprite.ra = 0f;
		}
	}

	private void updateFlash() {
		if (targetSprite == null || flashState == 2) return;
		// time since the focus phase ended
		float ft = time - 0.8f;
		if (ft < 0) return;
		// If the target sprite is detached, the flash is marked done without touching the sprite.
		if (targetSprite.parent == null) {
			flashState = 2;
			return;
		}
		// The white tint covers the first 0.08 s after focus ends (time 0.80 to 0.88); the first
		// update after that restores the sprite.
		if (ft < 0.08f) {
			targetSprite.tint(0xFFFFFF, 1f);
			flashState = 1;
		} else {
			unflash(targetSprite);
			flashState = 2;
		}
	}

	@Override
	public void update() {
		super.update();
		if (!alive) return;
		time += Game.elapsed;
		updateFlash();
		// Fires shortly after the flash begins and well before the effect ends at duration() =
		// 1.04 s.
		if (time >= 0.84000003f) fireCallback();
		if (time >= MagnifierRaster.duration()) {
			// killAndErase goes through kill, which restores the sprite and fires any callback
			// that has not run yet.
			killAndErase();
			return;
		}
		raster.frame(time);
		upload();
	}

	private void upload() {
		int n = raster.count;
		if (n == 0) {
			quadCount = 0;
			return;
		}
		if (n > maxQuads) {
			// Capacity is at least 256 quads and at least double the previous size; with n=300 and
			// maxQuads=256 it becomes 512.
			maxQuads = Math.max(n, Math.max(256, maxQuads * 2));
			// 4 vertices per quad, 8 floats per vertex (x, y, u, v, r, g, b, a)
			vertices = LevelEffectCallback.toFloatBuffer(ByteBuffer.allocateDirect(maxQuads * 4 * 8 * Float.BYTES));
		}
		// clear resets position and limit before refilling; position(0) at the end rewinds the
		// buffer for draw.
		vertices.clear();
		double[] rq = raster.out;
		for (int q = 0; q < n; q++) {
			int i = q * 8;
			float qx = (float) rq[i], qy = (float) rq[i + 1], qw = (float) rq[i + 2], qh = (float) rq[i + 3];
			float cr = (float) (rq[i + 4] / 255.0), cg = (float) (rq[i + 5] / 255.0),
					cb = (float) (rq[i + 6] / 255.0), ca = (float) rq[i + 7] * am;
			LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, qx, qy, 0f, 0f), cr, cg, cb, ca);
			LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, qx + qw, qy, 1f, 0f), cr, cg, cb, ca);
			vertices.put(qx + qw);
			LevelEffectCallback.putQuad(vertices, qy + qh, 1f, 1f, cr).put(cg).put(cb).put(ca);
			LevelEffectCallback.putQuad(vertices, qx, qy + qh, 0f, 1f).put(cr).put(cg).put(cb).put(ca);
		}
		vertices.position(0);
		quadCount = n;
	}
}
