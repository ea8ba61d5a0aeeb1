/*
 * Draws a pendulum mark that follows a character's sprite, then a short burst of shards, smoke and
 * motes when the mark is broken. attachTo builds the effect and plays it. triggerShatter and
 * dismissQuietly post their state changes to the render thread, while the invoke statics run the
 * same bodies in place. Each frame, update decides whether a full redraw is due, render chooses
 * between the mark and the shatter from the active and shattering flags, and finished ends the
 * effect once the shatter has run or the target is gone. The anchor fields are the shared
 * position: syncAnchor refreshes them and recenterCanvas moves the canvases so the anchor stays at
 * one fixed local point.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.noosa.Game;

public class EivPendulumMarkFx extends SmoothSkillFx {

	/**
	 * The target's position is followed every frame; when not headless, a null or dead target
	 * finishes the effect at once.
	 */
	private final Char target;
	private float anchorX;
	private float anchorY;

	/**
	 * While active is set, the mark is drawn. Nothing in this class clears shattering once it is
	 * set, so the effect only moves forward.
	 */
	private boolean active = true;
	private boolean shattering = false;
	/**
	 * This is read only after shattering is set, and every path that sets shattering also
	 * overwrites this value.
	 */
	private float shatterStart = -10f;
	/**
	 * Holds the seconds gathered since the last full update and is used to throttle redraws after
	 * the entry phase.
	 */
	private float redrawAccum = 0f;

	/**
	 * Scratch point buffers shared by crescentArc calls; with 20 slots, an arc can have at most 19
	 * segments.
	 */
	private final float[] tmpX = new float[20];
	private final float[] tmpY = new float[20];
	private final float[] tmpW = new float[20];

	/**
	 * Each wisp row holds the x and y offset from the anchor, the billow size, a seed, and a layer
	 * flag where a value above 0.5 means the front canvas.
	 */
	private static final float[][] WISP_SPECS = new float[][]{
			{-8.6f, -4.2f, 2.30f, 301f, 0f},
			{ 8.8f, -5.8f, 2.10f, 307f, 0f},
			{-6.2f,-10.0f, 1.70f, 313f, 1f}
	};

	/**
	 * Each shard row holds the start x and y offset, the direction x and y, a spin rate, and a
	 * length.
	 */
	private static final float[][] SHARD_SPECS = new float[][]{
			{-1.5f,-18.0f,-0.95f,-0.55f, 1.2f, 4.4f},
			{ 2.0f,-16.5f, 0.90f,-0.60f,-1.3f, 3.6f},
			{-5.0f, -1.0f,-0.75f, 0.55f, 1.0f, 4.0f},
			{ 5.5f, -0.5f, 0.85f, 0.45f,-1.1f, 3.8f}
	};

	private EivPendulumMarkFx(Char target, boolean deferAnchor, float anchorX, float anchorY) {
		super(112, 120, true, 3.00f, 1.50f, deferAnchor);
		this.target = target;

		// A deferred anchor uses the given coordinates as they are and never reads the sprite.
		// Otherwise the first frame is built here only when already on the render thread, and
		// onGlReady also syncs and recenters.
		if (deferAnchor) {
			this.anchorX = anchorX;
			this.anchorY = anchorY;
			recenterCanvas();
		} else if (Game.isRenderThread()){
			syncAnchor();
			recenterCanvas();
			redraw();
		}
	}

	public static EivPendulumMarkFx attachTo(Char ch) {
		// A null character yields null instead of an effect, so callers must check the result.
		if (ch == null) return null;
		EivPendulumMarkFx fx = new EivPendulumMarkFx(ch, false, 0f, 0f);
		fx.play();
		return fx;
	}

	public void triggerShatter() {
		postToRender(() -> triggerShatterBody());
	}

	public void dismissQuietly() {
		postToRender(() -> dismissQuietlyBody());
	}

	/** The render-thread part of triggerShatter. */
	public static void invokeTriggerShatter(EivPendulumMarkFx fx) {
		fx.triggerShatterBody();
	}

	/** The render-thread part of dismissQuietly. */
	public static void invokeDismissQuietly(EivPendulumMarkFx fx) {
		fx.dismissQuietlyBody();
	}

	private void dismissQuietlyBody() {
		active = false;
		shattering = true;
		// Backdating the start by 1.20 s skips the whole shatter: render draws nothing once dt
		// reaches 1.20, and finished fires 0.04 s later at 1.24. Unlike triggerShatterBody, this
		// has no guard and does not resync the anchor.
		shatterStart = time - 1.20f;
	}

	private void triggerShatterBody() {
		// A second trigger is ignored so that a running shatter does not restart from zero.
		if (shattering) return;
		syncAnchor();
		active = false;
		shattering = true;
		shatterStart = time;
	}

	@Override
	public void onGlReady() {
		syncAnchor();
		recenterCanvas();
	}

	@Override
	public void update() {
		// The entry phase (first 0.83 s) and the whole shatter redraw every frame. Between them,
		// redraws wait until 0.042 s have gathered: at about 0.0167 s per frame, two frames give
		// only 0.033 s, so every third frame redraws.
		boolean redrawNeeded = shattering || time < 0.83f;
		redrawAccum += Game.elapsed;
		boolean shouldRedraw = redrawNeeded || redrawAccum >= 0.042f;
		if (shouldRedraw) {
			redrawAccum = 0f;
			super.update();
		} else {
			// Skipped frames still follow the sprite and advance time themselves, so the finish
			// check keeps running without a redraw.
			if (!headless && Game.isRenderThread()) {
				syncAnchor();
				recenterCanvas();
				syncVisualOrigins();
			}
			time += Game.elapsed;
			if (finished(time)) end();
		}
	}

	@Override
	public boolean finished(float tSeconds) {
		if (!headless) {
			if (target == null || !target.isAlive()) return true;
		}
		// The end comes 1.24 s after shatterStart, just past the 1.20 s during which the shatter
		// is drawn.
		return shattering && (tSeconds - shatterStart) >= 1.24f;
	}

	@Override
	public void render(float t) {
		if (!headless) {
			if (target == null || target.sprite == null || !target.sprite.visible) return;
			syncAnchor();
		}
		recenterCanvas();

		if (active) {
			// The mark fades in over the first 0.18 s.
			float enter = SmoothCanvas.smoothstep(t / 0.18f);
			drawPendulumMark(anchorX, anchorY, t, enter);
		} else if (shattering) {
			float dt = t - shatterStart;
			// The mark fades out over the first 0.10 s of the shatter, so at dt 0.05 it is drawn
			// at half strength while the burst starts on top of it.
			if (dt >= 0f && dt < 0.10f) {
				drawPendulumMark(anchorX, anchorY, t, 1f - dt / 0.10f);
			}
			if (dt >= 0f && dt < 1.20f) {
				drawPendulumShatter(anchorX, anchorY, dt);
			}
		}
	}

	private void recenterCanvas() {
		// Places the anchor at canvas-local point (56, 68).
		originAll(anchorX - 56f, anchorY - 68f);
	}

	private void syncAnchor() {
		if (headless) return;
		if (target == null) return;

		// With a sprite, the anchor is the sprite's horizontal centre, 82% of the way down.
		if (target.sprite != null) {
			anchorX = target.sprite.x + target.sprite.width() * 0.5f;
			anchorY = target.sprite.y + target.sprite.height() * 0.82f;
		} else if (Dungeon.level != null && target.pos >= 0) {
			// Without a sprite, the cell index is split into column and row and scaled by 16. With
			// width 32 and pos 70 that gives column 6 and row 2, so the anchor is (104, 42). The
			// max with 1 keeps the modulo and division off zero.
			int width = Math.max(1, Dungeon.level.width());
			anchorX = (target.pos % width + 0.5f) * 16f;
			anchorY = (target.pos / width + 0.5f) * 16f + 2f;
		}
	}

	/**
	 * Swinging pendulum drawn over the target as a mark.
	 */
	private void drawPendulumMark(float cx, float cy, float t, float alpha) {
		if (alpha <= 0.01f || t < 0f) return;
		// grow eases from 0 to 1 over 0.22 s, taking scale from 0.72 to full size and the arm from
		// zero length to full length.
		float grow = SmoothCanvas.easeOut(SmoothCanvas.clamp(t / 0.22f));
		float scale = 0.72f + 0.28f * grow;
		float baseY = cy + 1f;

		float armLen = 6.6f * grow;
		float baseRx = 8.8f * scale;
		float baseRy = 3.7f * scale;

		crescentArc(back, cx, baseY + 0.3f, baseRx, baseRy, -0.45f, 2.15f,
				0.95f, 0x14141C, alpha * 0.48f, 18);
		crescentArc(back, cx, baseY, baseRx, baseRy, -0.45f, 2.15f,
				0.74f, 0xD4AE68, alpha * 0.78f, 18);
		crescentArc(back, cx, baseY, baseRx * 0.95f, baseRy * 0.95f, 2.65f, 5.15f,
				0.64f, 0xC0B8AA, alpha * 0.64f, 16);
		// tick marks crossing the base ring
		for (int i = 0; i < 4; i++) {
			// Angles step by a quarter turn, so the four ticks sit at quarter-turn positions
			// around the ring and alternate between two colours.
			double a = i * 1.5707964f;
			float sx = (float) Math.cos(a);
			float sy = (float) Math.sin(a);
			back.line(cx + sx * (baseRx - 1.3f), baseY + sy * (baseRy - 0.55f),
					cx + sx * (baseRx + 0.95f), baseY + sy * (baseRy + 0.45f),
					i % 2 == 0 ? 0xF8DC92 : 0xEEF0F6, alpha * 0.80f, 0.42f);
		}

		// swingT stops at 0.48 s, so the wisp sway and the mote orbit freeze there; by then
		// settleIn has halved the wisp wobble.
		float swingT = Math.min(t, 0.48f);
		float swingProgress = t / 0.48f;
		float settleIn = SmoothCanvas.clamp(swingProgress);
		for (float[] spec : WISP_SPECS) {
			int seed = (int) spec[3];
			SmoothCanvas layer = spec[4] > 0.5f ? front : back;
			float damp = 1f - 0.5f * settleIn;
			float wx = cx + spec[0] + (float) Math.sin(3.8f * swingT + seed) * 1.4f * damp;
			float wy = cy + spec[1] + (float) Math.cos(3.1f * swingT + seed) * 0.9f * damp;
			layer.dustBillow(wx, wy, spec[2] * grow, 0x444652, 0xC0B8AA, 0xD0D4DE, 0xEEF0F6,
					alpha * 0.44f, seed);
		}

		// motes orbiting the mark, alternating direction and layer
		for (int i = 0; i < 10; i++) {
			float orbit = i / 10f * 6.2831855f + SmoothCanvas.hash(i, 19) * 0.25f;
			float orbitRx = 7.4f + SmoothCanvas.hash(i, 23) * 3.2f;
			float orbitRy = 4.6f + SmoothCanvas.hash(i, 29) * 3.4f;
			boolean even = i % 2 == 0;
			// This offset shrinks from 0.864 rad to zero as swingT reaches 0.48, so even and odd
			// motes unwind in opposite directions onto their rest positions.
			double a = (0.48f - swingT) * 1.8f * (even ? 1 : -1) + orbit;
			float px = (float) Math.cos(a) * orbitRx;
			float py = (float) Math.sin(a) * orbitRy - 6f;
			float size = 0.34f + SmoothCanvas.hash(i, 37) * 0.24f;
			int color = i % 4 == 0 ? 0xF8DC92 : even ? 0xEEF0F6 : 0xC0B8AA;
			(even ? front : back).ellipseFill(cx + px, cy + py, size, size, color, alpha * 0.85f);
		}

		float swingAngle;
		// During the first 0.48 s, a decaying cosine swings the rod about a centre that drifts to
		// 0.44 rad. After that, the angle rests at 0.44 with a brief 0.13 s tremor every 0.85 s.
		if (t < 0.48f) {
			float swing = (float) Math.cos(swingProgress * Math.PI * 2.35);
			swingAngle = swingProgress * 0.44f + (1f - 0.52f * swingProgress) * swing * 0.72f;
		} else {
			float settle = (t - 0.48f) % 0.85f;
			float stopTail = settle < 0.13f
					? (1f - settle / 0.13f) * ((float) Math.sin(56f * settle) * 0.085f)
					: 0f;
			swingAngle = stopTail + 0.44f;
		}

		float hubX = cx;
		float hubY = cy - 22.8f;
		float arcRx = armLen + 1.5f;
		float arcRy = arcRx * 0.92f;
		crescentArc(front, hubX, hubY + 0.25f, arcRx, arcRy,
				0.69115037f, 2.4504423f, 0.82f, 0x14141C, alpha * 0.54f, 16);
		crescentArc(front, hubX, hubY, arcRx, arcRy,
				0.69115037f, 2.4504423f, 0.56f, 0xD4AE68, alpha * 0.86f, 16);

		for (float u : new float[]{-0.48f, 0f, 0.48f}) {
			double a = u + 1.5707964f;
			float c = (float) Math.cos(a);
			float s = (float) Math.sin(a);
			front.line(hubX + c * (arcRx - 0.7f), hubY + s * (arcRy - 0.6f),
					hubX + c * (arcRx + 0.9f), hubY + s * (arcRy + 0.8f),
					u == 0f ? 0xF8DC92 : 0xEEF0F6, alpha * 0.82f, 0.38f);
		}
		front.line(hubX - 2.2f * grow, hubY, hubX + 2.2f * grow, hubY,
				0x14141C, alpha * 0.55f, 0.68f);
		front.line(hubX - 2.0f * grow, hubY, hubX + 2.0f * grow, hubY,
				0xD4AE68, alpha * 0.85f, 0.38f);
		front.ellipseFill(hubX, hubY, 1.25f, 1.25f, 0x14141C, alpha * 0.76f);
		front.ellipseFill(hubX, hubY, 0.88f, 0.88f, 0xF8DC92, alpha * 0.96f);

		// Adding a quarter turn makes an angle of zero point the rod along +y from the hub, so
		// swingAngle is measured from that line.
		float rodAngle = swingAngle + 1.5707964f;
		float tipX = hubX + (float) Math.cos(rodAngle) * armLen;
		float tipY = hubY + (float) Math.sin(rodAngle) * armLen;
		front.line(hubX, hubY, tipX, tipY, 0x14141C, alpha * 0.68f, 0.82f);
		front.line(hubX, hubY, tipX, tipY, 0xF8DC92, alpha * 0.96f, 0.42f);
		front.diamond(tipX, tipY, 1.60f, 1.175f, rodAngle, 0x14141C, alpha * 0.72f);
		front.diamond(tipX, tipY, 1.275f, 0.875f, rodAngle, 0xD4AE68, alpha * 0.96f);
		front.diamond(tipX, tipY, 0.70f, 0.45f, rodAngle, 0xEEF0F6, alpha * 0.98f);

		// flash at the weight once the first swing settles
		if (t >= 0.48f && t < 0.48f + 0.32f) {
			float tt = (t - 0.48f) / 0.32f;
			float fade = (float) Math.pow(1f - tt, 1.4) * alpha;
			float flashR = 0.65f + 0.45f * tt;
			star4(frontGlow, tipX, tipY, flashR * 5.4f, fade * 0.82f, 0f, 0xF8DC92, fade * 0.88f);
			star4(front, tipX, tipY, flashR * 4.0f, fade * 0.48f, 0f, 0xFFFFFF, fade * 0.98f);
		}
	}

	private void crescentArc(SmoothCanvas canvas, float cx, float cy, float rx, float ry,
							 float startAngle, float endAngle, float width, int color, float alpha, int segments) {
		// Arcs that are too thin or almost fully transparent are skipped.
		if (alpha <= 0.004f || width <= 0.04f) return;
		// Capping the count at 19 keeps the count + 1 points inside the 20-slot buffers.
		int count = Math.min(segments, tmpX.length - 1);
		for (int i = 0; i <= count; i++) {
			float u = i / (float) count;
			float a = (endAngle - startAngle) * u + startAngle;
			tmpX[i] = cx + (float) Math.cos(a) * rx;
			tmpY[i] = cy + (float) Math.sin(a) * ry;
			// Width follows sin(pi u) raised to the 0.72 power, so it is zero at both ends and
			// full at the middle, where u = 0.5.
			tmpW[i] = width * (float) Math.pow(Math.sin(Math.PI * u), 0.72);
		}
		canvas.taperedRibbon(tmpX, tmpY, tmpW, count + 1, color, alpha);
	}

	private void star4(SmoothCanvas canvas, float cx, float cy, float length, float thickness,
					   float angle, int color, float alpha) {
		if (alpha <= 0.004f || length <= 0.15f) return;
		// Two diamonds crossed at a quarter turn, with the second one 70% as long, form a
		// four-pointed star.
		canvas.diamond(cx, cy, length, thickness, angle, color, alpha);
		canvas.diamond(cx, cy, length * 0.70f, thickness * 0.80f, angle + 1.5707964f,
				color, alpha * 0.85f);
	}

	private void drawPendulumShatter(float x, float y, float t) {
		// t is the number of seconds since the shatter began. The phases overlap: a slash and star
		// run to 0.34 s, shards to 0.68 s, smoke to 0.80 s, and motes follow their own staggered
		// lifetimes.
		float markY = y - 6f;

		if (t < 0.34f) {
			float u = t / 0.34f;
			float fade = (float) Math.pow(1f - u, 1.35);
			// The slash lengthens from 7.8 to 13.2 while its thickness fades; at u = 0.5 it is
			// 10.2 long.
			float sx = (0.65f + 0.45f * u) * 12.0f;
			float sy = fade * 1.15f;
			float angle = -0.58f;
			front.diamond(x, markY, sx, sy, angle, 0x14141C, fade * 0.56f);
			front.diamond(x, markY, sx * 0.925f, fade * 0.70f, angle, 0xEEF0F6, fade * 0.98f);
			frontGlow.diamond(x, markY, sx * 1.05f, fade * 1.20f, angle, 0xF8DC92, fade * 0.68f);

			float burst = SmoothCanvas.easeOut(SmoothCanvas.clamp(u * 1.4f));
			star4(frontGlow, x, markY, fade * 2.0f + 9.0f * burst * fade, sy, 0f, 0xF8DC92, fade * 0.90f);
			star4(front, x, markY, fade * 1.4f + burst * 6.4f * fade, fade * 0.64f, 0f, 0xFFFFFF, fade * 0.98f);
		}

		if (t < 0.68f) {
			float u = t / 0.68f;
			float spawn = SmoothCanvas.smoothstep(u / 0.08f);
			// Shards appear over the first 8% of the window and start fading from 34% on. The
			// u-squared term adds a drift in +y that speeds up over time.
			float shardFade = (1f - SmoothCanvas.smoothstep((u - 0.34f) / 0.66f)) * spawn;
			for (int i = 0; i < SHARD_SPECS.length; i++) {
				float[] s = SHARD_SPECS[i];
				float ease = SmoothCanvas.easeOut(u);
				float px = x + s[0] + ease * 10.5f * s[2];
				float py = y + s[1] + ease * 8.5f * s[3] + u * 5.2f * u;
				float rot = u * s[4] * 4.5f + i * 1.3f;
				float shrink = 1f - 0.25f * u;
				front.diamond(px, py, s[5] * shrink * 0.5f, 0.525f, rot, 0x14141C, shardFade * 0.60f);
				front.diamond(px, py, s[5] * 0.86f * shrink * 0.5f, 0.36f, rot,
						(i % 2 == 0) ? 0xF8DC92 : 0xD4AE68, shardFade * 0.94f);
			}
		}

		if (t < 0.80f) {
			float u = t / 0.80f;
			float billow = SmoothCanvas.smoothstep(u / 0.09f);
			float smoke = (1f - SmoothCanvas.smoothstep((u - 0.26f) / 0.74f)) * billow;
			for (int i = 0; i < 8; i++) {
				// Eight puffs are spread evenly around a circle with hashed jitter, then pushed
				// outward on a flattened ring as u eases up. The seed i*17 + 720 gives each puff
				// its own pattern.
				float a = i / 8f * 6.2831855f + SmoothCanvas.hash(i, 41) * 0.35f;
				float r = 4.2f + SmoothCanvas.hash(i, 47) * 10.5f;
				float ringR = SmoothCanvas.easeOut(u) * r;
				float sx = x + (float) Math.cos(a) * ringR;
				float sy = markY + (float) Math.sin(a) * ringR * 0.68f - SmoothCanvas.easeOut(u) * 2.4f + u * 3.0f * u;
				float size = (0.76f + 0.58f * u) * (2.1f + SmoothCanvas.hash(i, 53) * 1.4f);
				SmoothCanvas layer = (i % 2 == 0) ? front : back;
				layer.dustBillow(sx, sy, size, 0x444652, 0xC0B8AA, 0xD0D4DE, 0xEEF0F6, smoke * 0.68f, i * 17 + 720);
			}
		}

		for (int i = 0; i < 20; i++) {
			// Each mote starts after its own hashed delay and lives for its own hashed span;
			// outside that window it is skipped.
			float local = t - SmoothCanvas.hash(i, 61) * 0.05f;
			float life = 0.68f + SmoothCanvas.hash(i, 67) * 0.4f;
			if (local <= 0f || local >= life) continue;

			float u = local / life;
			float spawn = SmoothCanvas.smoothstep(u / 0.08f);
			// A mote fades in over the first 8% of its life and fades out over the last 34%, while
			// shrinking toward 28% of its starting size.
			float end = SmoothCanvas.smoothstep((1f - u) / 0.34f);
			float fade = end * spawn;
			float angle = SmoothCanvas.hash(i, 73) * 6.2831855f;
			float radius = 4.5f + SmoothCanvas.hash(i, 79) * 13.0f;
			float dist = SmoothCanvas.easeOut(SmoothCanvas.clamp(u * 1.2f)) * radius;
			float px = x + (float) Math.cos(angle) * dist + (float) Math.sin(local * 5f + i) * 1.1f * u;
			float py = markY + (float) Math.sin(angle) * dist * 0.70f - SmoothCanvas.easeOut(u) * 4.4f
					+ (6.6f + SmoothCanvas.hash(i, 83) * 3.2f) * u * u;
			float size = (1f + (0.28f - 1f) * u) * (0.26f + SmoothCanvas.hash(i, 89) * 0.34f);
			// The checks run in order, so for i = 0 to 3 the colours are the first, fourth, third
			// and second choices.
			int color = (i % 4 == 0) ? 0xF8DC92 : ((i % 3 == 0) ? 0xEEF0F6 : ((i % 2 == 0) ? 0xC0B8AA : 0xD0D4DE));
			SmoothCanvas layer = (i % 2 == 0) ? front : back;
			layer.ellipseFill(px, py, size, size, color, fade * 0.88f);
		}
	}
}
