package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.RectF;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;

// Draws the whole anaconda body as one image: AnacondaRaster rasterises it on the CPU
// into a 224x224 texture, which is re-uploaded whenever a new frame is composed.
public class AnacondaBodyVisual extends Image {

	private static final String KEY = "fpd_anaconda_body";

	private final AnacondaRaster raster = new AnacondaRaster();
	private SmartTexture tex;

	private float time;
	private int   lastFrame = -1;

	private final float[] lastX = new float[10];
	private final float[] lastY = new float[10];
	private final boolean[] lastBroken = new boolean[10];
	private final float[] curX = new float[10];
	private final float[] curY = new float[10];
	private final boolean[] curBroken = new boolean[10];
	private final float[] curFlash = new float[10];

	private float deathT = -1f;     // <0 alive, else seconds since death (collapse anim)
	private boolean wasShown = false;
	private float moltT = -1f;      // seconds since molting began, <0 not moulting (shake)
	private float splitT = -1f;     // seconds since the split began, <0 none
	private float bulgeShown = -1f; // eased bulge segment (glides between segments; <0 none)
	private int gasSerial = 0;      // last seen blob serial (set -> reset the fade timer)
	private int boomSerial = 0;     // last seen burst serial (set -> reset the burst timer)
	private float gasT  = -1f;      // seconds since the current blob landed, <0 none
	private float boomT = -1f;      // seconds since it burst, <0 none
	private int gasA;
	private int gasB;
	private final int[] bellySprite = new int[180]; // swallowed hero, 12x15
	private boolean bellySpriteOk = false;
	private boolean heroHidden = false; // we hid the (now in-belly) hero char sprite
	private final AnacondaPartSprite[] partSpr = new AnacondaPartSprite[10];
	private MudAnaconda cached;                        // last anaconda found on the level

	// Grass coverage: true where the floor is grass-type terrain.  Rebuilt for each new
	// roll and handed to the raster.
	private boolean[] grassCells;
	private boolean[] hiddenCells;

	// animation frames per second; a new frame is composed at most once per frame step
	private static final int ANIM_FPS = 30;

	// Roll start and end positions per segment, taken from the part sprites.
	private final double[] rollFX = new double[10], rollFY = new double[10];
	private final double[] rollTX = new double[10], rollTY = new double[10];
	private int rollSerial = 0;          // last roll snapshot the grass mask was built for
	private boolean rollShown = false;   // a roll is currently being shown

	/**
	 * Starts hidden; refresh() sets visible only after it has composed and uploaded a frame.
	 */
	public AnacondaBodyVisual() {
		visible = false;
	}

	private void buildGrass(int len) {
		if (grassCells == null || grassCells.length != len) grassCells = new boolean[len];
		int[] map = Dungeon.level.map;
		for (int i = 0; i < len; i++) {
			int t = map[i];
			// grass, high grass, furrowed grass
			grassCells[i] = (t == 2 || t == 15 || t == 30);
		}
	}

	/**
	 * Death collapse over one second, redrawn from the positions last latched while alive. The
	 * first call sets deathT to 0, so the first collapse frame is uncollapsed. The hero sprite is
	 * always restored first.
	 */
	private void collapse() {
		showHero();
		if (deathT < 0) deathT = 0f; else deathT += Game.elapsed;
		if (deathT >= 1f || tex == null || Dungeon.level == null) {
			visible = false;
			return;
		}
		// Time is quantised to 30 frames per second, e.g. time 0.5 s gives frame 15. Further
		// updates within the same frame return before re-rendering.
		int frame = (int) Math.floor(time * ANIM_FPS);
		if (frame == lastFrame) return;   // camera-pan re-render skip
		lastFrame = frame;
		for (int k = 0; k < 10; k++) {
			raster.setSegment(k, lastX[k], lastY[k], lastBroken[k]);
			raster.setFlash(k, 0f);
		}
		raster.setHidden(null);
		raster.setRoll(-1, rollFX, rollFY, rollTX, rollTY);
		rollShown = false;
		raster.setSplit(0); raster.setBulge(-1, 0, 0, false);
		raster.setBellyGas(0, 0, -1);
		// Collapse fraction runs from 0 to 1 over one second of deathT.
		raster.setCollapse(deathT / 1f);
		raster.render(frame / (double) ANIM_FPS, false, 0, Dungeon.level.heroFOV);
		upload();
		x = raster.ox;
		y = raster.oy;
	}

	/**
	 * Also re-creates the texture when the cache no longer holds KEY. Resetting lastFrame forces
	 * the next refresh to recompose even if the frame number is unchanged.
	 */
	private void ensureTexture() {
		if (tex == null || !TextureCache.contains(KEY)) {
			tex = TextureCache.create(KEY, 224, 224);
			tex.filter(Texture.NEAREST, Texture.NEAREST);
			texture(tex);
			lastFrame = -1;
		}
	}

	// copy the hero char sprite's CURRENT frame into a 12x15 grid for the swallowed hero
	// shown in the belly.
	private boolean grabHeroSprite() {
		Char h = Dungeon.hero;
		if (h == null || h.sprite == null || h.sprite.texture == null || h.sprite.texture.bitmap == null)
			return false;
		Image hs = h.sprite;
		Pixmap hb = hs.texture.bitmap;
		RectF uv = hs.frame();
		if (uv == null) return false;
		// uv is in 0..1 texture space, rounded to the nearest pixel. For example, left 0.25 on a
		// 64-wide bitmap gives column 16.
		int sx0 = (int) Math.floor(uv.left  * hb.getWidth()  + 0.5f);
		int sy0 = (int) Math.floor(uv.top   * hb.getHeight() + 0.5f);
		int sw  = Math.max(1, (int) Math.floor((uv.right - uv.left) * hb.getWidth()  + 0.5f));
		int sh  = Math.max(1, (int) Math.floor((uv.bottom - uv.top) * hb.getHeight() + 0.5f));
		for (int by = 0; by < 15; by++)
			for (int bx = 0; bx < 12; bx++) {
				// Nearest-neighbour sampling with integer division: sw 24 maps bx 5 to sx0 + 10.
				// Samples outside the bitmap become 0.
				int px = sx0 + bx * sw / 12;
				int py = sy0 + by * sh / 15;
				bellySprite[by * 12 + bx] =
					(px < 0 || px >= hb.getWidth() || py < 0 || py >= hb.getHeight())
						? 0 : hb.getPixel(px, py);
			}
		return true;
	}

	private void hideHero() {
		Char h = Dungeon.hero;
		// heroHidden records that this visual hid the sprite, so showHero() only restores
		// visibility it took away.
		if (h != null && h.sprite != null) { h.sprite.visible = false; heroHidden = true; }
	}

	private void refresh() {
		MudAnaconda m = cached;
		// The cached anaconda is reused while it is still in the level's mob list; otherwise it is
		// looked up again.
		if (Dungeon.level == null) m = null;
		else if (m == null || !Dungeon.level.mobs.contains(m)) m = cached = MudAnaconda.find();

		// once dead, or gone after having been shown, play the collapse
		if (deathT >= 0 || (wasShown && (m == null || !m.isAlive()))) {
			collapse();
			return;
		}

		if (m == null || !m.isAlive() || !m.ensureParts()) {
			visible = false;
			showHero();
			return;
		}
		if (m.rewarn) m.redrawWarnings();

		// advance the split-stagger timer while moulting; stop/reset once finished
		float dt = Game.elapsed;
		if (m.moltStage > 0) {
			moltT = moltT < 0 ? 0 : moltT + dt;
			if (m.moltStage >= 2) splitT = splitT < 0 ? 0 : splitT + dt;
		} else { splitT = -1f; moltT = -1f; }   // reset for the NEXT moult
		// Shake starts 0.4 s into the moult and only offsets X, by up to 0.6.
		double molt = moltT > 0.4f ? Math.sin(time * 40) * 0.6 : 0;   // shake while moulting

		// bulge over what's being swallowed: glides toward the current bulge segment at a
		// fixed speed instead of snapping to it.
		int bTgt = m.bulgeIndex();
		if (bTgt >= 0) {
			// Glides at 2.5 segments per second, e.g. dt 0.1 moves 3 toward 5 to 3.25, never
			// overshooting the target.
			if (bulgeShown < 0) bulgeShown = bTgt;
			else if (bulgeShown < bTgt) bulgeShown = Math.min(dt * 2.5f + bulgeShown, bTgt);
			else bulgeShown = Math.max(bTgt, bulgeShown - 2.5f * dt);
			// The hero pose is grabbed once per swallow; bellySpriteOk is cleared when the bulge
			// ends, so the next swallow grabs a new pose.
			if (!bellySpriteOk) bellySpriteOk = grabHeroSprite();   // ghost the swallowed hero's pose
		} else { bulgeShown = -1f; bellySpriteOk = false; showHero(); } // empty -> reveal a still-held hero

		// belly gas blob: reset the fade timer on a NEW blob, else tick its lifetime out.
		if (m.bellyGasSerial != gasSerial) { gasSerial = m.bellyGasSerial; gasT = 0f; gasA = m.bellyGasA; gasB = m.bellyGasB; }
		else if (gasT >= 0 && (gasT += dt) > 1.2f) gasT = -1f;
		// belly burst: a NEW burst serial starts its timer
		if (m.bellyBoomSerial != boomSerial) { boomSerial = m.bellyBoomSerial; boomT = 0f; }
		else if (boomT >= 0 && (boomT += dt) > 1.0f) boomT = -1f;

		boolean anyVisible = false;
		boolean moving = false;
		for (int k = 0; k < 10; k++) {
			Char part = m.part(k);
			// A missing part, a non-anaconda sprite, or a sprite not in the scene aborts the whole
			// body for this update.
			if (part == null || !(part.sprite instanceof AnacondaPartSprite) || part.sprite.parent == null) {
				visible = false;
				showHero();
				return;
			}
			AnacondaPartSprite ps = (AnacondaPartSprite) part.sprite;
			partSpr[k] = ps;
			curX[k] = (float) (ps.cellCenterX() + molt);
			curY[k] = ps.cellCenterY();
			curBroken[k] = m.scaleBroken(k);
			curFlash[k] = ps.hitFlash();
			// one segment in view is enough to show the whole body
			if (Dungeon.level.heroFOV[part.pos]) anyVisible = true;
			if (ps.isMoving || ps.dashing()) moving = true;   // translating (walk or dash)
		}
		if (!anyVisible) { visible = false; showHero(); return; }

		// the hero is in the belly -> hide its own sprite. Idempotent.
		if (bTgt >= 0) hideHero();

		ensureTexture();   // re-create after a texture-cache wipe

		// dash/lunge and roll state come from the head sprite
		AnacondaPartSprite headSprite = (AnacondaPartSprite) m.sprite;
		float lunge = headSprite.lunge();

		// quantised-time cache: only recompose when the animation frame advanced, a scale
		// broke/healed, or the body just re-appeared.
		int frame = (int) Math.floor(time * ANIM_FPS);
		float tdW = headSprite.rollTime();
		// Forces a recompose within the same frame when the body was hidden or a roll has just
		// ended.
		boolean reshow = !visible || (rollShown && tdW < 0);
		boolean posChanged = reshow;
		for (int k = 0; k < 10 && !posChanged; k++) {
			if (curBroken[k] != lastBroken[k]) posChanged = true;
		}
		// Position and flash changes alone do not force a recompose; they wait for the next frame
		// step. Only scale breaks and heals skip that wait.
		if (frame == lastFrame && !posChanged) return;
		// latch all positions for the next frame and for the collapse
		for (int k = 0; k < 10; k++) {
			raster.setSegment(k, curX[k], curY[k], curBroken[k]);
			raster.setFlash(k, curFlash[k]);
			lastX[k] = curX[k];
			lastY[k] = curY[k];
			lastBroken[k] = curBroken[k];
		}
		lastFrame = frame;

		// per-cell hiding mask, rebuilt on each recompose
		int len = Dungeon.level.length();
		// Reallocated only when the level size changes.
		if (hiddenCells == null || hiddenCells.length != len) hiddenCells = new boolean[len];
		for (int i = 0; i < len; i++) hiddenCells[i] = m.hiddenCell(i);
		raster.setMap(Dungeon.level.water, Dungeon.level.width(), Dungeon.level.height());
		raster.setHidden(hiddenCells);

		// roll: refresh the grass mask only when a NEW roll snapshot appears; keep
		// feeding it unchanged for the whole roll.
		if (tdW >= 0) {
			// The grass mask is also rebuilt when its size no longer matches the level.
			if (headSprite.rollSerial() != rollSerial || grassCells == null || grassCells.length != len) {
				rollSerial = headSprite.rollSerial();
				buildGrass(len);
			}
			for (int s = 0; s < 10; s++) {
				AnacondaPartSprite q = partSpr[s];
				rollFX[s] = q.rollFromX(); rollFY[s] = q.rollFromY();
				rollTX[s] = q.rollToX();   rollTY[s] = q.rollToY();
			}
			raster.setRoll(tdW, rollFX, rollFY, rollTX, rollTY);
			raster.setGrass(grassCells);
			rollShown = true;
		} else if (rollShown) {
			raster.setRoll(-1, rollFX, rollFY, rollTX, rollTY);
			raster.setGrass(null);
			rollShown = false;
		}
		raster.setLungeDir(headSprite.lungeDX(), headSprite.lungeDY());

		// palette by phase, split from the moult timer
		raster.setCollapse(0);   // alive: no collapse
		raster.setPalette(m.phase >= 2 ? AnacondaRaster.PAL_NEW : AnacondaRaster.PAL_B);
		// Split ramps from 0 to 1 over 0.5 s, e.g. splitT 0.25 gives 0.5.
		raster.setSplit(splitT >= 0 ? Math.min(1.0, splitT / 0.5) : 0);
		if (bulgeShown >= 0) {
			// Burst strength decays as exp(-10 t): 1 at the burst, about 0.37 after 0.1 s.
			double boom = boomT >= 0 ? Math.exp(-boomT * 10f) : 0;
			// (bulgeShown - 1) / 8 maps segment 1 to 0 and segment 9 to 1.
			raster.setBulge(bulgeShown, (bulgeShown - 1) / 8f, boom,
					boomT >= 0 && boomT < 0.15f);   // short white flash right after the burst
			raster.setBellySprite(bellySpriteOk ? bellySprite : null);
			raster.setBellyGas(gasA, gasB, gasT);
		} else {
			raster.setBulge(-1, 0, 0, false);
			raster.setBellyGas(0, 0, -1);
		}

		raster.render(frame / (double) ANIM_FPS, moving, lunge, Dungeon.level.heroFOV);
		upload();
		x = raster.ox;
		y = raster.oy;
		visible = true;
		wasShown = true;
	}

	private void showHero() {
		if (heroHidden) { heroHidden = false; Char h = Dungeon.hero; if (h != null && h.sprite != null) h.sprite.visible = true; }
	}

	private void upload() {
		Pixmap b = tex.bitmap;
		if (b == null) return;
		ByteBuffer buf = b.getPixels();
		int[] px = raster.px;
		((Buffer) buf).position(0);
		for (int i = 0; i < px.length; i++) {
			int v = px[i];
			buf.put((byte) (v >>> 24)).put((byte) (v >>> 16)).put((byte) (v >>> 8)).put((byte) v);
		}
		((Buffer) buf).position(0);
		if (tex.id == -1) {
			tex.bind();
			return;
		}
		tex.bind();
		// Alignment 1 stops GL from expecting padded rows.
		Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
		Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, 0,
				b.getWidth(), b.getHeight(), b.getGLFormat(), b.getGLType(), buf);
		((Buffer) buf).position(0);
	}

	@Override
	public void destroy() {
		super.destroy();
		if (tex != null) {
			// Removing KEY means a later instance creates a fresh texture instead of reusing this
			// one.
			TextureCache.remove(KEY);
			tex = null;
		}
	}

	@Override
	public void update() {
		super.update();
		time += Game.elapsed;
		try {
			// A concurrent change to a game collection drops this update only; the next update
			// retries.
			refresh();
		} catch (ConcurrentModificationException ignored) {
		}
	}
}
