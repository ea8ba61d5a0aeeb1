/*
 * Simulates a small forest water scene and rasterizes it into two ARGB pixel arrays. The ground
 * layer holds effects confined to the stream, fall and pool pixels of a decoded mask. The larger
 * front layer holds spray, mist, leaves and fireflies. Particle state lives in float arrays
 * holding position, speed, phase, age and lifetime. step advances that state by a time delta and
 * spawns or retires particles. render clears both arrays and redraws everything from the particle
 * state and the running time t. With a seeded Random and hash noise, the same seed and the same
 * step sequence give the same pixels.
 */
package com.obletra.shatteredpixeldungeon.levels.fantasticlevels.zero;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

//两层像素缓冲: 地面(g) / 前景(f), 每个缓冲都是整图的大小, 以ARGB写入
public class ZeroForestFxSim{
	
	/**
	 * The ground layer is WX by WY pixels and the front layer is FX by FY; the mask decodes to
	 * ground size.
	 */
	public static final int WX = 304, WY = 144, FX = 368, FY = 208;
	
	/**
	 * Mask codes; 0 means no water.
	 */
	static final byte STREAM = 1, FALL = 2, POOL = 3;
	
	static final int[] WP = new int[] {
			0x0C1E26, 0x122C34, 0x183A40, 0x204A4C, 0x2E5E5A, 0x467C70, 0x76A692
	};
	static final int[] FOAM = new int[] {
			0x84B0A0, 0xBADACA, 0xE8F6EC
	};
	
	//两层的像素地形
	public final int[] ground, front;
	
	/**
	 * One mask code per ground pixel, indexed y * WX + x.
	 */
	private final byte[] kind;
	/**
	 * Cached ground indices, so that render and step need not scan the whole mask.
	 */
	private final int[] streamPx, poolPx;
	/**
	 * For each row, the x of every stream pixel, used to drop flecks onto the stream.
	 */
	private final int[][] streamRows;
	private final Random rnd;
	private float t;
	
	/**
	 * cols hold x, head y, length and speed; flies hold base x, base y, phase and rate; spray
	 * holds x, y, vx, vy, age and life; flecks hold x, y, speed, length, age and life.
	 */
	private final float[][] cols = new float[30][], flies = new float[9][];
	private final ArrayList<float[]> spray = new ArrayList<>(), flecks = new ArrayList<>();
	
	//dyn groups
	private final ArrayList<float[]> rings = new ArrayList<>(), leaves = new ArrayList<>();
	
	public ZeroForestFxSim(byte[] kind, long seed) {
		
		ground = new int[WX * WY];
		front = new int[FX * FY];
		
		this.kind = kind;
		rnd = new Random(seed);
		
		int nStream = 0, nPool = 0;
		for (int i = 0; i < kind.length; i++) {
			if (kind[i] == STREAM) {
				nStream++;
			}
			else if (kind[i] == POOL && (i / WX < 133)) {
				nPool++;
			}
		}
		streamPx = new int[nStream];
		poolPx = new int[nPool];
		int si = 0, pi = 0;
		int[] perRow = new int[WY];
		
		for (int i = 0; i < kind.length; i++) {
			byte b = kind[i];
			if (b == STREAM) {
				streamPx[si++] = i;
				perRow[i / WX]++;
			}
			else if (b == POOL && (i / WX < 133)) {
				poolPx[pi++] = i;
			}
		}
		
		//按行记录水流像素的x
		streamRows = new int[WY][];
		for (int y = 0; y < WY; y++) {
			streamRows[y] = new int[perRow[y]];
			int fi = 0;
			for (int x = 0; x < WX; x++) {
				if (kind[y * WX + x] == STREAM) {
					streamRows[y][fi++] = x;
				}
			}
		}
		
		for (int i = 0; i < cols.length; i++) {
			// Streak x runs from 240 to 254, two streaks per column.
			cols[i] = new float[] {
					240 + i / 2, uniform(80, 120), 3 + rnd.nextInt(6), uniform(45, 75)
			};
		}
		
		for (int i = 0; i < flies.length; i++) {
			flies[i] = new float[] {
					uniform(10, 330), uniform(30, 190), uniform(0, 6.28f), uniform(0.5f, 1.2f)
			};
		}
		
		for (int i = 0; i < 40; i++) {
			// Forty 0.05 s steps simulate two seconds, so particles already exist at the first
			// render.
			step(0.05f); // warm up
		}
	}
	
	//getPixel 返回RGBA8888, 最低字节是alpha
	public static byte[] decodeMask(int[] argb, int mw, int mh) {
		byte[] kind = new byte[WX * WY];
		// Only the overlap of the mask and the ground size is read; the rest stays 0.
		for (int y = 0; y < Math.min(mh, WY); y++) {
			for (int x = 0; x < Math.min(mw, WX); x++) {
				int c = argb[y * mw + x];
				// Pixels under half alpha stay 0; otherwise red wins over green and green over
				// blue, so an opaque pixel with red and blue both above 128 is STREAM.
				if ((c & 0xff) < 128) {
					continue;
				}
				int r = (c >>> 24) & 0xff, g = (c >>> 16) & 0xff, b = (c >>> 8) & 0xff;
				if (r > 128) {
					kind[y * WX + x] = STREAM;
				}
				else if (g > 128) {
					kind[y * WX + x] = FALL;
				}
				else if (b > 128) {
					kind[y * WX + x] = POOL;
				}
			}
		}
		return kind;
	}
	
	private void drawGround(int px, int py, int rgb, int alphaCap) {
		over(ground, WX, WY, px, py, rgb, alphaCap);
	}
	
	private void drawFront(float wx, float wy, int rgb, int alphaCap) {
		over(front, FX, FY, (int) wx, (int) wy, rgb, alphaCap);
	}
	
	public void render() {
		
		Arrays.fill(ground, 0);
		Arrays.fill(front, 0);
		
		//水流上的亮纹
		for (int i : streamPx) {
			int x = i % WX, y = i / WX;
			// Sampling at y*0.5 - t*5.5 moves the noise down the stream at 11 px/s, and the 0.78
			// cut keeps only its peaks.
			float n = vnoise(x * 0.9f, y * 0.5f - t * 5.5f, 3f, 301);
			if (n > 0.78f) {
				drawGround(x, y, WP[4], 70);
			}
		}
		
		for (float[] f: flecks) {
			//连续的一条
			int len = (int)f[3];
			float age01 = Math.min(1f, f[4] * 3f);
			// Fades in over the first third of a second and out over the last third: at age 0.1 of
			// a 1.0 s life, fade is 0.3.
			float out01 = Math.min(1f, (f[5] - f[4]) * 3f);
			float fade = age01 * out01;
			for (int k = 0; k < len; k++) {
				// The tail is drawn upward from the head; at length 3 and full fade, alphas are
				// 170, 113 and 56.
				int ix = (int) f[0], iy = (int) f[1] - k;
				if (isKindAt(ix, iy, STREAM)) {
					int c = (k == 0) ? WP[5] : WP[4];
					drawGround(ix, iy, c, (int)(170f * (1f - k / (float) len) * fade));
				}
			}
		}
		
		for (float[] c : cols) {
			int x = (int) c[0], len = (int) c[2];
			for (int k = 0; k < len; k++) {
				int y = (int) c[1] - k;
				if (isKindAt(x, y, FALL)) {
					int rgb = (k < 2) ? FOAM[1] : WP[5];
					drawGround(x, y, rgb, (int) ((1f - k / (float) len) * 150f));
				}
			}
		}
		//一行闪烁的白沫
		int wtick = (int)(t * 12f);
		for (int x = 240; x < 256; x++) {
			float h = h2(x, wtick, 2);
			if (h > 0.45f) drawGround(x, 86, FOAM[2], 230);
		}
		
		for (int i : poolPx) {
			int x = i % WX, y = i / WX;
			// About 2.5% of pool pixels are fixed sparkle spots, each with its own phase, lit
			// while the sine is above 0.7.
			if (h2(x, y, 11) > 0.975f) {
				float ph = h2(x, y, 12);
				double tw = Math.sin(ph * 40f + t * 2.6f);
				if (tw > 0.7f) drawGround(x, y, WP[6], 200);
			}
		}
		
		for (float[] c: rings) {
			float age = c[2], r = 2f + age * 9f;
			// The radius grows 9 px/s from 2 and alpha falls from 120 to 0 at age 2, so age 1
			// gives radius 11 and alpha 60.
			int a = (int)(120f * Math.max(0f, 1f - age / 2f));
			for (int s = 0; s < 40; s++) {
				double ang = s / 40.0 * Math.PI * 2.0;
				int sx = (int) Math.round(c[0] + r * Math.cos(ang));
				// Y is scaled by 0.45, which flattens the ring into an ellipse.
				int sy = (int) Math.round(c[1] + r * Math.sin(ang) * 0.45f);
				if (isKindAt(sx, sy, POOL)) drawGround(sx, sy, WP[5], a);
			}
		}
		//池心涌泡
		int pop = (int)(t * 14f);
		// The bubble count swings between 24 and 44. Angles in 0..π keep bubbles in the lower half
		// of a 13-by-6 ellipse at (246.5, 118), and pow 0.6 pushes them toward its rim.
		int ebb = (int) (Math.sin(t * 1.3f) * 10.0 + 34.0);
		for (int b = 0; b < ebb; b++) {
			float h1 = h2(b, pop, 30), h2 = h2(b, pop, 31);
			double ang = Math.PI * h1;
			double dist = Math.pow(h2, 0.6);
			int bx = (int) (float) (Math.cos(ang) * dist * 13.0 + 246.5);
			int by = (int) (float) (Math.sin(ang) * dist * 6.0 + 118.0);
			if (isKindAt(bx, by, POOL)) {
				int rgb = (dist < 0.5) ? FOAM[2] : FOAM[1];
				drawGround(bx, by, rgb, 210);
			}
		}
		
		for (float[] p: spray) {
			int a = (int) ((1f - p[4] / p[5]) * 220f);
			drawFront(p[0], p[1], FOAM[2], a);
		}
		
		for (int i = 0; i < 18; i++) {
			double cx = Math.sin(t * 0.7f + i) * 10.0 + 246.5;
			float wx = (float) (cx + (i % 5 - 2) * 3);
			// Mist rises 4 px/s and wraps every 8 px above y 115.
			float wy = 115f - (i * 1.7f + t * 4f) % 8f;
			drawFront(wx, wy, 0xD2E8E2, 40);
		}
		
		for (float[] lf : leaves) {
			int c = ((int)(lf[2] * 10) % 2 == 1) ? 0xB07430 : 0x96963A;
			int sway = (int)(lf[3] * 6f) % 4;
			drawFront(lf[0], lf[1], c, 255);
			drawFront(lf[0] + 1f, lf[1], c, 230);
			// The lower pixel is darker (red and green minus 40, blue minus 20) and shifts right
			// for half of each two-thirds-of-a-second sway cycle.
			drawFront(lf[0] + ((sway < 2) ? 1f : 0f), lf[1] + 1f, ((c >> 16 & 0xff) - 40) << 16 | ((c >> 8 & 0xff) - 40) << 8 | ((c & 0xff) - 20), 200);
		}
		
		for (float[] f : flies) {
			float bx = (float) (Math.sin(f[2] + t * 0.6f * f[3]) * 14.0 + f[0]);
			float by = (float) (Math.sin(f[2] * 1.7f + t * 0.9f * f[3]) * 6.0 + f[1]);
			float bl = (float) (Math.sin(f[2] * 3f + t * 2.2f * f[3]) * 0.5 + 0.5);
			if (bl < 0.15f) continue;
			for (int dx = -2; dx <= 2; dx++) {
				for (int dy = -2; dy <= 2; dy++) {
					int d = dx * dx + dy * dy;
					// The halo covers squared distances 1, 2, 4 and 5 with alphas 110, 55 and 25,
					// scaled by the blink value.
					if (d == 0 || d > 5) continue;
					drawFront(bx + dx, by + dy, 0xBEE864, (int) (bl * ((d == 1) ? 110 : (d == 2) ? 55 : 25)));
				}
			}
			drawFront(bx, by, 0xFFFCC8, (int) (bl * 255));
		}
		
	}
	
	private static int mix(int sc, int dc, float na, float nd, float ao) {
		// Non-premultiplied source-over for one channel, divided by the resulting alpha.
		return Math.min(255, Math.round((sc * na + (dc * nd) * (1f - na)) / ao));
	}
	
	//source-over 混合
	public static void over(int[] px, int w, int h, int i, int j, int rgb, int alphaCap) {
		
		if (i < 0 || j < 0 || i >= w || j >= h || alphaCap <= 0) return;
		if (alphaCap > 0xff) alphaCap = 0xff;
		int k = j * w + i;
		int src = px[k], da = src >>> 24;
		if (da == 0) {
			//if empty, straightly write the color
			px[k] = (alphaCap << 24) | (rgb & 0xFFFFFF);
			return;
		}
		
		// For example, black at alpha 128 over opaque white gives ao 1 and a channel value of 127.
		float na = alphaCap / 255f, nd = (da / 255f), ao = na + nd * (1f - na);
		int nr = mix(rgb >> 16 & 0xff, src >> 16 & 0xff, na, nd, ao);
		int ng = mix(rgb >> 8 & 0xff, src >> 8 & 0xff, na, nd, ao);
		int nb = mix(rgb & 0xff, src & 0xff, na, nd, ao);
		px[k] = (Math.round(ao * 255f) << 24) | (nr << 16) | (ng << 8) | nb;
		
	}

	public static float h2(int i, int j, int seed) {
		//整数哈希, 结果映射到 [0, 1]
		long h = (i * 374761393L + j * 668265263L + seed * 1442695041L) & 0xFFFFFFFFL;
		h = (h ^ (h >>> 13)) * 1274126177L & 0xFFFFFFFFL;
		h = (h ^ (h >>> 16)) & 0xFFFFFFFFL;
		return (h & 0xFFFFL) / 65535f; //lowest 16 bits
	}

	//value noise: 网格点哈希, smoothstep 插值
	public static float vnoise(float wx, float wy, float cell, int salt) {

		float fx = wx / cell, fy = wy / cell;
		int cx = (int)Math.floor(fx), cy = (int)Math.floor(fy);
		float tx = fx - cx, ty = fy - cy;
		// Smoothstep weights have zero slope at cell corners; the four corner hashes are then
		// blended bilinearly, so the result stays within 0..1.
		float ux = tx * tx * (3f - 2f * tx), uy = ty * ty * (3f - 2f * ty);
		float f00 = h2(cx,     cy,     salt), f10 = h2(cx + 1, cy, salt), f01 = h2(cx, cy + 1, salt), f11 = h2(cx + 1, cy + 1, salt);
		float ix = 1f - ux;
		float mix = (f11 * ux + f01 * ix) * uy + (1f - uy) * (f10 * ux + f00 * ix);

		return mix;
	}
	
	private float uniform(float inl, float ing) {
		return (ing - inl) * rnd.nextFloat() + inl;
	}
	
	private boolean isKindAt(int x, int y, byte type) {
		return (x >= 0 && y >= 0 && x < WX && y < WY && kind[y * WX + x] == type);
	}
	
	public void step(float dt) {
		
		t += dt;
		
		//飞沫
		for (int i = 0, n = rnd.nextFloat() < 0.6f ? 1 : 2; i < n; i++) {
			spray.add(new float[] { uniform(238, 255), uniform(114, 120), uniform(-12, 12), uniform(-22, -6), 0f, uniform(0.3f, 0.6f) });
		}
		
		// Lists are walked backwards, so removing index i does not skip the next element.
		for (int i = spray.size() - 1; i >= 0; i--) {
			float[] p = spray.get(i);
			
			// basic integrator
			p[0] += p[2] * dt;
			p[1] += p[3] * dt;
			// Gravity of 60 px/s² bends the upward launch (vy from -22 to -6) into an arc.
			p[3] += 60f * dt;
			p[4] += dt;
			
			if (p[4] >= p[5]) spray.remove(i);
		}

		int guard = 0;
		// Tops flecks up to 14; guard caps the attempts at 50, because rows without stream pixels
		// are skipped.
		while (flecks.size() < 14 && guard++ < 50) {
			float y = uniform(78, 140);
			int[] row = streamRows[(int) y];
			if (row.length == 0) continue;
			int x = row[rnd.nextInt(row.length)];
			flecks.add(new float[] { x, y, uniform(9, 20), 1 + rnd.nextInt(3), 0f, uniform(0.8f, 2.2f) });
		}
		for (int i = flecks.size() - 1; i >= 0; i--) {
			float[] f = flecks.get(i);
			f[1] += f[2] * dt; // fall down the creek
			f[4] += dt;
			// Drifts half a pixel sideways, one step in five in each direction.
			switch (rnd.nextInt(5)) {
				case 3: f[0] += 0.5f; break;
				case 4: f[0] -= 0.5f; break;
				default: break;
			}
			if (f[4] >= f[5] || f[1] >= WY - 1) flecks.remove(i);
		}
		
		for (float[] c : cols) {
			c[1] += c[3] * dt;
			// Once the tail passes y 122, the streak restarts with its head between y 60 and 92.
			if (c[1] - c[2] > 122) {
				c[1] = uniform(80, 92) - uniform(0, 20);
				c[2] = 3 + rnd.nextInt(6);
				c[3] = uniform(45, 75);
			}
		}
		
		// About 1.3 rings per second start near the pool centre at age 0; random pool rings start
		// at age 0.6, already 7.4 px wide.
		if (rnd.nextFloat() < 1.3f * dt) {
			rings.add(new float[] {
					246.5f + uniform(-4f,4f), 119, 0
			});
		}
		if (poolPx.length > 0 && rnd.nextFloat() < 0.35f*dt) {
			int i = poolPx[rnd.nextInt(poolPx.length)];
			rings.add(new float[] {
					i % WX, i / WX, 0.6f
			});
		}
		for (int i = rings.size() - 1; i >= 0; i--) {
			float[] c = rings.get(i);
			c[2] += dt;
			if (c[2] >= 2f) rings.remove(i);
		}
		
		// About 0.9 leaves per second; each falls 9 px/s and is dropped after 8 s, about 72 px
		// lower.
		if (rnd.nextFloat() < 0.9f * dt) {
			leaves.add(new float[] { uniform(40, 320), uniform(10, 60), uniform(0, 6.28f), 0 });
		}
		
		for (int i = leaves.size() - 1; i >= 0; i--) {
			float[] l = leaves.get(i);
			l[3] += dt;
			l[1] += 9f * dt;
			l[0] += (float) Math.sin(l[3] * 2.4f + l[2]) * 10f * dt;
			if (l[3] >= 8f) leaves.remove(i);
		}
		
	}
	
}
