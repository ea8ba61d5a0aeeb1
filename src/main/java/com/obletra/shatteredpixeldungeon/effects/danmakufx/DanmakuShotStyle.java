/*
 * Each shared constant is a drawing strategy for one kind of bullet. It picks a default palette
 * from DanmakuPalette and plots the bullet each frame onto a PixelCanvas, using the Body's
 * position, direction (dx, dy), age, alpha and ramp. Optional hooks add effect objects to a
 * DanmakuFxLayer, each stamped with fx.time(): trail particles, impact bursts, and a thread when a
 * line segment starts. The base class supplies a no-op trail, a spacing of 6, a simple ring impact
 * and a no-op segment hook.
 */
package com.obletra.shatteredpixeldungeon.effects.danmakufx;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.effects.skillfx.PixelCanvas;
import com.watabou.utils.Random;

public abstract class DanmakuShotStyle {

	public static final DanmakuShotStyle BASIC = new DanmakuShotStyle() {
		@Override
		public int[] defaultRamp() {
			return DanmakuPalette.BASIC;
		}

		@Override
		public void drawBody(PixelCanvas g, DanmakuFxLayer.Body b, float bright) {
			int[] c = b.ramp;
			// The 5x5 grid keeps cells whose Manhattan distance from the centre is at most 3,
			// which drops the four corners and leaves a 21-pixel diamond. Colours go from c[0] at
			// the centre to c[3] on the outer ring.
			for (int oy = -2; oy <= 2; oy++) {
				for (int ox = -2; ox <= 2; ox++) {
					int r = Math.abs(ox) + Math.abs(oy);
					if (r > 3) {
						continue;
					}
					int col = r == 3 ? c[3] : (r == 2 ? c[2] : (r == 1 ? c[1] : c[0]));
					g.plot(b.x + ox, b.y + oy, col, b.alpha);
				}
			}
		}

		@Override
		public void trail(DanmakuFxLayer fx, DanmakuFxLayer.Body b) {
			// The mote is placed three (dx, dy) steps behind the bullet, with zero motion
			// arguments, and uses ramp entries 1 and 3.
			fx.add(new Dfx.Mote(fx.time(), 0.25f,
					b.x - 3.0f * b.dx, b.y - 3.0f * b.dy,
					0, 0, 0, b.ramp[1], b.ramp[3]));
		}
	};

	public static final DanmakuShotStyle STAR = new DanmakuShotStyle() {
		@Override
		public int[] defaultRamp() {
			return DanmakuPalette.GOLD;
		}

		@Override
		public void drawBody(PixelCanvas g, DanmakuFxLayer.Body b, float bright) {
			Dfx.star(g, b.x, b.y, b.age * 14.0f, b.ramp, b.alpha, 1.15f);
		}

		@Override
		public void impact(DanmakuFxLayer fx, float x, float y, DanmakuFxLayer.Body b, float scale) {
			float now = fx.time();
			fx.add(new Dfx.Rays(now, x, y, b.ramp[1], scale, 0.30f));
			// The flash gets the same age * 14 value that drawBody passes to Dfx.star.
			fx.add(new Dfx.Flash(now, 0.06f, x, y, 0, b.ramp, b.age * 14.0f, b.alpha));
			int[] srcs = {b.ramp[1], Dfx.DUST[0], Dfx.DUST[1]};
			// The particle count scales with the impact: scale 1 gives 9, and scale 0.5 gives
			// Math.round(4.5) = 5. Angles span a full turn, and speeds are 20 to 46 times scale.
			for (int i = 0, n = Math.round(9.0f * scale); i < n; i++) {
				fx.add(new Dfx.Burst(now, 0.32f, x, y, 1, b.ramp, srcs[Random.Int(srcs.length)],
						Random.Float(6.283f), Random.Float(20.0f, 46.0f) * scale));
			}
		}

		@Override
		public void trail(DanmakuFxLayer fx, DanmakuFxLayer.Body b) {
			int[] colors = {b.ramp[1], Dfx.DUST[0], Dfx.DUST[1], 0xFFFAEC};
			fx.add(new Dfx.Sparkle(fx.time(),
					b.x - 6.0f * b.dx, b.y - 6.0f * b.dy + Random.Float(-3.0f, 3.0f),
					colors[Random.Int(colors.length)], Random.Float()));
		}

		@Override
		public float trailSpacing() {
			return 5.0f;
		}
	};

	public static final DanmakuShotStyle HEART = new DanmakuShotStyle() {
		// Gives a vertical offset of up to ±1.6 px. drawBody and trail both use it, so trail
		// hearts start at the same bobbing height as the body.
		public float bob(float age) {
			return (float) Math.sin(age * 18.0f) * 1.6f;
		}

		@Override
		public int[] defaultRamp() {
			return DanmakuPalette.PINK;
		}

		@Override
		public void drawBody(PixelCanvas g, DanmakuFxLayer.Body b, float bright) {
			// 每 0.22 秒中有 0.07 秒换成大号心形轮廓(跳动)。
			boolean beat = (b.age % 0.22f) < 0.07f;
			Dfx.heartMap(g, beat ? Dfx.HEART_B : Dfx.HEART_S, b.x, b.y + bob(b.age), b.ramp, true, b.alpha);
		}

		@Override
		public void impact(DanmakuFxLayer fx, float x, float y, DanmakuFxLayer.Body b, float scale) {
			float now = fx.time();
			fx.add(new Dfx.Ring(now, 0.36f, x, y, 3 * scale, 16 * scale, 0.8f, b.ramp[1], 0.09f, 0.9f, false));
			fx.add(new Dfx.Flash(now, 0.08f, x, y, 1, b.ramp, 0, 1.0f));
			// Six bursts are spaced 1.047 rad (about 60°) apart. Each is nudged by a fixed 0.2 *
			// sin(3i), so the pattern is the same on every hit.
			for (int i = 0; i < 6; i++) {
				fx.add(new Dfx.Burst(now, 0.36f, x, y, 0, b.ramp, 0,
						i * 1.047f + 0.2f * (float) Math.sin(i * 3), 18 * scale));
			}
		}

		@Override
		public void trail(DanmakuFxLayer fx, DanmakuFxLayer.Body b) {
			fx.add(new Dfx.MiniHeart(fx.time(),
					b.x - 5.0f * b.dx + Random.Float(-2.0f, 2.0f),
					b.y + bob(b.age), b.ramp, Random.Float()));
		}

		@Override
		public float trailSpacing() {
			return 9.0f;
		}
	};

	public static final DanmakuShotStyle SPEAR = new DanmakuShotStyle() {
		@Override
		public int[] defaultRamp() {
			return DanmakuPalette.STEEL;
		}

		@Override
		public void drawBody(PixelCanvas g, DanmakuFxLayer.Body b, float bright) {
			int[] c = b.ramp;
			// 矛身长度随速度增长,但不超过已飞行的距离
			float span = Math.min(14 + b.speedMult * 8, b.traveledPx + 2);
			// Shaft pixels run from 3 steps behind the tip backward, and their alpha falls off as
			// f. The first 6 use c[1] and the rest c[2]; the first 10 also get a faint c[3] pixel
			// one step to the side along (-dy, dx). For example speedMult 1 with 100 px travelled
			// gives span = min(22, 102) = 22 pixels.
			for (int i = 0; i < (int) span; i++) {
				float f = 1f - i / span;
				float back = i + 3;
				g.plot(b.x - back * b.dx, b.y - back * b.dy, i < 6 ? c[1] : c[2], f * 0.9f * b.alpha);
				if (i < 10) {
					g.plot(b.x - back * b.dx - b.dy, b.y - back * b.dy + b.dx, c[3], f * 0.35f * b.alpha);
				}
			}
			// 矛头:尖端、芯和两侧的倒刺
			float nx = -b.dy, ny = b.dx;
			g.plot(b.x + b.dx, b.y + b.dy, c[1], b.alpha);
			g.plot(b.x, b.y, c[0], b.alpha);
			g.plot(b.x - b.dx, b.y - b.dy, c[0], b.alpha);
			g.plot(b.x - 2 * b.dx, b.y - 2 * b.dy, c[1], b.alpha);
			g.plot(b.x - b.dx + nx, b.y - b.dy + ny, c[2], b.alpha);
			g.plot(b.x - b.dx - nx, b.y - b.dy - ny, c[2], b.alpha);
			g.plot(b.x - 2 * b.dx + nx, b.y - 2 * b.dy + ny, c[3], b.alpha);
			g.plot(b.x - 2 * b.dx - nx, b.y - 2 * b.dy - ny, c[3], b.alpha);
		}

		@Override
		public void impact(DanmakuFxLayer fx, float x, float y, DanmakuFxLayer.Body b, float scale) {
			float now = fx.time();
			// The tick is placed two steps ahead of the hit and oriented along the perpendicular
			// (-dy, dx).
			fx.add(new Dfx.Tick(now, 0.06f, x + 2 * b.dx, y + 2 * b.dy, -b.dy, b.dx, 4f, 0xFFFAEC));
			float ang = (float) Math.atan2(b.dy, b.dx);
			// Sprays fan out within ±0.6 rad of the travel direction. They use fixed red colours,
			// not the ramp, and alternate the final flag between even and odd i.
			for (int i = 0, n = Math.round(8 * scale); i < n; i++) {
				fx.add(new Dfx.Spray(now, 0.40f,
						x + 4 * b.dx, y + 4 * b.dy,
						ang + Random.Float(-0.6f, 0.6f), Random.Float(30, 70), 60, 0xC81E28, 0x78101E, i % 2 == 0));
			}
		}

		@Override
		public float trailSpacing() {
			return 0;
		}
	};

	public static final DanmakuShotStyle BLADE = new DanmakuShotStyle() {
		@Override
		public int[] defaultRamp() {
			return DanmakuPalette.SILVER;
		}

		@Override
		public void drawBody(PixelCanvas g, DanmakuFxLayer.Body b, float bright) {
			// Entries are the alphas for afterimages 3, 2 and 1, so the farthest afterimage is the
			// faintest.
			float[] ghostFade = {0.16f, 0.28f, 0.45f};
			for (int c = 3; c >= 1; c--) {
				// Afterimage c sits 7 * c px back and is skipped until the blade has travelled
				// that far, so no ghost is drawn behind the launch point.
				if (b.traveledPx < c * 7) {
					continue;
				}
				float fuse = ghostFade[3 - c];
				float gx = b.x - b.dx * 7 * c;
				float gy = BufferUtils2.alongOffset(b.dy, 7, c, b.y);
				Dfx.blade(g, gx, gy, b.dx, b.dy, b.ramp, fuse * b.alpha, true);
			}
			// The solid blade is drawn last so it sits on top of its afterimages.
			Dfx.blade(g, b.x, b.y, b.dx, b.dy, b.ramp, b.alpha, false);
		}

		@Override
		public void impact(DanmakuFxLayer fx, float x, float y, DanmakuFxLayer.Body b, float scale) {
			float now = fx.time();
			// The slash and the sprays share the same (+3, -1) offset from the hit point.
			fx.add(new Dfx.XSlash(now, x + 3, y - 1, b.ramp, scale));
			float ang = (float) Math.atan2(b.dy, b.dx);
			for (int i = 0, n = Math.round(6 * scale); i < n; i++) {
				fx.add(new Dfx.Spray(now, 0.30f, x + 3, y - 1,
						ang + Random.Float(-1.2f, 1.2f), Random.Float(30, 60), 40, b.ramp[0], b.ramp[2], false));
			}
		}

		@Override
		public float trailSpacing() {
			return 0;
		}
	};

	public static final DanmakuShotStyle BOOMERANG = new DanmakuShotStyle() {
		@Override
		public int[] defaultRamp() {
			return DanmakuPalette.AMBER;
		}

		@Override
		public void drawBody(PixelCanvas g, DanmakuFxLayer.Body b, float bright) {
			// 匀速自旋,返程时反向。
			float dir = b.returning ? -1 : 1;
			float spin = b.age * 22.0f * dir;
			// 两臂身后各画一道渐隐的拖影。
			for (int arm = 0; arm < 2; arm++) {
				// The second arm's trail starts 100° from the first.
				double armBase = arm == 0 ? 0 : Math.toRadians(100);
				for (int j = 0; j < 9; j++) {
					// Each of the 9 trail pixels steps 9° further back against the spin, on a 5.5
					// px radius. Alpha goes from 0.55 down to about 0.06 of the body's alpha.
					double a = spin + armBase - dir * Math.toRadians(9) * j;
					float tx = b.x + (float) Math.cos(a) * 5.5f;
					float ty = b.y + (float) Math.sin(a) * 5.5f;
					float f = 1f - j / 9f;
					g.plot(tx, ty, b.ramp[2], f * b.alpha * 0.55f);
				}
			}
			Dfx.boomerang(g, b.x, b.y, spin, b.ramp, b.alpha);
		}

		@Override
		public void impact(DanmakuFxLayer fx, float x, float y, DanmakuFxLayer.Body b, float scale) {
			// A returning hit gets only a small ring. An outbound hit gets a Clack that is passed
			// age * 22, without the return sign.
			if (b.returning) {
				fx.add(new Dfx.Ring(fx.time(), 0.12f, x, y, 2, 5, 1.0f, b.ramp[1], 0, 1.0f, false));
			} else {
				fx.add(new Dfx.Clack(fx.time(), x, y, b.ramp, scale, b.age * 22.0f));
			}
		}

		@Override
		public float trailSpacing() {
			return 0;
		}
	};

	public static final DanmakuShotStyle FLOWER = new DanmakuShotStyle() {
		// A 4x4 bitmap where '.' is skipped. p, P, M and D map to ramp entries 0, 1, 2 and 3, and
		// 'g' is a fixed light green. Any other letter, here 'G', falls to the default dark green.
		final String[] BUD = {
			".Pp.",
			"PPMp",
			"PMMD",
			".gG.",
		};

		@Override
		public int[] defaultRamp() {
			return DanmakuPalette.SAKURA;
		}

		@Override
		public void drawBody(PixelCanvas g, DanmakuFxLayer.Body b, float bright) {
			int[] c = b.ramp;
			// round(sin) gives only -1, 0 or 1, and the 0.6 factor is applied before rounding the
			// origin. For example b.y = 10 with wobble 1 gives oy0 = round(8.6) = 9.
			int yWobble = Math.round((float) Math.sin(b.age * 20.0f)) * 1;
			int ox0 = Math.round(b.x - 2), oy0 = Math.round(b.y - 2 + 0.6f * yWobble);
			for (int by = 0; by < 4; by++) {
				for (int bx = 0; bx < 4; bx++) {
					char ch = BUD[by].charAt(bx);
					if (ch == '.') {
						continue;
					}
					int col = switch (ch) {
						case 'p' -> c[0];
						case 'P' -> c[1];
						case 'M' -> c[2];
						case 'g' -> 0x96D26E;
						case 'D' -> c[3];
						default -> 0x509650;
					};
					int px = ox0 + bx, py = oy0 + by;
					// A dark shadow is plotted one pixel down and to the right, before the bud's
					// own colour pixel.
					g.plot(px + 1, py + 1, 0x1E1622, b.alpha * 0.35f);
					g.plot(px, py, col, b.alpha);
				}
			}
		}

		@Override
		public void trail(DanmakuFxLayer fx, DanmakuFxLayer.Body b) {
			// The petal is offset backward by 3 * dx on x only, with a random ±1.5 px on y.
			fx.add(new Dfx.Petal(fx.time(),
					b.x - 3.0f * b.dx, b.y + Random.Float(-1.5f, 1.5f),
					b.ramp, Random.Float()));
		}

		@Override
		public void impact(DanmakuFxLayer fx, float x, float y, DanmakuFxLayer.Body b, float scale) {
			fx.add(new Dfx.Bloom(fx.time(), x + 2.0f, y - 1, b.ramp, scale));
		}

		@Override
		public float trailSpacing() {
			return 8.0f;
		}
	};

	public static final DanmakuShotStyle LINE = new DanmakuShotStyle() {
		@Override
		public int[] defaultRamp() {
			return DanmakuPalette.VIOLET;
		}

		@Override
		public void drawBody(PixelCanvas g, DanmakuFxLayer.Body b, float bright) {
			// white tip with a two-pixel tail behind it
			int[] c = b.ramp;
			g.plot(b.x, b.y, 0xFFFAEC, b.alpha);
			g.plot(b.x - b.dx, b.y - b.dy, c[0], b.alpha);
			g.plot(b.x - 2 * b.dx, b.y - 2 * b.dy, c[1], b.alpha);
			// one pixel ahead and one on each side of the tip
			g.plot(b.x + b.dx, b.y + b.dy, c[1], b.alpha);
			g.plot(b.x - b.dy, b.y + b.dx, c[1], b.alpha);
			g.plot(b.x + b.dy, b.y - b.dx, c[1], b.alpha);
		}

		@Override
		public void onSegmentStart(DanmakuFxLayer fx, DanmakuFxLayer.Body b) {
			// Keeps the new thread on the body as well as in the layer; the thread is also given
			// the body itself.
			fx.add(b.thread = new Dfx.Thread(fx.time(), b, b.x, b.y, b.ramp));
		}

		@Override
		public void impact(DanmakuFxLayer fx, float x, float y, DanmakuFxLayer.Body b, float scale) {
			// Same placement as SPEAR's tick, but lasting 0.22 instead of 0.06, longer at 7, and
			// coloured from the ramp.
			fx.add(new Dfx.Tick(fx.time(), 0.22f, x + 2 * b.dx, y + 2 * b.dy, -b.dy, b.dx, 7f, b.ramp[1]));
		}

		@Override
		public float trailSpacing() {
			return 0;
		}
	};

	/**
	 * Returns the shared DanmakuPalette array itself, so callers must treat it as read-only.
	 */
	public abstract int[] defaultRamp();

	/**
	 * The styles above read b.ramp up to index [3] directly, so any ramp needs at least four
	 * entries; DanmakuPalette ramps have five.
	 */
	public abstract void drawBody(PixelCanvas g, DanmakuFxLayer.Body b, float bright);

	/**
	 * Styles that don't override this (SPEAR, BLADE, BOOMERANG, LINE) emit no trail particles.
	 */
	public void trail(DanmakuFxLayer fx, DanmakuFxLayer.Body b) {
	}

	public float trailSpacing() {
		return 6f;
	}

	/**
	 * A ring growing from radius 2 to 9 * scale in ramp[1]. BASIC is the only style above that
	 * keeps this default.
	 */
	public void impact(DanmakuFxLayer fx, float x, float y, DanmakuFxLayer.Body b, float scale) {
		float now = fx.time();
		fx.add(new Dfx.Ring(now, 0.25f, x, y, 2, 9 * scale, 1.0f, b.ramp[1], 0.06f, 0.9f, false));
	}

	/**
	 * Does nothing by default; LINE is the only style above that overrides it.
	 */
	public void onSegmentStart(DanmakuFxLayer fx, DanmakuFxLayer.Body b) {
	}
}
