/*
 * Draws a shield of woven dust strands and circling petals around a character, and later breaks it
 * apart into scattered petals and dust, on a pair of front and back canvases. Each frame, update
 * tracks the target's position, eases a trailing lag point toward it and picks how often to
 * redraw. render then chooses the stage: weave-in, steady shield, brief brace flare, or shatter.
 * Any thread can request a brace, shatter or quiet dismissal; postToRender hands the state change
 * to the render thread. The shared scratch arrays tmpX, tmpY and tmpW are rebuilt by each drawing
 * step before it uses them.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import app.util.random.LevelEffectCallback;

import Easing2.Interpolation;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.watabou.noosa.Game;

/**
 * Eiv Dust 屏障：在 FX layer 渲染 SmoothCanvas 风格交织尘网。
 */
public class EivDustShieldFx extends SmoothSkillFx {


	/**
	 * The canvas is VFX_SIZE square, and the base offsets are minus half of it, so recenterCanvas
	 * places the anchor at the canvas centre.
	 */
	private static final float VFX_SIZE = 112f;
	private static final float EFFECT_BASE_X = -56f;
	private static final float EFFECT_BASE_Y = -56f;

	/**
	 * Half-axes of the shield ellipse in pixels at full size, before arcScale.
	 */
	private static final float GUARD_RX = 10.6f;
	private static final float GUARD_RY = 8.4f;

	private static final float ENTER_DURATION = 0.56f;

	/**
	 * Indexed by strand number, so it needs one colour per row of STRANDS.
	 */
	private static final int[] STRAND_COLS = {0xCCD0DA, 0xBAB2A6, 0xECEEF4};
	// {baseAngle, radiusX, radiusY, speed, arcSpan, widthMul, alphaMul}
	private static final float[][] STRANDS = {
			{-0.32f, 1.00f, 0.44f, 1.55f, 2.55f, 0.92f, 0.64f},
			{0.36f, 0.94f, 0.42f, -1.25f, 2.35f, 0.78f, 0.58f},
			{0.06f, 0.82f, 0.92f, 0.90f, 1.85f, 0.62f, 0.46f}
	};

	/**
	 * May be null only when headless; attachTo refuses a null target.
	 */
	private final Char target;

	private float anchorX;
	private float anchorY;
	/**
	 * Point that trails the anchor. Its distance from the anchor drives the movement trail and the
	 * drag on the shield centre.
	 */
	private float lagX;
	private float lagY;
	private float prevAnchorX;
	private float prevAnchorY;
	/**
	 * Ramps from 0 toward 1 while moving and back down while still; advanceLagState updates it.
	 */
	private float moveFade = 0f;
	private boolean isMovingNow = false;

	/**
	 * active means the steady shield is drawn; once a shatter or dismissal starts, active is false
	 * and shattering is true.
	 */
	private boolean active = true;
	private boolean shattering = false;
	/**
	 * Starting at -10 puts every elapsed-time check far past its window, so no shatter or brace
	 * shows until one is triggered.
	 */
	private float shatterStart = -10f;
	/** 最近一次格挡触发的时间戳。 */
	private float braceStart = -10f;
	private float braceSide = 1f;
	private float redrawAccum = 0f;

	// ---- 临时缓冲（避免每帧分配） ----
	private final float[] tmpX = new float[28];
	private final float[] tmpY = new float[28];
	private final float[] tmpW = new float[28];
	private final float[] petalX = new float[6];
	private final float[] petalY = new float[6];

	/**
	 * When world-anchored, the given coordinates are used as they are. Otherwise the anchor is
	 * read from the target, but only on the render thread; on other threads it stays at zero until
	 * onGlReady syncs it. In both cases the lag point starts at the anchor, so no trail appears on
	 * the first frame.
	 */
	private EivDustShieldFx(Char target, boolean worldAnchored, float worldX, float worldY) {
		super((int) VFX_SIZE, (int) VFX_SIZE, true, 3, 1.5f, worldAnchored);
		this.target = target;
		if (worldAnchored) {
			this.anchorX = worldX;
			this.anchorY = worldY;
			this.prevAnchorX = lagX = worldX;
			this.prevAnchorY = lagY = worldY;
			recenterCanvas();
		} else if (Game.isRenderThread()) {
			syncAnchor();
			this.prevAnchorX = lagX = anchorX;
			this.prevAnchorY = lagY = anchorY;
			recenterCanvas();
			redraw();
		}
	}

	/** 绑到目标身上持续绽开，返回实例。 */
	public static EivDustShieldFx attachTo(Char target) {
		if (target == null) return null;
		// Built as not world-anchored, so the position always comes from the target.
		EivDustShieldFx fx = new EivDustShieldFx(target, false, 0, 0);
		fx.play();
		return fx;
	}

	private void recenterCanvas() {
		originAll(anchorX + EFFECT_BASE_X, anchorY + EFFECT_BASE_Y);
	}

	@Override
	public void onGlReady() {
		// Same setup as the render-thread branch of the constructor, for instances created on
		// another thread.
		syncAnchor();
		prevAnchorX = lagX = anchorX;
		prevAnchorY = lagY = anchorY;
		recenterCanvas();
	}

	@Override
	public boolean finished(float time) {
		if (!headless) {
			// A missing or dead target ends the effect at once, shattered or not.
			if (target == null || !target.isAlive()) return true;
		}
		// 1.34 s leaves a little time after the petals stop at 1.30 s in render.
		return shattering && time - shatterStart >= 1.3399999f;
	}

	private void syncAnchor() {
		if (headless) return;
		if (target == null) return;
		if (target.sprite != null) {
			// Anchors at the sprite's horizontal centre and 82% of the way down its height.
			anchorX = target.sprite.x + target.sprite.width() * 0.5f;
			anchorY = target.sprite.y + target.sprite.height() * 0.82f;
			return;
		}
		Level l = Dungeon.level;
		// Falls back to grid coordinates with 16-pixel cells. For example, pos 35 on a 32-wide
		// level gives column 3, so anchorX = 3.5 × 16 = 56. width is kept at 1 or more so the
		// modulo and division cannot fail.
		if (l != null && target.pos >= 0) {
			int width = Math.max(1, l.width());
			anchorX = (target.pos % width + 0.5f) * 16f;
			anchorY = Easing2.Interpolation.addMulAdd(target.pos / width, 0.5f, 16f, 2f);
		}
	}

	@Override
	public void update() {
		float dt = Game.elapsed;
		if (!headless && target != null && Game.isRenderThread()) {
			syncAnchor();
			advanceLagState(dt);
		}
		// Uses the faster redraw interval while anything visibly changes: a shatter, the 0.56 s
		// entry, the 0.23 s after a brace, movement, a fading move trail, or a lag point more than
		// 0.35 px from the anchor.
		boolean fastNeeded = shattering
				|| time < ENTER_DURATION
				|| (time - braceStart) < 0.23f
				|| isMovingNow
				|| moveFade > 0.02f
				|| Math.hypot(lagX - anchorX, lagY - anchorY) > 0.35f;
		redrawAccum += dt;
		// When a redraw slot is granted, this branch returns through super.update and skips the
		// recentering and time advance below.
		if (redrawAccum >= (fastNeeded ? 0.032f : 0.048f) && acquirePeriodicRedrawSlot(2)) {
			redrawAccum = 0f;
			super.update();
			return;
		}
		if (!headless && Game.isRenderThread()) {
			recenterCanvas();
			syncVisualOrigins();
		}
		time += dt;
		if (finished(time)) end();
	}

	private void advanceLagState(float dt) {
		// dt is limited to 0.0001–0.1 s, which avoids dividing by zero in the speed below and
		// stops a long stall from making the lag point jump.
		float safeDt = Math.max(0.0001f, Math.min(dt, 0.1f));
		float actualSpeed = (float) Math.hypot(anchorX - prevAnchorX, anchorY - prevAnchorY) / safeDt;
		// Speed is in pixels per second; above 5 px/s counts as moving even if the sprite's own
		// flag is false.
		boolean moving = (target.sprite != null && target.sprite.isMoving) || actualSpeed > 5f;
		prevAnchorX = anchorX;
		prevAnchorY = anchorY;
		float followSpeed = moving ? 10.5f : 13f;
		// This makes the follow rate independent of frame rate. At 60 fps and speed 13, it is 1 −
		// e^(−0.217) ≈ 0.195 per frame.
		float followRate = 1f - (float) Math.exp(-followSpeed * safeDt);
		lagX = Easing2.Interpolation.follow(anchorX, lagX, followRate, lagX);
		lagY = Easing2.Interpolation.follow(anchorY, lagY, followRate, lagY);
		if (moving) {
			// The fade climbs over about 0.14 s and decays over about 0.36 s. At dt = 0.016 that
			// is +0.114 or −0.044 per frame.
			moveFade = SmoothCanvas.clamp(moveFade + safeDt / 0.14f);
		} else {
			moveFade = SmoothCanvas.clamp(moveFade - safeDt / 0.36f);
		}
		isMovingNow = moving;
	}

	@Override
	public void render(float time) {
		if (!headless) {
			if (target == null) return;
			// Skips drawing while the sprite is hidden; finished still governs when the effect
			// ends.
			if (target.sprite == null || !target.sprite.visible) return;
			syncAnchor();
		}
		recenterCanvas();

		float braceAmount = 0f;
		float braceElapsed = time - braceStart;
		// The brace lasts 0.18 s and follows a sine hump, peaking at 1 at 0.09 s.
		if (braceElapsed >= 0f && braceElapsed < 0.18f) {
			float n = SmoothCanvas.clamp(braceElapsed / 0.18f);
			braceAmount = (float) Math.sin(n * Math.PI);
		}

		if (time < ENTER_DURATION && active) {
			drawShieldWeaveIn(anchorX, anchorY, time);
		}

		float enterN = SmoothCanvas.clamp(time / ENTER_DURATION);
		if (active) {
			float visible = enterN;
			// Full opacity once enterN reaches 0.55, about 0.31 s into the entry.
			float alpha = SmoothCanvas.smoothstep(visible / 0.55f);
			drawWovenDustShield(anchorX, anchorY, time, enterN, alpha, braceAmount);
		} else if (shattering) {
			float shatterElapsed = time - shatterStart;
			// On a shatter, the intact shield shows again for only 0.16 s as a fading pop, while
			// the petals fly for 1.30 s.
			if (shatterElapsed >= 0f && shatterElapsed < 0.16f) {
				float pop = Easing2.Interpolation.smoothRamp(shatterElapsed, 0.16f, 1f, 0.55f);
				drawWovenDustShield(anchorX, anchorY, time, 1f, pop, braceAmount);
			}
			if (shatterElapsed >= 0f && shatterElapsed < 1.30f) {
				drawShieldShatterPetals(anchorX, anchorY, shatterElapsed);
			}
		}
	}

	// ===== 入场：枝条汇聚 =====
	private void drawShieldWeaveIn(float x, float y, float time) {
		float exN = time / ENTER_DURATION;
		// Fades in over the first 18% of the entry and out over the last 35%.
		float alphaIn = SmoothCanvas.smoothstep(exN / 0.18f) * SmoothCanvas.smoothstep((1f - exN) / 0.35f);
		if (alphaIn <= 0.01f) return;
		float cx = x;
		// y − 6 is the shield centre height used by every drawing method here.
		float cy = y - 6f;
		for (int i = 0; i < 4; i++) {
			// Four petals, a quarter turn apart, spin as they close in.
			float a = exN * 4.2f + i * (float) Math.PI * 0.5f;
			float collapse = LevelEffectCallback.easeOutOffset(exN, 8.20f, 2.00f);
			float px = cx + (float) Math.cos(a) * collapse;
			float top = y - 12.5f;
			float py = LevelEffectCallback.easeOutOffset(exN, cy - top, top) + (float) Math.sin(a) * 3.8f;
			drawFlowerPetal(front, px, py, 1.05f * alphaIn, a, (i % 2 == 0) ? 0xE2BAC6 : 0xF4E8E0, 0xECEEF4, 0.85f * alphaIn);
		}
		for (int i = 0; i < 5; i++) {
			// 1.2566371 is 2π/5, so the five dust puffs are evenly spaced around the centre.
			float a = exN * 2.4f + i * 1.2566371f;
			float r = 4f + SmoothCanvas.easeOut(exN) * 4.5f;
			float px = cx + (float) Math.cos(a) * r;
			float py = (y + 0.8f) - exN * 5f + (float) Math.sin(a) * 2.2f;
			float size = Easing2.Interpolation.tween(exN, 0.30f, 0.70f, 1.80f);
			back.dustBillow(px, py, size, 0x444652, 0x868894, 0xBAB2A6, 0xCCD0DA, 0.42f * alphaIn, 120 + i * 9);
		}
	}

	// ===== 常驻盾面：枝条交织 =====
	private void drawWovenDustShield(float x, float y, float time, float openN, float alpha, float braceAmount) {
		if (alpha <= 0.01f) return;
		float move = SmoothCanvas.smootherstep(moveFade);
		float free = move * 0.90f;
		// Liveness is 1 when standing still. At full movement it becomes 0.9 × brace + 0.1, so
		// with no brace the strands fade to 0.1 while moving and a brace restores them.
		float liveness = SmoothCanvas.clamp(free * braceAmount + (1f - free));
		float lagDx = lagX - x;
		float lagDy = lagY - y;
		// The shield centre is pulled 25% of the way toward the lag point at full movement.
		float cx = x + lagDx * (move * 0.25f);
		float cy = y + lagDy * (move * 0.25f) - 6f;
		float angleStretch = (1f - braceAmount * 0.70f) * (move * 0.20f) + 1f;
		float arcScale = LevelEffectCallback.easeOutLinear(openN, 0.28f, 0.72f, angleStretch);
		float rx = GUARD_RX * arcScale;
		float ry = GUARD_RY * arcScale;
		float dx = lagX - x;
		float dy = lagY - y;
		float lag = (float) Math.hypot(dx, dy);

		// Steps 1 and 2 are skipped when liveness is near zero; steps 3 and 4 have their own
		// gates.
		if (liveness > 0.02f) {
			// 1) 衬底柔光
			for (int i = 0; i < 4; i++) {
				float a = i * (float) Math.PI * 0.5f + time * 0.85f;
				float gx = Easing2.Interpolation.scaleAdd(rx, 0.88f, (float) Math.cos(a), cx);
				float gy = Easing2.Interpolation.scaleAdd(ry, 0.72f, (float) Math.sin(a), cy);
				back.softPuff(gx, gy, 2.8f, 2.2f, (i % 2 == 0) ? 0x868894 : 0xBAB2A6, alpha * 0.20f * liveness);
			}

			// 2) 枝条交织主体
			for (int s = 0; s < STRANDS.length; s++) {
				float[] cfg = STRANDS[s];
				float baseAngle = cfg[0];
				float radiusX = cfg[1] * rx;
				float radiusY = cfg[2] * ry;
				float speed = cfg[3];
				float arcSpan = cfg[4];
				float widthMul = cfg[5];
				float alphaMul = cfg[6];
				int strandCol = STRAND_COLS[s];
				float phaseOffset = s * 2.10f;
				float strandTwinkle = 0.86f + (float) Math.sin(time * 2.20f + phaseOffset) * 0.14f;
				// Each strand is drawn twice, once for its back half and once for its front half,
				// so the strands seem to wrap around the target.
				emitStrandSegmentInFront(cx, cy, baseAngle, radiusX, radiusY, speed, arcSpan, widthMul, alphaMul,
						strandCol, openN, time, phaseOffset, alpha, braceAmount, liveness, strandTwinkle, false);
				emitStrandSegmentInFront(cx, cy, baseAngle, radiusX, radiusY, speed, arcSpan, widthMul, alphaMul,
						strandCol, openN, time, phaseOffset, alpha, braceAmount, liveness, strandTwinkle, true);
			}
		}

		// 3) 移动拖尾：更薄更长的飘带 + 小花瓣
		if (move > 0.03f && lag > 0.4f) {
			// (ux, uy) is the unit vector from the anchor toward the lag point, pointing behind
			// the motion, and (px, py) is perpendicular to it. lag > 0.4 keeps the division away
			// from zero.
			float ux = dx / lag, uy = dy / lag;
			float px = -uy, py = ux;
			for (int t = 0; t < 2; t++) {
				float widthScale = (t == 0) ? 0.72f : 0.55f;
				float dy0 = (t == 0) ? -4.0f : -8.2f;
				float dx0 = (t == 0) ? -2.2f : 2.4f;
				// 11 samples per ribbon, matching the count passed to taperedRibbon.
				for (int i = 0; i <= 10; i++) {
					float k = i / 10f;
					float rr = Easing2.Interpolation.scaleOffset(lag, 7f, k, 1.5f);
					float wave = Easing2.Interpolation.tween(k, 1.1f, 0.8f, (float) Math.sin(k * Math.PI * 1.3f + time * 5f + t * 1.8f));
					tmpX[i] = x + rr * ux + px * (wave + dx0);
					tmpY[i] = (y + dy0) + rr * uy + py * (wave + dx0);
					float edge = (float) Math.pow(Math.max(0, Math.sin(k * Math.PI)), 0.85);
					tmpW[i] = Easing2.Interpolation.easeOutOffset(widthScale, edge, move, alpha);
				}
				back.taperedRibbon(tmpX, tmpY, tmpW, 11, (t == 0) ? 0xECEEF4 : 0xBAB2A6, 0.52f * move * alpha);
			}
			for (int i = 0; i < 5; i++) {
				// Each mote loops along the trail, wrapping every 1/2.2 ≈ 0.45 s, and the i × 0.21
				// offset staggers the five.
				float k = (i * 0.21f + time * 2.2f) % 1f;
				float dist = (lag + 7.5f) * k;
				float a = SmoothCanvas.smoothstep(k / 0.18f) * SmoothCanvas.smoothstep((1f - k) / 0.32f) * move * alpha;
				float lx = x + ux * dist + px * ((SmoothCanvas.hash(i, 91) - 0.5f) * 6.5f);
				float ly = (y - 6f) + uy * dist + (SmoothCanvas.hash(i, 93) - 0.5f) * 5f - 1.5f * k;
				if (i % 2 == 0) {
					float size = Easing2.Interpolation.easeRange(k, 0.25f, 1f, 0.92f);
					float angle = time * 2.5f + i;
					int fill = (i == 0) ? 0xE2BAC6 : 0xF4E8E0;
					drawFlowerPetal(back, lx, ly, size, angle, fill, 0xECEEF4, a * 0.68f);
				} else {
					float size = (i == 1) ? 0.35f : 0.35f;
					back.ellipseFill(lx, ly, size, size, i == 1 ? 0xECEEF4 : 0xBAB2A6, a * 0.65f);
				}
			}
		}

		// 4) 环绕花瓣与粉尘
		float braceLiveness = SmoothCanvas.clamp(0.66f * move * braceAmount + (1f - 0.66f * move));
		if (braceLiveness > 0.02f) {
			for (int i = 0; i < 5; i++) {
				float side = (i % 2 == 0) ? -0.32f : 0.36f;
				float ca = (float) Math.cos(side);
				float sa = (float) Math.sin(side);
				float a = i * 1.2566371f + ((side < 0) ? 1.35f : -1.10f) * time;
				float gx = 0.98f * rx * (float) Math.cos(a);
				float gy = 0.44f * ry * (float) Math.sin(a);
				float followWeight = Easing2.Interpolation.tween(i, 0.12f, 0.35f, move);
				float px = cx + gx * ca - gy * sa + dx * followWeight;
				float py = cy + gx * sa + gy * ca + dy * followWeight + (float) Math.sin(time * 3 + i) * 0.6f;
				// The lower half of the orbit (sin ≥ 0) counts as in front, gets the front canvas,
				// a 1.15× size and a higher alpha.
				boolean inFront = (Math.sin(a) >= 0);
				float sizeBonus = inFront ? 1.15f : 0.92f;
				float size = Easing2.Interpolation.easeRange(move, 0.14f, 1f, (0.85f + 0.15f * SmoothCanvas.smoothstep(openN)) * sizeBonus);
				float rot = Interpolation.arcJump(time, 1.4f, a * 0.6f, i);
				int fill = (side < 0) ? 0xE2BAC6 : 0xF4E8E0;
				int inner = (side < 0) ? 0xECEEF4 : 0xEAD098;
				float fillA = (inFront ? 0.88f : 0.52f) * alpha * braceLiveness;
				drawFlowerPetal(inFront ? front : back, px, py, size, rot, fill, inner, fillA);
			}
			float dustShrink = 1f - 0.55f * move;
			for (int i = 0; i < 8; i++) {
				int seed = i % 3;
				float ang = LevelEffectCallback.hashNoise((float) (Math.PI * 2), Easing2.Interpolation.tween(seed, 0.35f, 0.95f, time) * ((i % 2 == 0) ? 1 : -1), i, 13);
				float rxi = (0.78f + 0.32f * SmoothCanvas.hash(i, 21)) * rx;
				float ryi = (0.52f + 0.36f * SmoothCanvas.hash(i, 29)) * ry;
				float swirl = Easing2.Interpolation.tween(i % 4, 0.08f, 0.25f, move);
				float px = cx + (float) Math.cos(ang) * rxi + dx * swirl;
				float py = cy + (float) Math.sin(ang) * ryi + dy * swirl;
				float size = LevelEffectCallback.hashNoise(0.28f, 0.30f, i, 37);
				boolean inFront = (float) Math.sin(ang) > 0.1f;
				float fillA = (inFront ? 0.78f : 0.48f) * alpha * dustShrink;
				int fill = (seed == 0) ? 0xECEEF4 : (i % 2 == 0) ? 0xBAB2A6 : 0x868894;
				if (inFront) {
					front.ellipseFill(px, py, size, size, fill, fillA);
				} else {
					back.ellipseFill(px, py, size, size, fill, fillA);
				}
			}
		}

		// 5) 触发扭曲绽放 brace 线段
		if (braceAmount > 0.01f) {
			// The arc is centred to the right (angle 0) or left (π) according to the side stored
			// by triggerBrace.
			float centerAngle = (braceSide >= 0) ? 0f : (float) Math.PI;
			for (int i = 0; i <= 16; i++) {
				float k = i / 16f;
				// 17 points spanning 2.36 rad, ±1.18 rad about the centre angle.
				float ang = 2.36f * k + (centerAngle - 1.18f);
				tmpX[i] = Easing2.Interpolation.scaleAdd(rx, 0.92f, (float) Math.cos(ang), cx);
				tmpY[i] = Easing2.Interpolation.scaleAdd(ry, 0.96f, (float) Math.sin(ang), cy);
				tmpW[i] = 2.6f * (float) Math.pow(Math.max(0, Math.sin(k * Math.PI)), 0.65) * braceAmount;
			}
			// 阴影层
			for (int i = 0; i <= 16; i++) tmpW[i] *= 1.55f;
			front.taperedRibbon(tmpX, tmpY, tmpW, 17, 0x444652, braceAmount * 0.48f);
			for (int i = 0; i <= 16; i++) tmpW[i] /= 1.55f;
			front.taperedRibbon(tmpX, tmpY, tmpW, 17, 0xBAB2A6, braceAmount * 0.78f);
			// 高光层
			for (int i = 0; i <= 16; i++) tmpW[i] *= 0.55f;
			front.taperedRibbon(tmpX, tmpY, tmpW, 17, 0xECEEF4, braceAmount * 0.94f);
			// 收束小尘云
			front.dustBillow(Easing2.Interpolation.scaleAdd(braceSide, rx, 0.86f, cx), cy, braceAmount * 3.4f, 0x444652, 0x868894, 0xBAB2A6, 0xE2BAC6, braceAmount * 0.72f, 511);
		}
	}

	/** 一条 strand 在前/后半球的弦线段录制。 */
	private void emitStrandSegmentInFront(float cx, float cy, float baseAngle, float rx, float ry,
	                                      float speed, float arcSpan, float widthMul, float alphaMul,
	                                      int col, float openN, float time, float phaseOffset, float alpha,
	                                      float braceAmount, float liveness, float strandTwinkle, boolean drawFront) {
		// n counts points in the current run of samples on the requested side.
		int n = 0;
		// Before the shield is fully open, the phase is shifted back, so the strands wind into
		// place as openN rises.
		float phase = (1f - SmoothCanvas.easeOut(openN)) * 2.4f + (time * speed + phaseOffset);
		for (int i = 0; i <= 22; i++) {
			float k = i / 22f;
			float a = arcSpan * k + phase;
			float zz = (float) Math.sin(a);
			boolean nowFront = zz >= 0;
			// When the arc crosses to the other side, the run so far is emitted and a new one
			// begins. A run of fewer than two points draws nothing. Back segments get 0.50 alpha,
			// front segments 0.90.
			if (nowFront != drawFront) {
				if (n >= 2) emitStrandSegment(drawFront ? front : back, n, col,
						alphaMul * (drawFront ? 0.90f : 0.50f) * alpha * liveness * strandTwinkle);
				n = 0;
				continue;
			}
			float x = (float) Math.cos(a) * rx;
			float y = zz * ry;
			float xr = x;
			// Rotates the ellipse point by the strand's base angle about the shield centre.
			x = cx + (xr * (float) Math.cos(baseAngle) - y * (float) Math.sin(baseAngle));
			y = cy + (xr * (float) Math.sin(baseAngle) + y * (float) Math.cos(baseAngle));
			tmpX[n] = x;
			tmpY[n] = y;
			float taper = Easing2.Interpolation.tween(braceAmount, 0.35f, 1f - 0.18f * SmoothCanvas.smootherstep(moveFade), widthMul);
			float edge = (float) Math.pow(Math.max(0, Math.sin(Math.PI * k)), 0.70);
			tmpW[n] = Easing2.Interpolation.easeOutOffset(taper, edge, alpha, liveness);
			n++;
		}
		if (n >= 2) emitStrandSegment(drawFront ? front : back, n, col,
				alphaMul * (drawFront ? 0.90f : 0.50f) * alpha * liveness * strandTwinkle);
	}

	private void emitStrandSegment(SmoothCanvas c, int n, int col, float a) {
		// 阴影偏移 + 颜色叠加
		for (int i = 0; i < n; i++) {
			tmpY[i] += 0.25f;
			tmpW[i] *= 1.15f;
		}
		c.taperedRibbon(tmpX, tmpY, tmpW, n, 0x444652, a * 0.35f);
		for (int i = 0; i < n; i++) {
			tmpY[i] -= 0.25f;
			tmpW[i] /= 1.15f;
		}
		c.taperedRibbon(tmpX, tmpY, tmpW, n, col, a);
	}

	private void drawFlowerPetal(SmoothCanvas c, float x, float y, float size, float rotation,
	                             int outer, int inner, float alpha) {
		// Skips petals too faint or too small to see.
		if (alpha <= 0.005f || size <= 0.15f) return;
		float cosA = (float) Math.cos(rotation);
		float sinA = (float) Math.sin(rotation);
		// Six outline points run along the rotation axis, from 0.85 × size behind the centre to
		// 0.95 × size ahead. The widest point is 0.55 × size across, at 0.25 behind. The inner
		// ellipse sits 0.35 × size toward the tip.
		petalX[0] = x - cosA * size * 0.85f;
		petalY[0] = y - sinA * size * 0.85f;
		petalX[1] = x - cosA * size * 0.25f + (-sinA * size * 0.55f);
		petalY[1] = y - sinA * size * 0.25f + (cosA * size * 0.55f);
		petalX[2] = x + cosA * size * 0.55f + (-sinA * size * 0.45f);
		petalY[2] = y + sinA * size * 0.55f + (cosA * size * 0.45f);
		petalX[3] = x + cosA * size * 0.95f;
		petalY[3] = y + sinA * size * 0.95f;
		petalX[4] = x + cosA * size * 0.55f - (-sinA * size * 0.45f);
		petalY[4] = y + sinA * size * 0.55f - (cosA * size * 0.45f);
		petalX[5] = x - cosA * size * 0.25f + (sinA * size * 0.55f);
		petalY[5] = y - sinA * size * 0.25f + (-cosA * size * 0.55f);
		c.poly(petalX, petalY, 6, outer, alpha);
		c.ellipseFill(x + cosA * size * 0.35f, y + sinA * size * 0.35f,
				size * 0.28f, size * 0.22f, inner, alpha * 0.65f);
	}

	/**
	 * 触发格挡：在 facingX 所朝一侧绽开收束线段与尘云。
	 */
	public void triggerBrace(float facingX) {
		// Recording the current time starts the 0.18 s brace in render and the 0.23 s fast-redraw
		// window in update.
		postToRender(() -> {
			braceSide = (facingX >= 0f) ? 1f : -1f;
			braceStart = time;
		});
	}

	/**
	 * 触发破碎：碎盾花瓣向外飞散坠落、粉尘云散开。
	 */
	public void triggerShatter() {
		postToRender(() -> triggerShatterBody());
	}

	/** 静默移除：跳过碎裂动画直接结束。 */
	public void dismissQuietly() {
		postToRender(() -> dismissQuietlyBody());
	}

	/** The render-thread part of triggerShatter. */
	public static void invokeTriggerShatter(EivDustShieldFx fx) {
		// Runs the body directly on the calling thread, without postToRender.
		fx.triggerShatterBody();
	}

	/** The render-thread part of dismissQuietly. */
	public static void invokeDismissQuietly(EivDustShieldFx fx) {
		fx.dismissQuietlyBody();
	}

	private void triggerShatterBody() {
		// Repeat calls are ignored, so the shatter timer is not restarted.
		if (shattering) return;
		syncAnchor();
		active = false;
		shattering = true;
		shatterStart = time;
	}

	private void dismissQuietlyBody() {
		active = false;
		shattering = true;
		// Starting 1.30 s into the shatter skips the pop (under 0.16 s) and the petals (under 1.30
		// s). finished then ends the effect after 0.04 s more. This body has no guard, so it also
		// cuts short a running shatter.
		shatterStart = time - 1.30f;
	}

	private void drawShieldShatterPetals(float x, float y, float ft) {
		float cx = x;
		float cy = y - 6f;
		// Nine dust clouds burst during the first 0.78 s. They fade in over the first 8% of that
		// span, then fade out from 22% to the end.
		if (ft < 0.78f) {
			float n = ft / 0.78f;
			float aStart = SmoothCanvas.smoothstep(n / 0.08f);
			float aEnd = 1f - SmoothCanvas.smoothstep((n - 0.22f) / 0.78f);
			float alpha = aEnd * aStart;
			for (int i = 0; i < 9; i++) {
				float ang = LevelEffectCallback.hashNoise(0.45f, (i / 9f) * 6.2831855f, i, 41);
				float dist = SmoothCanvas.easeOut(n) * LevelEffectCallback.hashNoise(10.5f, 4.5f, i, 47);
				float px = cx + (float) Math.cos(ang) * dist - SmoothCanvas.easeOut(n) * 3f;
				float py = Easing2.Interpolation.scaleAdd(n, 3.2f, n,
						Easing2.Interpolation.scaleAdd((float) Math.sin(ang), dist, 0.72f, cy) - SmoothCanvas.easeOut(n) * 2.2f);
				float size = LevelEffectCallback.easeOutLinear(n, 0.85f, 0.55f, LevelEffectCallback.hashNoise(1.5f, 2.0f, i, 53));
				boolean front = Math.sin(ang) >= -0.1;
				int fill = 0x444652;
				int mid = 0x868894;
				int edge = 0xBAB2A6;
				int hi = (i % 3 == 0) ? 0xE2BAC6 : 0xCCD0DA;
				(front ? this.front : back).dustBillow(px, py, size, fill, mid, edge, hi, (front ? 0.54f : 0.64f) * alpha, 610 + i * 19);
			}
		}
		// Fourteen petals, each starting up to 0.07 s late with its own lifetime. The n × n term
		// gives them an accelerating drift toward larger y. Petals with i % 3 == 2 (i = 2, 5, 8
		// and 11) go to the back canvas.
		for (int i = 0; i < 14; i++) {
			float start = SmoothCanvas.hash(i, 11) * 0.07f;
			float life = LevelEffectCallback.hashNoise(0.36f, 0.85f, i, 17);
			float local = ft - start;
			if (local <= 0f || local >= life) continue;
			float n = local / life;
			float alpha = SmoothCanvas.smoothstep(n / 0.08f) * SmoothCanvas.smoothstep((1f - n) / 0.30f);
			if (alpha <= 0.02f) continue;
			float ang = (i / 14f) * 6.2831855f + (SmoothCanvas.hash(i, 23) - 0.5f) * 0.55f;
			float dist = SmoothCanvas.easeOut(SmoothCanvas.clamp(n * 1.15f)) * LevelEffectCallback.hashNoise(13.5f, 6.0f, i, 29);
			float wave = (float) Math.sin(i * 1.9f + (SmoothCanvas.hash(i, 31) * 2.5f + 5.2f) * local) * 2.2f * n;
			float px = cx + (float) Math.cos(ang) * dist + wave - SmoothCanvas.easeOut(n) * 3.8f;
			float py = Easing2.Interpolation.scaleAdd((float) Math.sin(ang), dist, 0.68f, cy) - SmoothCanvas.easeOut(n) * 4.8f
					+ (SmoothCanvas.hash(i, 37) * 4.2f + 7.8f) * n * n;
			float angle = local * ((i % 2 == 0) ? 3.8f : -4.2f) + ang;
			float size = Easing2.Interpolation.easeRange(n, 0.28f, 1f, LevelEffectCallback.hashNoise(0.45f, 0.95f, i, 43));
			int outer = (i % 3 == 0) ? 0xF4E8E0 : 0xE2BAC6;
			int inner = (i % 2 == 0) ? 0xECEEF4 : 0xEAD098;
			drawFlowerPetal(((i % 3) == 2) ? back : front, px, py, size, angle, outer, inner, alpha * 0.90f);
		}
		// Twenty-two motes move the same way as the petals. Even indices draw in front and odd
		// ones behind, 11 each.
		for (int i = 0; i < 22; i++) {
			float start = SmoothCanvas.hash(i, 71) * 0.06f;
			float life = LevelEffectCallback.hashNoise(0.40f, 0.75f, i, 73);
			float local = ft - start;
			if (local <= 0f || local >= life) continue;
			float n = local / life;
			float alpha = SmoothCanvas.smoothstep(n / 0.08f) * SmoothCanvas.smoothstep((1f - n) / 0.35f);
			if (alpha <= 0.02f) continue;
			float ang = SmoothCanvas.hash(i, 79) * (float) Math.PI * 2;
			float dist = SmoothCanvas.easeOut(SmoothCanvas.clamp(n * 1.20f)) * LevelEffectCallback.hashNoise(14.5f, 5.0f, i, 83);
			float wobble = (float) Math.sin(local * 4.8f + i) * 1.2f * n;
			float px = cx + (float) Math.cos(ang) * dist + wobble - SmoothCanvas.easeOut(n) * 2.6f;
			float py = (SmoothCanvas.hash(i, 89) * 3.5f + 6.8f) * n * n
					+ (Easing2.Interpolation.scaleAdd((float) Math.sin(ang), dist, 0.72f, cy) - SmoothCanvas.easeOut(n) * 4.2f);
			float size = Easing2.Interpolation.easeRange(n, 0.35f, 1f, LevelEffectCallback.hashNoise(0.34f, 0.24f, i, 97));
			int col = (i % 4 == 0) ? 0xECEEF4 : (i % 2 == 0) ? 0xBAB2A6 : (i % 7 == 0) ? 0xE2BAC6 : 0x868894;
			if (i % 2 == 0) {
				front.ellipseFill(px, py, size, size, col, alpha * 0.84f);
			} else {
				back.ellipseFill(px, py, size, size, col, alpha * 0.84f);
			}
		}
	}
}
