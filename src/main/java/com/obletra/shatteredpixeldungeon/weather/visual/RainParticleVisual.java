/*
 * Simulates and draws camera-following rain from a fixed pool of streaks, where only the first
 * activeCount slots are live. setIntensity sets targetCount. Each update asks the spawn budget how
 * many streaks to add toward that target, then moves and fades in every live streak. Streaks that
 * fall below the view are recycled to the top, or retired while the pool is above target. draw
 * culls off-screen streaks and packs each visible one into a four-vertex quad for the shader; with
 * no camera, a 400 by 400 view at the origin is assumed.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import Easing2.Interpolation;

public class RainParticleVisual extends Visual {

	/**
	 * Pool size; quadData and the vertex buffer are sized from it, and setIntensity caps
	 * targetCount at it.
	 */
	private static final int MAX_DROPS = 200;
	private static final float SPAWN_PAD = 40f;
	/**
	 * Seconds a new streak takes to fade in; at 60 fps each frame adds about 0.11, so it reaches
	 * full alpha in about nine frames.
	 */
	private static final float FADE_TIME = 0.15f;
	private static final float SPAWN_PER_SECOND = 180f;
	private static final int MAX_SPAWN_PER_UPDATE = 5;
	private static final float DRAW_CULL_PAD = 24f;

	private static float clamp(float v, float min, float max) {
		return Math.max(min, Math.min(max, v));
	}

	/**
	 * dirX/dirY is the unit velocity and perpX/perpY a half-pixel sideways offset, so each drawn
	 * quad is one pixel wide.
	 */
	public static class RainStreak {
		public float x;
		public float y;
		public float vx;
		public float vy;
		public float length;
		public float alpha;
		public boolean isForeground;
		public float fade;
		public float dirX;
		public float dirY;
		public float perpX;
		public float perpY;
	}

	private final RainStreak[] streaks = new RainStreak[MAX_DROPS];
	/**
	 * Eight floats per vertex (position, texture coordinate, RGBA) times four vertices per streak.
	 */
	private final float[] quadData = new float[MAX_DROPS * 4 * 8];
	private float intensity = 0.5f;
	private int activeCount = 0;
	private int targetCount = 0;
	private final WeatherSpawnBudget budget = new WeatherSpawnBudget(SPAWN_PER_SECOND, MAX_SPAWN_PER_UPDATE);
	private final float[] matrix = new float[16];
	private FloatBuffer vertices = BufferUtils2.toFloatBuffer(ByteBuffer.allocateDirect(quadData.length * 4));

	public RainParticleVisual() {
		super(0, 0, 0, 0);
		for (int i = 0; i < MAX_DROPS; i++) {
			streaks[i] = new RainStreak();
			initStreak(streaks[i], true);
		}
		// activeCount starts at 0, so nothing is live until update spawns streaks toward the
		// target set here.
		setIntensity(intensity);
	}

	/**
	 * With randomY the streak may start anywhere in the padded view; otherwise it starts just
	 * above it.
	 */
	private void initStreak(RainStreak s, boolean randomY) {
		Camera cam = camera();
		float left = cam != null ? cam.scroll.x : 0f;
		float top = cam != null ? cam.scroll.y : 0f;
		float scrW = cam != null ? cam.width : 400f;
		float scrH = cam != null ? cam.height : 400f;

		s.x = left + Random.Float(-SPAWN_PAD, scrW + SPAWN_PAD);
		if (randomY) {
			s.y = top + Random.Float(-SPAWN_PAD, scrH + SPAWN_PAD);
		} else {
			s.y = top - SPAWN_PAD;
		}
		s.isForeground = Random.Float() < 0.25f;

		if (s.isForeground) {
			s.vy = Random.Float(240f, 290f);
			s.vx = Random.Float(-60f, -80f);
			s.length = Random.Float(18f, 24f);
			s.alpha = Random.Float(0.30f, 0.42f);
		} else {
			s.vy = Random.Float(190f, 240f);
			s.vx = Random.Float(-45f, -65f);
			s.length = Random.Float(12f, 16f);
			s.alpha = Random.Float(0.12f, 0.20f);
		}

		// Example: vx -60, vy 240 gives a length of about 247.4, a direction of about (-0.243,
		// 0.970) and a perp of about (-0.485, -0.121).
		float dl = (float) Math.hypot(s.vx, s.vy);
		s.dirX = s.vx / dl;
		s.dirY = s.vy / dl;
		float perpPixels = 0.5f;
		s.perpX = -s.dirY * perpPixels;
		s.perpY = s.dirX * perpPixels;
	}

	@Override
	public Camera camera() {
		Camera cam = Camera.main;
		return cam != null ? cam : super.camera();
	}

	@Override
	public void destroy() {
		super.destroy();
		vertices = null;
	}

	@Override
	public void draw() {
		if (!visible || activeCount <= 0) return;

		Camera cam = camera();
		if (cam == null) return;

		SnowScript shader = SnowScript.get();
		shader.camera(cam);
		Matrix.setIdentity(matrix);
		shader.uModel.valueM4(matrix);
		shader.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);

		Blending.enable();
		Blending.setNormalMode();

		vertices.clear();

		// Counts the quads written, so visible streaks are packed at the front of quadData with no
		// gaps.
		int hmm = 0;
		PointF scroll = cam.scroll;
		float camLeft = scroll.x - DRAW_CULL_PAD;
		float camRight = scroll.x + cam.width + DRAW_CULL_PAD;
		float camTop = scroll.y - DRAW_CULL_PAD;
		float camBottom = scroll.y + cam.height + DRAW_CULL_PAD;

		float splashMul = 0.76f;
		float rr = rm * splashMul;
		float gg = gm * 0.88f;
		float bb = bm * 0.96f;
		float alphaMul = am;
		// Dims the whole layer at low intensity: 0 gives 0.25, 0.5 gives 0.625 and 1 gives 1.
		float alphaBoost = clamp(0.25f + intensity * 0.75f, 0f, 1f);

		for (int i = 0; i < activeCount; i++) {
			RainStreak s = streaks[i];
			if (s.x < camLeft || s.x > camRight || s.y < camTop || s.y > camBottom) {
				continue;
			}

			float hx = s.perpX;
			float hy = s.perpY;
			float lx = s.dirX * s.length;
			float ly = s.dirY * s.length;

			// quad corners: tail edge (a, b), head edge (c, d)
			float ax = s.x - hx;
			float ay = s.y - hy;
			float bx = s.x + hx;
			float by = s.y + hy;
			float cx = BufferUtils2.mulAdd(s.dirX, s.length, s.x, hx);
			float cy = BufferUtils2.mulAdd(s.dirY, s.length, s.y, hy);
			float bbx = s.x + lx - hx;
			float bby = s.y + ly - hy;

			float fadeIn = s.fade;
			// Example: boost 0.625, streak alpha 0.16, fade 0.5 and am 1 give a vertex alpha of
			// 0.05.
			float a = alphaBoost * (s.alpha * fadeIn) * alphaMul;

			int idx = hmm * 32;
			quadData[idx   ] = ax;  quadData[idx+1 ] = ay;  quadData[idx+2 ] = 0; quadData[idx+3 ] = 0;
			quadData[idx+4 ] = rr; quadData[idx+5 ] = gg; quadData[idx+6 ] = bb; quadData[idx+7 ] = a;

			quadData[idx+8 ] = bx;  quadData[idx+9 ] = by;  quadData[idx+10] = 1; quadData[idx+11] = 0;
			quadData[idx+12] = rr; quadData[idx+13] = gg; quadData[idx+14] = bb; quadData[idx+15] = a;

			quadData[idx+16] = cx; quadData[idx+17] = cy; quadData[idx+18] = 1; quadData[idx+19] = 1;
			quadData[idx+20] = rr; quadData[idx+21] = gg; quadData[idx+22] = bb; quadData[idx+23] = a;

			quadData[idx+24] = bbx; quadData[idx+25] = bby; quadData[idx+26] = 0; quadData[idx+27] = 1;
			quadData[idx+28] = rr; quadData[idx+29] = gg; quadData[idx+30] = bb; quadData[idx+31] = a;

			hmm++;
		}

		if (hmm > 0) {
			// Only the first hmm quads hold this frame's data; the slots after them may be stale.
			shader.drawQuadSet(quadData, vertices, hmm);
		}
	}

	/**
	 * True only once targetCount has dropped far enough for every live streak to fall off the
	 * bottom and be retired.
	 */
	public boolean isDrained() {
		return activeCount <= 0;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	public void setIntensity(float i) {
		intensity = clamp(i, 0f, 1f);

		// Near-zero intensity sets the target to 0 so the pool drains, instead of keeping the
		// minimum of six below.
		if (intensity <= 0.005f) {
			targetCount = 0;
		} else {
			float mix = 0.28f;
			float curve = intensity * intensity * 0.72f;
			targetCount = Math.max(intensity > 0.008f ? 6 : 0, Math.min(MAX_DROPS, Interpolation.scaleToInt(intensity, mix, curve, 200f)));
		}
	}

	@Override
	public void update() {
		super.update();
		float dt = Game.elapsed;
		// A zero or negative frame time neither spawns nor moves anything.
		if (dt <= 0f) return;

		Camera cam = camera();
		float left = cam != null ? cam.scroll.x : 0f;
		float top = cam != null ? cam.scroll.y : 0f;
		float scrW = cam != null ? cam.width : 400f;
		float scrH = cam != null ? cam.height : 400f;
		float bottom = top + scrH + SPAWN_PAD;
		float killTop = top - SPAWN_PAD;
		float killLeft = left - SPAWN_PAD;
		float killRight = left + scrW + SPAWN_PAD;

		// New streaks take the slots just past the live range and start fully transparent.
		int spawnCount = budget.take(dt, activeCount, targetCount);
		for (int i = 0; i < spawnCount; i++) {
			RainStreak s = streaks[activeCount++];
			initStreak(s, true);
			s.fade = 0f;
		}

		float fadeStep = dt / FADE_TIME;

		for (int i = 0; i < activeCount; i++) {
			RainStreak s = streaks[i];
			s.x += s.vx * dt;
			s.y += s.vy * dt;

			if (s.fade < 1f) {
				s.fade = Math.min(1f, s.fade + fadeStep);
			}

			// A streak below the padded view is retired if the pool is above target; otherwise it
			// is respawned just above the view at full fade.
			if (s.y > bottom) {
				if (activeCount > targetCount) {
					// retire this streak by swapping it past the active range, then re-check slot i
					int last = --activeCount;
					RainStreak tmp = streaks[i];
					streaks[i] = streaks[last];
					streaks[last] = tmp;
					// The streak swapped in from the end has not moved yet this frame, so slot i
					// is processed again.
					i--;
					continue;
				}
				s.y = killTop;
				s.x = left + Random.Float(-SPAWN_PAD, scrW + SPAWN_PAD);
			} else if (s.x < killLeft) {
				s.x = killRight;
			} else if (s.x > killRight) {
				s.x = killLeft;
			}
		}
	}
}
