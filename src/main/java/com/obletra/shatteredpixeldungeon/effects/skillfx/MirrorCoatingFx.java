/*
 * Draws a mirror coating on the hero's skirt and its reactions: a glazed pixel skirt with moving
 * light bands, glints, cracks on physical hits, beams bounced back toward targets, and a final
 * shatter into spinning splinters. Callers create it with attachToHero, then drive it with
 * setIntegrity and the trigger methods. Each trigger re-reads the hero's position and stamps the
 * shared `time`, and most also queue BeamReflection or Splinter entries. render draws everything
 * as a function of its time argument and drops expired entries. update redraws only while
 * something moves or at a fixed interval. The effect ends when the hero is gone or dead, or
 * shortly after a shatter.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import Easing2.Interpolation;
import app.util.random.LevelEffectCallback;
import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.CrystalWisp;
import com.obletra.shatteredpixeldungeon.actors.mobs.DM100;
import com.obletra.shatteredpixeldungeon.actors.mobs.Eye;
import com.obletra.shatteredpixeldungeon.actors.mobs.Shaman;
import com.obletra.shatteredpixeldungeon.actors.mobs.Warlock;
import com.obletra.shatteredpixeldungeon.actors.mobs.YogFist;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.watabou.noosa.Game;
import com.watabou.utils.PointF;

import java.util.ArrayList;

/**
 * Canvas of 192 by 160 world units that stays centred on the hero; all state below is advanced
 * only through the trigger methods and the time passed to render.
 */
public class MirrorCoatingFx extends SmoothSkillFx {

	// one bitmask per skirt row; bit n marks a filled pixel in column n
	private static final int[] EIV_SKIRT_ROWS = {
			0b001111100,
			0b001111100,
			0b011111110,
			0b011111110,
			0b011111110,
			0b011111110,
			0b011111110,
			0b111111110,
			0b111111100
	};

	/**
	 * May be null only in theory: attachToHero refuses a null hero, and finished ends the effect
	 * at once if it is null.
	 */
	private final Hero hero;

	/**
	 * World position of the hero's centre, refreshed by syncHeroAnchor before each trigger and
	 * each render.
	 */
	private float heroWx, heroWy;
	/**
	 * Mirrors the skirt columns and twinkle positions; it is read only from the hero sprite, so in
	 * headless mode it keeps its last value.
	 */
	private boolean flipX = false;

	/**
	 * Scales the glaze brightness through `ambience` in drawRestrainedSkirtGlaze.
	 */
	private float integrity = 1f;
	/**
	 * Goes false once, in triggerShatter; after that the glaze, twinkles and cracks stop drawing
	 * and only the leftover beams and splinters play out.
	 */
	private boolean active = true;

	/**
	 * Negative means no shatter has happened yet; finished and render both test for this.
	 */
	private float shatterStart = -1f;
	private boolean hasStormBurst = false;
	/**
	 * Negative means the coat is uncracked; only the first crack sets it, so later hits add
	 * splinters but keep the first crack's side and timing.
	 */
	private float crackStart = -1f;
	private float crackSide = 1f;
	/**
	 * Starts far in the past so the 0.34-second glint window in render cannot be open at time
	 * zero.
	 */
	private float lastLaserGlintTime = -10f;
	/**
	 * Seconds since the last full redraw during idle frames in update.
	 */
	private float redrawAccum = 0f;

	private final ArrayList<BeamReflection> reflections = new ArrayList<>();
	private final ArrayList<Splinter> splinters = new ArrayList<>();
	/**
	 * Scratch vertex buffers shared by drawDiamond and drawMirrorFlake; every call overwrites them
	 * before use, so shapes must be drawn one at a time.
	 */
	private final float[] qx = new float[6], qy = new float[6];

	/**
	 * One bounced beam, running from the point where it hits the coat (hit) to the target, drawn
	 * in three layered colours; sideSign is +1 when the target is to the right of the hero and -1
	 * otherwise.
	 */
	public static class BeamReflection {
		float hitWx, hitWy;
		float targetWx, targetWy;
		int outerRgb;
		int midRgb;
		int coreRgb;
		float startTime;
		float sideSign;
	}

	/**
	 * One flying shard: start position, velocity, size, starting angle and spin rate, plus its own
	 * lifetime in seconds.
	 */
	public static class Splinter {
		float x0, y0, vx, vy, sz, ang0, vrot;
		float startTime, dur;
		int tintRgb;
	}

	/**
	 * The anchor must be synced before recentring, so the canvas origin is placed around the
	 * hero's real position before anything is drawn; preview instances skip the first redraw.
	 */
	private MirrorCoatingFx(Hero hero, boolean preview) {
		super(192, 160, false, 3f, 1.5f, preview);
		this.hero = hero;
		syncHeroAnchor();
		recenterCanvas();
		if (!preview) redraw();
	}

	/**
	 * Returns null for a null hero; otherwise the effect starts playing right away.
	 */
	public static MirrorCoatingFx attachToHero(Hero hero) {
		if (hero == null) return null;
		MirrorCoatingFx fx = new MirrorCoatingFx(hero, false);
		fx.play();
		return fx;
	}

	public void setIntegrity(float value) {
		integrity = SmoothCanvas.clamp(value);
	}

	/**
	 * The splinters burst from the side of the hero that faces the source. The side is found by
	 * turning the source's cell into a world x. With a level width of 32, pos 70 gives column 6,
	 * so x = (6 + 0.5) * 16 = 104.
	 */
	public void triggerPhysicalCrack(Char source, float newIntegrity) {
		syncHeroAnchor();
		integrity = SmoothCanvas.clamp(newIntegrity);
		float side = 1f;
		if (source != null && Dungeon.level != null) {
			int width = Math.max(1, Dungeon.level.width());
			float sourceX = (source.pos % width + 0.5f) * 16f;
			side = sourceX >= heroWx ? 1f : -1f;
		}
		// Only the first crack fixes when and on which side the crack lines grow.
		if (crackStart < 0f) {
			crackStart = time;
			crackSide = side;
		}
		float ox = heroWx + side * 4.2f;
		float oy = heroWy + 4.8f;
		for (int i = 0; i < 10; i++) {
			// The seeds come from the current time in hundredths of a second, so each crack
			// scatters differently, while two cracks in the same hundredth share a pattern.
			float t = SmoothCanvas.hash(i, (int)(time*100f)+801);
			float u = SmoothCanvas.hash(i, (int)(time*100f)+802);
			float v = SmoothCanvas.hash(i, (int)(time*100f)+803);
			// The left-side offset 2.0415926 is π minus 1.1, so the left spread mirrors the
			// right-side spread that begins at -1.1 radians.
			float ang = t * 2.2f + (side > 0 ? -1.1f : 2.0415926f);
			float speed = 16f + 24f * u;
			Splinter s = new Splinter();
			s.x0 = ox; s.y0 = oy;
			s.vx = (float)Math.cos(ang) * speed;
			// World y grows with the row index, so subtracting 6 gives every splinter an upward
			// kick.
			s.vy = (float)Math.sin(ang) * speed - 6f;
			s.sz = 1.15f + v * 1.35f;
			s.ang0 = ang;
			s.vrot = (u - 0.5f) * 14f;
			s.startTime = time;
			s.dur = 0.56f;
			s.tintRgb = (i % 2 == 0) ? 0xCAFAFF : 0xE2CAFF;
			splinters.add(s);
		}
	}

	/**
	 * With no target position, the beam aims 64 units right of the hero and 16 units up. Otherwise
	 * it uses the target's sprite centre, or, in headless mode, its cell centre computed the same
	 * way as in triggerPhysicalCrack.
	 */
	public void triggerReflection(Char target, Object source) {
		syncHeroAnchor();
		float tx = heroWx + 64f;
		float ty = heroWy - 16f;
		if (target != null) {
			if (!headless && target.sprite != null) {
				PointF c = target.sprite.center();
				tx = c.x;
				ty = c.y;
			} else if (Dungeon.level != null && target.pos >= 0) {
				int width = Math.max(1, Dungeon.level.width());
				tx = (target.pos % width + 0.5f) * 16f;
				ty = (target.pos / width + 0.5f) * 16f;
			}
		}
		float side = tx >= heroWx ? 1f : -1f;
		// paletteForSource returns outer, mid and core colours in that order, and they are stored
		// the same way.
		int[] pal = paletteForSource(source);
		BeamReflection refl = new BeamReflection();
		refl.hitWx = heroWx + side * 4.4f;
		refl.hitWy = heroWy + 3.4f;
		refl.targetWx = tx;
		refl.targetWy = ty;
		refl.outerRgb = pal[0];
		refl.midRgb = pal[1];
		refl.coreRgb = pal[2];
		refl.startTime = time;
		refl.sideSign = side;
		reflections.add(refl);
		// Also opens the glint window, so the skirt glaze flashes as the beam is bounced.
		lastLaserGlintTime = time;
	}

	/**
	 * Runs at most once, because `active` is cleared here.
	 */
	public void triggerShatter(boolean stormBurst) {
		if (!active) return;
		syncHeroAnchor();
		active = false;
		shatterStart = time;
		hasStormBurst = stormBurst;
		for (int i = 0; i < 18; i++) {
			// The seeds are fixed, so every shatter scatters its 18 shards in the same pattern,
			// with the base angle spread evenly through i / 18 of a full turn.
			float t = SmoothCanvas.hash(i, 901);
			float u = SmoothCanvas.hash(i, 902);
			float v = SmoothCanvas.hash(i, 903);
			float ang = Interpolation.powerScale(t, 0.5f, 0.35f, i / 18f * 6.2831855f);
			// A storm burst throws shards faster: 20 to 48 units per second against 12 to 34 for a
			// hash value u from 0 to 1.
			float speed = stormBurst ? 20f + 28f * u : 12f + 22f * u;
			Splinter s = new Splinter();
			s.x0 = LevelEffectCallback.mulAddMulAdd(v, 3.0f, 1.5f, (float)Math.cos(ang), heroWx + 0.8f);
			s.y0 = LevelEffectCallback.mulAddMulAdd(t, 2.8f, 1.2f, (float)Math.sin(ang), heroWy + 4.5f);
			s.vx = (float)Math.cos(ang) * speed;
			s.vy = (float)Math.sin(ang) * speed - 5f;
			s.sz = 1.3f + v * 1.5f;
			s.ang0 = ang;
			s.vrot = (u - 0.5f) * 14f;
			s.startTime = time;
			s.dur = 0.64f;
			// The tints cycle through three colours with i % 3.
			s.tintRgb = (i % 3 == 0) ? 0xCAFAFF : ((i % 3 == 1) ? 0xE2CAFF : 0xCCDAEC);
			splinters.add(s);
		}
	}

	public boolean isCoatActive() {
		return active;
	}

	@Override
	public boolean finished(float elapsed) {
		// The 0.69-second grace after a shatter is longer than the shatter splinters' 0.64-second
		// life, so they have run out before the effect ends.
		boolean base = hero == null || !hero.isAlive() || (!active && shatterStart >= 0 && elapsed - shatterStart >= 0.69f);
		return base;
	}

	@Override
	public void update() {
		boolean prevFlip = flipX;
		syncHeroAnchor();
		// Anything moving forces a redraw: live beams or splinters, the first 0.46 seconds of
		// intro, a shattered coat, or the hero turning around.
		boolean changed = !reflections.isEmpty() || !splinters.isEmpty()
				|| time < 0.46f || !active || flipX != prevFlip;
		redrawAccum += Game.elapsed;
		// while nothing animates, only advance time and follow the hero instead of redrawing
		if (changed || redrawAccum >= 0.065f) {
			redrawAccum = 0f;
			super.update();
		} else {
			// super.update is skipped on this path, so time, the finish check and the canvas
			// follow-up are done here.
			time += Game.elapsed;
			if (finished(time)) {
				end();
				return;
			}
			recenterCanvas();
			syncVisualOrigins();
		}
	}

	@Override
	public void render(float t2) {
		syncHeroAnchor();
		recenterCanvas();

		// Intro, first 0.36 seconds only: a line sweeps across the skirt, and its strength sin(p *
		// π) rises from 0 to 1 at p = 0.5 and back to 0.
		if (active && t2 <= 0.36f) {
			float p = SmoothCanvas.clamp(t2 / 0.36f);
			float seed = (float)Math.sin(p * Math.PI);
			float sy = LevelEffectCallback.easeOutOffset(p, 5.3999996f, heroWy + 1.8f);
			front.line(heroWx - 2.6f, sy, heroWx + 4.6f, sy,
					0xFFFFFF, 0.80f * seed, 0.45f);
			frontGlow.line(heroWx - 3.0f, sy, heroWx + 5.0f, sy,
					0xCAFAFF, 0.52f * seed, 1.05f);
			// A glint star flashes in the last 45 percent of the intro.
			if (p > 0.55f) {
				float flash = (float)Math.sin(LevelEffectCallback.clampRatio(p, 0.55f, 0.45f) * Math.PI);
				drawStar4(frontGlow, heroWx + (flipX ? -3.4f : 3.4f), heroWy + 6.3f,
						3.2f * flash, 0.36f, 0f, 0xFFFFFF, 0.86f * flash);
			}
		}

		if (active) {
			float growth = SmoothCanvas.clamp(t2 / 0.30f);
			// Non-zero only within 0.34 seconds after the last reflection; it feeds the glaze's
			// physicalFlash.
			float flash = (t2 - lastLaserGlintTime <= 0.34f && t2 >= lastLaserGlintTime)
					? (float)Math.sin(LevelEffectCallback.clampRatio(t2, lastLaserGlintTime, 0.34f) * Math.PI)
					: 0f;
			drawRestrainedSkirtGlaze(t2, SmoothCanvas.easeOut(growth), integrity, flash);

			if (t2 > 0.36f && crackStart < 0f) {
				// After the intro and until the first crack, a twinkle repeats every 1.45 seconds
				// and shows during the first 28 percent of each cycle. At t2 = 0.5 the cycle is
				// 0.14 / 1.45 ≈ 0.097, so a star shows with pulse sin(0.345π) ≈ 0.88. At t2 = 1.0
				// the cycle is about 0.44, so nothing is drawn.
				float cycle = ((t2 - 0.36f) % 1.45f) / 1.45f;
				if (cycle < 0.28f) {
					float pulse = (float)Math.sin((cycle / 0.28f) * Math.PI);
					float sx = heroWx + (flipX ? -2.4f : 2.6f);
					drawStar4(frontGlow, sx, heroWy + 5.8f - cycle * 2.4f, 2.1f * pulse, 0.28f, 0f,
							0xFFFFFF, 0.74f * pulse);
				}
			}

			if (crackStart >= 0f) {
				float cr = LevelEffectCallback.clampRatio(t2, crackStart, 0.18f);
				drawRestrainedSkirtCracks(heroWx + crackSide * 4.0f, heroWy + 4.8f, crackSide, cr);
			}
		}

		// Walks backward so removing an expired beam does not skip the next one.
		for (int i = reflections.size() - 1; i >= 0; i--) {
			BeamReflection r = reflections.get(i);
			float age = t2 - r.startTime;
			float life = 0.72f;
			if (age > life) {
				reflections.remove(i);
				continue;
			}
			float rp = SmoothCanvas.clamp(age / life);
			float hitP = LevelEffectCallback.easeOutRatio(age, 0.11f);
			// The beam holds full strength until age 0.36, then smoothstep fades it to zero at its
			// 0.72-second end.
			float fade = 1f - SmoothCanvas.smoothstep(SmoothCanvas.clamp((age - 0.36f) / 0.36f));
			float hx = Interpolation.powerScale(r.targetWx, r.hitWx, hitP, r.hitWx);
			float hy = Interpolation.powerScale(r.targetWy, r.hitWy, hitP, r.hitWy);

			// The hit flash shrinks over the first 44 percent of the beam's life, about 0.32
			// seconds.
			if (rp < 0.44f) {
				float flash = (float)Math.pow(1f - rp / 0.44f, 1.15);
				front.line(r.hitWx - r.sideSign * 0.8f, r.hitWy - 5.0f * flash,
						r.hitWx + r.sideSign * 0.8f, r.hitWy + 5.0f * flash,
						0xFFFFFF, 0.96f * flash, 0.78f);
				frontGlow.line(r.hitWx - r.sideSign * 1.1f, r.hitWy - 5.6f * flash,
						r.hitWx + r.sideSign * 1.1f, r.hitWy + 5.6f * flash,
						0xF0F6FF, 0.62f * flash, 1.45f);
				drawStar4(frontGlow, r.hitWx, r.hitWy, 8.2f * flash, 0.90f, 0.10f,
						0xFFFFFF, 0.96f * flash);
			}

			// Three passes, from wide outer glow to narrow bright core, form the beam body.
			frontGlow.line(r.hitWx, r.hitWy, hx, hy, r.outerRgb, 0.84f * fade, 3.2f);
			frontGlow.line(r.hitWx, r.hitWy, hx, hy, r.midRgb, 0.86f * fade, 1.7f);
			front.line(r.hitWx, r.hitWy, hx, hy, r.coreRgb, 0.96f * fade, 0.76f);

			// The impact burst at the target starts 0.11 seconds in. Its second crescent spans π ±
			// 0.85 radians, the side opposite the first arc.
			if (age >= 0.11f) {
				float hp = LevelEffectCallback.clampRatio(age, 0.11f, 0.42f);
				if (hp < 1f) {
					float a = (float)Math.pow(1f - hp, 1.25);
					drawStar4(frontGlow, r.targetWx, r.targetWy, 1.8f + 10.2f * a, 1.20f, 0.30f,
							0xFFFFFF, 0.94f * a);
					drawCrescentArc(front, r.targetWx, r.targetWy,
							LevelEffectCallback.easeOutOffset(hp, 10.5f, 5.5f), LevelEffectCallback.easeOutOffset(hp, 11.0f, 6.2f),
							-1.15f, 1.10f, 1.7f * a, r.midRgb, 0.90f * a, 12);
					drawCrescentArc(frontGlow, r.targetWx, r.targetWy,
							LevelEffectCallback.easeOutOffset(hp, 8.5f, 4.2f), LevelEffectCallback.easeOutOffset(hp, 9.0f, 5.0f),
							2.2915926f, 3.991593f, 1.25f * a, r.outerRgb, 0.82f * a, 10);
				}
			}
		}

		if (!active && shatterStart >= 0) {
			// Shatter progress runs over 0.64 seconds. The flash uses the first 24 percent, and
			// the storm crescents use the first 65 percent.
			float p = LevelEffectCallback.clampRatio(t2, shatterStart, 0.64f);
			if (p < 0.24f) {
				float flash = 1f - p / 0.24f;
				drawStar4(frontGlow, heroWx + 0.8f, heroWy + 4.5f, 7.2f * flash, 0.85f * flash, 0f,
						0xFFFFFF, 0.90f * flash);
			}
			if (hasStormBurst && p < 0.65f) {
				float q = p / 0.65f;
				float alpha = (float)Math.pow(1f - q, 1.35);
				float size = LevelEffectCallback.easeOutOffset(q, 40.0f, 6.0f);
				drawCrescentArc(front, heroWx, heroWy + 3.0f, size, size * 0.68f,
						q * 0.5f - 0.4f, q * 0.5f + 1.5f, 1.8f * alpha, 0xCCDAEC, 0.80f * alpha, 14);
				drawCrescentArc(frontGlow, heroWx, heroWy + 3.0f, size * 0.92f, size * 0.62f,
						q * 0.5f + 2.4f, q * 0.5f + 4.4f, 1.5f * alpha, 0xCAFAFF, 0.72f * alpha, 14);
			}
		}

		// Walks backward for the same removal reason as the beam loop.
		for (int i = splinters.size() - 1; i >= 0; i--) {
			Splinter s = splinters.get(i);
			float age = t2 - s.startTime;
			if (age > s.dur) { splinters.remove(i); continue; }
			float p = SmoothCanvas.clamp(age / s.dur);
			// Fades as (1 - p)^1.3, so a splinter is at about 41 percent alpha halfway through its
			// life.
			float alpha = (float)Math.pow(1f - p, 1.3);
			// Horizontal travel is damped by up to 30 percent as p nears 1.
			float x = s.x0 + s.vx * age * (1f - p * 0.3f);
			float y = Interpolation.mulMulAdd(age, 22f, age, s.vy * age + s.y0);
			drawMirrorFlake(x, y, Interpolation.waveLerp(alpha, 0.55f, 0.45f, s.sz),
					s.ang0 + s.vrot * age, alpha, s.tintRgb);
		}
	}

	private void recenterCanvas() {
		// Offsets of 96 and 80 are half the 192 by 160 canvas, so the hero sits at its centre.
		originAll(heroWx - 96f, heroWy - 80f);
	}

	/**
	 * Uses the sprite centre when a sprite is drawn; otherwise falls back to the cell centre. If
	 * neither is available, the last known position is kept.
	 */
	private void syncHeroAnchor() {
		if (hero == null) return;
		if (!headless && hero.sprite != null) {
			PointF c = hero.sprite.center();
			heroWx = c.x;
			heroWy = c.y;
			flipX = hero.sprite.flipHorizontal;
			return;
		}
		if (Dungeon.level != null && hero.pos >= 0) {
			int width = Math.max(1, Dungeon.level.width());
			heroWx = (hero.pos % width + 0.5f) * 16f;
			heroWy = (hero.pos / width + 0.5f) * 16f;
		}
	}

	/**
	 * Builds a rhombus whose long axis is at angle `ang`; shapes that are too faint or too thin
	 * are dropped before any vertex is written.
	 */
	private void drawDiamond(SmoothCanvas c, float cx, float cy, float w, float h,
							 float ang, int rgb, float alpha) {
		if (alpha <= 0.005f || w <= 0.15f || h <= 0.06f) return;
		float ca = (float)Math.cos(ang), sa = (float)Math.sin(ang);
		float hw = w * 0.5f, hh = h * 0.5f;
		qx[0] = cx + ca * hw; qy[0] = cy + sa * hw;
		qx[1] = cx - sa * hh; qy[1] = cy + ca * hh;
		qx[2] = cx - ca * hw; qy[2] = cy - sa * hw;
		qx[3] = cx + sa * hh; qy[3] = cy - ca * hh;
		c.poly(qx, qy, 4, rgb, alpha);
	}

	/**
	 * Two crossed diamonds: the second is turned a quarter turn, is 1.45 / 2.0 as long, and has 85
	 * percent of the alpha.
	 */
	private void drawStar4(SmoothCanvas c, float cx, float cy, float r, float thickness,
						   float rot, int rgb, float alpha) {
		if (alpha <= 0.005f || r <= 0.2f) return;
		drawDiamond(c, cx, cy, r * 2.0f, thickness * 2.0f, rot, rgb, alpha);
		drawDiamond(c, cx, cy, r * 1.45f, thickness * 1.8f, rot + 1.5707964f, rgb, alpha * 0.85f);
	}

	/**
	 * Samples steps + 1 points along the ellipse between the two angles. The width follows
	 * sin(pπ)^0.78, so it is zero at both ends and full at the middle.
	 */
	private void drawCrescentArc(SmoothCanvas c, float cx, float cy, float radiusX, float radiusY,
								 float startAngle, float endAngle, float width, int rgb, float alpha,
								 int steps) {
		if (alpha <= 0.005f || width <= 0.05f) return;
		int segs = steps + 1;
		float[] x = new float[segs];
		float[] y = new float[segs];
		float[] w = new float[segs];
		for (int i = 0; i <= steps; i++) {
			float p = i / (float)steps;
			float ang = Interpolation.powerScale(endAngle, startAngle, p, startAngle);
			x[i] = cx + (float)Math.cos(ang) * radiusX;
			y[i] = cy + (float)Math.sin(ang) * radiusY;
			w[i] = width * (float)Math.pow(Math.sin(p * Math.PI), 0.78);
		}
		c.taperedRibbon(x, y, w, segs, rgb, alpha);
	}

	/**
	 * The quad is defined in local coordinates, then rotated by `rot` and moved to the centre.
	 * `spark` swings from 0 to 1 as the flake spins, making it flicker.
	 */
	private void drawMirrorFlake(float cx, float cy, float r, float rot, float alpha, int tintRgb) {
		if (alpha <= 0.02f || r <= 0.25f) return;
		float ca = (float)Math.cos(rot), sa = (float)Math.sin(rot);
		float[] lx = {r * 1.20f, r * 0.12f, -r * 0.90f, -r * 0.38f};
		float[] ly = {0f, r * 0.52f, r * 0.24f, -r * 0.48f};
		for (int i = 0; i < 4; i++) {
			qx[i] = cx + lx[i] * ca - ly[i] * sa;
			qy[i] = cy + lx[i] * sa + ly[i] * ca;
		}
		float spark = (float)Math.sin(rot * 2.2f) * 0.5f + 0.5f;
		front.poly(qx, qy, 4, 0x4C5872, alpha * 0.72f);
		front.poly(qx, qy, 3, lerpRgb(0xCCDAEC, 0xFFFFFF, spark), alpha * 0.90f);
		// Replacing vertex 2 with vertex 3 turns the next triangle into vertices 0, 1 and 3, the
		// other half of the quad.
		qx[2] = qx[3]; qy[2] = qy[3];
		frontGlow.poly(qx, qy, 3, tintRgb, 0.44f * alpha * spark);
	}

	private void drawRestrainedSkirtCracks(float x, float y, float side, float progress) {
		if (progress <= 0.02f) return;
		float grow = SmoothCanvas.smoothstep(progress);
		float dir = -side;
		// each crack is a polyline running away from the struck side
		float[][][] cracks = {
				{{x, y}, {x + dir * 2.0f, y - 1.1f}, {x + dir * 4.2f, y - 0.7f}},
				{{x, y}, {x + dir * 2.4f, y + 0.8f}, {x + dir * 4.8f, y + 1.5f}},
				{{x, y}, {x + dir * 1.1f, y + 2.2f}, {x + dir * 2.4f, y + 3.1f}},
				{{x, y}, {x + dir * 0.8f, y - 1.9f}}
		};
		for (float[][] crack : cracks) {
			int segs = crack.length - 1;
			float px = crack[0][0];
			float py = crack[0][1];
			for (int seg = 0; seg < segs; seg++) {
				// Segments grow one after another. For a two-segment crack at grow 0.75, the first
				// value is 1.5 and the second is 0.5. A value at or below 0 ends that crack, so a
				// later segment never appears before an earlier one.
				float p = SmoothCanvas.clamp(segs * grow - seg);
				if (p <= 0f) break;
				float[] a = crack[seg];
				float[] b = crack[seg + 1];
				float ex = Interpolation.powerScale(b[0], a[0], p, a[0]);
				float ey = Interpolation.powerScale(b[1], a[1], p, a[1]);
				// A dark wide stroke under a thin light one reads as a crack line.
				front.line(px, py, ex, ey, 0x080A12, 0.78f, 0.42f);
				front.line(px, py, ex, ey, 0xF0F6FF, 0.82f, 0.2f);
				px = ex;
				py = ey;
			}
		}
	}

	private void drawRestrainedSkirtGlaze(float time, float grow, float integrity,
										  float physicalFlash) {
		// The skirt pixels are 0.65 units square; the origin and the row offset of 18 place them
		// relative to the hero's centre.
		float originX = heroWx - 7.7999997f;
		float originY = heroWy - 9.75f;
		float phase = time * 1.15f;
		// Glaze brightness: 1.0 at integrity 1 and 0.38 at integrity 0.
		float ambience = 0.38f + integrity * 0.62f;
		// As grow goes from 0 to 1, wave moves from -0.08 to 1.12, passing the sweep value of
		// every row (0 to 1).
		float wave = -0.08f + grow * 1.20f;

		for (int row = 0; row < EIV_SKIRT_ROWS.length; row++) {
			int mask = EIV_SKIRT_ROWS[row];
			float sweep = row / 8f;
			float rev = LevelEffectCallback.clampRatio(wave, sweep, 0.16f);
			// Rows that the wave has not reached are skipped.
			if (rev <= 0.01f) continue;
			float y = originY + (row + 18) * 0.65f;
			for (int col = 0; col < 9; col++) {
				if ((mask & (1 << col)) == 0) continue;
				int column = col + 9;
				// Flipping maps column 9 to 14 and column 17 to 6, mirroring the skirt.
				if (flipX) column = 23 - column;
				float x = originX + column * 0.65f;
				float ang = col / 8f;
				// Java's % keeps the sign of the dividend, so a negative result is wrapped back
				// into the range 0 to 1 on the next line.
				float law = (0.92f * sweep + 0.78f * ang - 0.24f * phase) % 1f;
				if (law < 0f) law += 1f;
				// Gaussian bands: a bright one centred on law 0.5 and a darker one at 0.64. At law
				// 0.585 the bright band is e^-1 ≈ 0.37 of `ambience`.
				float bandD = (law - 0.50f) / 0.085f;
				float band = (float)Math.exp(-(bandD * bandD)) * ambience;
				float shoreD = (law - 0.64f) / 0.095f;
				float shore = (float)Math.exp(-(shoreD * shoreD)) * ambience;
				float formD = (sweep - wave) / 0.09f;
				// A bright front following the wave, shown only while the skirt is still forming.
				float form = grow > 0.02f && grow < 0.98f
						? (float)Math.exp(-(formD * formD))
						: 0f;
				// The glint flash lights only the columns whose `ang` is above 0.58, reaching full
				// strength at column 8.
				float shield = SmoothCanvas.clamp((ang - 0.58f) / 0.42f) * physicalFlash;
				float hotWave = Interpolation.waveLerp(phase, 0.45f, sweep * 3.2f + ang * 2.6f, 3.1415927f);
				// Each channel is a sine of the same wave with phase offsets of 2.05 and 4.10
				// radians, clamped to 0..255 before packing into 0xRRGGBB.
				int pr = Math.max(0, Math.min(255, Math.round(188f + 52f * (float)Math.sin(hotWave))));
				int pg = Math.max(0, Math.min(255, Math.round(212f + 40f * (float)Math.sin(hotWave + 2.05f))));
				int pb = Math.max(0, Math.min(255, Math.round(242f + 13f * (float)Math.sin(hotWave + 4.10f))));
				int hot = (pr << 16) | (pg << 8) | pb;

				// Layers on each pixel: a faint base fill, then the darker shore band, then the
				// clamped bright arc, then the outline lip.
				front.fillRect(x, y, x + 0.65f, y + 0.65f, 0xCCDAEC,
						ambience * 0.16f * rev);
				if (shore > 0.06f) {
					front.fillRect(x, y, x + 0.65f, y + 0.65f, 0x4C5872,
							shore * 0.26f * rev);
				}
				float arc = Math.max(0f, Math.min(0.72f, (band * 0.50f + form * 0.52f + shield * 0.48f) * rev));
				if (arc > 0.04f) front.fillRect(x, y, x + 0.65f, y + 0.65f, lerpRgb(0xFFFFFF, hot, 0.42f), arc);
				// outline pixels: bottom rows, the last column and the right edge of each row
				if (row >= 7 || col == 8 || (((mask >> (col + 1)) & 1) == 0 && col >= 6)) {
					float lip = Math.max(0f, Math.min(0.68f, (0.380f * ambience + 0.340f * physicalFlash) * rev));
					front.fillRect(x, y, x + 0.65f, y + 0.65f, hot, lip);
				}
			}
		}
	}

	/**
	 * Splits both colours into 8-bit channels, blends each channel by t, and repacks them as
	 * 0xRRGGBB.
	 */
	private static int lerpRgb(int a, int b, float t) {
		t = SmoothCanvas.clamp(t);
		int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
		int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
		int r = BufferUtils2.mulAdd(br - ar, t, ar);
		int g = BufferUtils2.mulAdd(bg - ag, t, ag);
		int bv = BufferUtils2.mulAdd(bb - ab, t, ab);
		return (r << 16) | (g << 8) | bv;
	}

	/**
	 * Accepts either a source instance or its class object; the first match wins. Element sources
	 * are matched by their element name. Null, an unknown source or an unknown element falls
	 * through to the violet default.
	 */
	public static int[] paletteForSource(Object source) {
		if (source instanceof Eye.DeathGaze
				|| source == Eye.DeathGaze.class) {
			return new int[]{0xE01E4E, 0xFF60A8, 0xFFFFFF};
		}
		if (source instanceof Warlock.DarkBolt
				|| source == Warlock.DarkBolt.class
				|| source instanceof YogFist.DarkFist.DarkBolt
				|| source == YogFist.DarkFist.DarkBolt.class) {
			return new int[]{0x4C2288, 0xA860FF, 0xF0E0FF};
		}
		if (source instanceof DM100.LightningBolt
				|| source == DM100.LightningBolt.class) {
			return new int[]{0x4AAEFF, 0xFFEE66, 0xFFFFFF};
		}
		if (source instanceof CrystalWisp.LightBeam
				|| source == CrystalWisp.LightBeam.class
				|| source instanceof YogFist.BrightFist.LightBeam
				|| source == YogFist.BrightFist.LightBeam.class) {
			return new int[]{0xFFAE38, 0xFFF099, 0xFFFFFF};
		}
		if (source instanceof Shaman.EarthenBolt
				|| source == Shaman.EarthenBolt.class) {
			return new int[]{0xB86224, 0xFFAE58, 0xFFF2D0};
		}
		if (source instanceof Elements) {
			String element = ((Elements)source).getElement();
			if ("FIRE_ELEMENT".equals(element)) return new int[]{0xD82C18, 0xFF8838, 0xFFF4B8};
			if ("ICE_ELEMENT".equals(element)) return new int[]{0x288CFF, 0x8EE8FF, 0xFFFFFF};
			if ("ELECTRICITY_ELEMENT".equals(element)) return new int[]{0x4AAEFF, 0xFFEE66, 0xFFFFFF};
			if ("LIGHT_ELEMENT".equals(element)) return new int[]{0xFFB838, 0xFFF2A6, 0xFFFFFF};
			if ("DARK_ELEMENT".equals(element)) return new int[]{0x582498, 0xB86CFF, 0xF4E6FF};
			if ("DISINTEGRATE_ELEMENT".equals(element)) return new int[]{0x9424D8, 0xE26CFF, 0xFFFFFF};
			if ("HIGH_ENERGY_ELEMENT".equals(element)) return new int[]{0xE02472, 0xFF6CC8, 0xFFFFFF};
		}
		return new int[]{0x7A56E8, 0xC6A2FF, 0xFFFFFF};
	}
}
