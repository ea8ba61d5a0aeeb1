/*
 * Draws the evolved-form dust attack effects as functions of elapsed time and a shared
 * DustFxContext: a two-stroke cross slash, a three-wave dagger barrage, a spiral snipe and a
 * three-thrust sword dance. Each renderer computes every stroke's envelope and position from fixed
 * timing constants, then issues draw calls to the context's back, front and frontGlow layers and a
 * screen dim ellipse, largely through DustFxPrimitives. Impact-only visuals are gated on
 * ctx.attackHit, so a miss still shows the swing. The spiral snipe also fills the context's point
 * buffers for 44 points before each ribbon call.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx.dust;

import app.util.random.LevelEffectCallback;

import Easing2.Interpolation;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SpriteMask;

/**
 * Keeps no fields of its own; each renderer reads only ctx and the time it is given and draws one
 * frame.
 */
public final class DustEvolvedFormRenderer {

	/**
	 * Two arc strokes start at 0.18 and 0.37, and their impacts land at 0.24 and 0.43. The
	 * scatter, grounding, hit flash and blade-mark blocks all reuse those two impact times.
	 */
	public static void renderCrossSlash(DustFxContext ctx, float time) {
		// Mirrors arc angles and cut directions by facing; a dx of exactly zero counts as facing
		// right.
		float side = (ctx.dx >= 0) ? 1f : -1f;

		// The envelope is scaled by 0.24 before it is assigned to the dim ellipse around the
		// target.
		float plate03 = SmoothCanvas.silkyEnv(time, 0.04f, 1.12f, 0.12f, 0.28f) * 0.24f;
		ctx.screenDim(0x14141C).ellipse(ctx.ex, ctx.ey, ctx.dx, ctx.dy, 1.25f, 18f, 44f).dim = plate03;

		DustFxPrimitives.drawPureInkSmallGather(ctx, ctx.hx + ctx.dx * 6f, ctx.hy + ctx.dy * 6f, time, 0.02f, 0.18f, 0.88f, 1010);

		// First impact: the petal spray leans to one side of the attack angle (-side * 0.58 rad),
		// and the second impact below leans to the other side.
		if (ctx.attackHit && time > 0.24f) {
			DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex, ctx.ey,
				ctx.attackAng - side * 0.58f, 1.8f, time - 0.24f, 0.88f, 18, 1.05f, 18f, -4f, 6100);
			DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, time - 0.24f, 0.52f, 1.05f);
		}
		if (ctx.attackHit && time > 0.43f) {
			DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex, ctx.ey,
				ctx.attackAng + side * 0.58f, 2.2f, time - 0.43f, 0.92f, 26, 1.25f, 22f, -5.5f, 6150);
			DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, time - 0.43f, 0.68f, 1.32f);
		}

		// 第一刀弧线：头部先出，尾部延迟收拢
		if (time > 0.18f) {
			// The arc head eases out over 0.095, while the tail starts 0.045 later and takes 0.24,
			// so the arc opens and then closes behind its head. For example, at age 0.1 the tail
			// input is clamp(0.055 / 0.24), about 0.23.
			float age = time - 0.18f;
			float head = LevelEffectCallback.easeOutRatio(age, 0.095f);
			float tail = SmoothCanvas.easeIn(SmoothCanvas.clamp((age - 0.045f) / 0.24f));
			float headAng = Interpolation.interpolate(head, 3.05f, -2.25f, side);
			float tailAng = Interpolation.interpolate(tail, 3.05f, -2.25f, side);
			float alpha = SmoothCanvas.silkyEnv(time, 0.18f, 0.62f, 0.03f, 0.24f);
			// Skips the draw when the arc spans 0.04 rad or less, or when it is almost
			// transparent.
			if (Math.abs(headAng - tailAng) > 0.04f && alpha > 0.004f) {
				DustFxPrimitives.drawHeavyFeibaiArc(ctx, ctx.ex - ctx.dx * 6f, ctx.ey - ctx.dy * 6f + 1f,
					21.5f, 14f, tailAng, headAng, alpha * 4.4f, alpha, time, 6130,
					ctx.attackAng - side * 0.42f, false);
			}
		}
		// 第二刀弧线
		if (time > 0.37f) {
			// The second stroke uses its own head/tail timing (0.055 delay, 0.28 close) and
			// scaleBlend for its angles instead of interpolate.
			float age = time - 0.37f;
			float head = LevelEffectCallback.easeOutRatio(age, 0.095f);
			float tail = SmoothCanvas.easeIn(SmoothCanvas.clamp((age - 0.055f) / 0.28f));
			float headAng = Interpolation.scaleBlend(head, 3.15f, 2.25f, side);
			float tailAng = Interpolation.scaleBlend(tail, 3.15f, 2.25f, side);
			float alpha = SmoothCanvas.silkyEnv(time, 0.37f, 0.87f, 0.03f, 0.28f);
			if (Math.abs(headAng - tailAng) > 0.04f && alpha > 0.004f) {
				DustFxPrimitives.drawHeavyFeibaiArc(ctx, ctx.ex - ctx.dx * 5f, ctx.ey - ctx.dy * 5f - 1f,
					23f, 15f, tailAng, headAng, alpha * 5f, alpha, time, 6140,
					ctx.attackAng + side * 0.42f, true);
			}
		}

		// These flash windows begin at the same impact times, 0.24 and 0.43, used by the scatter
		// and blade-mark blocks; changing one set of times means changing the other.
		DustFxPrimitives.drawSmoothHitFlash(ctx, time, 0.24f, 0.29f);
		DustFxPrimitives.drawSmoothHitFlash(ctx, time, 0.43f, 0.49f);

		// 命中后沿斜向展开的刀痕
		if (ctx.attackHit && time > 0.24f) {
			float age = time - 0.24f;
			float alpha = SmoothCanvas.silkyEnv(time, 0.24f, 0.85f, 0.025f, 0.3f);
			if (alpha > 0.004f) {
				// The half length grows over the first 0.065 of age to 22, so the finished cut
				// spans 44 units centred on the target.
				float half = SmoothCanvas.easeOut(SmoothCanvas.clamp(age / 0.065f)) * 22f;
				// This cut is rotated by +side * 0.66 and the second cut by -side * 0.66, so the
				// two marks cross in an X over the target.
				float ang = ctx.attackAng + side * 0.66f;
				float ox = (float)Math.cos(ang) * half;
				float oy = (float)Math.sin(ang) * half;
				DustFxPrimitives.drawHeavyFeibaiBlade(ctx, ctx.ex - ox, ctx.ey - oy, ctx.ex + ox, ctx.ey + oy,
					alpha * 1.55f, alpha, time, 6160, false);
			}
		}
		if (ctx.attackHit && time > 0.43f) {
			float age = time - 0.43f;
			float alpha = SmoothCanvas.silkyEnv(time, 0.43f, 0.90999997f, 0.025f, 0.32f);
			if (alpha > 0.004f) {
				float half = SmoothCanvas.easeOut(SmoothCanvas.clamp(age / 0.065f)) * 25f;
				float ang = ctx.attackAng - side * 0.66f;
				float ox = (float)Math.cos(ang) * half;
				float oy = (float)Math.sin(ang) * half;
				DustFxPrimitives.drawHeavyFeibaiBlade(ctx, ctx.ex - ox, ctx.ey - oy, ctx.ex + ox, ctx.ey + oy,
					alpha * 1.85f, alpha, time, 6170, true);
				// The starburst lasts only the first 0.34 after the second impact, which is
				// shorter than the blade mark's own envelope.
				if (age < 0.34f) {
					float life = SmoothCanvas.silkyLife(age, 0.34f, 0.14f);
					DustFxPrimitives.drawSculptedStarburstCut(ctx, ctx.ex, ctx.ey, ang,
						(SmoothCanvas.easeOut(SmoothCanvas.clamp(age / 0.08f)) * 0.25f + 0.85f) * 0.66f, life);
				}
			}
		}
	}

	/**
	 * Runs three dagger waves indexed by hit across the parallel arrays below, each wave larger
	 * than the last. ends[hit] is both the wave's arrival time and its impact time for the
	 * scatter, grounding, dust ring, flash and sprite splash.
	 */
	public static void renderDustBarrage(DustFxContext ctx, float time) {
		// Travel durations are ends minus starts: 0.14, 0.14 and 0.15.
		float[] starts = {0.10f, 0.36f, 0.64f};
		float[] ends = {0.24f, 0.50f, 0.79f};
		int[] counts = {16, 28, 44};
		float[] sizes = {0.80f, 1.02f, 1.32f};
		int[] seeds = {6410, 6440, 6470};

		float plate03 = SmoothCanvas.silkyEnv(time, 0.05f, 1.40f, 0.14f, 0.30f) * 0.26f;
		ctx.screenDim(0x14141C).ellipse(ctx.ex, ctx.ey, ctx.dx, ctx.dy, 1.25f, 22f, 52f).dim = plate03;

		// For close targets (spanDist under 26), the launch base sits 6 units behind the hero;
		// otherwise it sits 4 ahead.
		float backward = (ctx.spanDist < 26f) ? -6f : 4f;
		float baseX = ctx.hx + ctx.dx * backward;
		float baseY = ctx.hy + ctx.dy * backward;

		DustFxPrimitives.drawPureInkSmallGather(ctx, baseX + ctx.dx * 2f, baseY + ctx.dy * 2f, time, 0.02f, 0.74f, 1.15f, 6400);
		// Charge puffs at the launch base fade as the envelope drops, and are skipped below 0.004.
		float charge = SmoothCanvas.silkyEnv(time, 0.04f, 0.86f, 0.08f, 0.18f);
		if (charge > 0.004f) {
			ctx.back.softPuff(baseX, baseY, 14f, 20f, 0x0A0B10, charge * 0.52f);
			ctx.back.softPuff(baseX + ctx.dx * 3f, baseY + ctx.dy * 3f, 10f, 16f, 0x444652, charge * 0.38f);
		}

		// Per-wave impact numbers grow with hit. For hit = 2, the scatter gets 0.94, 34, 1.45, 38,
		// -6.4 and seed 6560.
		for (int hit = 0; hit < 3; hit++) {
			if (ctx.attackHit && time > ends[hit]) {
				DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex + ctx.dx * 4f, ctx.ey + ctx.dy * 4f,
					ctx.attackAng, 2.2f, time - ends[hit],
					0.78f + hit * 0.08f, 14 + hit * 10, 0.95f + hit * 0.25f, 22f + hit * 8f, -4f - hit * 1.2f, seeds[hit] + 90);
				DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, time - ends[hit],
					0.46f + hit * 0.16f, 0.92f + hit * 0.42f);
			}
		}

		// 三波尘刃：先飞向目标，再在落点短暂停留
		for (int hit = 0; hit < 3; hit++) {
			// A wave contributes nothing until its start time has passed.
			if (time <= starts[hit]) continue;
			float travelDur = ends[hit] - starts[hit];
			int count = counts[hit];
			float size = sizes[hit];
			boolean bright = hit == 2;
			int seed = seeds[hit];
			// The hold time at the target grows per wave: 0.11, 0.14 and 0.17.
			float residenceDur = 0.11f + hit * 0.03f;

			for (int i = 0; i < count; i++) {
				// Each dagger's launch is delayed by its own hashed jitter, so a wave leaves as a
				// ripple rather than all at once.
				float jitter = SmoothCanvas.hash(seed, i) * 0.07f;
				float age = time - (starts[hit] + jitter);
				// Daggers whose jittered time has not begun, or that have finished travel plus
				// hold, are skipped.
				if (age <= 0f || age >= travelDur + residenceDur) continue;

				// Spreads daggers evenly from -0.5 to 0.5 across the fan; with 16 daggers, i = 0
				// gives -0.5 and i = 15 gives 0.5. Math.max guards the divide when count is 1.
				float lane = (i / (float)Math.max(1, count - 1)) - 0.5f;
				// The lateral launch offset widens per wave (30, 38, 46 times lane) and adds up to
				// ±3 of hashed jitter.
				float side = lane * (30f + hit * 8f) + (SmoothCanvas.hash(seed + 2, i) - 0.5f) * 6f;
				// Outer lanes start up to 3 units further back than the centre (|lane| at most
				// 0.5, times 6), plus hashed depth jitter.
				float depth = -Math.abs(lane) * 6f + (SmoothCanvas.hash(seed + 1, i) - 0.5f) * 10f;
				float sx = baseX + ctx.dx * depth + ctx.nx * side;
				float sy = baseY + ctx.dy * depth + ctx.ny * side;
				// Targets scatter along dx by a hashed amount and across nx by the same lane
				// factor used at launch, so the fan keeps its left-to-right order at the target.
				// tx and ty share seeds +3 and +4 so both use one offset.
				float tx = ctx.ex + ctx.dx * ((SmoothCanvas.hash(seed + 3, i) - 0.42f) * (34f + hit * 8f))
					+ ctx.nx * (((SmoothCanvas.hash(seed + 4, i) - 0.5f) * 8f) + lane * (34f + hit * 8f));
				float ty = ctx.ey + ctx.dy * ((SmoothCanvas.hash(seed + 3, i) - 0.42f) * (34f + hit * 8f))
					+ ctx.ny * (((SmoothCanvas.hash(seed + 4, i) - 0.5f) * 8f) + lane * (34f + hit * 8f));

				// The heading is fixed from launch point to target, so each dagger flies straight
				// without turning.
				float angle = (float)Math.atan2(ty - sy, tx - sx);
				// In the bright third wave every third dagger is gold, which takes precedence.
				// Otherwise every fourth is white, the other even ones are light, and odd ones are
				// grey.
				int color = (bright && i % 3 == 0) ? 0xEED498 : ((i % 4 == 0) ? 0xFFFFFF : ((i % 2 == 0) ? 0xECEEF4 : 0xCCD0DA));
				float width = Interpolation.interpolate(hit, 0.15f, 0.88f, SmoothCanvas.hash(seed + 7, i) * 2.6f + 6.2f);
				float length = (0.76f + SmoothCanvas.hash(seed + 8, i) * 0.34f) * size;

				if (age < travelDur) {
					float t = SmoothCanvas.clamp(age / travelDur);
					// Mixes 65% linear progress with 35% easeIn, so daggers move from the first
					// frame and speed up toward the target.
					float eased = 0.65f * t + 0.35f * SmoothCanvas.easeIn(t);
					float px = sx + (tx - sx) * eased;
					float py = sy + (ty - sy) * eased;
					// The fade-in input reaches 1 at t = 0.16, early in the flight.
					float fadeIn = SmoothCanvas.smootherstep(t / 0.16f);
					DustFxPrimitives.drawDustDagger(ctx, px, py, angle, width, length, fadeIn, color, bright && i % 3 == 0);
				} else {
					// Hold phase: the dagger is replaced by a diamond and a ground shadow at its
					// target, with a star flare only during the first 0.08.
					float hold = age - travelDur;
					float life = SmoothCanvas.silkyLife(hold, residenceDur, 0.14f);
					if (life > 0.005f) {
						ctx.front.diamond(tx, ty, width * 0.42f, length * 0.52f, angle, color, life * 0.82f);
						ctx.back.softPuff(tx, ty + 0.6f, size * 2.6f, size * 1.5f, 0x0A0B10, life * 0.46f);
						if (hold < 0.08f) {
							float flash = SmoothCanvas.silkyLife(hold, 0.08f, 0.18f);
							ctx.front.starFlare(tx, ty, 3.6f * size * flash, 1.7f * size * flash, 0xFFFFFF, flash * 0.90f, angle, flash * 0.22f);
							if (bright && i % 3 == 0)
								ctx.frontGlow.starFlare(tx, ty, 5.2f * flash, 2.4f * flash, 0xEED498, flash * 0.78f, angle, flash * 0.32f);
						}
					}
				}
			}

			// 命中后在目标脚下扩散一圈尘雾
			if (ctx.attackHit && time > ends[hit]) {
				float age = time - ends[hit];
				// The ring lasts 0.36, 0.52 and 0.68 per wave and uses 7, 10 and 13 puffs.
				float dur = 0.36f + hit * 0.16f;
				if (age < dur) {
					float t = age / dur;
					float into = SmoothCanvas.silkyLife(age, dur, 0.14f);
					int ringCount = 7 + hit * 3;
					float radius = Interpolation.interpolate(hit, 0.15f, 0.78f,
						SmoothCanvas.easeOut(SmoothCanvas.clamp(t / 0.55f)) * 18f + 8f);
					ctx.back.softPuff(ctx.ex, ctx.ey + 1.5f, radius * 0.95f, radius * 0.68f, 0x0A0B10,
						Interpolation.interpolate(hit, 0.14f, 0.32f, into));
					for (int i = 0; i < ringCount; i++) {
						// Puff angles are spaced 2π / ringCount apart, the whole ring is turned
						// 0.6 rad per wave, and each puff adds up to 0.30 rad of hashed jitter.
						float ring = SmoothCanvas.hash(seed + 20, i) * 0.30f
							+ (hit * 0.6f + i * (float)(Math.PI * 2.0 / ringCount));
						float rx = ctx.ex + (float)Math.cos(ring) * radius;
						float ry = Interpolation.blend((float)Math.sin(ring), radius, 0.74f, ctx.ey + 1.2f);
						float puffSize = LevelEffectCallback.easeOutLinear(t, 0.65f, 0.55f,
							(2.8f + SmoothCanvas.hash(seed + 21, i) * 2.2f) * size);
						ctx.back.softPuff(rx, ry + 0.8f, puffSize * 1.25f, puffSize * 0.88f,
							(i % 2 == 0) ? 0x0A0B10 : 0x444652, into * 0.58f);
						// Only even puffs get a front highlight; it is light only in the third
						// wave and grey in the first two.
						if (i % 2 == 0)
							ctx.front.softPuff(rx, ry, puffSize * 0.72f, puffSize * 0.54f,
								(hit < 2) ? 0x868894 : 0xECEEF4, into * 0.34f);
					}
					// Only the third, bright wave adds a starburst at the target, for 0.40 after
					// its impact.
					if (bright && age < 0.40f) {
						float flash = SmoothCanvas.silkyLife(age, 0.40f, 0.12f);
						DustFxPrimitives.drawSculptedStarburstCut(ctx, ctx.ex, ctx.ey, ctx.attackAng,
							0.86f * (0.85f + SmoothCanvas.easeOut(SmoothCanvas.clamp(age / 0.08f)) * 0.26f), flash);
					}
				}
			}

			DustFxPrimitives.drawSmoothHitFlash(ctx, time, ends[hit], ends[hit] + 0.05f);
			if (ctx.attackHit && time > ends[hit]) {
				// The white sprite splash lasts 0.12 after each wave's impact.
				float splash = SmoothCanvas.windowEnv(time, ends[hit], ends[hit] + 0.12f, 0.015f, 0.08f);
				if (splash > 0.004f) {
					// 在目标轮廓上短暂闪白；精灵不可用时退回到记录的位置
					for (int s = 0; s < ctx.splashTargets.size(); s++) {
						// A living target with a sprite is flashed on its current sprite;
						// otherwise the mask is drawn at the recorded left, top and scale.
						Char target = ctx.splashTargets.get(s);
						SpriteMask mask = ctx.splashMasks.get(s);
						if (mask == null) continue;
						if (target.isAlive() && target.sprite != null)
							ctx.front.fillSpriteMask(mask, target.sprite, 0xFFFFFF,
								splash * 0.80f, 0f, 0f);
						else
							ctx.front.fillSpriteMaskAt(mask,
								ctx.splashLeft[s], ctx.splashTop[s],
								ctx.splashSx[s], ctx.splashSy[s],
								0xFFFFFF, splash * 0.80f);
					}
				}
			}
		}
	}

	/**
	 * The charge runs until about 0.44, the blade is released at 0.40, and it strikes at 0.455.
	 * Everything fires from a point 8 units ahead of the hero along the attack direction.
	 */
	public static void renderSpiralSnipe(DustFxContext ctx, float time) {
		float fireX = ctx.hx + ctx.dx * 8f;
		float fireY = ctx.hy + ctx.dy * 8f;

		float plate03 = SmoothCanvas.silkyEnv(time, 0.08f, 1.32f, 0.16f, 0.34f) * 0.32f;
		// Unlike the other renderers, centres the dim plate midway between hero and target and
		// stretches it more (1.45), because this attack spans the whole distance.
		ctx.screenDim(0x14141C).ellipse((ctx.hx + ctx.ex) * 0.5f, (ctx.hy + ctx.ey) * 0.5f,
			ctx.dx, ctx.dy, 1.45f, 22f, 52f).dim = plate03;

		if (time > 0.40f)
			DustFxPrimitives.drawDriftingPetalScatter(ctx, fireX + ctx.dx * 4f, fireY + ctx.dy * 4f,
				ctx.attackAng, 0.85f, time - 0.40f, 0.80f, 10, 0.85f, 22f, -2.5f, 6310);

		if (ctx.attackHit && time > 0.455f) {
			DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex + ctx.dx * 5f, ctx.ey + ctx.dy * 5f,
				ctx.attackAng, 1.05f, time - 0.455f, 0.92f, 34, 1.38f, 42f, -4.5f, 6320);
			DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, time - 0.455f, 0.80f, 1.52f);
		}

		// 蓄力：尘雾向发射点收拢，中心留一点亮芯
		DustFxPrimitives.drawPureInkSmallGather(ctx, ctx.dx * 2f + fireX, ctx.dy * 2f + fireY,
			time, 0.04f, 0.40f, 1.30f, 6340);
		// The charge envelope runs 0.07 to 0.44, overlapping the 0.40 release, so the charge glow
		// fades while the blade goes out.
		float charge = SmoothCanvas.silkyEnv(time, 0.07f, 0.44f, 0.08f, 0.05f);
		if (charge > 0.004f) {
			float gatherT = LevelEffectCallback.clampRatio(time, 0.04f, 0.36f);
			// Shrinks the gathering puff radius from 14.5 by the factor (1 - 0.56 *
			// easeIn(gatherT)) as gatherT runs over 0.04 to 0.36.
			float gather = (1f - SmoothCanvas.easeIn(gatherT) * 0.56f) * 14.5f;
			ctx.back.softPuff(ctx.hx + ctx.dx * 4f, BufferUtils2.offset(ctx.dy, 4f, ctx.hy, 1.5f),
				gather * 1.4f, gather * 0.75f, 0x0A0B10,
				Interpolation.interpolate(gatherT, 0.26f, 0.56f, charge));
			ctx.back.softPuff(fireX + ctx.dx * 3f, fireY + ctx.dy * 3f,
				gather * 0.65f, gather * 0.42f, 0x0A0B10, charge * 0.72f);
			ctx.front.ellipseFill(fireX + ctx.dx * 2f, fireY + ctx.dy * 2f,
				0.9f + gatherT * 1.2f, 0.9f + gatherT * 1.2f, 0xFFFFFF, charge * 0.94f);
			ctx.frontGlow.ellipseFill(fireX + ctx.dx * 2f, fireY + ctx.dy * 2f,
				2.2f + gatherT * 2f, 2.2f + gatherT * 2f, 0xEED498, charge * 0.78f);
		}

		// 引导线从目标一侧逐渐伸向发射点
		float beat = SmoothCanvas.silkyEnv(time, 0.16f, 0.44f, 0.08f, 0.04f);
		if (beat > 0.004f) {
			// The inner clamp maps time 0.16 to 0.40 onto 0..1. Multiplying by 1.55 and clamping
			// again makes the guide finish early: the product reaches 1 near time 0.315.
			float ease = SmoothCanvas.easeOut(SmoothCanvas.clamp(SmoothCanvas.clamp((time - 0.16f) / 0.24000001f) * 1.55f));
			float tx = Interpolation.approach(ctx.ex, fireX, ease, fireX);
			float ty = Interpolation.approach(ctx.ey, fireY, ease, fireY);
			ctx.front.taperedStreak(fireX, fireY, tx, ty, 0xECEEF4, beat * 0.52f, 0.26f);
			ctx.frontGlow.taperedStreak(fireX, fireY, tx, ty, 0xEED498, beat * 0.36f, 0.52f);

			// The flare at the fire point peaks just before the 0.40 release and is gone by 0.43.
			float anticipation = SmoothCanvas.silkyEnv(time, 0.30f, 0.43f, 0.045f, 0.03f);
			if (anticipation > 0.005f) {
				ctx.front.starFlare(fireX + ctx.dx, fireY + ctx.dy,
					10f * anticipation, 3.2f * anticipation, 0xFFFFFF, anticipation,
					ctx.attackAng, 0.05f + anticipation * 0.32f);
				ctx.frontGlow.starFlare(fireX + ctx.dx, fireY + ctx.dy,
					13.5f * anticipation, 4.4f * anticipation, 0xEED498, anticipation * 0.90f,
					ctx.attackAng, 0.06f + anticipation * 0.46f);
			}
		}

		// 螺旋尘刃主体：刃身从发射点推出，两层螺旋缠绕其上
		if (time > 0.40f) {
			// Age is measured from the 0.40 release and drives the tip, the tail, the recoil, the
			// spiral phase and the echo marks.
			float age = time - 0.40f;
			float alpha = SmoothCanvas.silkyEnv(time, 0.40f, 0.91999996f, 0.015f, 0.34f);
			float eased = LevelEffectCallback.easeOutRatio(age, 0.080000006f);
			float startT = SmoothCanvas.easeIn(SmoothCanvas.clamp((age - 0.045f) / 0.26f));
			// The tip's full reach is 28 beyond spanDist - 8, but never less than 52. For example,
			// spanDist 10 gives max(24, 2) + 28 = 52, and spanDist 40 gives 60.
			float endR = Math.max(24f, ctx.spanDist - 8f) + 28f;
			// The tail starts 0.045 after release and, over 0.26, closes up to 78% of spanDist -
			// 8. Math.max keeps it at zero or more when the target is within 8.
			float startR = Math.max(0f, ctx.spanDist - 8f) * startT * 0.78f;
			float tipR = endR * eased;

			// 出手瞬间发射点后方的反冲尘流
			if (age < 0.26f) {
				float life = SmoothCanvas.silkyLife(age, 0.26f, 0.12f);
				float compress = 0.6f + SmoothCanvas.easeOut(age / 0.26f) * 0.6f;
				ctx.back.softPuff(fireX - ctx.dx * 2f, fireY - ctx.dy * 2f,
					compress * 9f, 5.8f, 0x0A0B10, life * 0.7f);
				for (int side = -1; side <= 1; side += 2) {
					float off = side * 7.8f;
					float trail = -10f;
					ctx.front.taperedStreak(fireX + ctx.dx * 3f, fireY + ctx.dy * 3f,
						fireX + ctx.dx * trail + ctx.nx * off,
						fireY + ctx.dy * trail + ctx.ny * off,
						0x0A0B10, life * 0.8f, life * 1.5f);
					ctx.front.taperedStreak(fireX + ctx.dx * 3f, fireY + ctx.dy * 3f,
						fireX - ctx.dx * 8.5f + ctx.nx * (side * 6.5f),
						fireY - ctx.dy * 8.5f + ctx.ny * (side * 6.5f),
						0xECEEF4, life * 0.9f, life * 0.65f);
				}
			}

			// Draws the blade only while it is visible and the tip is more than 2 units past the
			// tail.
			if (alpha > 0.004f && tipR - startR > 2f) {
				float startX = fireX + ctx.dx * startR;
				float startY = fireY + ctx.dy * startR;
				float endX = fireX + ctx.dx * tipR;
				float endY = fireY + ctx.dy * tipR;

				ctx.back.taperedStreak(startX, startY + 0.30f, endX, endY + 0.30f,
					0x0A0B10, alpha * 0.92f, alpha * 2.75f);
				ctx.frontGlow.taperedStreak(startX, startY, endX, endY, 0xEED498, alpha * 0.78f, alpha * 2.55f);
				ctx.front.taperedStreak(startX, startY, endX, endY, 0xECEEF4, alpha * 0.98f, alpha * 1.15f);
				ctx.front.taperedStreak(
					Interpolation.approach(endX, startX, 0.12f, startX),
					Interpolation.approach(endY, startY, 0.12f, startY),
					endX, endY,
					0xFFFFFF, alpha, alpha * 0.56f);

				// theta = len * 0.115 - phase. One twist spans about 2π / 0.115 ≈ 54.6 units, and
				// the growing phase moves the twists along the blade. Layer 1 is offset by π, so
				// the two strands interleave.
				float phase = 52f * age;
				for (int layer = 0; layer < 2; layer++) {
					float layerOffset = layer * (float)Math.PI;
					// Writes 44 points with a = i / 43 from 0 to 1 inclusive, so the buffers must
					// hold at least 44. bufW[i] is written before bufW2[i] because the blend reads
					// it.
					for (int i = 0; i < 44; i++) {
						float a = i / 43f;
						float len = startR + (tipR - startR) * a;
						float theta = len * 0.115f - phase + layerOffset;
						// sin(aπ)^0.55 is zero at both ends and 1 in the middle, so the spiral
						// pinches shut at the tail and the tip.
						float arcTaper = Interpolation.scaleBlend(a, 0.42f, 1f,
							(float)Math.pow(Math.sin(a * Math.PI), 0.55));
						float amp = Interpolation.interpolate(alpha, 0.25f, 0.80f, (layer == 0 ? 2.15f : 1.55f) * arcTaper);
						float off = (float)Math.sin(theta) * amp;
						ctx.bufX[i] = fireX + ctx.dx * len + ctx.nx * off;
						ctx.bufY[i] = fireY + ctx.dy * len + ctx.ny * off;
						ctx.bufW[i] = (layer == 0 ? 0.72f : 0.52f) * arcTaper * alpha;
						ctx.bufW2[i] = Interpolation.blend(arcTaper, 0.55f, alpha, ctx.bufW[i]);
					}
					// The shadow ribbon is drawn for layer 0 only, and it must be drawn before the
					// loop moves on, because layer 1 rewrites the same buffers.
					if (layer == 0)
						ctx.back.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW2, 44, 0x0A0B10, alpha * 0.84f);
					ctx.front.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW, 44,
						layer == 0 ? 0xFFFFFF : 0xEED498, alpha * (layer == 0 ? 0.96f : 0.85f));
				}
				// The tip flash lasts the first 0.14 after release.
				if (age < 0.14f) {
					float hitFlash = SmoothCanvas.silkyLife(age, 0.14f, 0.10f);
					ctx.front.diamond(endX - ctx.dx * 4f, endY - ctx.dy * 4f,
						12f, 1.65f * hitFlash, ctx.attackAng, 0xFFFFFF, hitFlash);
					ctx.frontGlow.diamond(endX - ctx.dx * 4f, endY - ctx.dy * 4f,
						15f, 2.8f * hitFlash, ctx.attackAng, 0xEED498, hitFlash * 0.90f);
				}

				// 沿刃身两处稍后弹出的 V 形尘痕
				float[] echoAt = {0.30f, 0.68f};
				// Two V marks sit at 30% and 68% of spanDist - 8 (at least 12 units out). They
				// appear 0.015 and 0.032 after release and each lasts 0.22.
				float[] echoPop = {0.015f, 0.032f};
				for (int echo = 0; echo < echoAt.length; echo++) {
					float lag = age - echoPop[echo];
					if (lag <= 0f || lag >= 0.22f) continue;
					float gust = SmoothCanvas.easeOut(lag / 0.22f);
					float life = SmoothCanvas.silkyLife(lag, 0.22f, 0.14f);
					float reach = Math.max(12f, (ctx.spanDist - 8f) * echoAt[echo]) + gust * 5f;
					float cx = fireX + ctx.dx * reach;
					float cy = fireY + ctx.dy * reach;
					for (int side = -1; side <= 1; side += 2) {
						// Each V arm trails back 14 units, growing to 19 as the gust eases out.
						float flat = gust * 5f + 14f;
						float spread = Interpolation.interpolate(gust, 2.4f, 4.2f, side);
						float sx = cx - ctx.dx * flat + ctx.nx * spread;
						float sy = cy - ctx.dy * flat + ctx.ny * spread;
						ctx.back.taperedStreak(cx, cy, sx, sy, 0x0A0B10, life * 0.72f, life * 1.15f);
						ctx.front.taperedStreak(cx, cy, sx, sy, echo == 0 ? 0xECEEF4 : 0xEED498,
							life * 0.86f, life * 0.48f);
					}
				}
			}
		}

		// Impact is at 0.455, with a flash lasting to 0.535. The starburst runs 0.42 and the
		// forward V streaks run 0.28.
		DustFxPrimitives.drawSmoothHitFlash(ctx, time, 0.455f, 0.535f);
		if (ctx.attackHit && time > 0.455f) {
			float age = time - 0.455f;
			if (age < 0.42f) {
				float flash = SmoothCanvas.silkyLife(age, 0.42f, 0.10f);
				DustFxPrimitives.drawSculptedStarburstCut(ctx, ctx.ex, ctx.ey, ctx.attackAng,
					0.95f * (0.86f + SmoothCanvas.easeOut(SmoothCanvas.clamp(age / 0.07f)) * 0.34f), flash);
				if (age < 0.28f) {
					float press = SmoothCanvas.easeOut(age / 0.28f);
					float pulse = SmoothCanvas.silkyLife(age, 0.28f, 0.12f);
					for (int side = -1; side <= 1; side += 2) {
						float spread = Interpolation.interpolate(press, 4.8f, 6.2f, side);
						// The V streaks reach 22 to 32 units past the target along the attack
						// direction as press grows from 0 to 1.
						float sx = ctx.ex + ctx.dx * (22f + press * 10f) + ctx.nx * spread;
						float sy = ctx.ey + ctx.dy * (22f + press * 10f) + ctx.ny * spread;
						ctx.back.taperedStreak(ctx.ex + ctx.dx * 2f, ctx.ey + ctx.dy * 2f, sx, sy,
							0x0A0B10, pulse * 0.78f, pulse * 1.6f);
						ctx.front.taperedStreak(ctx.ex + ctx.dx * 2f, ctx.ey + ctx.dy * 2f, sx, sy,
							side > 0 ? 0xEED498 : 0xFFFFFF, pulse * 0.92f, pulse * 0.72f);
					}
				}
			}
		}
	}

	/**
	 * Draws two angled thrusts from either side of the hero and a long final thrust. Their hits
	 * land at t0hit, t1hit and t2hit; the hit flash calls below repeat these times as literals.
	 */
	public static void renderSwordDance(DustFxContext ctx, float time) {
		float plate03 = SmoothCanvas.silkyEnv(time, 0.04f, 1.24f, 0.12f, 0.28f) * 0.24f;
		ctx.screenDim(0x14141C).ellipse(ctx.ex, ctx.ey, ctx.dx, ctx.dy, 1.35f, 18f, 46f).dim = plate03;

		float t0hit, t1hit, t2hit;
		t0hit = 0.145f; t1hit = 0.285f; t2hit = 0.515f;

		if (ctx.attackHit && time > t0hit) {
			DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex + ctx.dx * 4f - ctx.nx * 3.5f,
				ctx.ey + ctx.dy * 4f - ctx.ny * 3.5f, ctx.attackAng - 0.10f, 1.1f, time - t0hit,
				0.72f, 11, 0.86f, 22f, -3.5f, 6210);
			DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, time - t0hit, 0.34f, 0.72f);
		}
		if (ctx.attackHit && time > t1hit) {
			DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex + ctx.dx * 4f + ctx.nx * 3.5f,
				ctx.ey + ctx.dy * 4f + ctx.ny * 3.5f, ctx.attackAng + 0.10f, 1.1f, time - t1hit,
				0.74f, 13, 0.92f, 24f, -2.5f, 6220);
			DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, time - t1hit, 0.36f, 0.78f);
		}
		if (ctx.attackHit && time > t2hit) {
			DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex + ctx.dx * 10f, ctx.ey + ctx.dy * 10f,
				ctx.attackAng, 1.35f, time - t2hit, 0.92f, 32, 1.32f, 38f, -4.5f, 6230);
			DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex + ctx.dx * 5f, ctx.ey + ctx.dy * 5f, time - t2hit, 0.74f, 1.48f);
		}

		// 第一刀：从身侧偏左刺出
		if (time > 0.10f) {
			float alpha = SmoothCanvas.silkyEnv(time, 0.10f, 0.38f, 0.015f, 0.16f);
			if (alpha > 0.004f) {
				// The thrust reaches full length within 0.048. Its length is spanDist + 16 from a
				// root 4 ahead of the hero and 3.6 to one side.
				float reach = LevelEffectCallback.easeOutRatio(time - 0.10f, 0.048f);
				float sx = ctx.hx + ctx.dx * 4f - ctx.nx * 3.6f;
				float sy = ctx.hy + ctx.dy * 4f - ctx.ny * 3.6f;
				// The first thrust tilts by +0.06 rad from the left of the hero and the second by
				// -0.06 from the right, so they converge on the target.
				float ang = ctx.attackAng + 0.06f;
				float len = (ctx.spanDist + 16f) * reach;
				float cos = (float)Math.cos(ang);
				float sin = (float)Math.sin(ang);
				float tipX = sx + cos * len;
				float tipY = sy + len * sin;
				DustFxPrimitives.drawHeavyFeibaiBlade(ctx, sx, sy, tipX, tipY, alpha * 1.25f, alpha, time, 6252, false);
				ctx.front.diamond(tipX - cos * 2f, tipY - sin * 2f, reach * 8.5f, alpha * 1.05f, ang, 0xFFFFFF, alpha);
			}
			// The flare window (t0hit to 0.345) is exactly the 0.2 life passed to silkyLife; the
			// second thrust's window, t1hit to 0.485, is also 0.2 long.
			if (ctx.attackHit && time > t0hit && time < 0.345f) {
				float life = SmoothCanvas.silkyLife(time - t0hit, 0.2f, 0.12f);
				ctx.front.starFlare(ctx.ex - ctx.nx * 2.2f, ctx.ey - ctx.ny * 2.2f,
					life * 7.6f, life * 2.4f, 0xFFFFFF, life, ctx.attackAng + 0.06f, 0.26f * life + 0.05f);
			}
		}
		// 第二刀：从身侧偏右刺出
		if (time > 0.24f) {
			float alpha = SmoothCanvas.silkyEnv(time, 0.24f, 0.52f, 0.015f, 0.16f);
			if (alpha > 0.004f) {
				float reach = LevelEffectCallback.easeOutRatio(time - 0.24f, 0.048f);
				float sx = ctx.hx + ctx.dx * 5f + ctx.nx * 3.6f;
				float sy = ctx.hy + ctx.dy * 5f + ctx.ny * 3.6f;
				float ang = ctx.attackAng - 0.06f;
				float len = (ctx.spanDist + 18f) * reach;
				float cos = (float)Math.cos(ang);
				float sin = (float)Math.sin(ang);
				float tipX = sx + cos * len;
				float tipY = sy + len * sin;
				DustFxPrimitives.drawHeavyFeibaiBlade(ctx, sx, sy, tipX, tipY, alpha * 1.35f, alpha, time, 6256, false);
				ctx.front.diamond(tipX - cos * 2f, tipY - sin * 2f, reach * 9f, alpha * 1.1f, ang, 0xFFFFFF, alpha);
			}
			if (ctx.attackHit && time > t1hit && time < 0.485f) {
				float life = SmoothCanvas.silkyLife(time - t1hit, 0.2f, 0.12f);
				ctx.front.starFlare(ctx.ex + ctx.nx * 2.2f, ctx.ey + ctx.ny * 2.2f,
					life * 8.2f, life * 2.6f, 0xFFFFFF, life, ctx.attackAng - 0.06f, 0.28f * life + 0.05f);
			}
		}

		// The ink gathers at the hand from 0.33 to 0.46, ahead of the final thrust at 0.46.
		DustFxPrimitives.drawPureInkSmallGather(ctx, ctx.hx + ctx.dx * 6f, ctx.hy + ctx.dy * 6f, time, 0.33f, 0.46f, 0.95f, 6260);

		// The charge flare at the hand spans 0.39 to 0.49, across the final thrust's launch.
		float phaseCharge = SmoothCanvas.silkyEnv(time, 0.39000002f, 0.49f, 0.035f, 0.03f);
		if (phaseCharge > 0.005f) {
			ctx.front.starFlare(ctx.hx + ctx.dx * 7f, ctx.hy + ctx.dy * 7f, 8.5f * phaseCharge,
				3.0f * phaseCharge, 0xFFFFFF, phaseCharge, ctx.attackAng, 0.05f + phaseCharge * 0.30f);
			ctx.frontGlow.starFlare(ctx.hx + ctx.dx * 7f, ctx.hy + ctx.dy * 7f, 11f * phaseCharge,
				4.0f * phaseCharge, 0xEED498, phaseCharge * 0.88f, ctx.attackAng, 0.06f + phaseCharge * 0.42f);
		}

		// 终刀：沿攻击方向的长刺，两侧带尘流
		if (time > 0.46f) {
			float alpha = SmoothCanvas.silkyEnv(time, 0.46f, 0.96000004f, 0.018f, 0.3f);
			if (alpha > 0.004f) {
				float reach = LevelEffectCallback.easeOutRatio(time - 0.46f, 0.065f);
				float sx = ctx.hx + ctx.dx * 3f;
				float sy = ctx.hy + 3f * ctx.dy;
				// The final thrust is longer (spanDist + 48), has no sideways offset, and reaches
				// full length within 0.065.
				float len = (ctx.spanDist + 48f) * reach;
				float tipX = sx + ctx.dx * len;
				float tipY = sy + ctx.dy * len;
				DustFxPrimitives.drawHeavyFeibaiBlade(ctx, sx, sy, tipX, tipY, alpha * 2.35f, alpha, time, 6270, true);
				ctx.front.diamond(tipX - ctx.dx * 5f, tipY - ctx.dy * 5f, reach * 15f, alpha * 2.2f,
					ctx.attackAng, 0xFFFFFF, alpha);
				float glowAlpha = 0.88f * alpha;
				ctx.frontGlow.diamond(tipX - ctx.dx * 5f, tipY - ctx.dy * 5f, reach * 19f, alpha * 3.6f,
					ctx.attackAng, 0xEED498, glowAlpha);
				// Dust streaks run on both sides from 1.8 units off the root to 3.6 units off a
				// point 12 short of the tip.
				for (int side = -1; side <= 1; side += 2) {
					float off = side * 3.6f;
					float rootOff = 0.5f * off;
					float fromX = sx + ctx.dx * 4f + ctx.nx * rootOff;
					float fromY = sy + ctx.dy * 4f + ctx.ny * rootOff;
					float toX = tipX - ctx.dx * 12f + ctx.nx * off;
					float toY = tipY - ctx.dy * 12f + ctx.ny * off;
					ctx.front.taperedStreak(fromX, fromY, toX, toY, 0x0A0B10, alpha * 0.72f, alpha * 1.25f);
					ctx.front.taperedStreak(fromX, fromY, toX, toY, 0xECEEF4, glowAlpha, alpha * 0.58f);
				}
			}
		}

		// These windows begin at t0hit, t1hit and t2hit; if those times change, these literals
		// must change with them.
		DustFxPrimitives.drawSmoothHitFlash(ctx, time, 0.145f, 0.185f);
		DustFxPrimitives.drawSmoothHitFlash(ctx, time, 0.285f, 0.325f);
		DustFxPrimitives.drawSmoothHitFlash(ctx, time, 0.515f, 0.575f);

		// 终刀命中：目标处向后张开的 V 形尘痕
		if (ctx.attackHit && time > t2hit) {
			float age = time - t2hit;
			if (age < 0.34f) {
				float life = SmoothCanvas.silkyLife(age, 0.34f, 0.12f);
				// As press goes from 0 to 1, the V centre moves from 4 to 14 past the target, the
				// arms trail back from 14 to 20, and they open from 7.5 to 13.5 to each side.
				float press = SmoothCanvas.easeOut(age / 0.34f);
				for (int side = -1; side <= 1; side += 2) {
					float push = press * 10f + 4f;
					float cx = ctx.ex + ctx.dx * push;
					float cy = ctx.ey + ctx.dy * push;
					float grow = press * 6f;
					float back = 14f + grow;
					float spread = (grow + 7.5f) * side;
					float sx = cx - ctx.dx * back + ctx.nx * spread;
					float sy = cy - ctx.dy * back + ctx.ny * spread;
					ctx.back.taperedStreak(cx, cy, sx, sy, 0x0A0B10, life * 0.82f, life * 2.0f);
					ctx.front.taperedStreak(cx, cy, sx, sy, side > 0 ? 0xEED498 : 0xECEEF4,
						life * 0.92f, life * 0.85f);
				}
				DustFxPrimitives.drawSculptedStarburstCut(ctx, ctx.ex + ctx.dx * 2f, ctx.ey + ctx.dy * 2f,
					ctx.attackAng, 0.86f * (SmoothCanvas.easeOut(SmoothCanvas.clamp(age / 0.07f)) * 0.25f + 0.85f), life);
			}
		}
	}
}
