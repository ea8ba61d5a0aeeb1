/*
 * Draws a prismatic-crystal effect over the level on layered canvases. buildGeometry turns each
 * crystal formation into baked floor tiles, faceted spires, eruption debris and shatter particles,
 * all derived once from per-formation hashes. show builds and starts the effect. update advances
 * the clocks, moves from ERUPTION to STILL_LIFE to SHATTER, fires camera shakes when time
 * thresholds are crossed and requests redraws; render repaints everything for the current time.
 * triggerRefractionFlash adds short light rays, and triggerShatter starts the closing burst, which
 * ends the effect once the shatter clock reaches 0.88 s.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import Easing2.Interpolation;
import PathUtils.BufferUtils2;

import app.util.random.LevelEffectCallback;
import com.obletra.shatteredpixeldungeon.actors.blobs.PrismaticCrystalBlob;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.noosa.Game;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All spire, tile and particle geometry is built once in the constructor; afterwards only the
 * phase, the two clocks and the refraction-ray list change.
 */
public class PrismaticCrystalFx extends SmoothSkillFx {

	/**
	 * Six colour ramps of six RGB entries each, indexed by a formation's or spire's rampIdx. The
	 * draw code reads entry 0 as shadow, 1 as body, 2 as low tone, 3 as highlight, 4 as dark or
	 * spark and 5 as a mixing tone. Spire ramp offsets wrap modulo 6, so a new ramp must keep six
	 * entries.
	 */
	private static final int[][] GEM_RAMPS = {
			{0x123094, 0x2080FF, 0x1CE0FC, 0x60FFF0, 0xC0F4FF, 0xB098FF},
			{0x4A1294, 0x9434FF, 0xE048EE, 0xFF76D6, 0xFFC6F4, 0xFFDA94},
			{0x88104C, 0xF22E84, 0xFF609A, 0xFFA26C, 0xFFE4AC, 0xFF8AE2},
			{0x0C5C56, 0x14C492, 0x30F4C0, 0x76FFE4, 0xD0FFEC, 0xFFEA84},
			{0x7E380A, 0xF69A18, 0xFFCE3A, 0xFFA88E, 0xFFF2B0, 0x76F6FF},
			{0x1C229A, 0x5E4EFF, 0x4AB2FF, 0xEE76FF, 0xC4ECFF, 0x6CFCFF}
	};

	/**
	 * Phases only move forward: ERUPTION switches to STILL_LIFE in update once time reaches 0.62,
	 * and triggerShatter switches either earlier phase to SHATTER.
	 */
	public enum Phase {
		ERUPTION,
		STILL_LIFE,
		SHATTER
	}

	private final ArrayList<FormationCenter> formCenters = new ArrayList<>();
	private final ArrayList<TileBed> tileBeds = new ArrayList<>();
	private final ArrayList<Spire> spires = new ArrayList<>();
	private final ArrayList<Debris> eruptDebris = new ArrayList<>();
	private final ArrayList<ShatterChunk> bigChunks = new ArrayList<>();
	private final ArrayList<ShatterNeedle> razorNeedles = new ArrayList<>();
	private final ArrayList<ShatterDust> glitterDust = new ArrayList<>();
	private final ArrayList<RefractRay> refractRays = new ArrayList<>();

	/**
	 * Read by render to choose what to draw and by update to choose how the clocks advance.
	 */
	private Phase phase;
	/** True when the eruption intro plays before settling to still life. */
	private final boolean playEruption;
	/**
	 * Stays at -1 until triggerShatter sets it to 0; only the SHATTER branch of update advances
	 * it, so shatter timing is measured from the trigger, not from construction.
	 */
	private float shatterClock = -1f;
	private final float heroWx;
	private final float heroWy;
	private final int levelWidth;
	/**
	 * Time gathered in STILL_LIFE since the last redraw, compared against
	 * REDRAW_STILL_LIFE_INTERVAL.
	 */
	private float stillRedrawAccum = 0f;
	/**
	 * Cleared whenever the picture must change at once (phase change, new rays, shatter) so the
	 * next STILL_LIFE update redraws without waiting for the interval.
	 */
	private boolean staticBakedOnce = false;

	/**
	 * In STILL_LIFE the canvases are repainted at most every 0.10 s unless a forced redraw or live
	 * refraction rays need more frames.
	 */
	private static final float REDRAW_STILL_LIFE_INTERVAL = 0.10f;

	/**
	 * Shared scratch vertex buffers for poly, fillQuad, fillTri and drawFacetedChunk; eight slots
	 * cover the largest outline, the seven-point hex crystal. Any helper call overwrites the
	 * leading slots, so an outline built here must be passed to poly before the next helper runs.
	 */
	private final float[] qx = new float[8];
	private final float[] qy = new float[8];

	/**
	 * One per non-empty formation: its pixel centre, ramp, cell count and shatter offset, used by
	 * the shatter detonation and the still-life flare sweep.
	 */
	public static class FormationCenter {
		int id, rampIdx;
		float cx, cy, shatterOffset;
		int cellCount;
	}

	/**
	 * One per formation cell: tile coordinates, eruption delay, shatter offset and the baked 16x16
	 * ARGB image drawn under the spires.
	 */
	public static class TileBed {
		int tx, ty, rampIdx;
		float delay, shatterOffset;
		int[] argb16;
	}

	/**
	 * A spire's base point, size and tilt in radians from vertical, plus ramp, global id (cid),
	 * owning formation, depth role (0, 1 or 2 from the spec table), whether it is the formation's
	 * main spire and whether it uses the hex outline.
	 */
	public static class Spire {
		float bx, by, length, width, tilt, delay, shatterOffset;
		int rampIdx, cid, formationId, depthRole;
		boolean isMain, isHex;
	}

	/**
	 * An eruption fragment: start point, velocity, size, spin rate and delay; stones are drawn in
	 * fixed grey tones, the rest in the ramp's highlight colour.
	 */
	public static class Debris {
		float x0, y0, vx, vy, len, wid, vrot, delay;
		int rampIdx;
		boolean isStone;
	}

	/**
	 * A large shatter fragment with start point, velocity, size, start angle, spin rate and delay.
	 */
	public static class ShatterChunk {
		float x0, y0, vx, vy, sz, ang0, vrot, delay;
		int rampIdx;
	}

	/**
	 * A fast thin shatter shard with its flight angle, used for both its trail and its diamond
	 * orientation.
	 */
	public static class ShatterNeedle {
		float x0, y0, vx, vy, len, wid, ang, delay;
		int rampIdx;
	}

	/**
	 * A small shatter sparkle with start point, velocity, size and delay.
	 */
	public static class ShatterDust {
		float x0, y0, vx, vy, sz, delay;
		int rampIdx;
	}

	/**
	 * A light ray from x0,y0 to x1,y1 that starts at startTime and lives 0.45 s.
	 */
	public static class RefractRay {
		float x0, y0, x1, y1, startTime;
		int rgb;
	}

	// Bakes a 16x16 ARGB tile whose edges fade out wherever no neighbouring crystal cell continues.
	private static int[] bakeFeatheredCrystalTile16(int tx, int ty, int rampIdx, Set<Long> cellSet) {
		// Wraps rampIdx into 0..5 even when it is negative, e.g. -1 gives -1 % 6 = -1, then +6 =
		// 5.
		int rampCount = GEM_RAMPS.length;
		int ri = rampIdx % rampCount;
		if (ri < 0) ri += rampCount;
		int[] r = GEM_RAMPS[ri];
		int rgbCoreEdge = lerpRgb(0x121624, r[0], 0.34f);
		int rgbCoreRim = lerpRgb(0x202A42, r[1], 0.30f);
		int rgbCoreShade = lerpRgb(0x364866, r[2], 0.28f);
		int rgbCoreGlow = lerpRgb(0x567698, r[3], 0.36f);

		// A side whose neighbour cell is also crystal gets no fade, so tiles of one formation join
		// without seams.
		boolean nExp = cellSet.contains(pack(tx, ty - 1));
		boolean sExp = cellSet.contains(pack(tx, ty + 1));
		boolean wExp = cellSet.contains(pack(tx - 1, ty));
		boolean eExp = cellSet.contains(pack(tx + 1, ty));

		// The seed depends only on the cell position, so the same cell always bakes the same glint
		// angles.
		int seed = tx * 17 + ty * 29;
		float ang = (SmoothCanvas.hash(seed, 1) - 0.5f) * 4f;
		float flat = (SmoothCanvas.hash(seed, 2) - 0.5f) * 4f;

		int[] px = new int[16 * 16];
		for (int py = 0; py < 16; py++) {
			for (int pxX = 0; pxX < 16; pxX++) {
				// Distance from the pixel centre to each open side; 99 marks a closed side so it
				// never wins the minimum.
				float dn = nExp ? 99f : py + 0.5f;
				float ds = sExp ? 99f : 15.5f - py;
				float dw = wExp ? 99f : pxX + 0.5f;
				float de = eExp ? 99f : 15.5f - pxX;
				float d = Math.min(Math.min(dn, ds), Math.min(dw, de));
				// Where two adjacent sides are both open, the corner distance is measured from a
				// point just outside the corner minus 1.1, which rounds that corner off.
				if (!nExp && !wExp) {
					float dnw = (float) Math.hypot(pxX + 0.3f, py + 0.3f) - 1.1f;
					d = Math.min(d, dnw);
				}
				if (!nExp && !eExp) {
					float dne = (float) Math.hypot(15.7f - pxX, py + 0.3f) - 1.1f;
					d = Math.min(d, dne);
				}
				if (!sExp && !wExp) {
					float dsw = (float) Math.hypot(pxX + 0.3f, 15.7f - py) - 1.1f;
					d = Math.min(d, dsw);
				}
				if (!sExp && !eExp) {
					float dse = (float) Math.hypot(15.7f - pxX, 15.7f - py) - 1.1f;
					d = Math.min(d, dse);
				}
				// The edge fade rises as d goes from 0.15 to 3.0 pixels; for a lone cell the pixel
				// at x=0, y=8 has d=0.5, giving (0.5-0.15)/2.85 = 0.12 before smoothstep. Pixels
				// at 0.01 or below stay 0, fully transparent.
				float edge = SmoothCanvas.smoothstep(SmoothCanvas.clamp((d - 0.15f) / 2.85f));
				if (edge <= 0.01f) continue;

				float fx = pxX, fy = py;
				// Distance from the tile centre (7.5, 7.5) scaled by 8 and clamped, so colour and
				// alpha fall off toward the tile rim.
				float rad = SmoothCanvas.clamp((float) Math.hypot((fx - 7.5f) / 8f, (fy - 7.5f) / 8f));
				float rg = SmoothCanvas.clamp(0.55f - 0.38f * rad + 0.14f * (float) Math.sin(0.42f * fx + 0.36f * fy + seed));
				int rgb = lerpRgb(rgbCoreEdge, rgbCoreRim, rg);

				// A Gaussian band peaking 2.3 pixels in from the nearest open edge, at most 0.34,
				// that pulls colour toward the shade tone.
				float inner = (float) Math.exp(-Math.pow((d - 2.3f) / 1.15f, 2.0)) * 0.34f;
				rgb = lerpRgb(rgb, rgbCoreShade, inner);

				// Two diagonal streaks offset by the per-cell angles ang and flat; the brighter of
				// them lerps toward the glow colour, scaled by the edge fade.
				float d1 = Math.abs(fx - fy * 0.85f - ang);
				float d2 = Math.abs(fx + 0.9f * fy - 14.5f - flat);
				float gl = Math.max((float) Math.exp(-Math.pow(d1 / 0.85f, 2.0)), (float) Math.exp(-Math.pow(d2 / 0.9f, 2.0)) * 0.72f);
				rgb = lerpRgb(rgb, rgbCoreGlow, gl * 0.36f * edge);

				float aF = Interpolation.easeBetween(inner, 24f, 158f - rad * 22f, edge);
				// On the east column or south row where the neighbour continues, colour is pulled
				// 35% toward the edge tone and alpha cut to 88%.
				boolean dirtyEdge = (eExp && pxX == 15) || (sExp && py == 15);
				if (dirtyEdge) {
					rgb = lerpRgb(rgb, rgbCoreEdge, 0.35f);
					aF *= 0.88f;
				}
				// Alpha is clamped to 0..255 before packing with the 24-bit colour into ARGB.
				int am = Math.round(SmoothCanvas.clamp(aF / 255f) * 255f);
				px[py * 16 + pxX] = (am << 24) | (rgb & 0xFFFFFF);
			}
		}
		return px;
	}

	/**
	 * For each formation, builds a neighbour set, its centre, tile beds, spires with debris for
	 * the main one, and the shatter chunks, needles and dust. Formations with null or empty cells
	 * are skipped. All randomness comes from hashes keyed by formation id, so rebuilding the same
	 * formations yields identical geometry.
	 */
	private void buildGeometry(List<PrismaticCrystalBlob.Formation> fms) {
		int gid = 0;
		for (PrismaticCrystalBlob.Formation f : fms) {
			if (f.cells == null || f.cells.length == 0) continue;
			HashSet<Long> cellSet = new HashSet<>();
			int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE, maxx = Integer.MIN_VALUE, maxy = Integer.MIN_VALUE;
			float sx = 0f, sy = 0f;
			for (int c : f.cells) {
				// Cell indices are row-major: with levelWidth 32, cell 70 gives tx 6, ty 2.
				int tx = c % levelWidth, ty = c / levelWidth;
				cellSet.add(pack(tx, ty));
				minx = Math.min(minx, tx);
				maxx = Math.max(maxx, tx);
				miny = Math.min(miny, ty);
				maxy = Math.max(maxy, ty);
				sx = Interpolation.accumulateCentre(tx, 0.5f, 16f, sx);
				sy = Interpolation.accumulateCentre(ty, 0.5f, 16f, sy);
			}
			// Dividing the accumulated sums by the cell count gives the formation's mean centre in
			// pixels.
			float cx = sx / f.cells.length;
			float cy = sy / f.cells.length;
			int spanW = maxx - minx + 1;
			int spanH = maxy - miny + 1;
			// Formations with under four cells and id 2 or higher shatter at once; all others
			// start 0.09 s later. The offset is stored on every tile, spire and particle of the
			// formation so they break together.
			boolean singleSpire = f.cells.length < 4 && f.id >= 2;
			float shat = singleSpire ? 0f : 0.09f;

			FormationCenter fc = new FormationCenter();
			fc.id = f.id;
			fc.cx = cx;
			fc.cy = cy;
			fc.rampIdx = f.rampIdx;
			fc.cellCount = f.cells.length;
			fc.shatterOffset = shat;
			formCenters.add(fc);

			// Every tile is baked against cellSet, which must already hold all of the formation's
			// cells for the neighbour tests.
			for (int c : f.cells) {
				int tx = c % levelWidth, ty = c / levelWidth;
				TileBed tb = new TileBed();
				tb.tx = tx;
				tb.ty = ty;
				tb.rampIdx = f.rampIdx;
				tb.delay = f.eruptDelay;
				tb.shatterOffset = shat;
				tb.argb16 = bakeFeatheredCrystalTile16(tx, ty, f.rampIdx, cellSet);
				tileBeds.add(tb);
			}

			// Each spec row holds dx, dy, length, width, tilt, ramp, main flag, hex flag and depth
			// role; offsets are relative to the formation centre.
			float[][] specs = spireSpecsForShape(f.cells.length, spanW, spanH, f.rampIdx, f.id);
			for (int si = 0; si < specs.length; si++) {
				float[] s = specs[si];
				Spire sp = new Spire();
				sp.bx = cx + s[0];
				sp.by = cy + s[1];
				sp.length = s[2];
				sp.width = s[3];
				sp.tilt = s[4];
				// The cast happens before %, so a spec ramp of 7.0 gives 1.
				sp.rampIdx = (int) s[5] % GEM_RAMPS.length;
				if (sp.rampIdx < 0) sp.rampIdx += GEM_RAMPS.length;
				sp.isMain = s[6] > 0.5f;
				sp.isHex = s[7] > 0.5f;
				sp.depthRole = (int) s[8];
				// Main spires erupt at the formation delay; each other spire follows 0.02 s plus
				// 0.011 s per row index, e.g. row 3 starts 0.053 s later.
				sp.delay = f.eruptDelay + (sp.isMain ? 0f : 0.02f + si * 0.011f);
				// gid runs across all formations, so cid is unique in this effect; the hex outline
				// alternates its proportions on its parity.
				sp.cid = gid++;
				sp.formationId = f.id;
				sp.shatterOffset = shat;
				spires.add(sp);

				// Seven fragments burst from each main spire base, alternating stone and crystal
				// by index.
				if (sp.isMain) {
					for (int di = 0; di < 7; di++) {
						float hx = SmoothCanvas.hash(f.id * 53 + di, 701);
						float hy = SmoothCanvas.hash(f.id * 53 + di, 702);
						float hz = SmoothCanvas.hash(f.id * 53 + di, 703);
						float ang = (float) Interpolation.scaledAngle(hx, Math.PI, 0.64, -2.57610597594363);
						float speed = 18f + hy * 28f;
						Debris d = new Debris();
						d.x0 = Interpolation.scaledOffset(hz, 0.5f, 9f, sp.bx);
						d.y0 = sp.by + 0.5f;
						d.vx = (float) Math.cos(ang) * speed;
						d.vy = (float) Math.sin(ang) * speed - 15f;
						d.len = 1.5f + hx * 1.9f;
						d.wid = 0.9f + hz * 0.9f;
						d.vrot = (hy - 0.5f) * 12f;
						d.delay = f.eruptDelay;
						d.rampIdx = sp.rampIdx;
						d.isStone = di % 2 == 0;
						eruptDebris.add(d);
					}
				}
			}

			// Shatter particles start 8 pixels above the formation centre, where
			// renderShatterDetonation also centres its burst.
			float shy = cy - 8f;
			// Formations of two or more cells get 7 chunks, single cells 4, spread evenly around a
			// circle with up to about ±0.27 rad of jitter.
			int nbc = f.cells.length >= 2 ? 7 : 4;
			for (int bi = 0; bi < nbc; bi++) {
				float h1 = SmoothCanvas.hash(f.id * 61 + bi, 11);
				float h2 = SmoothCanvas.hash(f.id * 61 + bi, 12);
				float h3 = SmoothCanvas.hash(f.id * 61 + bi, 13);
				float ang = (float) (bi / (float) nbc * Math.PI * 2 + (h1 - 0.5f) * 0.55);
				float speed = 20f + h2 * 28f;
				ShatterChunk ch = new ShatterChunk();
				ch.x0 = cx + (float) Math.cos(ang) * 4f;
				ch.y0 = shy + (float) Math.sin(ang) * 4f;
				ch.vx = (float) Math.cos(ang) * speed;
				ch.vy = (float) Math.sin(ang) * speed - 14f;
				ch.sz = 2.2f + h3 * 2f;
				ch.ang0 = ang;
				ch.vrot = (h2 - 0.5f) * 14f;
				ch.rampIdx = (f.rampIdx + bi % 3) % GEM_RAMPS.length;
				// 0.18 s after the shatter offset is the same moment renderShatterDetonation
				// starts this formation's burst and render hides its spires.
				ch.delay = 0.18f + shat;
				bigChunks.add(ch);
			}
			// 9 needles for multi-cell formations, 5 otherwise, each at a hashed random angle.
			int nn = f.cells.length >= 2 ? 9 : 5;
			for (int ni = 0; ni < nn; ni++) {
				float h1 = SmoothCanvas.hash(f.id * 73 + ni, 21);
				float h2 = SmoothCanvas.hash(f.id * 73 + ni, 22);
				float h3 = SmoothCanvas.hash(f.id * 73 + ni, 23);
				float ang = (float) (h1 * Math.PI * 2);
				float speed = 36f + h2 * 44f;
				ShatterNeedle nd = new ShatterNeedle();
				nd.x0 = cx;
				nd.y0 = shy;
				nd.vx = (float) Math.cos(ang) * speed;
				nd.vy = (float) Math.sin(ang) * speed - 6f;
				nd.len = 3.6f + h3 * 3.8f;
				nd.wid = 0.8f + h1 * 0.6f;
				nd.ang = ang;
				nd.rampIdx = (f.rampIdx + ni % 2) % GEM_RAMPS.length;
				nd.delay = 0.18f + shat;
				razorNeedles.add(nd);
			}
			// 12 or 7 dust specks; their delay adds up to 0.04 s of hashed jitter so they do not
			// appear all at once.
			int nd = f.cells.length >= 2 ? 12 : 7;
			for (int di = 0; di < nd; di++) {
				float h1 = SmoothCanvas.hash(f.id * 89 + di, 31);
				float h2 = SmoothCanvas.hash(f.id * 89 + di, 32);
				float h3 = SmoothCanvas.hash(f.id * 89 + di, 33);
				float ang = (float) (h1 * Math.PI * 2);
				float speed = 8f + h2 * 22f;
				ShatterDust dst = new ShatterDust();
				dst.x0 = Interpolation.scaledOffset(h3, 0.5f, 12f, cx);
				dst.y0 = Interpolation.scaledOffset(h1, 0.5f, 14f, shy);
				dst.vx = (float) Math.cos(ang) * speed;
				dst.vy = (float) Math.sin(ang) * speed - 5f;
				dst.sz = 1.1f + h3 * 1.1f;
				dst.rampIdx = (f.rampIdx + di) % GEM_RAMPS.length;
				dst.delay = 0.18f + shat + h2 * 0.04f;
				glitterDust.add(dst);
			}
		}
		// render draws spires in list order, so those with larger base y (lower on screen) are
		// painted after those above them.
		spires.sort(Comparator.comparingDouble(PrismaticCrystalFx::baseYOf));
	}

	private static double baseYOf(Spire s) {
		return s.by;
	}

	// Base y for SpireValueFunction, the same key the spires are sorted by.
	static double spireBaseY(Spire s) {
		return baseYOf(s);
	}

	/**
	 * Picks one of four fixed layouts: nine spires when there are four or more cells or the
	 * bounding box is at least 2x2, five for a wide row, five for a tall column, and three for
	 * anything else. Odd formation ids flip s to -1, mirroring the x offsets and tilts of all but
	 * the nine-spire layout.
	 */
	private static float[][] spireSpecsForShape(int nc, int spanW, int spanH, int rampIdx, int fid) {
		float s = fid % 2 == 0 ? 1f : -1f;
		int r0 = rampIdx, r1 = (rampIdx + 1) % 6, r2 = (rampIdx + 2) % 6, r3 = (rampIdx + 3) % 6, r5 = (rampIdx + 5) % 6;
		// A two-cell diagonal pair has spanW and spanH of 2, so it takes the nine-spire layout
		// despite having few cells.
		if (nc >= 4 || (spanW >= 2 && spanH >= 2)) {
			return new float[][]{
					{-7.5f, -4.5f, 25.5f, 10.6f, -0.22f, r2, 0, 1, 0},
					{7.5f, -4.5f, 26.5f, 11.0f, 0.22f, r1, 0, 1, 0},
					{0f, 1.5f, 40.5f, 16.2f, -0.05f, r0, 1, 1, 1},
					{-10.5f, 4.8f, 30.0f, 11.4f, -0.42f, r5, 0, 0, 2},
					{10.5f, 4.4f, 31.0f, 11.8f, 0.38f, r1, 0, 1, 1},
					{-4.5f, 9.2f, 18.5f, 7.8f, -0.24f, r1, 0, 0, 2},
					{5.8f, 9.6f, 17.0f, 7.4f, 0.32f, r5, 0, 0, 2},
					{-13f, 9.8f, 15f, 6.8f, -0.72f, r2, 0, 0, 2},
					{12.8f, 9.4f, 15.5f, 7.0f, 0.68f, r0, 0, 0, 2}
			};
		}
		if (spanW >= 2) {
			return new float[][]{
					{-3.5f * s, 1.0f, 33.5f, 13.2f, -0.12f * s, r0, 1, 1, 1},
					{5.5f * s, 1.6f, 28.5f, 11.6f, 0.22f * s, r3, 0, 1, 1},
					{-11f * s, 4.2f, 21.0f, 8.4f, -0.50f * s, r5, 0, 0, 2},
					{11.2f * s, 4.2f, 19.5f, 8.0f, 0.52f * s, r1, 0, 0, 2},
					{1.0f * s, 5.4f, 15.0f, 6.6f, 0.08f * s, r2, 0, 0, 2}
			};
		}
		if (spanH >= 2) {
			return new float[][]{
					{-1.5f * s, -5.2f, 34.0f, 13.2f, 0.14f * s, r0, 1, 1, 1},
					{-4.6f * s, 2.6f, 22.0f, 8.6f, -0.34f * s, r5, 0, 0, 2},
					{1.6f * s, 8.2f, 27.0f, 11.0f, 0.28f * s, r2, 0, 1, 1},
					{4.6f * s, 11.5f, 17.0f, 7.2f, 0.62f * s, r1, 0, 0, 2},
					{-2.2f * s, 11.8f, 14.2f, 6.4f, -0.24f * s, r3, 0, 0, 2}
			};
		}
		return new float[][]{
				{-0.6f * s, 1.5f, 23.0f, 9.4f, -0.12f * s, r0, 1, 0, 2},
				{-4.6f * s, 3.6f, 14.6f, 6.4f, -0.52f * s, r1, 0, 0, 2},
				{4.0f * s, 3.4f, 14.2f, 6.2f, 0.46f * s, r3, 0, 1, 1}
		};
	}

	/**
	 * Draws one diamond-keel spire: a six-point outline, two shaded faces built from gradient
	 * strips, two tip facets, edge lines, and optional tip flare and crack lines. ft is the growth
	 * factor from render; at 0.02 or below nothing is drawn.
	 */
	private void drawDiamondKeelCrystal(Spire s, float ft, float gf, float pulse, float stillP, float shatP) {
		if (ft <= 0.02f) return;
		int[] r = GEM_RAMPS[s.rampIdx];
		int[] nxt = GEM_RAMPS[(s.rampIdx + 1) % GEM_RAMPS.length];
		float flare = 0.16f + pulse * 0.08f;
		int cSh = r[0], cBd = r[1], cLo = lerpRgb(r[2], nxt[2], flare);
		int cDk = r[4], cHi = lerpRgb(r[3], nxt[3], flare + 0.06f);
		int cMx = r[5];
		// Depth role 2 spires are drawn 10% brighter; roles 0 and 1 at 95%.
		float url = s.depthRole == 2 ? 1.10f : 0.95f;
		// Height scales directly with growth, while width starts at 52% and only reaches full size
		// at ft = 1.
		float H = s.length * ft;
		float Wd = s.width * (0.52f + 0.48f * SmoothCanvas.smoothstep(ft));
		// tilt is measured from vertical; the crystal axis points up the screen
		double axis = (float) (s.tilt - Math.PI / 2);
		// Tilt 0 gives an axis of -π/2, so (cEx, cEy) = (0, -1), straight up in y-down
		// coordinates; the perpendicular (cPx, cEx) is then (1, 0).
		float cEx = (float) Math.cos(axis), cEy = (float) Math.sin(axis);
		float cPx = -cEy;

		// With tilt 0 the base corners ax and bx sit half a width left and right of the base
		// point, and ax1 is the inner base point pulled in slightly and lifted 2% of the height.
		float hw = -0.5f * Wd;
		float ax = cPx * hw + s.bx, ay = hw * cEx + s.by;
		float lift = H * 0.02f;
		float inset = -0.04f * Wd;
		float insetX = cPx * inset, insetY = cEx * inset;
		float half = Wd * 0.5f;
		float bx = cPx * half + s.bx, by = half * cEx + s.by;
		float midH = H * 0.58f, midW = -0.36f * Wd;
		float ax1 = s.bx - cEx * lift + insetX;
		float cx0 = cPx * midW + (cEx * midH + s.bx), cy0 = midW * cEx + (midH * cEy + s.by);
		float capH = H * 0.66f;
		float cx1 = BufferUtils2.offsetAlong(cEx, capH, s.bx, insetX);
		float cy1 = BufferUtils2.offsetAlong(cEy, capH, s.by, insetY);
		float rimH = 0.52f * H, rimW = Wd * 0.34f;
		float tipx = cEx * H + s.bx, tipy = cEy * H + s.by;
		float rx = cPx * rimW + (cEx * rimH + s.bx), ry = rimH * cEy + s.by + rimW * cEx;
		float ay1 = s.by - lift * cEy + insetY;

		// A dark drop shadow below the base; it is drawn before the outline is written into qx and
		// qy because fillQuad overwrites them.
		fillQuad(back, ax - 0.6f, ay + 0.5f, bx + 0.6f, by + 0.5f, bx + 0.3f, by + 2f, ax - 0.3f, ay + 2f, 0x080A12, ft * 0.36f);

		// Outline order: left base, left shoulder at 58% height, tip, right rim at 52%, right
		// base, inner base.
		qx[0] = ax;
		qy[0] = ay;
		qx[1] = cx0;
		qy[1] = cy0;
		qx[2] = tipx;
		qy[2] = tipy;
		qx[3] = rx;
		qy[3] = ry;
		qx[4] = bx;
		qy[4] = by;
		qx[5] = ax1;
		qy[5] = ay1;
		front.poly(qx, qy, 6, cSh, 0.13f);
		// Left face, then right face, each as a coloured gradient on front and a lighter pass on
		// frontGlow.
		gradQuad(front, ax, ay, ax1, ay1, cx1, cy1, cx0, cy0, cBd, SmoothCanvas.clamp(0.34f * url), cLo, SmoothCanvas.clamp(0.16f * url), 10);

		float gfHi = gf * 0.2f;
		gradQuad(frontGlow, ax, ay, ax1, ay1, lerp(ax1, cx1, 0.55f), lerp(ay1, cy1, 0.55f), lerp(ax, cx0, 0.55f), lerp(ay, cy0, 0.55f), cHi, SmoothCanvas.clamp((gfHi + 0.28f) * url), cLo, 0.03f, 6);

		gradQuad(front, ax1, ay1, bx, by, rx, ry, cx1, cy1, cLo, 0.18f, cSh, 0.34f, 10);
		gradQuad(frontGlow, ax1, ay1, bx, by, rx, ry, cx1, cy1, cMx, 0.08f, cMx, SmoothCanvas.clamp((gf * 0.16f + 0.22f) * url), 6);

		// Glint strength grows with the eruption glow gf and the slow pulse; both top facets meet
		// at the tip.
		float gSt = 0.25f * gf + pulse * 0.05f;
		fillTri(front, cx0, cy0, tipx, tipy, cx1, cy1, cDk, SmoothCanvas.clamp(gSt + 0.40f));
		fillTri(frontGlow, cx0, cy0, tipx, tipy, cx1, cy1, cHi, SmoothCanvas.clamp(gSt + 0.30f));
		fillTri(front, cx1, cy1, tipx, tipy, rx, ry, cBd, SmoothCanvas.clamp(0.04f * pulse + 0.28f));
		fillTri(frontGlow, cx1, cy1, tipx, tipy, rx, ry, cMx, SmoothCanvas.clamp(gfHi + 0.22f));

		front.line(tipx, tipy, rx, ry, cSh, 0.6f, 0.32f);
		front.line(rx, ry, bx, by, cSh, 0.6f, 0.32f);
		front.line(ax, ay, cx0, cy0, cDk, 0.76f, 0.28f);
		front.line(rx, ry, tipx, tipy, cMx, 0.56f, 0.26f);
		front.line(ax1, ay1, cx1, cy1, cDk, 0.72f, 0.26f);
		frontGlow.line(cx0, cy0, tipx, tipy, cDk, 0.88f, 0.65f);
		front.line(cx0, cy0, tipx, tipy, 0xFFFFFF, 0.84f, 0.26f);
		frontGlow.line(cx1, cy1, tipx, tipy, cDk, 0.90f, 0.65f);
		front.line(cx1, cy1, tipx, tipy, 0xFFFFFF, 0.86f, 0.26f);
		front.line(cx0, cy0, cx1, cy1, cDk, 0.58f, 0.22f);
		front.line(cx1, cy1, rx, ry, cMx, 0.48f, 0.22f);

		// The still-life sweep lights a star flare at the tip once stillP passes 0.05.
		if (stillP > 0.05f) {
			float k = SmoothCanvas.smoothstep(stillP);
			float sz = 3.1f * k + 0.4f;
			front.starFlare(tipx, tipy, sz, sz, 0xFFFFFF, k * 0.86f, 0f, 0.34f);
			float gsz = 4.4f * k + 0.5f;
			frontGlow.starFlare(tipx, tipy, gsz, gsz, cMx, k * 0.58f, (float) (Math.PI / 4), 0.50f);
		}
		// During shatter, white crack lines across the facets brighten as shatP rises.
		if (shatP > 0.02f) {
			float e = SmoothCanvas.smoothstep(shatP);
			front.line(cx0, cy0, cx1, cy1, 0xFFFFFF, e * 0.96f, 0.36f);
			front.line(cx1, cy1, lerp(bx, rx, 0.6f), lerp(by, ry, 0.6f), 0xFFFFFF, e * 0.92f, 0.32f);
			front.line(lerp(ax, cx0, 0.5f), lerp(ay, cy0, 0.5f), cx1, cy1, cHi, e * 0.86f, 0.3f);
		}
	}

	/**
	 * Draws one hex-quartz spire: a seven-point outline with a shoulder, ridge and offset tip,
	 * three gradient faces, three tip facets, edge lines, and optional tip flare or cracks with a
	 * flash at the mid point. Returns early for ft at 0.02 or below.
	 */
	private void drawHexQuartzCrystal(Spire s, float ft, float gf, float pulse, float stillP, float shatP) {
		if (ft <= 0.02f) return;
		int[] r = GEM_RAMPS[s.rampIdx];
		int[] nxt = GEM_RAMPS[(s.rampIdx + 1) % GEM_RAMPS.length];
		float flare = 0.14f + pulse * 0.08f;
		int cSh = r[0], cBd = r[1], cLo = lerpRgb(r[2], nxt[2], flare);
		int cDk = r[4], cHi = lerpRgb(r[3], nxt[3], flare + 0.05f);
		int cMx = r[5];
		// Depth role 0 spires are dimmed to 76% through url, which scales most face and edge
		// alphas.
		float url = s.depthRole == 0 ? 0.76f : 1.0f;
		float H = s.length * ft;
		float Wd = s.width * (0.55f + 0.45f * SmoothCanvas.smoothstep(ft));
		// tilt is measured from vertical; the crystal axis points up the screen
		double axis = (float) (s.tilt - Math.PI / 2);
		float cEx = (float) Math.cos(axis), cEy = (float) Math.sin(axis);
		float cPx = -cEy;
		// alternate crystals get a slightly different silhouette
		boolean even = s.cid % 2 == 0;
		float baseW = even ? 0.52f : 0.55f;
		float shoulderW = even ? 0.37f : 0.41f;
		float leftF = even ? 0.76f : 0.74f;
		float ridgeF = even ? 0.79f : 0.81f;
		float midF = even ? 0.81f : 0.79f;
		float botF = even ? 0.72f : 0.75f;
		float lAng = even ? -0.17f : -0.19f;
		float sylG = even ? 0.19f : 0.18f;
		float rAng = even ? -0.02f : 0.03f;
		// Ratio of base to shoulder width, about 1.41 for even cid and 1.34 for odd, used to place
		// the two inner base points p5 and p6.
		float taper = baseW / shoulderW;

		float w0 = -baseW * Wd;
		float p0x = cPx * w0 + s.bx, p0y = w0 * cEx + s.by;
		float lift = H * 0.02f;
		float liftX = cEx * lift;
		float low = lAng * taper * Wd;
		float liftY = lift * cEy;
		float p6x = cPx * low + (s.bx - liftX);
		float high = taper * sylG * Wd;
		float p6y = low * cEx + (s.by - liftY);
		float p5x = cPx * high + (s.bx - liftX);
		float w4 = baseW * Wd;
		float p4x = cPx * w4 + s.bx, p4y = w4 * cEx + s.by;
		float leftH = leftF * H;
		float p5y = high * cEx + (s.by - liftY);
		float w1 = -shoulderW * Wd;
		float p1x = cPx * w1 + (cEx * leftH + s.bx), p1y = w1 * cEx + (leftH * cEy + s.by);
		float midH = midF * H;
		float midW = lAng * Wd;
		float mx = cPx * midW + (cEx * midH + s.bx), my = midW * cEx + (midH * cEy + s.by);
		float ridgeH = ridgeF * H;
		float ridgeW = sylG * Wd;
		float rightH = botF * H;
		float rightW = shoulderW * Wd;
		float p3x = cPx * rightW + (cEx * rightH + s.bx), p3y = rightW * cEx + (rightH * cEy + s.by);
		float tipW = rAng * Wd;
		float tipx = cPx * tipW + (cEx * H + s.bx), tipy = tipW * cEx + (cEy * H + s.by);
		float gfLow = gf * 0.16f;
		float nx = cPx * ridgeW + (cEx * ridgeH + s.bx), ny = ridgeW * cEx + (ridgeH * cEy + s.by);

		// A coloured glow pad and a dark shadow under the base, both drawn before the outline is
		// written into the scratch arrays.
		fillQuad(backGlow, s.bx - Wd * 0.52f, s.by + 0.6f, 0.82f * Wd + s.bx, s.by + 0.2f, 0.56f * Wd + s.bx, 0.44f * Wd + s.by,
				s.bx - 0.42f * Wd, s.by + 0.36f * Wd, cLo, (gfLow + 0.14f) * ft * url);
		fillQuad(back, p0x - 0.8f, p0y + 0.6f, p4x + 0.8f, p4y + 0.6f, p4x + 0.4f, p4y + 2.4f, p0x - 0.4f, p0y + 2.4f, 0x080A12, ft * 0.34f);

		// Outline order: left base, left shoulder, tip, right shoulder, right base, then the inner
		// base points p5 and p6.
		qx[0] = p0x;
		qy[0] = p0y;
		qx[1] = p1x;
		qy[1] = p1y;
		qx[2] = tipx;
		qy[2] = tipy;
		qx[3] = p3x;
		qy[3] = p3y;
		qx[4] = p4x;
		qy[4] = p4y;
		qx[5] = p5x;
		qy[5] = p5y;
		qx[6] = p6x;
		qy[6] = p6y;
		front.poly(qx, qy, 7, cSh, 0.12f);

		// A faint highlight line runs up the axis from 6% to 77% of the height, then to the tip.
		float shL = 0.06f * H;
		float shO = Wd * 0.04f;
		float shX = cPx * shO;
		float shY = cEx * shO;
		float shFade = 0.77f * H;
		float shFarX = BufferUtils2.offsetAlong(cEx, shFade, s.bx, shX);
		float shFarY = BufferUtils2.offsetAlong(cEy, shFade, s.by, shY);
		front.line(cEx * shL + s.bx + shX, cEy * shL + s.by + shY, shFarX, shFarY, cHi, url * 0.18f, 0.22f);
		front.line(shFarX, shFarY, tipx, tipy, cMx, url * 0.20f, 0.22f);

		float aMid = url * 0.22f;
		// Left face from p0 and p6 up to p1 and mx, then the middle face up to the ridge point nx,
		// then the right face to p3, each with a frontGlow pass.
		gradQuad(front, p0x, p0y, p6x, p6y, mx, my, p1x, p1y, cBd, url * 0.32f, cLo, aMid, 10);
		float gfHi = gf * 0.18f;
		float gfMid = 0.14f * gf;
		gradQuad(frontGlow, p0x, p0y, p6x, p6y, mx, my, p1x, p1y, cHi, (gfHi + 0.26f) * url, cDk, (gfMid + 0.16f) * url, 6);

		gradQuad(front, p6x, p6y, p5x, p5y, nx, ny, mx, my, cBd, aMid, cLo, url * 0.11f, 10);
		float lx = lerp(p6x, mx, 0.45f), ly = lerp(p6y, my, 0.45f);
		float rx2 = lerp(p5x, nx, 0.45f), ry2 = lerp(p5y, ny, 0.45f);
		gradQuad(frontGlow, p6x, p6y, p5x, p5y, rx2, ry2, lx, ly, cHi, Interpolation.easeBetween(gf, 0.22f, 0.24f, url), cLo, 0.02f, 6);

		gradQuad(front, p5x, p5y, p4x, p4y, p3x, p3y, nx, ny, cSh, 0.34f, cSh, 0.26f, 8);
		gradQuad(frontGlow, p5x, p5y, p4x, p4y, p3x, p3y, nx, ny, cMx, url * 0.09f, cMx, (gfLow + 0.22f) * url, 6);

		// Three tip facets; the right one ignores url so its shading does not depend on depth
		// role.
		float gSt = 0.24f * gf + pulse * 0.05f;
		fillTri(front, p1x, p1y, tipx, tipy, mx, my, cDk, SmoothCanvas.clamp(0.36f + gSt) * url);
		fillTri(frontGlow, p1x, p1y, tipx, tipy, mx, my, cHi, SmoothCanvas.clamp(0.28f + gSt) * url);
		fillTri(front, mx, my, tipx, tipy, nx, ny, cLo, SmoothCanvas.clamp(gSt * 0.8f + 0.22f) * url);
		fillTri(frontGlow, mx, my, tipx, tipy, nx, ny, cDk, SmoothCanvas.clamp(gSt + 0.16f) * url);
		fillTri(front, nx, ny, tipx, tipy, p3x, p3y, cSh, SmoothCanvas.clamp(0.03f * pulse + 0.32f));
		fillTri(frontGlow, nx, ny, tipx, tipy, p3x, p3y, cMx, SmoothCanvas.clamp(gfHi + 0.22f) * url);

		front.line(tipx, tipy, p3x, p3y, cSh, 0.56f, 0.32f);
		front.line(p3x, p3y, p4x, p4y, cSh, 0.56f, 0.32f);
		front.line(p0x, p0y, p1x, p1y, cDk, url * 0.70f, 0.30f);
		front.line(p6x, p6y, mx, my, cDk, url * 0.62f, 0.26f);
		float aEdge = 0.42f * url;
		front.line(p5x, p5y, nx, ny, cHi, aEdge, 0.24f);
		front.line(p3x, p3y, tipx, tipy, cMx, url * 0.52f, 0.26f);
		frontGlow.line(p1x, p1y, tipx, tipy, cDk, (gfMid + 0.82f) * url, 0.65f);
		front.line(p1x, p1y, tipx, tipy, 0xFFFFFF, (gfHi + 0.80f) * url, 0.26f);
		frontGlow.line(mx, my, tipx, tipy, cDk, (gfMid + 0.78f) * url, 0.60f);
		front.line(mx, my, tipx, tipy, 0xFFFFFF, (gfHi + 0.74f) * url, 0.24f);
		front.line(nx, ny, tipx, tipy, cMx, url * 0.50f, 0.24f);
		front.line(p1x, p1y, mx, my, cDk, url * 0.54f, 0.24f);
		front.line(mx, my, nx, ny, cDk, url * 0.48f, 0.22f);
		front.line(nx, ny, p3x, p3y, cMx, aEdge, 0.22f);

		if (stillP > 0.05f) {
			float k = SmoothCanvas.smoothstep(stillP);
			float sz = 3.2f * k + 0.4f;
			front.starFlare(tipx, tipy, sz, sz, 0xFFFFFF, k * 0.86f, 0f, 0.36f);
			float gsz = 4.8f * k + 0.5f;
			frontGlow.starFlare(tipx, tipy, gsz, gsz, cMx, k * 0.62f, (float) (Math.PI / 4), 0.55f);
		}

		// The crack runs from the left shoulder through mx to a point 55% of the way from p6 to
		// the ridge, then on to the ridge.
		if (shatP > 0.02f) {
			float e = SmoothCanvas.smoothstep(shatP);
			float cutX = lerp(p6x, nx, 0.55f), cutY = lerp(p6y, ny, 0.55f);
			front.line(p1x, p1y, mx, my, 0xFFFFFF, e * 0.96f, 0.40f);
			front.line(mx, my, cutX, cutY, 0xFFFFFF, e * 0.94f, 0.36f);
			front.line(cutX, cutY, nx, ny, cHi, e * 0.88f, 0.32f);
			float fl = e * 3.4f;
			frontGlow.starFlare(mx, my, fl, fl, 0xFFFFFF, e * 0.90f, 0.4f, 0.45f);
		}
	}

	/**
	 * Growth curve for spires; the input is clamped first, so growth before or after the 0.17 s
	 * window uses the end values.
	 */
	private static float easeOutBackMild(float x) {
		x = SmoothCanvas.clamp(x);
		float t = x - 1f;
		return Interpolation.mulAdd(t, 1.06f, t, 2.06f * t * t * t + 1f);
	}

	/**
	 * Packs x into the high 32 bits and y into the low 32; masking y keeps a negative y from
	 * filling the x bits, e.g. pack(3, -1) is 0x00000003FFFFFFFF.
	 */
	private static long pack(int x, int y) {
		return (((long) x) << 32) | (y & 0xFFFFFFFFL);
	}

	/**
	 * Mixes two RGB colours per channel with t clamped; the inputs' top byte is ignored, so alpha
	 * must be handled separately.
	 */
	private static int lerpRgb(int a, int b, float t) {
		t = SmoothCanvas.clamp(t);
		int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
		int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
		int r = BufferUtils2.lerpChannel(br - ar, t, ar);
		int g = BufferUtils2.lerpChannel(bg - ag, t, ag);
		int bl = BufferUtils2.lerpChannel(bb - ab, t, ab);
		return (r << 16) | (g << 8) | bl;
	}

	private static float lerp(float a, float b, float t) {
		return Interpolation.scaledOffset(b, a, t, a);
	}

	/**
	 * Writes the four corners into the shared scratch arrays, replacing slots 0 to 3, and fills
	 * them as one polygon.
	 */
	private void fillQuad(SmoothCanvas c, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int rgb, float a) {
		float[] px = qx;
		px[0] = x0;
		px[1] = x1;
		px[2] = x2;
		px[3] = x3;
		float[] py = qy;
		py[0] = y0;
		py[1] = y1;
		py[2] = y2;
		py[3] = y3;
		c.poly(px, py, 4, rgb, a);
	}

	/**
	 * Same as fillQuad with three corners, replacing slots 0 to 2.
	 */
	private void fillTri(SmoothCanvas c, float x0, float y0, float x1, float y1, float x2, float y2, int rgb, float a) {
		float[] px = qx;
		px[0] = x0;
		px[1] = x1;
		px[2] = x2;
		float[] py = qy;
		py[0] = y0;
		py[1] = y1;
		py[2] = y2;
		c.poly(px, py, 3, rgb, a);
	}

	/**
	 * Fakes a gradient across quad A, B, C, D by cutting it into steps strips between edge A-D and
	 * edge B-C, each filled with colour and alpha sampled at the strip's middle. With 10 steps the
	 * first strip spans 0 to 0.1 of the way and uses the value at 0.05.
	 */
	private void gradQuad(SmoothCanvas c, float aox, float aoy, float boxx, float box, float cox, float coy, float dox, float doy, int ca1x, float a1x, int ca2x, float a2x, int steps) {
		for (int i = 0; i < steps; i++) {
			float u0 = i / (float) steps, u1 = (i + 1) / (float) steps;
			float um = (u0 + u1) * 0.5f;
			float p0x = lerp(aox, dox, u0), p0y = lerp(aoy, doy, u0);
			float p1x = lerp(boxx, cox, u0), p1y = lerp(box, coy, u0);
			float p1ox = lerp(boxx, cox, u1), p1ooy = lerp(box, coy, u1);
			float p0ox = lerp(aox, dox, u1), p0ooy = lerp(aoy, doy, u1);
			int rCol = lerpRgb(ca1x, ca2x, um);
			float rA = lerp(a1x, a2x, um);
			fillQuad(c, p0x, p0y, p1x, p1y, p1ox, p1ooy, p0ox, p0ooy, rCol, rA);
		}
	}

	/**
	 * Opening shockwave around the hero, only called by render for t between 0.02 and 0.38, which
	 * keeps u in 0..1 and the fade exponent valid.
	 */
	private void renderOpeningSeismicBurst(float t) {
		// u runs from 0 to 1 over the 0.36 s window; fade drops from 1 to 0 while prog eases out
		// quartically from 0 to 1.
		float u = (t - 0.02f) / 0.36f;
		float fade = (float) Math.pow(1f - u, 1.45);
		float prog = 1f - (float) Math.pow(1f - SmoothCanvas.clamp(u), 4.0);
		// Ten rays 0.628 rad (a tenth of a turn) apart, each jittered by up to ±0.14 rad and drawn
		// as a dark diamond under a bright one.
		int rays = 10;
		for (int i = 0; i < rays; i++) {
			float h = SmoothCanvas.hash(i, 91) - 0.5f;
			float ang = (float) (h * 0.28 + i * 0.6283185307179586);
			float len = (32f + SmoothCanvas.hash(i, 92) * 34f) * prog;
			float w = Math.max(4f, len * 0.42f);
			float sx0 = heroWx + (float) Math.cos(ang) * w;
			float sy0 = Interpolation.mulAdd((float) Math.sin(ang), w, 0.62f, heroWy + 2f);
			float sx1 = heroWx + (float) Math.cos(ang) * len;
			float sy1 = Interpolation.mulAdd((float) Math.sin(ang), len, 0.62f, heroWy + 2f);
			float ang2 = (float) Math.atan2(sy1 - sy0, sx1 - sx0);
			float dia = (float) Math.hypot(sx1 - sx0, sy1 - sy0) * 0.5f;
			float mx = (sx0 + sx1) * 0.5f;
			float my = (sy0 + sy1) * 0.5f;
			back.diamond(mx, my, dia, fade * 1.1f, ang2, 0x080A12, fade * 0.52f);
			backGlow.diamond(mx, my, dia, fade * 0.65f, ang2, (i % 2 == 0 ? 0xCEFCFF : 0xFFFFFF), fade * 0.85f);
		}
		// Two crescent arcs on opposite sides expand from 8 to 60 pixels as prog goes from 0 to 1.
		float ringR = 8f + prog * 52f;
		backGlow.crescentArc(heroWx, heroWy + 2f, ringR, ringR * 0.58f, -0.55f, 0.85f, fade * 2.5f, 0xCEFCFF, fade * 0.72f, 16, 0.48f, 0.12f);
		backGlow.crescentArc(heroWx, heroWy + 2f, ringR * 0.92f, ringR * 0.54f, 2.6915927f, 4.091593f, fade * 2.3f, 0xFFFFFF, fade * 0.75f, 16, 0.48f, -0.1f);

		// The flash follows sin(π·t/0.22), peaking at t = 0.11 and gone by 0.22.
		if (t < 0.22f) {
			float flash = (float) Math.sin(SmoothCanvas.clamp(t / 0.22f) * Math.PI);
			frontGlow.starFlare(heroWx, heroWy - 6f, flash * 8.5f, flash * 8.5f, 0xFFFFFF, flash * 0.95f, 0f, 0.90f);
		}
	}

	/**
	 * Shatter burst for each formation, then the needles, chunks and dust, all timed by the
	 * shatter clock passed in as now. Each element shows only inside its own window after its
	 * delay, so formations with a 0.09 offset burst later than those with none.
	 */
	private void renderShatterDetonation(float now) {
		for (FormationCenter fc : formCenters) {
			// The burst runs 0.38 s from 0.18 s after the formation's shatter offset.
			float st = fc.shatterOffset + 0.18f;
			if (now < st || now > st + 0.38f) continue;
			float u = (now - st) / 0.38f;
			float fade = (float) Math.pow(1f - u, 1.35);
			float cx = fc.cx, cy = fc.cy - 8f;
			// Bursts scale 1.25 for four or more cells, 1 for two or three, 0.75 for a single
			// cell.
			float scale = fc.cellCount >= 4 ? 1.25f : fc.cellCount >= 2 ? 1f : 0.75f;
			int ri = fc.rampIdx % GEM_RAMPS.length;
			if (ri < 0) ri += GEM_RAMPS.length;
			int[] r = GEM_RAMPS[ri];
			int bm = r[3];
			int cMx = r[5];
			int cLo = r[2];
			int cSh = 0x080A12;

			// The dark core and star flares fill only the first 45% of the burst.
			if (u < 0.45f) {
				float smokeFade = (float) Math.pow(1f - u / 0.45f, 1.2);
				back.diamond(cx, cy, 6f * scale * smokeFade, 6f * scale * smokeFade, (float) (Math.PI / 4), cSh, smokeFade * 0.55f);
				frontGlow.starFlare(cx, cy, 15f * scale * smokeFade, 15f * scale * smokeFade, bm, smokeFade * 0.90f, (float) (Math.PI / 4), 1.6f * scale * smokeFade);
				front.starFlare(cx, cy, 13.5f * scale * smokeFade, 13.5f * scale * smokeFade, 0xFFFFFF, smokeFade * 0.98f, 0f, 1.4f * scale * smokeFade);
			}

			// The ring radius eases from 4 out to 4 + 20·scale pixels, and the arc angles turn by
			// 0.5 rad over the burst.
			float ringR = (1f - (float) Math.pow(1f - SmoothCanvas.clamp(u), 4.0)) * 20f * scale + 4f;
			float ringOf = fc.id % 2 == 0 ? 0.25f : -0.22f;
			frontGlow.crescentArc(cx, cy, ringR, ringR * 0.68f, -0.5f + u * 0.5f, 1.15f + u * 0.5f, 2.2f * scale * fade, cLo, fade * 0.88f, 14, 0.45f, ringOf);
			frontGlow.crescentArc(cx, cy, ringR * 0.92f, ringR * 0.62f, 2.7415926f + u * 0.5f, 4.241593f + u * 0.5f, 1.8f * scale * fade, cMx, fade * 0.84f, 14, 0.45f, ringOf);
			front.crescentArc(cx, cy, ringR * 0.96f, ringR * 0.65f, -0.30f + u * 0.5f, 0.95f + u * 0.5f, 0.95f * scale * fade, 0xFFFFFF, fade * 0.90f, 14, 0.45f, ringOf);
		}

		// Needles live 0.4 s and slow by up to 35% as u rises; their trail starts back along the
		// velocity and shortens as ease fades.
		for (ShatterNeedle nd : razorNeedles) {
			if (now < nd.delay || now > nd.delay + 0.4f) continue;
			float lt = now - nd.delay;
			float u = lt / 0.4f;
			float ease = (float) Math.pow(1f - u, 1.35);
			float slow = 1f - 0.35f * u;
			float x = nd.x0 + nd.vx * lt * slow;
			float y = Interpolation.mulAdd(lt, 12f, lt, Interpolation.mulAdd(nd.vy, lt, slow, nd.y0));
			int[] r = GEM_RAMPS[nd.rampIdx];
			int bright = r[2];
			float tx = BufferUtils2.trailBack(nd.vx, 0.045f, ease, x);
			float ty = BufferUtils2.trailBack(nd.vy, 0.045f, ease, y);
			frontGlow.line(tx, ty, x, y, bright, ease * 0.72f, 0.25f + ease * 0.9f);
			front.diamond(x, y, Interpolation.easeBetween(ease, 0.6f, 0.4f, nd.len * 0.5f), nd.wid * 0.5f * ease, nd.ang, 0xFFFFFF, ease * 0.95f);
		}

		// Chunks live 0.58 s, spin at vrot, and shrink from full size as ease falls.
		for (ShatterChunk ch : bigChunks) {
			if (now < ch.delay || now > ch.delay + 0.58f) continue;
			float lt = now - ch.delay;
			float u = lt / 0.58f;
			float ease = (float) Math.pow(1f - u, 1.3);
			float x = ch.x0 + ch.vx * lt * (1f - 0.32f * u);
			float y = Interpolation.mulAdd(lt, 26f, lt, ch.vy * lt + ch.y0);
			drawFacetedChunk(x, y, Interpolation.easeBetween(ease, 0.55f, 0.45f, ch.sz), ch.ang0 + ch.vrot * lt, ch.rampIdx, ease);
		}

		// Dust lives 0.62 s; the twinkle term swings between 0.1 and 1 with time, offset per speck
		// by its start x.
		for (ShatterDust dst : glitterDust) {
			if (now < dst.delay || now > dst.delay + 0.62f) continue;
			float lt = now - dst.delay;
			float u = lt / 0.62f;
			float ease = (float) Math.pow(1f - u, 1.45);
			float x = dst.x0 + dst.vx * lt * (1f - 0.45f * u);
			float y = Interpolation.mulAdd(lt, 6f, lt, dst.vy * lt + dst.y0);
			int[] r = GEM_RAMPS[dst.rampIdx];
			int spark = r[4];
			float twk = 0.55f + 0.45f * (float) Math.sin(14f * now + dst.x0);
			front.diamond(x, y, dst.sz * 0.7f * ease, dst.sz * 0.45f * ease, lt * 4f + dst.y0, spark, 0.85f * ease * twk);
			frontGlow.diamond(x, y, dst.sz * 0.9f * ease, dst.sz * 0.6f * ease, lt * 4f + dst.y0, r[3], 0.65f * ease * twk);
		}
	}

	/**
	 * Draws a rotated five-point chunk with one glowing and one shaded facet and a white edge.
	 * Nothing is drawn when alpha is 0.02 or below or size is 0.4 or below.
	 */
	private void drawFacetedChunk(float cx, float cy, float size, float ang, int rampIdx, float al) {
		if (al <= 0.02f || size <= 0.4f) return;
		int[] sc = GEM_RAMPS[rampIdx];
		float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
		float d = size;
		float[] pxx = new float[5];
		float[] pyy = new float[5];
		pxx[0] = d * 1.15f;
		pyy[0] = 0;
		pxx[1] = d * 0.25f;
		pyy[1] = d * 0.55f;
		pxx[2] = d * -0.85f;
		pyy[2] = d * 0.35f;
		pxx[3] = d * -0.95f;
		pyy[3] = -d * 0.30f;
		pxx[4] = d * 0.15f;
		pyy[4] = -d * 0.52f;
		// Local corner offsets are rotated by ang and moved to the centre.
		for (int i = 0; i < 5; i++) {
			qx[i] = cx + pxx[i] * cs - pyy[i] * sn;
			qy[i] = cy + pxx[i] * sn + pyy[i] * cs;
		}
		front.poly(qx, qy, 5, sc[2], al * 0.84f);
		// Points 2 and 3 are copied out because the first fillQuad overwrites scratch slots 1 to
		// 3; slots 0 and 4 keep their values for the second quad.
		float x2 = qx[2], y2 = qy[2], x3 = qx[3], y3 = qy[3];
		fillQuad(frontGlow, qx[0], qy[0], qx[1], qy[1], x2, y2, cx, cy, sc[4], al * 0.88f);
		fillQuad(front, qx[0], qy[0], cx, cy, x3, y3, qx[4], qy[4], sc[0], al * 0.72f);
		front.line(qx[0], qy[0], x2, y2, 0xFFFFFF, al * 0.92f, 0.30f);
	}

	/**
	 * Returns null without building anything when blob or level is null or the blob has no active
	 * formations; otherwise builds and starts the effect at once.
	 */
	public static PrismaticCrystalFx show(PrismaticCrystalBlob blob, Level level, int newCell, boolean playEruption) {
		if (blob == null || level == null) return null;
		if (!blob.hasActiveFormations()) return null;
		PrismaticCrystalFx fx = build(blob.getFormations(), level.width(), newCell, playEruption, false);
		fx.play();
		return fx;
	}

	/**
	 * Sizes the canvas to cover the hero cell and every formation cell, then passes the bounds to
	 * the constructor.
	 */
	private static PrismaticCrystalFx build(List<PrismaticCrystalBlob.Formation> fms, int lw, int newCell, boolean playEruption, boolean headless) {
		float hcx = (newCell % lw + 0.5f) * 16f;
		float hcy = (newCell / lw + 0.5f) * 16f;
		// Bounds start 48 pixels around the hero cell centre.
		float minx = Math.min(Float.MAX_VALUE, hcx - ORIGIN_MARGIN);
		float miny = Math.min(Float.MAX_VALUE, hcy - ORIGIN_MARGIN);
		float maxx = Math.max(-Float.MAX_VALUE, hcx + ORIGIN_MARGIN);
		float maxy = Math.max(-Float.MAX_VALUE, hcy + ORIGIN_MARGIN);
		for (PrismaticCrystalBlob.Formation f : fms) {
			for (int c : f.cells) {
				float fx = (c % lw + 0.5f) * 16f;
				float fy = (c / lw + 0.5f) * 16f;
				// Each cell widens the bounds 30 pixels left and right, 52 above and 28 below,
				// leaving room for spires that rise above their cells.
				minx = Math.min(minx, fx - 30);
				maxx = Math.max(maxx, fx + 30);
				miny = Math.min(miny, fy - 52);
				maxy = Math.max(maxy, fy + 28);
			}
		}
		// Canvas size is clamped to 64..320 wide and 64..280 tall; with no formation cells it is
		// 96 by 96 around the hero.
		int w = Math.max(64, Math.min(320, (int) Math.ceil(maxx - minx)));
		int h = Math.max(64, Math.min(280, (int) Math.ceil(maxy - miny)));
		// When an extent is over its cap, the origin is centred on the hero (160 and 140 are half
		// the caps) instead of the top-left bound.
		float ox = (maxx - minx) > 320 ? hcx - 160 : minx;
		float oy = (maxy - miny) > 280 ? hcy - 140 : miny;
		PrismaticCrystalFx fx = new PrismaticCrystalFx(w, h, ox, oy, hcx, hcy, lw, fms, playEruption, headless);
		return fx;
	}

	private static final float ORIGIN_MARGIN = 48f;

	/**
	 * Without the eruption, the effect starts in STILL_LIFE with time at 1.0. A headless instance
	 * builds geometry but skips the first redraw; step and stepShatter also skip camera shakes for
	 * it.
	 */
	private PrismaticCrystalFx(int w, int h, float ox, float oy, float heroWx, float heroWy, int levelWidth,
							   List<PrismaticCrystalBlob.Formation> fms, boolean playEruption, boolean headless) {
		super(w, h, true, 3f, 1.5f, headless);
		this.heroWx = heroWx;
		this.heroWy = heroWy;
		this.levelWidth = levelWidth;
		this.playEruption = playEruption;
		this.phase = playEruption ? Phase.ERUPTION : Phase.STILL_LIFE;
		originAll(ox, oy);
		buildGeometry(fms);
		if (!playEruption) {
			time = 1.0f;
		}
		if (!headless) {
			redraw();
		}
	}

	/**
	 * Repaints every layer for time now in order: opening burst, floor tiles, main-spire impact
	 * rings, spires, eruption debris, refraction rays, then the shatter burst on top.
	 */
	@Override
	public void render(float now) {
		if (playEruption && phase == Phase.ERUPTION && now >= 0.02f && now <= 0.38f) {
			renderOpeningSeismicBurst(now);
		}
		// Tile opacity combines the eruption fade-in, computed from the tile's delay and a 0.09 s
		// window, with the shatter fade-out.
		for (TileBed tb : tileBeds) {
			float feather = 1f;
			if (playEruption) {
				feather = LevelEffectCallback.clampRatio(now, tb.delay, 0.09f);
			}
			float fade = 1f;
			if (phase == Phase.SHATTER) {
				// Tiles fade out over 0.14 s once the shatter clock passes offset + 0.18; with
				// offset 0.09, at clock 0.34 the fade is 1 - (0.34-0.27)/0.14 = 0.5.
				float dstStart = tb.shatterOffset + 0.18f;
				if (shatterClock >= dstStart) {
					fade = SmoothCanvas.clamp(1f - (shatterClock - dstStart) / 0.14f);
				}
			}
			float op = feather * fade;
			if (op > 0.01f) {
				blitFeatheredTile(back, tb.argb16, tb.tx, tb.ty, op);
			}
		}
		// Each main spire gets a 0.30 s ground ring from its own delay, and only while now is at
		// most 0.70.
		if (playEruption && now <= 0.70f) {
			for (Spire s : spires) {
				if (!s.isMain) continue;
				if (now < s.delay || now > s.delay + 0.30f) continue;
				float u = (now - s.delay) / 0.30f;
				float fade = (float) Math.pow(1f - u, 1.4);
				float radius = LevelEffectCallback.easeOutOffset(u, 13.5f, 4.5f);
				int ring = GEM_RAMPS[s.rampIdx][2];
				back.crescentArc(s.bx, s.by + 1f, radius, radius * 0.44f, -0.35f, 1.40f, fade * 1.4f, 0x080A12, fade * 0.46f, 14, 0.45f, 0f);
				backGlow.crescentArc(s.bx, s.by + 1f, radius, radius * 0.44f, -0.35f, 1.40f, fade * 1.1f, ring, fade * 0.84f, 14, 0.45f, 0f);
				frontGlow.crescentArc(s.bx, s.by + 1f, radius * 0.88f, radius * 0.38f, 2.7915928f, 4.341593f, fade * 0.9f, 0xFFFFFF, fade * 0.78f, 14, 0.45f, 0f);
			}
		}
		for (Spire s : spires) {
			if (playEruption && now < s.delay) continue;
			float dstStart = s.shatterOffset + 0.18f;
			// Once its formation's burst starts, a spire is no longer drawn; the chunks and
			// needles take over.
			if (phase == Phase.SHATTER && shatterClock >= dstStart) continue;

			float fadet = 1f;
			float gf = 0f;
			// During the first 0.30 s after its delay a spire grows over 0.17 s, and its eruption
			// glow gf decays over 0.24 s with exponent 1.6.
			if (playEruption && now < s.delay + 0.30f) {
				float growU = LevelEffectCallback.clampRatio(now, s.delay, 0.17f);
				fadet = growU < 1f ? easeOutBackMild(growU) : 1f;
				gf = (float) Math.pow(SmoothCanvas.clamp(1f - (now - s.delay) / 0.24f), 1.6);
			}

			// Each formation pulses on a slow sine shifted by its id, so neighbouring formations
			// do not pulse in step.
			float bright = 0.55f * now;
			float pulse = (float) Math.sin(bright + s.formationId * 0.75f);

			// A pointer sweeps through formation ids at 0.35 per second, wrapping at the formation
			// count. With three formations at now = 2.9, q = 1.015, so formation 1's main spire
			// gets stillP = 1 - 0.015/0.24 ≈ 0.94.
			float stillP = 0f;
			if (s.isMain && phase == Phase.STILL_LIFE) {
				float period = Math.max(1f, formCenters.size());
				float q = (0.35f * now) % period;
				float d = Math.abs(q - s.formationId % Math.max(1, formCenters.size()));
				if (d < 0.24f) stillP = 1f - d / 0.24f;
			}

			// shatP rises over 0.18 s after the spire's shatter offset, ahead of its removal at
			// offset + 0.18, and adds glow up to 0.45.
			float shatP = 0f;
			if (phase == Phase.SHATTER) {
				shatP = LevelEffectCallback.clampRatio(shatterClock, s.shatterOffset, 0.18f);
				gf = Math.max(gf, shatP * shatP * 0.45f);
			}

			if (s.isHex) {
				drawHexQuartzCrystal(s, fadet, gf, pulse, stillP, shatP);
			} else {
				drawDiamondKeelCrystal(s, fadet, gf, pulse, stillP, shatP);
			}
		}

		// Debris lives 0.52 s after its delay and is drawn only while now is at most 0.90;
		// horizontal speed eases off by up to 28%.
		if (playEruption && now <= 0.90f) {
			for (Debris d : eruptDebris) {
				if (now < d.delay || now > d.delay + 0.52f) continue;
				float local = now - d.delay;
				float u = local / 0.52f;
				float fade = (float) Math.pow(1f - u, 1.35);
				float x = d.x0 + d.vx * local * (1f - 0.28f * u);
				float y = Interpolation.mulAdd(local, 52f, local, d.vy * local + d.y0);
				if (d.isStone) {
					front.diamond(x, y, d.len * 0.5f, d.wid * 0.5f, d.vrot * local, 0x382E36, fade * 0.90f);
					front.diamond(x - 0.3f, y - 0.3f, d.len * 0.3f, d.wid * 0.3f, d.vrot * local, 0x6C5C66, fade * 0.75f);
				} else {
					int[] r = GEM_RAMPS[d.rampIdx];
					front.diamond(x, y, d.len * 0.55f, d.wid * 0.45f, d.vrot * local, r[3], fade * 0.88f);
					frontGlow.diamond(x, y, d.len * 0.7f, d.wid * 0.55f, d.vrot * local, r[3], fade * 0.55f);
				}
			}
		}

		// Rays grow from origin to target over their 0.45 s life, with a flare at the origin and a
		// second at the target once 85% grown.
		for (RefractRay ray : refractRays) {
			float u = (now - ray.startTime) / 0.45f;
			if (u < 0f || u > 1f) continue;
			float fade = (float) Math.pow(Math.sin(u * Math.PI), 0.55);
			float grew = LevelEffectCallback.easeOutRatio(u, 0.28f);
			float tx = lerp(ray.x0, ray.x1, grew);
			float ty = lerp(ray.y0, ray.y1, grew);
			frontGlow.line(ray.x0, ray.y0, tx, ty, ray.rgb, fade * 0.86f, 2.2f);
			front.line(ray.x0, ray.y0, tx, ty, 0xFFFFFF, fade * 0.96f, 0.65f);
			frontGlow.starFlare(ray.x0, ray.y0, fade * 7.5f, fade * 7.5f, 0xFFFFFF, fade * 0.95f, now * 2.5f, 0.80f);
			if (grew > 0.85f) {
				float ring = fade * 6f;
				frontGlow.starFlare(ray.x1, ray.y1, ring, ring, ray.rgb, fade * 0.90f, 0.4f, 0.65f);
			}
		}

		if (phase == Phase.SHATTER) {
			renderShatterDetonation(shatterClock);
		}
	}

	/**
	 * Shakes the camera as time crosses 0.04, 0.12 and 0.24 s; prev and now come from update so
	 * each threshold fires once.
	 */
	@Override
	public void step(float from, float to) {
		if (headless) return;
		if (!playEruption) return;
		if (SmoothSkillFx.crossed(from, to, 0.04f)) PixelScene.shake(1.8f, 0.14f);
		if (SmoothSkillFx.crossed(from, to, 0.12f)) PixelScene.shake(2.6f, 0.24f);
		if (SmoothSkillFx.crossed(from, to, 0.24f)) PixelScene.shake(2f, 0.22f);
	}

	/**
	 * Shakes at 0.18 and 0.27 s on the shatter clock, the start of the zero-offset and 0.09-offset
	 * bursts.
	 */
	private void stepShatter(float prev, float now) {
		if (headless) return;
		if (SmoothSkillFx.crossed(prev, now, 0.18f)) PixelScene.shake(2.4f, 0.22f);
		if (SmoothSkillFx.crossed(prev, now, 0.27f)) PixelScene.shake(3.0f, 0.26f);
	}

	/**
	 * Adds one ray per target cell, starting 10 pixels above the origin cell's centre and ending 2
	 * above each target's. Colours cycle through three values by index, and all rays share the
	 * current time as start. Clearing staticBakedOnce forces the next still-life update to redraw.
	 */
	public void triggerRefractionFlash(int originCell, List<Integer> targetCells) {
		if (targetCells == null || targetCells.isEmpty()) return;
		int lw = levelWidth;
		float x0 = (originCell % lw + 0.5f) * 16f;
		float y0 = (originCell / lw + 0.5f) * 16f - 10f;
		for (int i = 0; i < targetCells.size(); i++) {
			int c = targetCells.get(i);
			RefractRay ray = new RefractRay();
			ray.x0 = x0;
			ray.y0 = y0;
			ray.x1 = (c % lw + 0.5f) * 16f;
			ray.y1 = (c / lw + 0.5f) * 16f - 2f;
			ray.rgb = i % 3 == 0 ? 0x60FFF0 : i % 3 == 1 ? 0xFFCE3A : 0xE048EE;
			ray.startTime = time;
			refractRays.add(ray);
		}
		staticBakedOnce = false;
	}

	/**
	 * Calling it again while already shattering does nothing, so the shatter clock is not reset.
	 */
	public void triggerShatter() {
		if (phase == Phase.SHATTER) return;
		phase = Phase.SHATTER;
		shatterClock = 0f;
		staticBakedOnce = false;
	}

	@Override
	public boolean finished(float now) {
		return phase == Phase.SHATTER && shatterClock >= 0.88f;
	}

	/**
	 * Advances the effect by Game.elapsed and redraws as the phase needs.
	 */
	@Override
	public void update() {
		float dt = Game.elapsed;
		// STILL_LIFE advances only time and redraws when forced, when rays are live, or every 0.10
		// s; rays are pruned just before the redraw.
		if (phase == Phase.STILL_LIFE) {
			time += dt;
			stillRedrawAccum += dt;
			boolean needRedraw = !staticBakedOnce || !refractRays.isEmpty() || stillRedrawAccum >= REDRAW_STILL_LIFE_INTERVAL;
			if (needRedraw) {
				stillRedrawAccum = 0f;
				staticBakedOnce = true;
				pruneRefractRays();
				redraw();
			}
			return;
		}
		// prev and now bracket this frame so step can detect threshold crossings.
		float prev = time;
		time += dt;
		float now = time;
		if (phase == Phase.ERUPTION) {
			step(prev, now);
			// At 0.62 s the eruption settles and the next update forces a still-life redraw.
			if (time >= 0.62f) {
				phase = Phase.STILL_LIFE;
				staticBakedOnce = false;
			}
			redraw();
		} else if (phase == Phase.SHATTER) {
			// Arguments are evaluated left to right, so stepShatter gets the old shatter clock and
			// then the clock after += dt.
			stepShatter(shatterClock, shatterClock += dt);
			if (shatterClock >= 0.88f) {
				// The last shatter frame calls end instead of redrawing.
				end();
			} else {
				redraw();
			}
		}
	}

	/**
	 * Walks backwards so removing a ray does not skip the next one; rays older than 0.45 s are
	 * dropped.
	 */
	private void pruneRefractRays() {
		for (int i = refractRays.size() - 1; i >= 0; i--) {
			if (time - refractRays.get(i).startTime > 0.45f) {
				refractRays.remove(i);
			}
		}
	}

	// Bilinear, alpha-weighted sampling of a baked 16x16 tile onto the canvas.
	private void blitFeatheredTile(SmoothCanvas c, int[] tile, int tx, int ty, float tileOp) {
		if (tileOp <= 0.01f || tile == null) return;
		final int TILE = 16;
		float wx0 = tx * (float) TILE;
		float wy0 = ty * (float) TILE;
		// Converts the tile's 16-pixel world square to canvas pixels with the canvas origin and
		// scale, clamped to the canvas; off-canvas tiles return here.
		int x0 = Math.max(0, (int) Math.floor((wx0 - c.ox) * c.ppu));
		int x1 = Math.min(c.w - 1, (int) Math.ceil((wx0 + TILE - c.ox) * c.ppu) - 1);
		int y0 = Math.max(0, (int) Math.floor((wy0 - c.oy) * c.ppu));
		int y1 = Math.min(c.h - 1, (int) Math.ceil((wy0 + TILE - c.oy) * c.ppu) - 1);
		if (x0 > x1 || y0 > y1) return;
		for (int py = y0; py <= y1; py++) {
			// Each canvas pixel centre maps back into tile space, less 0.5 so texel centres line
			// up; neighbours past the tile edge are clamped to the last texel.
			float wy = c.oy + (py + 0.5f) / c.ppu;
			float srcY = wy - wy0 - 0.5f;
			int sy0 = (int) Math.floor(srcY);
			float fy = srcY - sy0;
			int sya = Math.max(0, Math.min(TILE - 1, sy0));
			int syb = Math.max(0, Math.min(TILE - 1, sy0 + 1));
			int row = py * c.w;
			for (int px = x0; px <= x1; px++) {
				float wx = c.ox + (px + 0.5f) / c.ppu;
				float srcX = wx - wx0 - 0.5f;
				int sx0 = (int) Math.floor(srcX);
				float fx = srcX - sx0;
				int sxa = Math.max(0, Math.min(TILE - 1, sx0));
				int sxb = Math.max(0, Math.min(TILE - 1, sx0 + 1));
				int c00 = tile[sya * TILE + sxa];
				int c10 = tile[sya * TILE + sxb];
				int c01 = tile[syb * TILE + sxa];
				int c11 = tile[syb * TILE + sxb];
				// The four nearest texels are mixed with weights scaled by their alpha, so
				// transparent texels add no colour. At srcX 3.25, texels 3 and 4 get weights 0.75
				// and 0.25.
				if ((c00 | c10 | c01 | c11) == 0) continue;
				float w00 = (1 - fx) * (1 - fy), w10 = fx * (1 - fy), w01 = (1 - fx) * fy, w11 = fx * fy;
				float k00 = (c00 >>> 24 & 0xFF) * w00;
				float k10 = (c10 >>> 24 & 0xFF) * w10;
				float k01 = (c01 >>> 24 & 0xFF) * w01;
				float k11 = (c11 >>> 24 & 0xFF) * w11;
				float aw = k00 + k10 + k01 + k11;
				// Skips pixels whose summed weighted alpha is 1 or less out of 255.
				if (aw <= 1f) continue;
				float inv = 1f / aw;
				int pr = Interpolation.blendChannel(c11 >> 16 & 0xFF, k11, (c01 >> 16 & 0xFF) * k01 + ((c10 >> 16 & 0xFF) * k10 + (c00 >> 16 & 0xFF) * k00), inv);
				int pg = Interpolation.blendChannel(c11 >> 8 & 0xFF, k11, (c01 >> 8 & 0xFF) * k01 + ((c10 >> 8 & 0xFF) * k10 + (c00 >> 8 & 0xFF) * k00), inv);
				int pb = Interpolation.blendChannel(c11 & 0xFF, k11, (c01 & 0xFF) * k01 + ((c10 & 0xFF) * k10 + (c00 & 0xFF) * k00), inv);
				int rgb = (pr << 16) | (pg << 8) | pb;
				// Opacity is the mixed alpha scaled by tileOp and clamped.
				float a = SmoothCanvas.clamp(aw / 255f * tileOp);
				blendPixel(c, px, py, row + px, rgb, a);
			}
		}
	}

	/**
	 * Source-over blend of rgb at alpha a onto a canvas pixel, marking it dirty first; alphas of
	 * 0.004 or below are ignored.
	 */
	private static void blendPixel(SmoothCanvas c, int px, int py, int idx, int rgb, float a) {
		if (a <= 0.004f) return;
		c.markDirty(px, py);
		int[] p = c.px;
		int d = p[idx];
		// A zero pixel is written directly with the source alpha and colour.
		if (d == 0) {
			p[idx] = (Math.round(a * 255f) << 24) | (rgb & 0xFFFFFF);
			return;
		}
		float da = (d >>> 24 & 0xFF) / 255f;
		// Output alpha is a + da·(1 - a); e.g. a 0.5 over da 0.5 gives 0.75, and colours are
		// weighted by each side's share.
		float oa = a + da * (1 - a);
		if (oa <= 0.001f) return;
		float inv = 1f / oa;
		int r = Interpolation.blendChannel(d >> 16 & 0xFF, da * (1 - a), (rgb >> 16 & 0xFF) * a, inv);
		int g = Interpolation.blendChannel(d >> 8 & 0xFF, da * (1 - a), (rgb >> 8 & 0xFF) * a, inv);
		int b = Interpolation.blendChannel(d & 0xFF, da * (1 - a), (rgb & 0xFF) * a, inv);
		p[idx] = (Math.round(oa * 255f) << 24) | (r << 16) | (g << 8) | b;
	}
}
