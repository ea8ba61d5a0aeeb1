/*
 * Builds a swirling displacement and rotation field for each frame index from first to last and
 * writes it into three size×size arrays. The constructor draws every random parameter once from a
 * seed. frame first evaluates layered value noise on a coarse grid, with one node every 4 pixels,
 * and stores the result in gDx, gDy and gDr. It then bilinearly upsamples those grids into the
 * caller's arrays. Every grid cell is rewritten on each call, so the output depends only on the
 * seed and the frame index. The scratch grids are shared, so calls on one instance must not
 * overlap.
 */
package com.obletra.shatteredpixeldungeon.effects;

import Easing2.Interpolation;

public final class ProceduralCollapseSim implements MagneticCollapseModel.Sim {

	private final int size;
	private final int grid;
	private final float[] gDx;
	private final float[] gDy;
	private final float[] gDr;
	private final float ox1, oy1;
	private final float ox2, oy2;
	private final float ox3, oy3;
	private final float spinDir;
	private final float swirlRate;
	private final float warpAmp;
	private final float phaseA;
	private final float phaseB;
	private final float phaseC;
	private final int k1;
	private final int k2;
	private final float zBias;

	/**
	 * Each parameter reads one value from a chain that starts at splitMix(seed) and then advances
	 * the chain, so reordering these lines changes every later value for the same seed.
	 */
	public ProceduralCollapseSim(int size, long seed) {
		this.size = size;
		// The grid has one node every 4 pixels plus one extra, so the upsampling's next neighbour
		// exists at the last pixel. A size of 64 gives 17 nodes, and pixel 63 reads nodes 15 and
		// 16.
		grid = (size + 3) / 4 + 1;
		gDx = new float[grid * grid];
		gDy = new float[grid * grid];
		gDr = new float[grid * grid];

		long s = splitMix(seed);
		ox1 = randRange(s, -80f, 80f); s = splitMix(s);
		oy1 = randRange(s, -80f, 80f); s = splitMix(s);
		ox2 = randRange(s, -80f, 80f); s = splitMix(s);
		oy2 = randRange(s, -80f, 80f); s = splitMix(s);
		ox3 = randRange(s, -80f, 80f); s = splitMix(s);
		oy3 = randRange(s, -80f, 80f); s = splitMix(s);
		// The spin direction comes from the low bit. k1 and k2 below use the raw chain value mod 3
		// and mod 4, added to 3 and 6.
		spinDir = ((s & 1L) == 0L ? 1f : -1f); s = splitMix(s);
		swirlRate = randRange(s, 0.75f, 1.35f); s = splitMix(s);
		warpAmp = randRange(s, 0.42f, 0.72f); s = splitMix(s);
		phaseA = randRange(s, 0f, (float)(Math.PI * 2f)); s = splitMix(s);
		phaseB = randRange(s, 0f, (float)(Math.PI * 2f)); s = splitMix(s);
		phaseC = randRange(s, 0f, (float)(Math.PI * 2f)); s = splitMix(s);
		k1 = 3 + (int)(Math.abs(s) % 3); s = splitMix(s);
		k2 = 6 + (int)(Math.abs(s) % 4); s = splitMix(s);
		zBias = randRange(s, 0f, 40f);
	}

	@Override
	public int first() {
		return 26;
	}

	@Override
	public int last() {
		return 115;
	}

	@Override
	public void frame(int frameIndex, float[] dx, float[] dy, float[] dr) {
		// Frame 26 maps to t 0 and frame 115 to t 1; frame 70 gives 44/89, about 0.49.
		float t = (frameIndex - first()) / (float)(last() - first());
		// Each envelope reads t through a clamped window: attack changes only while t is within 0
		// to 0.07, the timeWarp fade within 0.50 to 0.62, and the dissolve fade within 0.72 to
		// 0.96.
		float attack = smoothstep(0f, 0.07f, t);
		float timeWarp = attack * (1f - smoothstep(0.50f, 0.62f, t));
		float dissolve = attack * (1f - smoothstep(0.72f, 0.96f, t));

		// The two noise depths drift with t at different rates and from different offsets, so the
		// warp layer and the seam and filament layers change separately.
		float z1 = zBias + t * 5.2f;
		float z2 = zBias + 19.7f + t * 6.4f;

		float cx = size * 0.5f;
		float cy = size * 0.5f;
		float fieldGrowth = 2.4f;
		float swirlGain = 0.45f;
		double eddyAngle = Interpolation
			.mulAddMul(t, fieldGrowth, swirlGain, (spinDir * swirlRate));
		float cosE = (float)Math.cos(eddyAngle);
		float sinE = (float)Math.sin(eddyAngle);

		// Coarse control grid: one sample every 4 pixels, interpolated below.
		for (int gy = 0; gy < grid; gy++) {
			// Node positions are measured from the field centre, so the swirl and the lobes are
			// centred on the image.
			float py = gy * 4 + 0.5f - cy;
			int row = gy * grid;
			for (int gx = 0; gx < grid; gx++) {
				float px = gx * 4 + 0.5f - cx;
				// The tiny offset keeps px/r and py/r finite at the centre node.
				float r = (float)Math.sqrt(px * px + py * py) + 0.0001f;
				float radial = r / cx;

				// The term 0.65/(radial+0.35) twists more near the centre: it is about 1.86 at the
				// centre and about 0.48 at radial 1.
				double twistAngle = Interpolation.mulAddMul(t, 1.4f, 0.3f,
					(spinDir * (0.65f / (radial + 0.35f))));
				float cosT = (float)Math.cos(twistAngle);
				float sinT = (float)Math.sin(twistAngle);
				float ex = Interpolation.mulSubMul(py, sinE, px * cosE, 0.03125f);
				float ey = Interpolation.mulAddMul(py, cosE, px * sinE, 0.03125f);
				float tx = ex * cosT - ey * sinT;
				float ty = ey * cosT + ex * sinT;

				float warpX = fbm2(ox1 + tx, oy1 + ty, z1);
				float warpY = fbm2(ox2 + tx, oy2 + ty, z1 + 13.7f);
				float sx = tx + warpAmp * warpX;
				float sy = ty + warpAmp * warpY;

				float eps = 0.08f;
				float streamUp = streamPsi(sx, sy + eps, z1);
				float streamDown = streamPsi(sx, sy - eps, z1);
				float streamRight = streamPsi(sx + eps, sy, z1);
				float streamLeft = streamPsi(sx - eps, sy, z1);

				float breath = fbm2(tx * 1.35f + ox3, ty * 1.35f + oy3, 1.25f * z1) * 1.6f;
				float frontX = px / r;
				float frontY = py / r;
				// Taking the streamPsi slopes by central differences over 2*eps, and using (dψ/dy,
				// -dψ/dx), gives a divergence-free flow that swirls without net spreading.
				float fluidX = 4.4f * ((streamUp - streamDown) / (2f * eps));
				float fluidY = 4.4f * (-(streamRight - streamLeft) / (2f * eps));
				float flowX = Interpolation.mulAddMul(frontX, breath, fluidX, timeWarp);
				float flowY = Interpolation.mulAddMul(frontY, breath, fluidY, timeWarp);

				// The lobe patterns wind k1 and k2 times around the centre and move with t in
				// opposite directions.
				float theta = (float)Math.atan2(py, px);
				float lobePhase = phaseA + k1 * theta + 2.3f * warpX;
				float lobes = (float)Math.sin(lobePhase + 3.1f * t * spinDir);

				float counterLobes = (float)Math.sin(phaseB
					+ k2 * theta
					- 2.0f * warpY
					- 4.7f * t * spinDir);

				float antiphase = Interpolation.lerp(warpX, warpY, 1.5f, phaseC + (k1 + k2) * theta);
				float waveKnot = (float)Math.sin(antiphase);

				float split = (float)Math.cos(0.5f * warpX + theta) * 1.8f + ox3;
				float stitch = (float)Math.sin(0.5f * warpY + theta) * 1.8f + oy3;
				float seam = fbm2(split, stitch, z2 + radial * 1.4f);
				float filament = 5.2f * fbm2(sx * 1.45f + ox2, sy * 1.45f + oy2, z2);

				float target = 2.1f * counterLobes + (2.8f * lobes + (filament + 6.8f * seam));
				float spin = Interpolation.mulAddMul(waveKnot, 1.3f, target, dissolve);
				int i = row + gx;
				// Clamping limits the displacement to ±4 and the rotation to ±10 before
				// upsampling.
				gDx[i] = clamp(flowX, -4f, 4f);
				gDy[i] = clamp(flowY, -4f, 4f);
				gDr[i] = clamp(spin, -10f, 10f);
			}
		}

		// Bilinear upsampling of the control grid to the full field.
		for (int y = 0; y < size; y++) {
			// Each pixel blends the four nodes around it, with weights that sum to 1. For y 6, g0
			// is 1 and ay is 0.5, so rows 1 and 2 are mixed equally.
			int g0 = y / 4;
			int g1 = Math.min(grid - 1, g0 + 1);
			float ay = (y - g0 * 4) / 4f;
			float byy = 1f - ay;
			int row0 = g0 * grid;
			int row1 = g1 * grid;
			int out = y * size;
			for (int x = 0; x < size; x++) {
				int x0 = x / 4;
				int x1 = Math.min(grid - 1, x0 + 1);
				float ax = (x - x0 * 4) / 4f;
				float bx = 1f - ax;
				float w00 = bx * byy;
				float w10 = ax * byy;
				float w01 = bx * ay;
				float w11 = ax * ay;
				int i00 = row0 + x0;
				int i10 = row0 + x1;
				int i01 = row1 + x0;
				int i11 = row1 + x1;
				int p = out + x;
				// The output is row-major at y*size+x, so dx, dy and dr need at least size*size
				// entries.
				dx[p] = w00
					* gDx[i00] + w10 * gDx[i10] + w01 * gDx[i01] + w11 * gDx[i11];
				dy[p] = w00
					* gDy[i00] + w10 * gDy[i10] + w01 * gDy[i01] + w11 * gDy[i11];
				dr[p] = w00
					* gDr[i00] + w10 * gDr[i10] + w01 * gDr[i01] + w11 * gDr[i11];
			}
		}
	}

	/**
	 * This uses two octaves, the second at about twice the frequency and offset so that it does
	 * not line up with the first.
	 */
	private float streamPsi(float x, float y, float z) {
		return 0.72f
			* noise3(x, y, z) + 0.36f * noise3(x * 2.07f + 5.3f, y * 2.07f - 3.1f, z * 1.45f);
	}

	private static float fbm2(float x, float y, float z) {
		return 0.667f
			* noise3(x, y, z) + 0.333f * noise3(x * 2.03f + 11.7f, y * 2.03f - 7.9f, z * 1.35f);
	}

	/**
	 * Value noise: the eight corners of the lattice cell get hashed values, which are blended
	 * along x, then y, then z using the faded fractions.
	 */
	private static float noise3(float x, float y, float z) {
		int x0 = fastFloor(x);
		int y0 = fastFloor(y);
		int z0 = fastFloor(z);
		float fx = fade(x - x0);
		float fy = fade(y - y0);
		float fz = fade(z - z0);

		float n000 = hashSigned(x0, y0, z0);
		float n100 = hashSigned(x0 + 1, y0, z0);
		float n010 = hashSigned(x0, y0 + 1, z0);
		float n110 = hashSigned(x0 + 1, y0 + 1, z0);
		float n001 = hashSigned(x0, y0, z0 + 1);
		float n101 = hashSigned(x0 + 1, y0, z0 + 1);
		float n011 = hashSigned(x0, y0 + 1, z0 + 1);
		float n111 = hashSigned(x0 + 1, y0 + 1, z0 + 1);

		float nx00 = Interpolation.lerp(n100, n000, fx, n000);
		float nx10 = Interpolation.lerp(n110, n010, fx, n010);
		float nx01 = Interpolation.lerp(n101, n001, fx, n001);
		float nx11 = Interpolation.lerp(n111, n011, fx, n011);
		float nxy0 = Interpolation.lerp(nx10, nx00, fy, nx00);
		float nxy1 = (nx11 - nx01) * fy + nx01;
		return nxy0 + fz * (nxy1 - nxy0);
	}

	/**
	 * Keeping the low 24 bits gives 0 to 16777215, and dividing by 8388608 then subtracting 1 maps
	 * this to [-1, 1). For example, 8388608 becomes 0.
	 */
	private static float hashSigned(int ix, int iy, int iz) {
		int h = ix * 374761393 + iy * 668265263 + iz * 2147483647;
		h = (h ^ (h >>> 13)) * 1274126177;
		h ^= h >>> 16;
		h &= 0x00FFFFFF;
		return h / 8388608f - 1f;
	}

	/**
	 * A cast truncates toward zero, so negative non-integers need one taken off: -1.5 casts to -1,
	 * which is above -1.5, so the result is -2.
	 */
	private static int fastFloor(float v) {
		int i = (int)v;
		return v < i ? i - 1 : i;
	}

	/**
	 * The quintic 6t^5 - 15t^4 + 10t^3 gives 0 at 0, 0.5 at 0.5 and 1 at 1.
	 */
	private static float fade(float t) {
		return t * t * t * (10f + t * (6f * t - 15f));
	}

	private static float smoothstep(float a, float b, float x) {
		float t = clamp((x - a) / (b - a), 0f, 1f);
		return Interpolation.mulSubMul(t, 2.0f, 3.0f, t * t);
	}

	private static float clamp(float v, float min, float max) {
		return v < min ? min : (v > max ? max : v);
	}

	private static long splitMix(long seed) {
		long x = seed + 0x9E3779B97F4A7C15L;
		x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
		x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
		return x ^ (x >>> 31);
	}

	/**
	 * The top 53 bits scaled by 2^-53 give a unit value in [0, 1), which is mapped linearly onto
	 * [min, max).
	 */
	private static float randRange(long seed, float min, float max) {
		double unit = (seed >>> 11) * 0x1.0p-53;
		return (float)(min + unit * (max - min));
	}
}
