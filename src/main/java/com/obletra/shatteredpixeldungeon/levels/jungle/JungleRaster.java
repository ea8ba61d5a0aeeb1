/*
 * Paints a jungle level into six packed RGBA layers of 16×16-pixel cells, driven by a grid of cell
 * kinds. The constructor copies the kinds and precomputes a blur kernel. bakeAll then runs three
 * passes in turn. The ground pass paints soil, litter, water, sprites, door pads, sprigs, chasms,
 * lava, bridges and slabs. The wall pass paints faces, buttresses, shelves, logs, roots, canopy
 * and trees. The grass pass paints the blades. Every random choice comes from a seeded hash or
 * value noise keyed on pixel or cell coordinates, so a pixel's colour depends only on the seed and
 * the nearby kinds, never on paint order across calls. The clip rect rx0..ry1 is shared state:
 * each pass sets it first, and gset and put read it. rebakeCells repaints only ground and grass;
 * the wall and canopy layers keep what bakeWalls drew.
 */
package com.obletra.shatteredpixeldungeon.levels.jungle;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Pixel painter for the jungle level; every tile is 16×16 pixels.
 * <p>
 * Produces packed RGBA layers (r&lt;&lt;24 | g&lt;&lt;16 | b&lt;&lt;8 | a, alpha 0 = transparent):
 * <ul>
 *   <li>{@link #ground}     — soil, water surface, chasm floor, detail sprites, bridges, slabs</li>
 *   <li>{@link #wallLow}    — wall faces, logs, shelves, props, vines, roots, trees</li>
 *   <li>{@link #canopy}     — leaf masses over walls and tree crowns</li>
 *   <li>{@link #canopyDoor} — canopy pixels lifted off around side doors</li>
 *   <li>{@link #grassBack}  — grass blades and root shade, back layer</li>
 *   <li>{@link #grassFront} — grass blades, front layer</li>
 * </ul>
 */
public class JungleRaster {

	// -------------------------------------------------------------- palettes (RGBA)

	public static int rgb(int r, int g, int b) {
		// Packs 8-bit channels with alpha 0xFF. Inputs above 255 would spill into the next
		// channel's bits. Example: rgb(8, 16, 18) is 0x081012FF.
		return (r << 24) | (g << 16) | (b << 8) | 0xFF;
	}

	/** Color with an explicit alpha. */
	public static int rgba( int r, int g, int b, int a ) {
		// Same packing with the alpha given; the shadow colours used later, such as rgba(0, 0, 0,
		// 89), come from here.
		return (r << 24) | (g << 16) | (b << 8) | a;
	}

	// canopy greens, dark to light
	static final int[] C = {
			rgb(8, 16, 18),
			rgb(12, 26, 26),
			rgb(17, 38, 33),
			rgb(24, 54, 41),
			rgb(34, 74, 48),
			rgb(48, 96, 54),
			rgb(68, 120, 60),
			rgb(96, 146, 70)
	};
	// bark
	static final int[] BK = {
			rgb(18, 13, 14),
			rgb(38, 30, 27),
			rgb(58, 46, 39),
			rgb(82, 66, 51),
			rgb(108, 88, 66),
			rgb(136, 112, 82)
	};
	/**
	 * Two moss tones, picked either by a fixed index or by a hash below 0.5.
	 */
	static final int[] MOSS = {
			rgb(46, 82, 46),
			rgb(74, 118, 60)
	};
	/**
	 * Vine greens; the wall vines paint their stem with entry 1 and every third step's side pixel
	 * with entry 2.
	 */
	static final int[] VINE = {
			rgb(22, 46, 36),
			rgb(42, 82, 52),
			rgb(68, 118, 66)
	};
	/**
	 * Near-black fill for front wall faces. About 85% of face pixels take it; the rest get a
	 * slightly lighter dark teal.
	 */
	static final int VOID = rgb(8, 13, 16);
	// humus floor
	static final int[] HUM = {
			rgb(64, 59, 46),
			rgb(73, 68, 52),
			rgb(82, 76, 58),
			rgb(92, 85, 65)
	};
	// fallen leaves
	static final int[] LV = {
			rgb(84, 75, 53),
			rgb(96, 84, 56),
			rgb(62, 57, 44)
	};
	// grass sprigs
	static final int[] GR = {
			rgb(66, 98, 48),
			rgb(88, 126, 58),
			rgb(116, 152, 68)
	};
	// deep water
	static final int[] WA = {
			rgb(18, 44, 52),
			rgb(26, 60, 68),
			rgb(48, 92, 96),
			rgb(36, 76, 80)
	};
	// shallow water
	static final int[] FWA = {
			rgb(42, 68, 70),
			rgb(54, 82, 80),
			rgb(76, 108, 102)
	};
	// duckweed
	static final int[] DK = {
			rgb(78, 128, 58),
			rgb(114, 162, 72)
	};
	// aerial roots
	static final int[] RT = {
			rgb(44, 38, 32),
			rgb(62, 52, 42),
			rgb(78, 66, 52)
	};
	// chasm cliff
	static final int[] CL = {
			rgb(26, 22, 18),
			rgb(48, 40, 31),
			rgb(74, 60, 44),
			rgb(104, 86, 62)
	};
	// hanging chasm roots
	static final int[] ROOT = {
			rgb(66, 52, 38),
			rgb(92, 72, 52)
	};
	// bridge planks
	static final int[] PL = {
			rgb(48, 36, 25),
			rgb(76, 57, 38),
			rgb(104, 80, 54),
			rgb(128, 100, 68),
			rgb(150, 120, 82)
	};
	// tall grass
	static final int[] TG = {
			rgb(36, 58, 34),
			rgb(54, 84, 44),
			rgb(74, 112, 52),
			rgb(98, 138, 62),
			rgb(128, 166, 74)
	};
	// dry grass
	static final int[] FG = {
			rgb(52, 52, 36),
			rgb(74, 74, 46),
			rgb(98, 96, 56),
			rgb(124, 118, 68)
	};
	// dressed wood
	static final int[] DW = {
			rgb(30, 23, 19),
			rgb(52, 41, 33),
			rgb(76, 61, 47),
			rgb(102, 83, 63),
			rgb(128, 106, 80)
	};
	// shelf recesses
	static final int[] REC = {
			rgb(11, 9, 9),
			rgb(20, 16, 14),
			rgb(32, 25, 22)
	};

	// -------------------------------------------------------------- bitmap sprites

	// colors for the letters "abcdmnBDEfghrstwkloxyzS" of SPR
	private static final int[] DP_VALS = {
			rgb(56, 54, 45),
			rgb(74, 71, 58),
			rgb(88, 84, 68),
			rgb(100, 96, 78),
			rgb(68, 86, 56),
			rgb(82, 102, 64),
			rgb(92, 88, 72),
			rgb(108, 102, 84),
			rgb(122, 115, 92),
			rgb(62, 80, 52),
			rgb(76, 96, 60),
			rgb(90, 112, 68),
			rgb(86, 66, 48),
			rgb(104, 80, 58),
			rgb(120, 96, 68),
			rgb(106, 100, 82),
			rgb(54, 48, 40),
			rgb(72, 64, 52),
			rgb(88, 78, 60),
			rgb(74, 70, 52),
			rgb(86, 80, 58),
			rgb(98, 90, 64),
			0
	};
	// ground detail sprites for kind-11 cells; 'S' darkens, '.' is empty
	private static final String[][] SPR = {
			{
					"....nnmm....",
					"..mmnnccb...",
					".bccddcccbb.",
					"bcccdccbbbaa",
					"bccccbbbbaaa",
					".bbbbbbaaaa.",
					"..aaaaaaaa..",
					"...SSSSSS..."
			},
			{
					"E.........D.",
					"DBB.....BBD.",
					".DBBBBBBBB..",
					"..B.D.D.B...",
					"..BBBBBBB...",
					".DB......BE.",
					".E........D.",
					"..S.......S."
			},
			{
					"...h...h....",
					"..hg..g.h...",
					".h.gg.gg..h.",
					"h...ggg..gh.",
					".gg..fg.gg..",
					"...g.ff.g...",
					"....fff.....",
					"....SSS....."
			},
			{
					"...tts......",
					"..tssss.ts..",
					"..rrrrrtsss.",
					"...ww.rrrrr.",
					"...ww...ww..",
					"..www...ww..",
					"..SSS..SSS..",
					"............"
			},
			{
					"............",
					"...ooool....",
					"..ol...llo..",
					".ol......llk",
					"ol........lk",
					"lk.........k",
					"k..........k",
					"S..........S"
			},
			{
					"...zy.......",
					"..zyyx..zz..",
					".zyyyx.zyyy.",
					"zyyyx.zyyyyx",
					".xxx.zyyyx..",
					"....zyyyx...",
					"....xxxx....",
					".....SSS...."
			}
	};

	// colors for the letters "TtughGkbBxeEcCqfFw" of ITEMS
	private static final int[] IT_VALS = {
			rgb(126, 102, 70),
			rgb(98, 78, 54),
			rgb(146, 122, 86),
			rgb(100, 82, 40),
			rgb(124, 104, 52),
			rgb(74, 60, 30),
			rgb(50, 38, 26),
			rgb(112, 104, 86),
			rgb(86, 80, 66),
			rgb(18, 14, 12),
			rgb(124, 120, 100),
			rgb(96, 92, 78),
			rgb(104, 66, 48),
			rgb(80, 50, 37),
			rgb(126, 84, 60),
			rgb(66, 86, 52),
			rgb(88, 110, 62),
			rgb(84, 69, 54)
	};
	// small props standing in shelf cubbies
	private static final String[][] ITEMS = {
			{ "uTTT", "uttt", "uTTt" },
			{ ".k.", "hgg", "hgG", ".G." },
			{ "bbb", "xbx", ".B." },
			{ "e..", "eeE", "EE." },
			{ ".qc.", "qcCC", "qcCC", ".CC." },
			{ "F.f", "FfF", ".w." }
	};

	// slab stone
	static final int[] ST = {
			rgb(56, 56, 49),
			rgb(82, 84, 74),
			rgb(92, 95, 84),
			rgb(104, 107, 94),
			rgb(118, 121, 106)
	};

	private static final int[] LOG_ITEMS = { 1, 2, 3 };

	private static final int[] BOOKS = {
			rgb(112, 46, 40),
			rgb(46, 78, 84),
			rgb(132, 104, 52),
			rgb(70, 86, 48),
			rgb(92, 62, 44),
			rgb(62, 58, 92),
			rgb(120, 112, 92),
			rgb(96, 38, 50)
	};

	// -------------------------------------------------------------- state

	public final int[] ground;
	/**
	 * Full-image layer. bakeWalls clears and repaints it; rebakeCells never touches it.
	 */
	public final int[] wallLow;
	/**
	 * Leaf layer, owned by bakeWalls and bakeTree like wallLow; side-door pixels are moved out of
	 * it at the end of bakeWalls.
	 */
	public final int[] canopy;
	/** Canopy pixels over side doors, moved out of {@link #canopy} into their own layer. */
	public final int[] canopyDoor;
	/**
	 * Grass layers are cleared and repainted only inside the rect given to bakeGrass.
	 */
	public final int[] grassBack;
	public final int[] grassFront;

	/**
	 * tw and th count cells; w and h are the pixel size, always 16 times larger. Every layer index
	 * is y * w + x.
	 */
	public final int tw, th, w, h;

	/** Cell kinds, tw × th; pillar cells read as 0 while the walls are baked. */
	public final byte[] kind;

	/**
	 * Mixed into every hash, so the same kinds with another seed give different but equally
	 * repeatable art.
	 */
	private final int seed;

	/** Coverage of a 16 px cell blurred by a gaussian (sigma 7), for offsets -56..56. */
	private final double[] kernel;

	/**
	 * Precomputes, for each pixel-to-cell offset from -56 to 56, the share of a gaussian (sigma 7)
	 * around the pixel centre that lies over a 16 px cell span. blurMask multiplies an x and a y
	 * entry per cell.
	 */
	public JungleRaster(int tw, int th, byte[] cellKinds, int seed) {
		kernel = new double[113];
		for (int k = 0; k < kernel.length; k++) {
			// Offset is the pixel centre measured from the cell's left edge. For a pixel at a
			// cell's centre the entry is about normalCdf(8/7) - normalCdf(-8/7) ≈ 0.75, so a lone
			// cell covers its own centre about 0.75² ≈ 0.56.
			double offset = (k - 56) + 0.5;
			kernel[k] = normalCdf((16 - offset) / 7.0) - normalCdf((0 - offset) / 7.0);
		}
		this.tw = tw;
		this.th = th;
		w = tw * 16;
		h = th * 16;
		// The kinds are cloned, so the caller's array can change without affecting the raster;
		// setKind is the way to edit this copy.
		kind = cellKinds.clone();
		this.seed = seed;
		// New int arrays are zero, so every layer starts fully transparent.
		ground = new int[w * h];
		wallLow = new int[w * h];
		canopy = new int[w * h];
		canopyDoor = new int[w * h];
		grassBack = new int[w * h];
		grassFront = new int[w * h];
	}

	// -------------------------------------------------------------- hashing / noise

	/** deterministic scalar field in [0,1] keyed by seed + ints (FNV-1a + avalanche finalizer). */
	private double hash(int... coords) {
		// 32-bit FNV-1a style mixing: the seed is folded into the offset basis, then each whole
		// int is xored in and multiplied by the prime, with everything masked to 32 bits.
		long h = (seed & 0xffffffffL) ^ 0x811c9dc5L;
		h = (h * 0x01000193L) & 0xffffffffL;
		// The arity and order of the arguments both matter, so callers separate independent
		// streams by appending a distinct salt, such as hash(tx, ty, 11) and hash(tx, ty, 12).
		for (int c : coords) {
			h = ((h ^ (c & 0xffffffffL)) * 0x01000193L) & 0xffffffffL;
		}
		// Avalanche step, so neighbouring coordinates give unrelated outputs.
		h = (h ^ (h >>> 13)) * 0x5bd1e995L & 0xffffffffL;
		h ^= (h >>> 15);
		// Divides by 2^32 - 1, so the result covers the closed range [0, 1].
		return h / 4294967295.0;
	}

	/** smooth value noise ~[0,1] at (x,y) with grid spacing {@code scale}. */
	private double vnoise(double x, double y, double scale, int salt) {
		// Value noise: the four lattice corners around (x/scale, y/scale) get hashed values, which
		// are blended with smoothstep weights. The result is a convex mix and stays in [0, 1].
		double fx = x / scale, fy = y / scale;
		int cx = (int) Math.floor(fx), cy = (int) Math.floor(fy);
		double tx = fx - cx, ty = fy - cy;
		// The smoothstep 3t² - 2t³ has zero slope at lattice points, so the field has no creases
		// along grid lines. At t = 0.5 the weight is 0.5.
		double ux = tx * tx * (3 - 2 * tx), uy = ty * ty * (3 - 2 * ty);
		double v00 = hash(cx, cy, salt), v10 = hash(cx + 1, cy, salt),
				v01 = hash(cx, cy + 1, salt), v11 = hash(cx + 1, cy + 1, salt);
		return (v00 * (1 - ux) + v10 * ux) * (1 - uy)
				+ (v01 * (1 - ux) + v11 * ux) * uy;
	}

	// -------------------------------------------------------------- pixel helpers

	private boolean in(int x, int y) {
		// Bounds of the whole image, independent of the clip rect.
		return x >= 0 && y >= 0 && x < w && y < h;
	}

	/** ground write, clipped to the current bake rect. */
	private void gset(int x, int y, int c) {
		// Opaque write without blending; pixels outside the current rect are dropped.
		if (inR(x, y)) ground[y * w + x] = c;
	}

	/**
	 * Half-open rect: rx1 and ry1 are exclusive.
	 */
	private boolean inR(int x, int y) {
		return x >= rx0 && y >= ry0 && x < rx1 && y < ry1;
	}

	/**
	 * Shared clip rect, set by bakeGround, bakeGrass and bakeWalls before they draw. gset and put
	 * read it, and so do the stages called from bakeGround.
	 */
	private int rx0, ry0, rx1, ry1;

	/** layer write with max-alpha so translucent strokes never stack over painted pixels. */
	private void put(int[] layer, int x, int y, int c) {
		// An opaque colour always replaces. A translucent colour keeps its alpha only on an empty
		// pixel; over any painted pixel it is stored fully opaque instead of being blended.
		// Example: rgba(30, 34, 26, 150) written onto a blade pixel becomes rgb(30, 34, 26).
		if (!inR(x, y)) return;
		int a = c & 0xFF;
		if (a != 0xFF && (layer[y * w + x] & 0xFF) != 0) {
			layer[y * w + x] = c | 0xFF;
			return;
		}
		layer[y * w + x] = c;
	}

	/**
	 * Marks a pixel rect in a full-image mask, clipped to the image but not to the bake rect.
	 */
	private void fill(boolean[] mask, int x0, int y0, int fw, int fh) {
		for (int y = y0; y < y0 + fh; y++)
			for (int x = x0; x < x0 + fw; x++)
				if (in(x, y)) mask[y * w + x] = true;
	}

	/** straight-alpha source-over compositing of {@code over} onto {@code under}. */
	public static int blendOver(int under, int over) {
		// A fully opaque or fully transparent top colour short-circuits.
		int oa = over & 0xFF;
		if (oa == 0xFF) return over;
		if (oa == 0) return under;
		int ua = under & 0xFF;
		// An empty bottom pixel takes the top colour unchanged, translucent alpha included.
		if (ua == 0) return over;
		double oaF = oa / 255.0;
		double ur = (under >>> 24) & 0xFF, ug = (under >>> 16) & 0xFF,
				ub = (under >>> 8) & 0xFF;
		double or_ = (over >>> 24) & 0xFF, og = (over >>> 16) & 0xFF,
				ob = (over >>> 8) & 0xFF;
		// Colours mix by the top alpha alone. Example: rgba(0, 0, 0, 77) over an opaque grey of
		// 100 gives 100 × (1 - 77/255) ≈ 69.
		int r = (int) (or_ * oaF + ur * (1 - oaF));
		int g = (int) (og * oaF + ug * (1 - oaF));
		int b = (int) (ob * oaF + ub * (1 - oaF));
		// Resulting alpha is ua + oa·(1 - ua/255), capped at 255; an opaque bottom stays opaque.
		int a = Math.min(255, ua + (int) (oa * (1 - ua / 255.0)));
		return (r << 24) | (g << 16) | (b << 8) | a;
	}

	public static boolean isAnyWater( byte kindV ) {
		// Kind 4 is deep water and kind 13 shallow, as the water stage of bakeGround treats them.
		return kindV == 4 || kindV == 13;
	}

	public static int mul(int c, double m) {
		// Scales all three channels by the same factor and keeps the alpha.
		return mul(c, m, m, m);
	}

	public static int mul(int c, double mr, double mg, double mb) {
		// Channels are truncated and not clamped, so each product must stay at or below 255. For
		// example, mul(DW[4], 1.18) gives channels 151, 125 and 94.
		int r = (int) (((c >>> 24) & 0xFF) * mr);
		int g = (int) (((c >>> 16) & 0xFF) * mg);
		int b = (int) (((c >>> 8) & 0xFF) * mb);
		int a = c & 0xFF;
		return (r << 24) | (g << 16) | (b << 8) | a;
	}

	// -------------------------------------------------------------- kind queries

	private byte kindAt(int cx, int cy) {
		// Cells outside the grid read as kind 1. That makes the map border act as wall for isWall,
		// wallish and the pillar test.
		if (cx < 0 || cy < 0 || cx >= tw || cy >= th) return 1;
		return kind[cy * tw + cx];
	}

	public void setKind(int index, byte k) {
		// Changes only the kind copy. Pixels change on the next rebakeCells (ground and grass) or
		// bakeAll.
		kind[index] = k;
	}

	public static boolean wallish( byte b ) {
		// Counts doors (kind 3) as well as the three wall kinds that isWall accepts.
		return b == 1 || b == 2 || b == 14 || b == 3;
	}

	public boolean pillar(int cx, int cy) {
		// A pillar is an in-grid kind-1 cell with no wallish cell in the four directions. Outside
		// cells read as 1, so a cell on the map edge never qualifies.
		if (cx < 0 || cy < 0 || cx >= tw || cy >= th) return false;
		if (kind[cy * tw + cx] != 1) return false;
		return !wallish(kindAt(cx + 1, cy)) && !wallish(kindAt(cx - 1, cy))
				&& !wallish(kindAt(cx, cy + 1)) && !wallish(kindAt(cx, cy - 1));
	}

	private boolean isWall(int cx, int cy) {
		byte k = kindAt(cx, cy);
		// Doors (kind 3) are not walls here, so doorways read as gaps in wall runs.
		return k == 1 || k == 2 || k == 14;
	}

	private boolean isLog(int cx, int cy) {
		// Unlike isWall, out-of-grid cells are not logs.
		if (cx < 0 || cy < 0 || cx >= tw || cy >= th) return false;
		byte k = kind[cy * tw + cx];
		return k == 2 || k == 14;
	}

	public boolean logCell(int cx, int cy) {
		// A log cell with another log directly below; bakeLogs draws these as upright log columns.
		return isLog(cx, cy) && isLog(cx, cy + 1);
	}

	private boolean isDoor(int cx, int cy) {
		if (cx < 0 || cy < 0 || cx >= tw || cy >= th) return false;
		return kind[cy * tw + cx] == 3;
	}

	private boolean isFoundShelf(int cx, int cy) {
		if (cx < 0 || cy < 0 || cx >= tw || cy >= th) return false;
		return kind[cy * tw + cx] == 14;
	}

	/** door with walls above and below it. */
	private boolean sidedoor(int cx, int cy) {
		// A door with walls above and below it.
		return isDoor(cx, cy) && isWall(cx, cy - 1) && isWall(cx, cy + 1);
	}

	/** door set in a horizontal wall run. */
	private boolean frontdoor(int cx, int cy) {
		// A door with walls on both sides that is not a side door. A door walled on all four sides
		// therefore counts only as a side door.
		return isDoor(cx, cy) && isWall(cx - 1, cy) && isWall(cx + 1, cy) && !sidedoor(cx, cy);
	}

	/** grass-bearing cell. */
	private boolean gcell(int cx, int cy) {
		// Kind 9 carries dense grass and kind 10 sparse dry grass, as bakeGrass paints them.
		byte k = kindAt(cx, cy);
		return k == 9 || k == 10;
	}

	/** Cells with a non-wall cell within two cells; leaves only grow there. */
	private boolean[] relevantCells() {
		// For each cell, scans its 5×5 neighbourhood for an in-grid cell that is not a wall. Doors
		// count as open, and cells past the map edge are ignored.
		boolean[] out = new boolean[tw * th];
		for (int ty = 0; ty < th; ty++)
			for (int tx = 0; tx < tw; tx++) {
				boolean near = false;
				for (int dy = -2; dy <= 2 && !near; dy++)
					for (int dx = -2; dx <= 2; dx++) {
						int x = tx + dx, y = ty + dy;
						if (x >= 0 && y >= 0 && x < tw && y < th && !isWall(x, y)) {
							near = true;
							break;
						}
					}
				out[ty * tw + tx] = near;
			}
		return out;
	}

	// -------------------------------------------------------------- bakeGround

	public void bakeAll() {
		// Each pass sets its own clip rect. bakeWalls always covers the full image and clears its
		// layers first, so calling bakeAll again repaints everything from the kinds.
		bakeGround(0, 0, w, h);
		bakeWalls();
		bakeGrass(0, 0, w, h);
	}

	/**
	 * Repaints ground and grass around the cell rect cx0..cx1, cy0..cy1 (grown by
	 * two cells before and three after) and returns the repainted pixel rect x0,y0,x1,y1.
	 */
	public int[] rebakeCells( int cx0, int cy0, int cx1, int cy1 ) {
		// The cell rect is grown by two cells on every side, because the end is exclusive.
		// Example: cx0 = cx1 = 5 gives pixels 48..127, cells 3 to 7, clamped to the image. The
		// rect is returned so the caller knows which pixels changed.
		int x0 = Math.max(0, (cx0 - 2) * 16), y0 = Math.max(0, (cy0 - 2) * 16);
		int x1 = Math.min(w, (cx1 + 3) * 16), y1 = Math.min(h, (cy1 + 3) * 16);
		bakeGround(x0, y0, x1, y1);
		bakeGrass(x0, y0, x1, y1);
		return new int[] { x0, y0, x1, y1 };
	}

	private void bakeGround(int rx0, int ry0, int rx1, int ry1) {
		// Stores the rect used by gset, inR and the later stages. Each stage overwrites earlier
		// ones where it paints.
		this.rx0 = rx0;
		this.ry0 = ry0;
		this.rx1 = rx1;
		this.ry1 = ry1;
		// ---- terrain mottling
		for (int y = ry0; y < ry1; y++) {
			for (int x = rx0; x < rx1; x++) {
				// 75% coarse noise (26 px) plus 25% fine (9 px). Thresholds at 0.3, 0.5 and 0.7
				// pick the four humus tones. The whole rect is overwritten, which erases any
				// earlier ground there.
				double n = vnoise(x, y, 26, 1) * 0.75 + vnoise(x, y, 9, 2) * 0.25;
				int c;
				if (n < 0.3) c = HUM[0];
				else if (n < 0.5) c = HUM[1];
				else if (n < 0.7) c = HUM[2];
				else c = HUM[3];
				ground[y * w + x] = c;
			}
		}

		// ---- scattered leaf litter
		for (int ty = (ry0 - 8) / 12 - 1; ty <= (ry1 + 8) / 12; ty++) {
			// Leaves sit one per 12 px grid cell, and the scan reaches past the rect. A leaf whose
			// centre lies outside but whose pixels overlap the rect is still drawn, so rebaked
			// areas match their surroundings.
			for (int tx = (rx0 - 8) / 12 - 1; tx <= (rx1 + 8) / 12; tx++) {
				// Only about 55% of grid cells get a leaf.
				if (hash(tx, ty, 11) >= 0.55) continue;
				double lx = tx * 12 + (int) (hash(tx, ty, 12) * 12);
				double ly = ty * 12 + (int) (hash(tx, ty, 13) * 12);
				double ang = vnoise(lx, ly, 50, 9) * 5 + hash(tx, ty, 14);
				// Radius 2 to 3.5 px, with the angle from slow noise plus a per-leaf hash.
				double rad = 2.0 + hash(tx, ty, 15) * 1.5;
				int col = LV[hash(tx, ty, 16) < 0.5 ? 0 : 1];
				double ca = Math.cos(ang), sa = Math.sin(ang);
				// Draws a two-pixel-thick stroke rotated by ang: du runs along the leaf and dv
				// across it. The second row is shorter. Example: rad 3.2 gives du -3..3 on the
				// first row and -2..2 on the second.
				for (int du = -(int) rad; du <= (int) rad; du++) {
					for (int dv = 0; dv <= 1; dv++) {
						int ox = (int) Math.round(du * ca + lx - dv * sa);
						int oy = (int) Math.round(dv * ca + (du * sa + ly));
						if (Math.abs(du) < rad - dv) gset(ox, oy, col);
					}
				}
				// One darker pixel near the leaf's tip side.
				gset((int) (lx + rad * 0.5), (int) (ly + 2), LV[2]);
			}
		}

		// ---- water: blurred cell mask with a noisy threshold
		boolean[] wetG = nearKindMask(rx0, ry0, rx1, ry1,
				(byte) 4, (byte) 13, (byte) 4);
		// wetG marks cells within three cells of any water; null means no water near the rect, and
		// the stage is skipped.
		if (wetG != null) {
			boolean[] paveG = nearKindMask(rx0, ry0, rx1, ry1,
					(byte) 4, (byte) 4, (byte) 4);
			for (int y = ry0; y < ry1; y++) {
				int rowBase = (y >> 4) * tw;
				// Deep-water coverage is computed only when paveG marks the cell. Without deep
				// water nearby it is 0, and every water pixel is shallow.
				for (int x = rx0; x < rx1; x++) {
					int cell = rowBase + (x >> 4);
					if (!wetG[cell]) continue;
					// Blurred water coverage is about 0.5 on a straight border between a large
					// pool and land, so the shoreline sits near the cell edge.
					double big = blurMask(x, y, (byte) 4, (byte) 13, (byte) 4);
					if (big < 0.02) continue;
					// Noise shifts coverage by up to ±0.225 before the 0.5 threshold, giving a
					// wobbly shore.
					double n = (vnoise(x, y, 8, 51) - 0.5) * 0.45 + big;
					if (n > 0.5) {
						// kind 4 is deep water, kind 13 shallow
						double paved = paveG != null && paveG[cell]
								? blurMask(x, y, (byte) 4, (byte) 4, (byte) 4) : 0.0;
						int c;
						// A pixel is shallow when deep water provides under 45% of its water
						// coverage. Inside a deep lake the deep and total coverage are equal, so
						// the pixel takes the deep tones.
						if (paved < big * 0.45) {
							// Deeper inside the shallows (n > 0.68) uses the darker shallow tone.
							c = n > 0.68 ? FWA[0] : FWA[1];
							if (hash(x, y, 52) < 0.04) c = FWA[2];
						} else {
							if (n > 0.72) c = WA[0];
							else if (n > 0.58) c = WA[1];
							else c = WA[3];
							if (hash(x, y, 52) < 0.035) c = WA[2];
							// Duckweed grows only on deep water, where a 5 px noise patch exceeds
							// 0.62 and then on half of those pixels.
							if (n > 0.55 && vnoise(x, y, 5, 53) > 0.62 && hash(x, y, 54) < 0.5)
								c = DK[hash(x, y, 55) < 0.3 ? 1 : 0];
						}
						ground[y * w + x] = c;
					} else if (n > 0.42) {
						// The band 0.42 < n ≤ 0.5 just outside the water becomes a damp mud rim.
						ground[y * w + x] = rgb(52, 54, 44);
					}
				}
			}
		}

		// ---- ground detail sprites
		int ct0 = ry0 / 16;
		// Sprites are 12×8 and placed at offset +1..4 in x and +3..6 in y. They therefore end by
		// column 15 and row 13 and stay inside their own kind-11 cell.
		for (int ty = Math.max(0, ct0 - 1); ty <= Math.min(th - 1, ry1 / 16); ty++) {
			for (int tx = Math.max(0, rx0 / 16 - 1);
			     tx <= Math.min(tw - 1, rx1 / 16); tx++) {
				if (kindAt(tx, ty) != 11) continue;
				String[] spr = SPR[(int) (hash(tx, ty, 102) * SPR.length)];
				int ox = tx * 16 + 1 + (int) (hash(tx, ty, 103) * 4);
				int oy = ty * 16 + 3 + (int) (hash(tx, ty, 104) * 4);
				// Half the sprites are mirrored left to right.
				boolean flip = hash(tx, ty, 105) < 0.5;
				for (int r = 0; r < spr.length; r++) {
					for (int c = 0; c < spr[r].length(); c++) {
						char ch = spr[r].charAt(c);
						if (ch == '.') continue;
						int px = ox + (flip ? spr[r].length() - 1 - c : c);
						int py = oy + r;
						if (!inR(px, py)) continue;
						// 'S' multiplies the ground beneath by 0.85 as a contact shadow. Other
						// letters index DP_VALS by their position in the letter string; for
						// example 'c' is entry 2.
						if (ch == 'S') ground[py * w + px] = mul(ground[py * w + px], 0.85);
						else ground[py * w + px] = DP_VALS["abcdmnBDEfghrstwkloxyzS".indexOf(ch)];
					}
				}
			}
		}

		// ---- speckle leaves (sparse via high-frequency noise, salt 111)
		for (int sy = (ry0 - 4) / 6 - 1; sy <= (ry1 + 4) / 6; sy++) {
			// Speckles use a 6 px jittered grid. They appear only where 30 px noise exceeds 0.62
			// and then on half of those points, which gives patchy clusters.
			for (int sx = (rx0 - 4) / 6 - 1; sx <= (rx1 + 4) / 6; sx++) {
				int px = sx * 6 + (int) (hash(sx, sy, 106) * 6);
				int py = sy * 6 + (int) (hash(sx, sy, 107) * 6);
				if (vnoise(px, py, 30, 111) <= 0.62 || hash(sx, sy, 108) >= 0.5) continue;
				// Skips water, chasm (5) and wall or log cells (1, 2, 14).
				byte ck = kindAt(px >> 4, py >> 4);
				if (isAnyWater(ck) || ck == 5 || ck == 1 || ck == 2 || ck == 14)
					continue;
				int col = LV[hash(sx, sy, 109) < 0.5 ? 0 : 1];
				// Always three pixels in an L. With pair true they are the top two plus the lower
				// right; otherwise the left two plus the lower right.
				boolean pair = hash(sx, sy, 110) < 0.5;
				gset(px, py, col);
				gset(px + 1, pair ? py : py + 1, col);
				gset(pair ? px + 1 : px, py + 1, col);
				gset(px + 1, py + 1, col);
			}
		}

		// ---- door pad (two-tone dirt ring)
		for (int ty = Math.max(0, ct0); ty <= Math.min(th - 1, (ry1 - 1) / 16); ty++) {
			// Only door cells whose pixels meet the rect are visited.
			for (int tx = Math.max(0, rx0 / 16); tx <= Math.min(tw - 1, (rx1 - 1) / 16); tx++) {
				if (!isDoor(tx, ty)) continue;
				for (int py = Math.max(ry0, ty * 16 + 3);
				     py < Math.min(ry1, ty * 16 + 15); py++) {
					for (int px = Math.max(rx0, tx * 16 + 2);
					     px < Math.min(rx1, tx * 16 + 14); px++) {
						// A 12×12 pad at columns 2..13 and rows 3..14 of the cell. Its ring
						// brightens whatever ground lies there by 10%, and its interior gets flat
						// packed-dirt colour.
						boolean edge = px == tx * 16 + 2 || px == tx * 16 + 13
								|| py == ty * 16 + 3 || py == ty * 16 + 14;
						ground[py * w + px] = edge
								? mul(ground[py * w + px], 1.1)
								: rgb(104, 92, 68);
					}
				}
			}
		}

		// ---- grass sprigs around kinds 8, 9 and 10
		boolean[] rough = nearKindMask(rx0, ry0, rx1, ry1,
				(byte) 8, (byte) 9, (byte) 10);
		// Sprigs grow within three cells of kinds 8, 9 or 10. rough is null when none is near, and
		// the stage is skipped.
		if (rough != null) {
			for (int sy = (ry0 - 6) / 3 - 1; sy <= (ry1 + 6) / 3; sy++) {
				for (int sx = (rx0 - 6) / 3 - 1; sx <= (rx1 + 6) / 3; sx++) {
					int px = sx * 3 + (int) (hash(sx, sy, 121) * 3);
					int py = sy * 3 + (int) (hash(sx, sy, 122) * 3);
					if (!in(px, py) || !rough[(py >> 4) * tw + (px >> 4)]) continue;
					double big = blurMask(px, py, (byte) 8, (byte) 9, (byte) 10);
					// Coverage must reach 0.2. After adding noise, a point is kept when a hash is
					// below n × 0.6; for example n = 0.8 keeps about 48%.
					if (big < 0.2) continue;
					double n = (vnoise(px, py, 7, 61) - 0.5) * 0.4 + big;
					if (n <= 0.45 || hash(sx, sy, 123) >= n * 0.6) continue;
					// Each tuft has two or three blades, and blade i leans by i - 1.
					int h2 = 2 + (hash(sx, sy, 124) < 0.5 ? 0 : 1);
					for (int i = 0; i < h2; i++) {
						int lean = i - 1;
						int bh = 2 + (int) (hash(sx, sy, i + 125) * 3);
						for (int j = 0; j < bh; j++) {
							// Integer halving makes the lean grow one pixel every two rows.
							// Colours brighten upward: GR[0], then GR[1], then GR[2] from the
							// third pixel on.
							gset(px + lean + (lean * j) / 2, py - j,
									GR[Math.min(2, j)]);
						}
					}
					// Dark pixel under the tuft's base.
					gset(px, py + 1, rgb(48, 52, 40));
				}
			}
		}

		// ---- chasm
		bakeChasm();

		// ---- lava
		bakeEmbers();

		// ---- bridges
		bakeBoard();

		// Chasm, lava, bridges and then slabs run last, in that order, each reading the same clip
		// rect. A later stage overwrites an earlier one where both paint.
		bakeSlab();
	}

	private double blurMask( int x, int y, byte k1, byte k2, byte k3 ) {
		// Sums kernel weight over the 7×7 cells around the pixel whose kind is one of the three
		// given. Cells beyond the grid add nothing, so coverage fades at map edges. A pixel deep
		// inside a large region gets close to 1.
		int ccx = x >> 4, ccy = y >> 4;
		double s = 0;
		for (int ty = ccy - 3; ty <= ccy + 3; ty++) {
			if (ty < 0 || ty >= th) continue;
			// ky and kx are the kernel offsets from the cell's left or top edge plus 56. Offsets
			// beyond ±56 px have no entry and are skipped.
			int ky = y - ty * 16 + 56;
			if (ky < 0 || ky >= kernel.length) continue;
			double wy = kernel[ky];
			for (int tx = ccx - 3; tx <= ccx + 3; tx++) {
				if (tx < 0 || tx >= tw) continue;
				byte kv = kind[ty * tw + tx];
				if (kv != k1 && kv != k2 && kv != k3) continue;
				int kx = x - tx * 16 + 56;
				if (kx < 0 || kx >= kernel.length) continue;
				s += wy * kernel[kx];
			}
		}
		return s;
	}

	/** cells within three cells of one of the kinds, or null if the rect has none nearby. */
	private boolean[] nearKindMask(int rx0, int ry0, int rx1, int ry1,
	                               byte k1, byte k2, byte k3) {
		// Cell window of the rect grown by three cells, clamped to the grid.
		int ctx0 = Math.max(0, (rx0 >> 4) - 3), ctx1 = Math.min(tw - 1, ((rx1 - 1) >> 4) + 3);
		int cty0 = Math.max(0, (ry0 >> 4) - 3), cty1 = Math.min(th - 1, ((ry1 - 1) >> 4) + 3);
		boolean hit = false;
		// First pass only checks whether any matching cell exists, so callers can skip work via
		// null.
		for (int ccy = cty0; ccy <= cty1 && !hit; ccy++)
			for (int ccx = ctx0; ccx <= ctx1; ccx++) {
				byte kv = kind[ccy * tw + ccx];
				if (kv == k1 || kv == k2 || kv == k3) {
					hit = true;
					break;
				}
			}
		if (!hit) return null;
		// Marks every cell within three cells of a match, clamped to the grid. A rect cell is
		// marked whenever a match lies within three cells, because all such matches fall inside
		// the scanned window.
		boolean[] out = new boolean[tw * th];
		for (int ccy = cty0; ccy <= cty1; ccy++)
			for (int ccx = ctx0; ccx <= ctx1; ccx++) {
				byte kv = kind[ccy * tw + ccx];
				if (kv != k1 && kv != k2 && kv != k3) continue;
				for (int ty = Math.max(0, ccy - 3); ty <= Math.min(th - 1, ccy + 3); ty++)
					for (int tx = Math.max(0, ccx - 3); tx <= Math.min(tw - 1, ccx + 3); tx++)
						out[ty * tw + tx] = true;
			}
		return out;
	}

	/** Lava cells (kind 6): basalt crust with rare glowing cracks and a scorched rim. */
	private void bakeEmbers() {
		// Kind 6 shares the water stage's pattern: coverage mask, blur, noise and threshold.
		boolean[] art = nearKindMask(rx0, ry0, rx1, ry1, (byte) 6, (byte) 6, (byte) 6);
		if (art == null) return;
		for (int y = ry0; y < ry1; y++) {
			int rowBase = (y >> 4) * tw;
			for (int x = rx0; x < rx1; x++) {
				if (!art[rowBase + (x >> 4)]) continue;
				double big = blurMask(x, y, (byte) 6, (byte) 6, (byte) 6);
				if (big < 0.05) continue;
				double n = (vnoise(x, y, 11, 71) - 0.5) * 0.5 + big;
				// Above 0.45 the pixel is basalt in three noise-chosen tones; the band from 0.32
				// to 0.45 only darkens the existing ground, slightly more in blue.
				if (n > 0.45) {
					double basalt = vnoise(x, y, 9, 72);
					ground[y * w + x] = basalt < 0.5 ? rgb(34, 31, 28)
							: basalt < 0.75 ? rgb(46, 42, 37) : rgb(62, 58, 52);
					// Glow pixels appear only deep inside lava (n > 0.68), on about 1.5% of those
					// pixels, with a dimmer pixel to the right.
					if (n > 0.68 && hash(x, y, 73) < 0.015) {
						ground[y * w + x] = rgb(212, 102, 42);
						gset(x + 1, y, rgb(142, 60, 28));
					}
				} else if (n > 0.32) {
					ground[y * w + x] = mul(ground[y * w + x], 0.72, 0.68, 0.66);
				}
			}
		}
		// dark crack streaks across some lava cells
		for (int ccy = Math.max(0, ry0 / 16 - 1); ccy <= Math.min(th - 1, ry1 / 16); ccy++)
			for (int ccx = Math.max(0, rx0 / 16 - 1); ccx <= Math.min(tw - 1, rx1 / 16); ccx++) {
				// About 40% of lava cells get a dark streak.
				if (kind[ccy * tw + ccx] != 6 || hash(ccx, ccy, 74) > 0.4) continue;
				int x = ccx * 16 + 1 + (int) (hash(ccx, ccy, 75) * 6);
				int y = ccy * 16 + 4 + (int) (hash(ccx, ccy, 76) * 9);
				// Length 6 to 9 px. dir picks whether the streak climbs or falls.
				int len = 6 + (int) (hash(ccx, ccy, 77) * 4), dir = hash(ccx, ccy, 78) < 0.5 ? 1 : -1;
				for (int i = 0; i < len; i++) {
					// floorDiv moves the streak one row every three columns, rounding toward
					// negative infinity so rising streaks step evenly.
					int cy = y + Math.floorDiv(i * dir, 3);
					gset(x + i, cy, rgb(20, 18, 16));
					gset(x + i, cy + 1, rgb(44, 38, 32));
				}
			}
	}

	/** Bridges (kind 7): vertical plank runs with nail marks and a drop shadow. */
	private void bakeBoard() {
		// Works column by column. Consecutive kind-7 cells in a column form one run, and each run
		// becomes a plank spanning all its cells.
		for (int x = rx0; x < rx1; x++) {
			int ctx = x >> 4;
			for (int cty = 0; cty < th; cty++) {
				if (kindAt(ctx, cty) != 7) continue;
				int runEnd = cty;
				while (runEnd + 1 < th && kindAt(ctx, runEnd + 1) == 7) runEnd++;
				int y0 = cty * 16, y1 = runEnd * 16;
				// Skips runs entirely above or below the rect. The 20 px margin covers rails
				// ending up to 14 px into the last cell plus four rows of underside and shadow.
				if (y1 + 20 < ry0 || y0 > ry1) { cty = runEnd; continue; }
				// x % 4 splits the column into 4 px planks whose fourth column is a dark gap.
				// pieceSeed is the plank index, so every pixel of a plank shares the same end
				// jitter.
				int c3 = x % 4, pieceSeed = x / 4;
				// Ends are inset by 1..2 px at the top and bottom so plank ends are ragged.
				int railTop = y0 + 1 + (int) (hash(pieceSeed, cty, 81) * 2);
				int railBottom = y1 + 14 - (int) (hash(pieceSeed, cty, 82) * 2);
				for (int y = railTop; y <= railBottom; y++) {
					int c;
					if (c3 == 3) {
						c = PL[0];
					} else {
						c = c3 == 0 ? PL[3] : PL[2];
						// Scaling y by 0.3 stretches the noise vertically into grain streaks.
						if (vnoise(x, y * 0.3, 3, pieceSeed) > 0.68) c = PL[1];
						if (y == railTop) c = PL[4];
					}
					gset(x, y, c);
				}
				// Nail marks sit in each plank's second column, two pixels in from both ends.
				if (c3 == 1) {
					gset(x, railTop + 2, rgb(30, 26, 24));
					gset(x, railBottom - 2, rgb(30, 26, 24));
				}
				// Two underside rows, then two rows where the ground beneath is darkened as a drop
				// shadow.
				gset(x, railBottom + 1, c3 == 3 ? PL[0] : PL[1]);
				gset(x, railBottom + 2, PL[0]);
				for (int y = railBottom + 3; y < railBottom + 5; y++) if (inR(x, y))
					ground[y * w + x] = mul(ground[y * w + x], 0.55, 0.55, 0.6);
				// Jumps past the run so its cells are not treated as new run starts.
				cty = runEnd;
			}
		}
	}

	/**
	 * Chasm cells (kind 5): cliff bands below the noisy visible rim fading into a
	 * dark pit, roots hanging over the drop and a darkened lip with grass.
	 */
	private void bakeChasm() {
		// Cell window around the rect, one cell wider, used for the early exit and the root pass.
		int ctx0 = Math.max(0, rx0 / 16 - 1), ctx1 = Math.min(tw - 1, rx1 / 16 + 1);
		int cty0 = Math.max(0, ry0 / 16 - 1), cty1 = Math.min(th - 1, ry1 / 16 + 1);
		boolean any = false;
		for (int ccy = cty0; ccy <= cty1 && !any; ccy++)
			for (int ccx = ctx0; ccx <= ctx1; ccx++)
				if (kindAt(ccx, ccy) == 5) { any = true; break; }
		if (!any) return;
		// Caches visible() for the rect plus a one-pixel border, so the lip pass can read the
		// neighbours of edge pixels.
		int mw = rx1 - rx0 + 2, mh = ry1 - ry0 + 2;
		boolean[] vis = new boolean[mw * mh];
		for (int y = ry0 - 1; y < ry1 + 1; y++)
			for (int x = rx0 - 1; x < rx1 + 1; x++)
				vis[(y - ry0 + 1) * mw + (x - rx0 + 1)] = visible(x, y);
		for (int x = rx0; x < rx1; x++)
			for (int y = ry0; y < ry1; y++) {
				if (!vis[(y - ry0 + 1) * mw + (x - rx0 + 1)]) continue;
				// d counts visible pixels directly above, up to 24, giving the depth below the
				// visible upper rim.
				int t = y;
				while (t > y - 24 && visible(x, t - 1)) t--;
				int d = y - t;
				// Cliff height is 9 to 13 px and varies only with x.
				int holeDepth = 9 + (int) (vnoise(x, 0, 5, 62) * 4);
				if (d < holeDepth) {
					// Bands step from CL[3] at the rim toward darker entries. Example: holeDepth
					// 10 and d 4 give band 1, which is CL[2].
					int band = (int) ((double) d / holeDepth * 3.2);
					int c = CL[Math.max(0, Math.min(3, 3 - band))];
					if (((t + d) % 4 == 0) && vnoise(x, y, 7, 63) > 0.5)
						c = CL[Math.max(0, 2 - band)];
					ground[y * w + x] = c;
				} else {
					// Below the cliff the pit fades over six rows from rgb(10, 10, 12) to rgb(4,
					// 5, 7).
					double u = Math.min(1, (d - holeDepth) / 6.0);
					ground[y * w + x] = rgb(
							(int) (10 - 6 * u),
							(int) (10 - 5 * u),
							(int) (12 - 5 * u));
				}
			}
		for (int ccy = cty0; ccy <= cty1; ccy++)
			for (int ccx = ctx0; ccx <= ctx1; ccx++) {
				// Each chasm cell may get two hanging roots, each with about 55% odds.
				if (kindAt(ccx, ccy) != 5) continue;
				for (int k = 0; k < 2; k++) {
					if (hash(ccx, ccy, k, 64) > 0.55) continue;
					// Finds the rim: scanning from 4 px above the cell, the first visible pixel
					// whose upper neighbour is not visible. Roots with no rim in that range are
					// dropped.
					int x = ccx * 16 + (int) (hash(ccx, ccy, k, 65) * 16), y = -1;
					for (int yy = ccy * 16 - 4; yy < ccy * 16 + 16; yy++)
						if (visible(x, yy) && !visible(x, yy - 1)) { y = yy; break; }
					if (y < 0) continue;
					int len = 6 + (int) (hash(ccx, ccy, k, 66) * 10);
					// Roots are 6 to 15 px long and stop where the visible area ends. The upper
					// half is lighter, and each step has a 25% chance to jog one column.
					for (int i = 0; i < len; i++) {
						if (!visible(x, y + i)) break;
						gset(x, y + i, ROOT[i < len / 2 ? 1 : 0]);
						if (hash(ccx, ccy, k, i, 67) < 0.25)
							x += hash(ccx, ccy, k, i, 68) < 0.5 ? -1 : 1;
					}
				}
			}
		// darkened lip around the drop; sparse grass hangs over its upper edge
		for (int y = ry0; y < ry1; y++)
			for (int x = rx0; x < rx1; x++) {
				// Pixels just outside the visible outline, 4-neighbour adjacent to it, are
				// darkened by 0.7 as a lip.
				if (vis[(y - ry0 + 1) * mw + (x - rx0 + 1)]) continue;
				// Row offset +2 in the cache is the pixel below and +0 the pixel above; column
				// offsets work the same way.
				boolean nearAb = vis[(y - ry0 + 2) * mw + (x - rx0 + 1)]
						|| vis[(y - ry0) * mw + (x - rx0 + 1)]
						|| vis[(y - ry0 + 1) * mw + (x - rx0)]
						|| vis[(y - ry0 + 1) * mw + (x - rx0 + 2)];
				if (!nearAb) continue;
				ground[y * w + x] = mul(ground[y * w + x], 0.7);
				// Only lip pixels with visible chasm directly below get grass, on 30% of them.
				// Each strand is 2 to 4 px long and hangs into the drop.
				if (vis[(y - ry0 + 2) * mw + (x - rx0 + 1)] && hash(x, y, 66) < 0.3) {
					int h2 = 3 + (int) (hash(x, y, 67) * 3);
					for (int i = 1; i < h2; i++) if (visible(x, y + i))
						gset(x, y + i, GR[i < 2 ? 1 : 0]);
				}
			}
	}

	/** whether the pixel lies inside the noisy outline of a chasm. */
	private boolean visible(int x, int y) {
		// Pixels off the image, or with no chasm cell in the surrounding 3×3 cells, are never
		// visible.
		if (!in(x, y)) return false;
		int cx = x >> 4, cy = y >> 4;
		boolean near = false;
		for (int ty = cy - 1; ty <= cy + 1 && !near; ty++)
			for (int tx = cx - 1; tx <= cx + 1; tx++)
				if (kindAt(tx, ty) == 5 && tx >= 0 && ty >= 0 && tx < tw && ty < th) {
					near = true;
					break;
				}
		if (!near) return false;
		// Fine noise adds ±0.75 px and coarse noise ±3 px to the rim.
		double jitter = (vnoise(x, y, 3, 60) - 0.5) * 1.5 + (vnoise(x, y, 9, 61) - 0.5) * 6.0;
		// Visible means signed distance plus jitter above 2, so on average the outline sits about
		// 2 px inside the chasm cells. Example: 5 px inside with jitter -2.5 gives 2.5, which is
		// visible.
		return csd(x, y) + jitter > 2.0;
	}

	/** signed distance to the chasm cell border, capped at 12 (positive inside a chasm). */
	private double csd(int x, int y) {
		// Only the 3×3 neighbouring cells are checked, so distances cap at 12. A chasm pixel whose
		// whole neighbourhood is chasm reads 12.
		int cx = x >> 4, cy = y >> 4;
		boolean inside = kindAt(cx, cy) == 5 && in(x, y);
		double d = 12.0;
		for (int ty = cy - 1; ty <= cy + 1; ty++)
			for (int tx = cx - 1; tx <= cx + 1; tx++) {
				boolean chasm = kindAt(tx, ty) == 5 && tx >= 0 && ty >= 0 && tx < tw && ty < th;
				if (chasm == inside) continue;
				int left = tx * 16;
				// Distance from the pixel to the nearest pixel of a neighbour cell of the other
				// type. Example: x = 20 against the cell spanning 0..15 gives dx = 5.
				int dx = Math.max(Math.max(left - x, 0), x - (left + 15));
				int top = ty * 16;
				int dy = Math.max(Math.max(top - y, 0), y - (top + 15));
				d = Math.min(d, Math.sqrt(dy * dy + dx * dx));
			}
		return inside ? d : -d;
	}

	/** separable gaussian blur of a w × h field, edges clamped. */
	private float[] gauss(float[] src, double sigma) {
		// Kernel radius is 4·sigma; sigma 2 gives 17 taps, normalised to sum to 1. The blur covers
		// the full image whatever the clip rect, with edge pixels repeated.
		int r = (int) Math.ceil(4.0 * sigma);
		double[] k = new double[r * 2 + 1];
		double sum = 0.0;
		for (int i = -r; i <= r; i++) {
			double e = Math.exp(-i * i / (2.0 * sigma * sigma));
			k[i + r] = e;
			sum += e;
		}
		for (int i = 0; i < k.length; i++) k[i] /= sum;
		float[] tmp = new float[w * h];
		float[] out = new float[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double s = 0.0;
				for (int i = -r; i <= r; i++)
					s += src[y * w + Math.min(w - 1, Math.max(0, x + i))] * k[i + r];
				tmp[y * w + x] = (float) s;
			}
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double s = 0.0;
				for (int i = -r; i <= r; i++)
					s += tmp[Math.min(h - 1, Math.max(0, y + i)) * w + x] * k[i + r];
				out[y * w + x] = (float) s;
			}
		return out;
	}

	/** signed distance (positive = outside the mask) with pad strip so edge-hugging shapes
	 * get proper radii; exact via separable squared-distance transforms. */
	private float[] signedDistance(boolean[] mask, int pad) {
		// Pixels beyond the image count as inside the mask. A non-mask pixel on the image edge
		// therefore measures distance 1 to the padding, as if the mask continued past the border.
		int pw = w + 2 * pad, ph = h + 2 * pad;
		boolean[] big = new boolean[pw * ph];
		for (int y = 0; y < ph; y++) for (int x = 0; x < pw; x++) {
			int sx = x - pad, sy = y - pad;
			big[y * pw + x] = sx < 0 || sy < 0 || sx >= w || sy >= h
					|| mask[sy * w + sx];
		}
		// distOut is each pixel's distance to the nearest non-mask pixel, and distIn the distance
		// to the nearest mask pixel.
		float[] distOut = exactDistance(big, pw, ph, false);
		float[] distIn = exactDistance(big, pw, ph, true);
		float[] sd = new float[w * h];
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
			int i = (y + pad) * pw + (x + pad);
			// Positive inside the mask and negative outside. Example: 5 px inside gives 5 - 0 = 5,
			// and 3 px outside gives 0 - 3 = -3. bakeWalls relies on this sign.
			sd[y * w + x] = distOut[i] - distIn[i];
		}
		return sd;
	}

	/** exact distance from each cell to the nearest cell equal to {@code targetValue} (Felzenszwalb). */
	private static float[] exactDistance(boolean[] mask, int width, int height,
	                                     boolean targetValue) {
		// Exact squared Euclidean distance in two 1-D passes, columns then rows. Target pixels
		// start at 0 and all others at INF.
		final double INF = 1e18;
		// The 1-D buffers are reused for every column and row, so they are sized to the longer
		// side; z needs one extra slot.
		double[] f = new double[Math.max(width, height)];
		double[] d = new double[f.length];
		double[] z = new double[f.length + 1];
		int[] v = new int[f.length];
		double[] g = new double[width * height];
		for (int i = 0; i < width * height; i++) g[i] = mask[i] != targetValue ? INF : 0.0;
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) f[y] = g[y * width + x];
			distanceTransform1d(f, height, d, v, z);
			for (int y = 0; y < height; y++) g[y * width + x] = d[y];
		}
		float[] out = new float[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) f[x] = g[y * width + x];
			distanceTransform1d(f, width, d, v, z);
			// The 1e12 cap limits an image with no target pixel at all to a distance of 1e6.
			for (int x = 0; x < width; x++) out[y * width + x] = (float) Math.sqrt(Math.min(d[x], 1e12));
		}
		return out;
	}

	private static void distanceTransform1d(double[] f, int n, double[] d, int[] v, double[] z) {
		// Builds the lower envelope of parabolas (q - v)² + f[v]. v holds the vertex positions and
		// z the boundaries between neighbouring parabolas; n must be at least 1.
		v[0] = 0;
		z[0] = -Double.MAX_VALUE;
		z[1] = Double.MAX_VALUE;
		int k = 0;
		for (int q = 1; q < n; q++) {
			// s is where the parabola from q meets the current top of the envelope. Earlier
			// parabolas are popped while that meeting point falls left of their own start.
			double s = ((f[q] + (double) q * q) - (f[v[k]] + (double) v[k] * v[k]))
					/ (2.0 * q - 2.0 * v[k]);
			while (s <= z[k]) {
				k--;
				s = ((f[q] + (double) q * q) - (f[v[k]] + (double) v[k] * v[k]))
						/ (2.0 * q - 2.0 * v[k]);
			}
			k++;
			v[k] = q;
			z[k] = s;
			z[k + 1] = Double.MAX_VALUE;
		}
		int kk = 0;
		for (int q = 0; q < n; q++) {
			while (z[kk + 1] < q) kk++;
			d[q] = (q - v[kk]) * (double) (q - v[kk]) + f[v[kk]];
		}
	}

	/** standard normal CDF (Abramowitz–Stegun erf approximation). */
	private static double normalCdf(double x) {
		// Polynomial approximation of erf applied to |x|/√2, mirrored for negative x. Check: at x
		// = 0, t = 1 and the five coefficients sum to about 1, so half ≈ 0 and the result is 0.5.
		double t = 1.0 / (Math.abs(x) * 0.3275911 / Math.sqrt(2) + 1.0);
		double half = (1.0 - Math.exp(-x * x / 2) * ((((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t
				- 0.284496736) * t + 0.254829592) * t)) * 0.5;
		return x >= 0 ? half + 0.5 : 0.5 - half;
	}

	// -------------------------------------------------------------- grass

	/** Grass on kind 9 and 10 cells, seeded per cell so a rebake repaints it identically. */
	private void bakeGrass(int rx0, int ry0, int rx1, int ry1) {
		// Sets the shared rect so put clips every blade to it.
		this.rx0 = rx0;
		this.ry0 = ry0;
		this.rx1 = rx1;
		this.ry1 = ry1;
		for (int y = ry0; y < ry1; y++) {
			// Clears only the rect's rows and columns, so grass outside it survives a rebake.
			Arrays.fill(grassBack, y * w + rx0, y * w + rx1, 0);
			Arrays.fill(grassFront, y * w + rx0, y * w + rx1, 0);
		}
		// Visits cells one beyond the rect on each side. Blades from neighbours can reach into it,
		// since x may stray two pixels outside a cell and tall blades rise into the cell above.
		for (int ty = Math.max(0, ry0 / 16 - 1); ty <= Math.min(th - 1, ry1 / 16 + 1); ty++) {
			for (int tx = Math.max(0, rx0 / 16 - 1); tx <= Math.min(tw - 1, rx1 / 16 + 1); tx++) {
				if (!gcell(tx, ty)) continue;
				// kind 10 grows fewer, shorter, drier blades
				boolean sparse = kindAt(tx, ty) == 10;
				int[] pal = sparse ? FG : TG;
				// A per-cell generator seeded from the hash, with the draw order fixed by the
				// loop. A cell's blades are identical on every rebake, and clipping only decides
				// which of them land.
				Rng rng = new Rng(hash(tx, ty, 301));
				int left = tx * 16, right = left + 16;
				// dark root shade along the bottom rows
				for (int x = left; x < right; x++)
					for (int y = ty * 16 + 12; y < ty * 16 + 16; y++)
						if (rng.next() < 0.5) put(grassBack, x, y, rgba(30, 34, 26, 150));
				// Dense grass draws 30 blades and sparse grass 18.
				int blades = sparse ? 18 : 30;
				for (int b = 0; b < blades; b++) {
					double bx = rng.next() * 16.0 + left;
					// blades near a grassless side lean inward
					int lean = 0;
					// Blades within 5 px of a side without grass lean toward that side, and dense
					// ones are cut to 60% length.
					if (!gcell(tx - 1, ty) && bx - left < 5.0) lean = -1;
					if (!gcell(tx + 1, ty) && right - bx < 5.0) lean = 1;
					int top = ty * 16;
					// Bases lie in the lower half of the cell. With no grass above, bases in rows
					// 8..10 move down 3 px.
					double by = rng.next() * 8.0 + (top + 8);
					if (!gcell(tx, ty - 1) && by < top + 11) by += 3.0;
					// nextInt is inclusive, so sparse blades are 4 to 8 long and dense ones 9 to
					// 20.
					double len = sparse ? rng.nextInt(4, 8)
							: rng.nextInt(9, 20) * (lean != 0 ? 0.6 : 1.0);
					double bend = sparse ? (rng.next() - 0.5) * 2.6
							: (rng.next() - 0.5) * 0.45 + lean * 0.35;
					boolean forked = !sparse && rng.next() < 0.15;
					// Every fifth dense blade (b = 0, 5, 10 …), six in all, goes to the front
					// layer, which caps height at 12 px.
					int[] layer = b % 5 == 0 && !sparse ? grassFront : grassBack;
					int n = layer == grassFront ? Math.min((int) len, 12) : (int) len;
					for (int i = 0; i < n; i++) {
						double t = i / Math.max(1.0, n);
						// The offset grows with both i and t, so blades curve more toward the tip.
						// Example: bend 0.2, n 10, i 5 gives (1.2·0.5 + 0.3)·5·0.2 ≈ 0.9, about
						// one pixel.
						int px = (int) Math.round((1.2 * t + 0.3) * (i * bend) + bx);
						// Sparse blades climb one row every two steps, so they stay short and
						// splayed.
						int py = (int) by - (sparse ? i / 2 : i);
						// A blade stops once it strays more than 2 px past the cell sides.
						if (left - 2 > px || px >= left + 18) break;
						// Back blades ramp from pal[1] to the lightest entry, and front blades
						// from pal[2]. Example: TG at t = 0.5 gives index 3 in both.
						int c = pal[Math.min(pal.length - 1, (int) ((pal.length - 1) * t) + 1)];
						if (layer == grassFront)
							c = pal[Math.min(pal.length - 1, (int) ((pal.length - 2) * t) + 2)];
						put(layer, px, py, c);
						// Forked blades add a pixel to the right through the middle of their
						// length. Sparse blades add one on the bend side every second step.
						if (forked && t > 0.25 && t < 0.85)
							put(layer, px + 1, py, pal[Math.max(1, Math.min(pal.length - 1, (int) (t * (pal.length - 1))))]);
						if (sparse && i % 2 == 0)
							put(layer, px + (bend > 0.0 ? 1 : -1), py, pal[1]);
					}
				}
			}
		}
	}

	// -------------------------------------------------------------- walls / trees

	/**
	 * Paints wall faces, bark buttresses, wall lips, vines, shelves, logs, roots,
	 * the leaf canopy over walls and, last, the trees standing on pillar cells.
	 */
	private void bakeWalls() {
		// Clears the three full-size layers and sets the rect to the whole image, so put and gset
		// never clip here.
		Arrays.fill(wallLow, 0);
		Arrays.fill(canopy, 0);
		Arrays.fill(canopyDoor, 0);
		rx0 = 0;
		ry0 = 0;
		rx1 = w;
		ry1 = h;
		int n = w * h;

		// Pillar cells are listed, then set to kind 0 so the wall masks treat them as floor. A
		// pillar has no wallish neighbour, so this cannot change another pillar's status. They get
		// kind 1 back before bakeTree runs, because its shadow test calls pillar().
		ArrayList<Integer> trees = new ArrayList<>();
		for (int ty = 0; ty < th; ty++)
			for (int tx = 0; tx < tw; tx++)
				if (pillar(tx, ty)) trees.add(ty * tw + tx);
		// pillars become trees: treat them as floor while the walls are baked
		for (int i : trees) kind[i] = 0;

		// --- 1. masks: front wall faces and the roof mass above them
		boolean[] maskW = new boolean[n];
		// roofBM marks where the leaf mass sits. maskW marks front wall faces, meaning wall cells
		// with open cells below. Log columns get neither.
		boolean[] roofBM = new boolean[n];
		for (int ty = 0; ty < th; ty++)
			for (int tx = 0; tx < tw; tx++) {
				// A wall with wall below is all roof. A front face gets roof on its top 3 rows, or
				// 8 if the cell below is a side door, unless a log column sits above.
				if (isWall(tx, ty)) {
					if (!logCell(tx, ty)) {
						if (isWall(tx, ty + 1)) {
							fill(roofBM, tx * 16, ty * 16, 16, 16);
						} else {
							fill(maskW, tx * 16, ty * 16, 16, 16);
							if (!logCell(tx, ty - 1))
								fill(roofBM, tx * 16, ty * 16, 16, sidedoor(tx, ty + 1) ? 8 : 3);
						}
					}
				} else if (isWall(tx, ty + 1) && !logCell(tx, ty + 1)
						|| isDoor(tx, ty + 1) && isWall(tx - 1, ty + 1) && isWall(tx + 1, ty + 1)) {
					int d = sidedoor(tx, ty) ? 7 : 4;
					fill(roofBM, tx * 16, ty * 16 + 16 - d, 16, d);
				}
				if (isDoor(tx, ty) && isWall(tx - 1, ty) && isWall(tx + 1, ty))
					fill(roofBM, tx * 16, ty * 16, 16, 3);
			}
		// Signed distance is positive inside the roof. Adding bump noise of about ±6 px roughens
		// the contour that decides where leaves grow.
		float[] sd = signedDistance(roofBM, 8);
		float[] bump = new float[n];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				bump[y * w + x] = (float) ((vnoise(x, y, 9, 31) - 0.5) * 9
						+ (vnoise(x, y, 4, 32) - 0.5) * 3);
		// Per-column drop depth of about 2 to 9.5 px, reused for the leafy lip on faces and for
		// the vine start row.
		double[] moss = new double[w];
		for (int x = 0; x < w; x++)
			moss[x] = 2 + vnoise(x, 0, 11, 41) * 6 + vnoise(x, 0, 4, 42) * 1.5;
		boolean[] maskLift = new boolean[n];
		boolean[] isRoofMass = new boolean[n];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				float v = sd[i] + bump[i];
				// maskLift marks where leaves may grow, and isRoofMass the deep interior that gets
				// a solid base fill. The rules below override these in order, so later ones win.
				maskLift[i] = v > 0;
				isRoofMass[i] = v > 3.5f;
				int tx = x >> 4, ty = y >> 4;
				// on a wall face, leaves only hang down a short ragged lip
				if (maskW[i] && !roofBM[i]) {
					boolean shelfRipple = sidedoor(tx, ty + 1);
					double h2 = shelfRipple
							? moss[x] * 0.25 + 8.0
							: (isLog(tx, ty) ? Math.min(moss[x], 2.5) * 0.6 : moss[x]) + 3.0;
					maskLift[i] = (y % 16) < h2 && v > -8.0f;
					// At open face ends, strips 2.5 to 5.5 px wide (narrower above side doors) let
					// leaves wrap around the corner, down to row 13.
					double lean = (vnoise(x, y, 5, 43) * 3.0 + 2.5)
							* (shelfRipple ? 0.4 : 1.0);
					if (!isWall(tx - 1, ty) && x % 16 < lean && y % 16 < 14) maskLift[i] = true;
					if (!isWall(tx + 1, ty) && 15 - x % 16 < lean && y % 16 < 14) maskLift[i] = true;
					if (isLog(tx, ty)) maskLift[i] = false;
				}
				// Open cells under a wall lose leaves in their top 3 rows unless roof covers the
				// pixel.
				if (!isWall(tx, ty) && isWall(tx, ty - 1) && (y % 16) < 3
						&& !roofBM[i])
					maskLift[i] = false;
				// Plain front faces always lift their top 4 rows.
				if (isWall(tx, ty) && !logCell(tx, ty) && !isLog(tx, ty) && !isWall(tx, ty + 1)
						&& (y % 16) < 4)
					maskLift[i] = true;
				// Open non-door cells keep no leaves above row 10. Overhangs from below can
				// therefore reach only their lower six rows, and side doors only below row 9.
				if (!isWall(tx, ty) && !isDoor(tx, ty) && (y % 16) < 10) maskLift[i] = false;
				if (sidedoor(tx, ty) && (y % 16) < 9) maskLift[i] = false;
			}

		// --- 2. wall faces: near-black void
		for (int i = 0; i < n; i++)
			if (maskW[i])
				wallLow[i] = hash(i % w, i / w, 1) < 0.85 ? VOID : rgb(10, 17, 18);

		// --- 3. bark buttresses, wall lips and vines along each row of front walls
		for (int y = 0; y < th; y++) {
			// For each cell row, sx and ex span the first to last front-wall cell. Buttresses are
			// laid along that span, and maskW keeps paint off any gap.
			int sx = -1, ex = -1;
			for (int x = 0; x < tw; x++) {
				if (isWall(x, y) && !isWall(x, y + 1)) {
					if (sx < 0) sx = x;
					ex = x;
				}
			}
			if (sx < 0) continue;
			int extra;
			// Starts 0 to 7 px in. The step adds the current buttress's extra width plus 10 to 18
			// px, so trunks never touch.
			for (int px = sx * 16 + (int) (hash(y, 3) * 8); px < (ex + 1) * 16 + 4;
			     px += extra + 10 + (int) (hash(px, y, 7) * 9)) {
				extra = (int) (hash(px, y, 5) * 5);
				int width = extra + 6;
				// A buttress runs from row 3 of the face cell to row 1 of the cell below, a 2 px
				// foot.
				int v0 = y * 16, cs = v0 + 3, tipu = v0 + 18;
				for (int py = cs; py < Math.min(h, tipu); py++) {
					int dd = py - cs;
					// buttress widens toward its foot
					double widen = dd < 6 ? 0 : Math.pow(dd - 6, 1.3) * 0.8;
					double innerL = px - width / 2.0, innerR = px + width / 2.0;
					double left = innerL - widen;
					double right = widen + innerR;
					for (int x2 = (int) Math.floor(left); x2 < (int) Math.ceil(right); x2++) {
						if (x2 < 0 || x2 >= w) continue;
						boolean tip = py >= v0 + 16;
						// below the wall the foot only spills onto open floor
						if (!maskW[Math.min(py, h - 1) * w + x2]
								&& (!tip || !maskW[(v0 + 15) * w + x2] || isWall(x2 >> 4, y + 1)))
							continue;
						// On foot rows, pixels outside the core are dropped half the time for a
						// ragged edge.
						if (tip && (x2 < innerL - 1 || x2 > innerR) && hash(x2, py, 4) < 0.5)
							continue;
						double tt = (x2 - left) / Math.max(1, right - left);
						int cc;
						// Flare pixels are BK[3] on the left and BK[1] on the right. The core
						// shades from light at the left to dark at the right, so trunks look lit
						// from the left.
						if (x2 < innerL || x2 >= innerR)
							cc = x2 < px ? 3 : 1;
						else if (tt < 0.2) cc = 5;
						else if (tt < 0.45) cc = 4;
						else if (tt < 0.75) cc = 3;
						else cc = 2;
						// 8% of 3-row bands step one shade darker, as bark texture.
						if (hash(x2, py / 3, 9) < 0.08 && cc > 1) cc--;
						wallLow[py * w + x2] = BK[cc];
					}
				}
				// two moss spots on the buttress
				for (int k = 0; k < 2; k++) {
					// Two moss pixels per buttress, 6 to 11 rows down the face.
					int my = v0 + 6 + (int) (hash(px, k, 2) * 6);
					int mx = px - width / 2 + 1 + (int) (hash(px, k, 3) * (extra + 4));
					if (mx >= 0 && mx < w && my < h) wallLow[my * w + mx] = MOSS[k];
				}
			}
			for (int x = sx; x <= ex; x++) {
				if (!isWall(x, y) || isWall(x, y + 1)) continue;
				int col = x * 16;
				for (int px = col; px < col + 16; px++) {
					// leafy lip at the foot of the wall, and a short drip onto the floor
					int lip = (int) (vnoise(px, y, 4, 21) * 4);
					int base = y * 16 + 16, top = base - lip;
					for (int py = top; py < base; py++)
						if (hash(px, py, 22) < 0.65)
							wallLow[py * w + px] = py == top ? C[4] : C[3];
					if (y + 1 < th && !isWall(x, y + 1)) {
						// Drips up to 3 px long onto the floor below. The last pixel is always
						// translucent black, and the earlier ones are green 60% of the time.
						int drip = (int) (vnoise(px, y, 5, 23) * 4);
						for (int k = 0; k < drip; k++) {
							int py = base + k;
							if (k < drip - 1 && hash(px, py, 24) < 0.6)
								wallLow[py * w + px] = k == 0 ? C[3] : C[2];
							else
								wallLow[py * w + px] = rgba(0, 0, 0, 89);
						}
					}
				}
				// One vine per face cell, 5 to 11 px long, starting below the column's moss depth.
				// It wobbles up to one pixel with a sine and is cut at row 14.
				int vx = col + 2 + (int) (hash(x, y, 11) * 12);
				int vlen = 5 + (int) (hash(x, y, 12) * 7);
				double ph = hash(x, 13) * 6;
				for (int k = 0; k < vlen; k++) {
					int ox = vx + (int) Math.round(Math.sin(k * 0.5 + ph) * 0.8);
					int oy = y * 16 + 3 + (int) moss[vx] + k;
					if (oy >= y * 16 + 15) continue;
					wallLow[oy * w + ox] = VINE[1];
					if (k % 3 == 2 && ox > 0)
						wallLow[oy * w + ox - 1] = VINE[2];
				}
			}
		}
		// Order matters: bakeShelfRoof repaints rows 0..4 of shelf cells and every pixel of
		// log-column cells after bakeShelves and bakeLogs. Roots then draw over all of it.
		bakeShelves();
		bakeLogs();
		bakeShelfRoof();
		bakeAerialRoots();

		// --- 4. shade just below and right of the lifted canopy edge
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				// Unlifted pixels whose upper, left or upper-left neighbour is lifted get a 30%
				// black blend, as a soft edge shadow.
				if (!maskLift[i]
						&& ((y > 0 && maskLift[i - w]) || (x > 0 && maskLift[i - 1])
						|| (x > 0 && y > 0 && maskLift[i - w - 1])))
					wallLow[i] = blendOver(wallLow[i], rgba(0, 0, 0, 77));
			}
		boolean[] showC = relevantCells();
		// The roof interior gets a two-tone base so gaps between leaves never show the wall layer.
		for (int i = 0; i < n; i++)
			if (isRoofMass[i])
				canopy[i] = vnoise(i % w, i / w, 6, 81) < 0.55 ? C[2]
						: C[3];
		// gradient of the blurred field orients the leaves outward
		float[] vSd = new float[n];
		// The blurred field's central-difference gradient points into the roof, and its negation
		// points outward. Border pixels use one-sided differences.
		for (int i = 0; i < n; i++) vSd[i] = sd[i] + bump[i];
		float[] gfv = gauss(vSd, 2.0);
		float[] gux = new float[n], guy = new float[n];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				gux[i] = x == 0 ? gfv[i + 1] - gfv[i]
						: x == w - 1 ? gfv[i] - gfv[i - 1] : (gfv[i + 1] - gfv[i - 1]) / 2;
				guy[i] = y == 0 ? gfv[i + w] - gfv[i]
						: y == h - 1 ? gfv[i] - gfv[i - w] : (gfv[i + w] - gfv[i - w]) / 2;
			}
		// leafCluster and leafPoints read these two masks, so they must be set before any leaf is
		// stamped; they are cleared again when the canopy is done.
		wallMask = maskLift;
		relevantMask = showC;
		// three layers of leaves on jittered grids: {salt, grid cell}
		final int[][] salts = new int[][] { { 0, 9 }, { 1, 9 }, { 2, 11 } };
		// Layers go from larger to smaller leaves. Salt 2, with an 11 px grid, also draws stems.
		final double[] spacing = new double[] { 10, 9, 8 };
		final double[] semiMinor = new double[] { 3.4, 3.1, 2.9 };
		for (int l = 0; l < 3; l++) {
			int salt = salts[l][0], cell = salts[l][1];
			ArrayList<int[]> cand = new ArrayList<>();
			for (int sy = -1; sy <= h / cell + 1; sy++)
				for (int sx = -1; sx <= w / cell + 1; sx++) {
					// One jittered candidate per grid cell. It is kept if it lies on the image,
					// inside maskLift and in a relevant cell, and then with 95% odds.
					int px2 = (int) (sx * cell + hash(sx, sy, salt, 401) * cell);
					int py2 = (int) (sy * cell + hash(sx, sy, salt, 402) * cell);
					if (!in(px2, py2)) continue;
					if (!maskLift[py2 * w + px2]) continue;
					if (!relevantMask[(py2 >> 4) * tw + (px2 >> 4)]) continue;
					if (hash(sx, sy, salt, 403) < 0.95)
						cand.add(new int[] { px2, py2, sx, sy });
				}
			// Sorting by y stamps lower leaves last, so they overlap the ones above them.
			cand.sort((u, v) -> u[1] - v[1]);
			for (int[] c : cand) {
				int px2 = c[0], py2 = c[1], i2 = py2 * w + px2;
				// Layer 0 faces a random noise-driven angle. Other layers point outward within
				// ±0.6 rad wherever the gradient is clear (length above 0.15).
				double ang = vnoise(px2, py2, 22, salt + 91) * Math.PI * 2;
				if (salt > 0 && Math.hypot(gux[i2], guy[i2]) > 0.15)
					ang = (hash(c[2], c[3], salt, 404) - 0.5) * 1.2
							+ Math.atan2(-guy[i2], -gux[i2]);
				// Length is 0.8 to 1.2 times the layer spacing, and width 0.85 to 1.15 times its
				// semi-minor.
				double len = spacing[l] * (0.8 + hash(c[2], c[3], salt, 405) * 0.4);
				double wid = semiMinor[l] * (0.85 + hash(c[2], c[3], salt, 406) * 0.3);
				leafCluster(px2, py2, len, wid, ang, salt, salt == 2);
			}
		}
		// small leaves along the lifted edge, pointing outward
		ArrayList<int[]> ao1 = new ArrayList<>();
		// Edge leaves seed on a 3 px grid over lifted pixels outside the roof interior.
		for (int y = 0; y < h; y += 3)
			for (int x = 0; x < w; x += 3) {
				int i2 = y * w + x;
				if (maskLift[i2] && !isRoofMass[i2] && relevantMask[(y >> 4) * tw + (x >> 4)])
					ao1.add(new int[] { x, y, (int) (hash(x, y, 410) * 1e9) });
			}
		// Sorting by a hashed key gives a scrambled but repeatable overlap order.
		ao1.sort((a, b) -> Integer.compare(a[2], b[2]));
		for (int[] p : ao1) {
			int x = p[0], y = p[1], i2 = y * w + x;
			double len = 5.5 + hash(x, y, 411) * 2.0;
			double wid = 2.2 + hash(x, y, 412) * 0.5;
			double ang = Math.atan2(-guy[i2], -gux[i2])
					+ (hash(x, y, 413) - 0.5);
			// Salt 1 or 2, with 30% odds of 2, shifts the leaf's shade one step lighter.
			int salt = 1 + (hash(x, y, 414) < 0.3 ? 1 : 0);
			leafCluster(x, y, len, wid, ang, salt, false);
		}
		// --- 5. isolated base-green pixels take the lighter base tone
		for (int y = 1; y < h - 1; y++)
			for (int x = 1; x < w - 1; x++) {
				// A base-green pixel with no base-green 4-neighbour is set to the lighter base
				// tone.
				int i = y * w + x;
				if (!maskLift[i] || isRoofMass[i]) continue;
				int cc = canopy[i];
				if (cc != C[2] && cc != C[3]) continue;
				int nb = 0;
				int[] nen = { i + 1, i - 1, i + w, i - w };
				for (int nIdx : nen) {
					int other = canopy[nIdx];
					if (other == C[2] || other == C[3]) nb++;
				}
				if (nb == 0) canopy[i] = C[3];
			}
		// --- 6. doors: front doors flatten the canopy into the wall layer,
		// side doors move it to canopyDoor
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// Front-door canopy is baked into wallLow and removed. Canopy in a side door or
				// the cell above one moves to canopyDoor.
				int i = y * w + x;
				int cc = canopy[i];
				if ((cc & 0xFF) == 0) continue;
				int tx = x >> 4, ty = y >> 4;
				if (frontdoor(tx, ty)) {
					wallLow[i] = blendOver(wallLow[i], cc);
					canopy[i] = 0;
				} else if (sidedoor(tx, ty) || sidedoor(tx, ty + 1)) {
					canopyDoor[i] = cc;
					canopy[i] = 0;
				}
			}
		// After masks are cleared and pillar kinds restored, trees are painted last, so their
		// crowns overwrite the wall canopy.
		wallMask = null;
		relevantMask = null;
		for (int i : trees) kind[i] = 1;
		for (int i : trees) bakeTree(i % tw, i / tw);
	}

	// --- leaf stamping scratch state
	private int[] leafScratch;
	private int[] leafStamp;
	private int leafStampId;
	private int leafGridOriginX, leafGridOriginY, leafGridSize;
	private boolean[] wallMask;
	private boolean[] relevantMask;

	private void leafCluster(int cx2, int cy2, double len, double wid, double ang,
	                         int salt, boolean stem) {
		// Up to seven poses: the original, then turns of ∓0.35, ∓0.70 and ∓1.05 rad. From the
		// fourth try the length shrinks to 0.82 and then 0.68, and the width to 0.85. The first
		// pose fully inside the mask is used.
		int count = 0;
		double angle = ang;
		double wm = 1;
		// turn, then shrink the leaf until it fits inside the mask
		for (int t = 0; t < 7; t++) {
			double turn = t == 0 ? 0.0 : (t % 2 == 1 ? -1 : 1) * 0.35 * ((t + 1) / 2);
			angle = ang + turn;
			wm = t < 3 ? 1.0 : t < 5 ? 0.82 : 0.68;
			count = leafPoints(cx2, cy2, len * wm, Math.max(0.85, wm) * wid, angle);
			if (count >= 0) break;
		}
		// A count of -1 means no pose fitted, and leaves under 5 px are skipped too.
		if (count < 5) return;
		int[] pts = leafScratch;
		double ca = Math.cos(angle), sa = Math.sin(angle);
		// Base tone index is salt + 2, moved one step by coarse blob noise above 0.65 or below
		// 0.25.
		int shade = salt + 2;
		double blobN = vnoise(cx2, cy2, 34, 71);
		if (blobN > 0.65) shade = salt + 3;
		else if (blobN < 0.25) shade = salt + 1;
		for (int i = 0; i < count; i++) {
			int o = i * 4;
			int x = pts[o + 1], y = pts[o + 2];
			double vv = Float.intBitsToFloat(pts[o + 3]);
			double top = Float.intBitsToFloat(pts[o + 4]);
			// One side of the midrib is lit and gets one shade lighter. Unlit pixels near the
			// leaf's edge get one darker. Example: salt 2 and mid noise give C[5] on the lit side
			// and C[3] at the unlit edge.
			boolean lit = (sa - ca) * vv > 0;
			int j = shade + (lit ? 1 : 0);
			if (Math.abs(vv) > top - 0.8 && !lit) j--;
			canopy[y * w + x] = C[Math.max(1, Math.min(7, j))];
		}
		if (stem)
			for (int t = (int) (-len * 0.2); t < (int) (len * wm * 0.85); t++) {
				// Stem from 0.2·len behind the centre to 0.85 of the scaled length ahead, two
				// shades lighter, and only over this leaf's own pixels.
				int sx = (int) Math.round(t * ca + cx2), sy2 = (int) Math.round(t * sa + cy2);
				if (inLeafStamp(sx, sy2))
					canopy[sy2 * w + sx] = C[Math.max(1, Math.min(7, shade + 2))];
			}
		// shadow one pixel below the leaf
		for (int i = 0; i < count; i++) {
			// The pixel below each leaf pixel, if inside the wall mask and not part of this leaf,
			// gets translucent black when empty and is darkened to 55% otherwise.
			int o = i * 4;
			int x2 = pts[o + 1], y3 = pts[o + 2] + 1;
			if (y3 >= h || !wallMask[y3 * w + x2] || inLeafStamp(x2, y3)) continue;
			int idx = y3 * w + x2;
			canopy[idx] = (canopy[idx] & 0xFF) == 0 ? rgba(0, 0, 0, 115)
					: mul(canopy[idx], 0.55);
		}
	}

	private boolean inLeafStamp(int x, int y) {
		// A pixel belongs to the current leaf when its stamp cell holds the current id, so the
		// grid never needs clearing between leaves.
		int lx = x - leafGridOriginX, ly = y - leafGridOriginY;
		return lx >= 0 && ly >= 0 && lx < leafGridSize && ly < leafGridSize
				&& leafStamp[ly * leafGridSize + lx] == leafStampId;
	}

	/** collects the leaf's pixels into leafScratch; -1 if any falls outside the mask. */
	private int leafPoints(int cx, int cy, double len, double wid, double ang) {
		// Scans a square of half-size len + 3. Each pixel is mapped to u along the leaf, from
		// 0.3·len behind the centre (u = 0) to len ahead (u = 1), and v across it.
		double ca = Math.cos(ang), sa = Math.sin(ang);
		int rr = (int) len + 3, maxPts = (rr * 2 + 1) * (rr * 2 + 1);
		int need = maxPts * 4 + 1;
		// Scratch holds a count then four ints per pixel, and grows as needed. The 3845 floor
		// equals 31·31·4 + 1, room for half-size 15.
		if (leafScratch == null || leafScratch.length < need)
			leafScratch = new int[Math.max(need, 3845)];
		if (leafStamp == null || leafStamp.length < (rr * 2 + 1) * (rr * 2 + 1)) {
			leafStamp = new int[Math.max((rr * 2 + 1) * (rr * 2 + 1), 961)];
			leafStampId = 0;
		}
		// When the id would overflow, the grid is wiped and numbering restarts.
		if (++leafStampId == Integer.MAX_VALUE) {
			Arrays.fill(leafStamp, 0);
			leafStampId = 1;
		}
		leafGridOriginX = cx - rr;
		leafGridOriginY = cy - rr;
		leafGridSize = rr * 2 + 1;
		int count = 0;
		for (int dy = -rr; dy <= rr; dy++)
			for (int dx = -rr; dx <= rr; dx++) {
				double v = -dx * sa + dy * ca, u = (dx * ca + dy * sa + len * 0.3) / (len * 1.3);
				if (u < 0 || u > 1) continue;
				// Half-width follows sin(π·u^0.7)·wid, widest near u ≈ 0.37. The last 20% tapers
				// to a tip no narrower than 15%.
				double t = Math.sin(Math.min(1, Math.pow(u, 0.7)) * Math.PI) * wid;
				if (u >= 0.8) t *= Math.max(0.15, (1 - u) / 0.2);
				if (Math.abs(v) > t) continue;
				int px = cx + dx, py = cy + dy;
				// One pixel off the image or outside the wall mask rejects the whole pose.
				if (!in(px, py) || !wallMask[py * w + px]) return -1; // overflow → retry smaller
				int o = count++ * 4;
				leafScratch[o + 1] = px;
				leafScratch[o + 2] = py;
				// The across-offset and half-width are stored as float bits for shading in
				// leafCluster.
				leafScratch[o + 3] = Float.floatToIntBits((float) v);
				leafScratch[o + 4] = Float.floatToIntBits((float) t);
				leafStamp[(rr + dy) * leafGridSize + rr + dx] = leafStampId;
			}
		leafScratch[0] = count;
		return count;
	}

	/** Shelf fronts on log cells above open floor: plank board, two rows of cubbies
	 * stocked with props, a lit top rim and gold markers on kind-14 cells. */
	private void bakeShelves() {
		for (int sy = 0; sy < th; sy++)
			for (int sx = 0; sx < tw;) {
				// Shelves are runs of log cells with no wall below. se ends the run exclusively.
				if (!isLog(sx, sy) || isWall(sx, sy + 1)) {
					sx++;
					continue;
				}
				int se = sx;
				while (se < tw && isLog(se, sy) && !isWall(se, sy + 1)) se++;
				int left = sx * 16, right = se * 16;
				int base = sy * 16, board = base + 3;
				// The board fills rows 3..14 with noise-picked wood tones. The two leftmost
				// columns are lit and the two rightmost shaded, and 4% of 4 px groups become dark
				// knots.
				for (int y = board; y < base + 15; y++)
					for (int x = left; x < right; x++) {
						double n = vnoise(x, y * 0.25, 2.2, 211);
						int c = n > 0.62 ? 3 : n > 0.3 ? 2 : 1;
						if (x - left < 2) c = x == left ? 4 : 3;
						if (right - x <= 2) c = x == right - 1 ? 1 : 2;
						if (hash(x / 4, y, 212) < 0.04) c = 0;
						wallLow[y * w + x] = DW[c];
					}
				// Two cubby rows per shelf: rows 6..9 and 11..14 of the cell.
				int[][] rows = new int[][] {
						{ base + 6, base + 9 },
						{ base + 11, base + 14 }
				};
				for (int r = 0; r < rows.length; r++) {
					int top = rows[r][0], bottom = rows[r][1];
					int x = left + 2 + (int) (hash(left, top, 213) * 2);
					while (x < right - 6) {
						// Cubbies are 5 to 8 px wide, clipped to leave 2 px before the right end;
						// a cubby under 4 px ends the row.
						int w2 = 5 + (int) (hash(x, top, 214) * 4);
						w2 = Math.min(w2, right - 2 - x);
						if (w2 < 4) break;
						for (int y = top; y <= bottom; y++) for (int xx = x; xx < x + w2; xx++) {
							// The top corners stay board, rounding the opening. The rest of the
							// top row and left column take the edge tone, the second row REC[1]
							// and the inside REC[2].
							if (y == top && (xx == x || xx == x + w2 - 1)) continue;
							int c = RECESS_EDGE;
							if (y > top && xx > x) c = y < top + 2 ? REC[1] : REC[2];
							wallLow[y * w + xx] = c;
						}
						// A lit sill runs under each cubby, on row 10 or row 15.
						for (int xx = x; xx < x + w2; xx++)
							wallLow[(bottom + 1) * w + xx] = DW[4];
						int ix = x + 1;
						while (ix < x + w2 - 1) {
							String[] itm = ITEMS[(int) (hash(ix, top, 215) * ITEMS.length)];
							// Items stand on the cubby floor. A prop taller than the 3-row opening
							// shows only its bottom rows. Example: a 4-row prop starts at top + 1.
							int ih = Math.min(itm.length, bottom - top);
							int iw = itm[0].length();
							if (ix + iw > x + w2) break;
							int ioy = bottom - ih + 1;
							for (int r2 = 0; r2 < ih; r2++) {
								String row2 = itm[itm.length - ih + r2];
								for (int c2 = 0; c2 < row2.length(); c2++) {
									char ch2 = row2.charAt(c2);
									if (ch2 == '.') continue;
									int px = ix + c2, py = ioy + r2;
									wallLow[py * w + px] = IT_VALS["TtughGkbBxeEcCqfFw".indexOf(ch2)];
								}
							}
							// Props are packed left to right with a 1 or 2 px gap until the next
							// would not fit.
							ix += iw + 1 + (hash(ix, 216) < 0.3 ? 1 : 0);
						}
						x += w2 + 2 + (int) (hash(x, top, 217) * 2);
					}
				}
				// moss on the board
				for (int x = left; x < right; x++) {
					// Moss on the board's top row (12%) and on row 4 (5%).
					if (hash(x, sy, 209) < 0.12) wallLow[board * w + x] = MOSS[1];
					if (hash(x, sy, 210) < 0.05) wallLow[(base + 4) * w + x] = MOSS[0];
				}
				// The rim on rows 0..2 is dark above two lit rows. An end is closed with a dark
				// pixel when no log cell continues beyond it.
				boolean openL = isLog(sx - 1, sy), openR = isLog(se, sy);
				for (int x = left; x < right; x++)
					for (int y = 0; y < 3; y++) {
						int c = y == 0 ? rgb(10, 17, 16) : DW[y == 1 ? 4 : 3];
						if (!openL && x == left) c = rgb(10, 17, 16);
						if (!openR && x == right - 1) c = rgb(10, 17, 16);
						if (y > 0 && vnoise(x, base + y, 3, 336) > 0.78)
							c = MOSS[hash(x, y, 337) < 0.5 ? 0 : 1];
						wallLow[(base + y) * w + x] = c;
					}
				for (int ix = sx; ix < se; ix++) {
					// Kind-14 cells get a gold marker: a translucent border blended over the board
					// and a shaded 4×6 interior with two accent pixels.
					if (!isFoundShelf(ix, sy)) continue;
					int cx = ix * 16, top = base + 5, bottom = base + 12;
					for (int y = top; y <= bottom; y++)
						for (int x = cx + 5; x <= cx + 10; x++) {
							if (!in(x, y)) continue;
							if (x == cx + 5 || x == cx + 10 || y == top || y == bottom)
								wallLow[y * w + x] = blendOver(wallLow[y * w + x], rgba(255, 210, 90, 130));
							else
								wallLow[y * w + x] = (x == cx + 6 || y == base + 6) ? rgb(252, 226, 126)
										: (x == cx + 9 || y == base + 11) ? rgb(168, 108, 34)
										: rgb(228, 176, 68);
						}
					if (in(cx + 7, base + 8)) wallLow[(base + 8) * w + cx + 7] = rgb(255, 248, 200);
					if (in(cx + 8, base + 9)) wallLow[(base + 9) * w + cx + 8] = rgb(196, 62, 42);
				}
				sx = se;
			}
	}

	/**
	 * REC is initialised earlier in the class, so this reads its first entry.
	 */
	private static final int RECESS_EDGE = REC[0];

	/** Timber roof over log cells: dark outline, lit front edge, plank seams, pins and moss. */
	private void bakeShelfRoof() {
		// solid covers every pixel of log-column cells and the top 5 rows of log cells with no
		// wall below.
		int dark = rgb(10, 17, 16);
		boolean[] solid = new boolean[w * h];
		boolean[] logSegment = new boolean[w * h];
		for (int ty = 0; ty < th; ty++) for (int tx = 0; tx < tw; tx++) {
			if (!isLog(tx, ty)) continue;
			boolean straight = logCell(tx, ty);
			if (!straight && isWall(tx, ty + 1)) continue;
			int rows = straight ? 16 : 5;
			for (int y = 0; y < rows; y++) for (int x = 0; x < 16; x++) {
				int px = tx * 16 + x, py = ty * 16 + y;
				if (!in(px, py)) continue;
				solid[py * w + px] = true;
				logSegment[py * w + px] = straight;
			}
		}
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
			int i = y * w + x;
			if (!solid[i]) continue;
			boolean hasN = y > 0 && solid[i - w];
			boolean hasS = y < h - 1 && solid[i + w];
			boolean hasW = x > 0 && solid[i - 1];
			boolean hasE = x < w - 1 && solid[i + 1];
			int color;
			// Pixels missing a north, west or east neighbour get the dark outline, and those
			// missing a south one get DW[0]. The next ring in is lit at the top and left (DW[4])
			// and shaded at the right and bottom (DW[1]).
			if (!hasN || !hasW || !hasE) color = dark;
			else if (!hasS) color = DW[0];
			else {
				boolean hasNN = y > 1 && solid[i - 2 * w];
				boolean hasWW = x > 1 && solid[i - 2];
				boolean hasEE = x < w - 2 && solid[i + 2];
				boolean hasSS = y < h - 2 && solid[i + 2 * w];
				if (!hasNN || !hasWW) color = DW[4];
				else if (!hasEE || !hasSS) color = DW[1];
				else {
					boolean along = logSegment[i];
					// Planks are 6 px wide. They run vertically on log columns and horizontally on
					// shelf tops.
					int rel = along ? x - 2 : y - 2;
					// planks 6 px wide; pins every 23 px along each plank
					int plankPhase = Math.floorMod(rel, 6);
					// Each plank gets a hashed start offset, so its seams, every 23 px, do not
					// line up with its neighbours.
					int seal = (along ? y : x) + (int) (hash(rel / 6, along ? 1 : 0, 350) * 23);
					int noPin = Math.floorMod(seal, 23);
					int tone = plankPhase == 1 ? 4 : 3;
					double grain = vnoise(along ? x * .5 : x * .12,
							along ? y * .12 : y * .5, 1.6, 351);
					if (grain > .68) tone = 4;
					else if (grain < .24) tone = 2;
					// Seams between planks and the cross seam every 23 px are dark DW[1]. A single
					// BK[0] pin sits two pixels after each cross seam.
					if (plankPhase == 0 || noPin == 0) tone = 1;
					color = DW[tone];
					if (plankPhase == 3 && noPin == 2) color = BK[0];
					if (vnoise(x, y, 4, 352) > .72 && hash(x, y, 353) < .75)
						color = MOSS[hash(x, y, 354) < .5 ? 0 : 1];
					else if (plankPhase == 2 && vnoise(x, y, 2.5, 355) > .8)
						color = mul(DW[4], 1.18);
				}
			}
			wallLow[i] = color;
		}
	}

	/** Vertical log runs: outline and side bevels, two fibre faces, and a cast shadow. */
	private void bakeLogs() {
		int wood = rgb(10, 17, 16);
		for (int tx = 0; tx < tw; tx++) for (int y = 0; y < th;) {
			// se ends at the first cell that is not a log column. Cell se is always a log, because
			// logCell(se - 1) needs a log below.
			if (!logCell(tx, y)) { y++; continue; }
			int se = y;
			while (se < th && logCell(tx, se)) se++;
			// A run is closed above a shelf cell (se has no wall below). Otherwise it extends
			// through cell se.
			boolean closed = isLog(tx, se) && !isWall(tx, se + 1);
			int left = tx * 16, top = y * 16;
			int bottom = closed ? se * 16 - 1 : se * 16 + 15;
			boolean logAbove = isLog(tx, y - 1);
			// With no log above, the top row is left out so the cap starts one pixel down.
			if (!logAbove) top++;
			for (int py = top; py <= bottom && py < h; py++) {
				for (int col = 0; col < 16; col++) {
					int x = left + col;
					if (!in(x, py)) continue;
					int rowInLog = py - top;
					int cellY = py >> 4;
					// Where a neighbouring column is also a log, the top three rows of each cell
					// bevel into it.
					boolean leftSide = isLog(tx - 1, cellY) && (py % 16) < 3;
					boolean rightSide = isLog(tx + 1, cellY) && (py % 16) < 3;
					int c;
					if (leftSide && col <= 2) {
						c = (py % 16) == 0 ? wood
								: DW[(py % 16) == 1 ? 4 : 3];
					} else if (rightSide && col >= 13) {
						c = (py % 16) == 0 ? wood
								: DW[(py % 16) == 1 ? 4 : 3];
					} else if (col == 0 || col == 15
							|| (!logAbove && rowInLog == 0)
							|| (!closed && py == bottom)) {
						c = wood;
					} else if (col <= 2)
						c = DW[col == 1 ? 4 : 3];
					else if (col >= 13)
						c = DW[col == 13 ? 2 : 1];
					else if (!logAbove && rowInLog <= 2)
						c = DW[rowInLog == 1 ? 4 : 3];
					else c = 0;
					if (c != 0 && col >= 1 && col <= 14
							&& (col <= 2 || col >= 13)
							&& vnoise(x, py, 3, 330) > .74)
						c = MOSS[hash(x, py, 331) < .5 ? 0 : 1];
					if (c == 0) continue;
					wallLow[py * w + x] = c;
				}
			}
			// two fibre faces, columns 3..7 and 8..12
			for (int py = top + (logAbove ? 0 : 3); py <= bottom - (closed ? 0 : 1) && py < h; py++) {
				for (int col = 3; col <= 12; col++) {
					int x = left + col;
					if (!in(x, py)) continue;
					int depth = col < 8 ? 0 : 1;
					int c = col - (depth == 0 ? 3 : 8);
					int col2;
					if (col == 3 || col == 12) col2 = DW[0];
					else if (c == 4 && depth == 0) col2 = DW[0];
					else {
						int shade = depth == 0 ? 3 : 2;
						if (c == 0) shade++;
						double grain = vnoise(x * .5, .12 * py, 1.6, depth + 340);
						if (grain > .68) shade = Math.min(4, shade + 1);
						else if (grain < .24) shade = Math.max(1, shade - 1);
						// seams every 22 px, offset per face
						int run = depth * 7 + py;
						int seam = Math.floorMod((int) (hash(tx, depth, 342) * 16) + run, 22);
						if (seam == 0) shade = 0;
						int tone = DW[shade];
						if (c == 2 && seam == 2)
							tone = BK[0];
						if (vnoise(x, py, 4, 343) > .72 && hash(x, py, 344) < .75)
							col2 = MOSS[hash(x, py, 345) < .5 ? 0 : 1];
						else if (vnoise(x, py * 0.3, 2.0, 346) > .8 && c == 1)
							col2 = mul(DW[4], 1.18);
						else col2 = tone;
					}
					wallLow[py * w + x] = col2;
				}
			}
			// shadow cast to the right of the log
			for (int py = top + 2; py <= bottom + 3 && py < h; py++)
				for (int k = 0; k < 4; k++) {
					// Shadow over the four columns right of the log, stronger in the first two. It
					// skips wall cells that are not log columns and painted pixels on log columns.
					int x = left + 15 + k;
					if (!in(x, py)) continue;
					int cx = x >> 4, cy = py >> 4;
					if (k > 0 && wallish(kindAt(cx, cy)) && !logCell(cx, cy)) continue;
					if (k > 0 && logCell(cx, cy) && (wallLow[py * w + x] & 0xFF) != 0) continue;
					wallLow[py * w + x] = blendOver(wallLow[py * w + x], rgba(0, 0, 0, k < 2 ? 130 : 70));
				}
			// and below an open end
			if (!closed)
				for (int x = left + 2; x < left + 17; x++)
					for (int py = bottom + 1; py < bottom + 3; py++)
						if (in(x, py) && !wallish(kindAt(x >> 4, py >> 4)))
							wallLow[py * w + x] = blendOver(wallLow[py * w + x], rgba(0, 0, 0, 90));
			// Continues after the run.
			y = se;
		}
	}

	/** Tree on a free-standing pillar cell: contact shadow, trunk, branches and a lobed crown. */
	private void bakeTree(int tx, int ty) {
		// The trunk is centred 8 px into the pillar cell.
		int cx = tx * 16, cy = ty * 16;
		double trunkX = cx + 8;
		// contact shadow
		for (int y = cy + 10; y < cy + 19 && y < h; y++)
			for (int x = cx - 2; x < cx + 20; x++) {
				if (!in(x, y)) continue;
				// Elliptical contact shadow centred 2 px right of the trunk and 14.5 px down, with
				// radii 9.5 and 3.5; the inner 40% is darker.
				double dx = ((x + 0.5 - trunkX) - 2.0) / 9.5, dy = ((y + 0.5) - (cy + 14.5)) / 3.5;
				double q = dx * dx + dy * dy;
				if (q < 1) wallLow[y * w + x] = blendOver(wallLow[y * w + x],
						rgba(0, 0, 0, q < 0.4 ? 150 : 105));
			}
		// trunk, flaring at the foot
		for (int y = cy + 1; y < cy + 15; y++) {
			int dd = y - cy;
			// The trunk is 8 px wide on rows 1..14 and flares from row 12. Example: row 14 adds
			// 2.1 px per side.
			double fl = dd < 12 ? 0 : (dd - 11) * 0.7;
			double v0 = trunkX - 8 / 2.0 - fl, v1 = 8 / 2.0 + trunkX + fl;
			for (int x = (int) Math.floor(v0); x < (int) Math.ceil(v1); x++) {
				if (!in(x, y)) continue;
				double roll = (x - v0) / Math.max(1, v1 - v0);
				int cc;
				if (roll < 0.2) cc = 5;
				else if (roll < 0.45) cc = 4;
				else if (roll < 0.75) cc = 3;
				else cc = 2;
				if (hash(x, y / 3, 133) < 0.1 && cc > 1) cc--;
				// The outermost columns are forced to BK[1] or darker, and a dark outline sits one
				// pixel beyond each side.
				if (x == (int) Math.floor(v0) || x == (int) Math.ceil(v1) - 1) cc = Math.min(cc, 1);
				wallLow[y * w + x] = BK[cc];
			}
			int edgeCol = rgb(10, 17, 16);
			int lx = (int) Math.floor(v0) - 1, rx = (int) Math.ceil(v1);
			if (in(lx, y)) wallLow[y * w + lx] = edgeCol;
			if (in(rx, y)) wallLow[y * w + rx] = edgeCol;
		}
		// branches
		for (int j = 0; j < 4; j++) {
			// Two branches per side. They start 2.5 px off the trunk centre at row 11 or 13.
			double side = j < 2 ? -1 : 1;
			double px = 2.5 * side + trunkX;
			int odd = j % 2;
			double py = odd * 2 + (cy + 11);
			// dx is a heading angle: slightly downward to the side, steeper for odd branches, and
			// it curls 0.08 rad downward per step.
			double dx = Math.atan2((hash(tx, ty, j, 131) - 0.5) * 0.2 + (odd * 0.35 + 0.35), side);
			// Length is 4 to 6 steps, one fewer for odd branches. Each step paints two rows, with
			// lighter tones on the last two steps and a soft shadow under the others.
			int len = (int) (hash(tx, ty, j, 132) * 3) + 4 - odd;
			for (int s = 0; s < len; s++) {
				px += Math.cos(dx);
				py += Math.sin(dx);
				int ax = (int) Math.floor(px), ay = (int) Math.floor(py);
				if (!in(ax, ay) || !in(ax, ay + 1)) break;
				int cc = s >= len - 2 ? 1 : 0;
				wallLow[ay * w + ax] = BK[cc == 1 ? 3 : 4];
				wallLow[(ay + 1) * w + ax] = BK[1 - cc];
				if (cc == 0 && in(ax, ay + 2))
					wallLow[(ay + 2) * w + ax] = blendOver(wallLow[(ay + 2) * w + ax], rgba(0, 0, 0, 80));
				dx += 0.08;
			}
		}
		// moss spots on the trunk
		for (int j = 0; j < 2; j++) {
			// Two moss pixels on the trunk, rows 8..12.
			int ky = cy + 8 + (int) (hash(tx, ty, j, 134) * 5), kx = cx + 6 + (int) (hash(tx, ty, j, 135) * 4);
			if (in(kx, ky)) wallLow[ky * w + kx] = MOSS[j % 2];
		}
		// --- crown: union of six jittered lobes {dx, dy, radius}
		double ccx = trunkX, ccy = cy - 1.5;
		hash(tx, ty, 136);
		// Lobes are offsets and radii from the crown centre, 1.5 px above the cell. Each gets a
		// hashed x shift of ±0.8 and a radius change of ±0.5.
		double[][] lobes = new double[][] {
				{ 0, 0, 6.8 }, { -5, 1.8, 4.6 }, { 5, 1.8, 4.6 },
				{ -2.6, -4.6, 4.4 }, { 2.8, -4.4, 4.4 }, { 0, 3.6, 4.6 }
		};
		for (int j = 0; j < 6; j++) {
			double lx = lobes[j][0];
			lobes[j][0] = (hash(tx, ty, (int) (lx * 10 + lobes[j][1]), 142) - 0.5) * 1.6 + lx;
			double lr = lobes[j][2];
			lobes[j][2] = (hash(tx, ty, (int) (lr * 10), 143) - 0.5) * 1.0 + lr;
		}
		// The crown window is 25 columns (cx-4..cx+20) by 26 rows (cy-13..cy+12).
		boolean[] inClump = new boolean[25 * 26];
		for (int y = cy - 13; y <= cy + 12; y++)
			for (int x = cx - 4; x <= cx + 20; x++) {
				double fx = x + 0.5 - ccx;
				double fy = y + 0.5 - ccy;
				boolean hit = false;
				for (int j = 0; j < 6; j++) {
					double ofx = fx - lobes[j][0], ofy = fy - lobes[j][1];
					if (ofx * ofx + ofy * ofy <= lobes[j][2] * lobes[j][2]) { hit = true;
						break; }
				}
				inClump[(y - (cy - 13)) * 25 + (x - (cx - 4))] = hit;
			}
		int[][] dirs = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
		for (int y = cy - 13; y <= cy + 12; y++)
			for (int x = cx - 4; x <= cx + 20; x++) {
				if (!in(x, y)) continue;
				double fx = x + 0.5 - ccx;
				double fy = y + 0.5 - ccy;
				// Pixels outside the lobes but 4-adjacent to them form a dark outline.
				if (!inClump[(y - (cy - 13)) * 25 + (x - (cx - 4))]) {
					// dark outline ring around the crown
					boolean edge = false;
					for (int[] d : dirs) {
						int nx = x + d[0], ny = y + d[1];
						if (nx >= cx - 4 && nx <= cx + 20 && ny >= cy - 13 && ny <= cy + 12
								&& inClump[(ny - (cy - 13)) * 25 + (nx - (cx - 4))])
							edge = true;
					}
					if (edge) canopy[y * w + x] = rgb(10, 17, 16);
				} else {
					// shade from the nearest lobe, lit from the upper left
					double bestQ = -9;
					int bestIndex = 0;
					for (int j = 0; j < 6; j++) {
						double q = 1 - Math.hypot(fx - lobes[j][0], fy - lobes[j][1]) / lobes[j][2];
						if (q > bestQ) { bestQ = q;
							bestIndex = j; }
					}
					double[] bb = lobes[bestIndex];
					double nx = (fx - bb[0]) / bb[2], ny = (fy - bb[1]) / bb[2];
					double warp = (-fx + (-fy)) / 10 * 0.6;
					// The lobe normal and a whole-crown ramp both favour the upper left. Example:
					// nx = ny = -0.5 at fx = fy = -3 gives 0.5 + 0.36 = 0.86, which is C[5].
					double shade = (-nx - ny) * 0.5 + warp;
					double n2 = vnoise(x, y, 2.5, 138);
					int col;
					if (shade > 0.45) col = 5;
					else if (shade > 0.1) col = 4;
					else if (shade > -0.3) col = 3;
					else col = 2;
					if (n2 > 0.7) col++;
					else if (n2 < 0.26) col--;
					// Rim pixels on the shaded side are held at C[2] or darker; the colour index
					// is kept within C[1]..C[6].
					if (bestQ < 0.14 && shade < 0) col = Math.min(col, 2);
					canopy[y * w + x] = C[Math.max(1, Math.min(6, col))];
				}
			}
		// leaf flaps: 14 small stamps, toned by which way they face
		for (int l = 0; l < 14; l++) {
			// Fourteen 4-pixel flaps, 1.5 to 6.5 px from the crown centre. They are lighter toward
			// the upper left and drawn only over crown pixels that are neither C[1] nor the
			// outline.
			double ang = hash(tx, ty, l, 139) * Math.PI * 2;
			double dist = 1.5 + hash(tx, ty, l, 140) * 5;
			int lxx = (int) Math.round(Math.cos(ang) * dist + trunkX);
			int lyy = (int) Math.round(Math.sin(ang) * dist + ccy);
			double warp = (-(lxx - trunkX) - (lyy - ccy)) / 8;
			int lc = warp > 0.1 ? 6 : warp < -0.3 ? 2 : 4;
			int[][] stamps = hash(tx, ty, l, 141) < 0.5
					? new int[][] { { 0, 0 }, { 1, 0 }, { -1, 0 }, { 0, -1 } }
					: new int[][] { { 0, 0 }, { 0, 1 }, { 1, 0 }, { 1, -1 } };
			for (int s = 0; s < stamps.length; s++) {
				int ax = lxx + stamps[s][0], ay = lyy + stamps[s][1];
				if (!in(ax, ay) || (canopy[ay * w + ax] & 0xFF) == 0)
					continue;
				int lrc = canopy[ay * w + ax];
				if (lrc == C[1] || canopy[ay * w + ax] == rgb(10, 17, 16))
					continue;
				canopy[ay * w + ax] = C[stamps[s] == stamps[0] ? lc : Math.max(1, lc - 1)];
			}
		}
		// crown shadow cast down and to the right
		for (int y = cy - 12; y <= cy + 11; y++)
			for (int x = cx - 4; x <= cx + 20; x++) {
				// The crown casts onto wallLow 3 px right and 5 px down, only where that pixel has
				// no canopy and is not in a wall cell other than a pillar. An empty pixel gets
				// alpha 95, a translucent one a light blend, and one with alpha 200 or more stays
				// unchanged.
				if (!in(x, y) || (canopy[y * w + x] & 0xFF) == 0) continue;
				int sx = x + 3, sy2 = y + 5;
				if (!in(sx, sy2) || (canopy[sy2 * w + sx] & 0xFF) != 0) continue;
				if (in(x, y) && canopy[y * w + x] != canopy[y * w + x]) continue;
				int gcx = sx >> 4, gcy = sy2 >> 4;
				if (wallish(kindAt(gcx, gcy)) && !pillar(gcx, gcy)) continue;
				int a = wallLow[sy2 * w + sx] & 0xFF;
				if (a == 0) wallLow[sy2 * w + sx] = rgba(0, 0, 0, 95);
				else if (a < 200) wallLow[sy2 * w + sx] = blendOver(wallLow[sy2 * w + sx], rgba(0, 0, 0, 40));
			}
		// shade right under the crown's lower edge
		for (int x = cx + 3; x < cx + 14; x++) {
			for (int y = cy; y < cy + 14; y++) {
				if (!in(x, y) || (canopy[y * w + x] & 0xFF) != 0) continue;
				int n1 = y - 1, n2 = y - 2;
				boolean b1 = (in(x, n1) && (canopy[n1 * w + x] & 0xFF) != 0);
				boolean b2 = (in(x, n2) && (canopy[n2 * w + x] & 0xFF) != 0);
				if (b1 || b2) wallLow[y * w + x] = (wallLow[y * w + x] & 0xFF) == 0
						? rgba(0, 0, 0, 90) : mul(wallLow[y * w + x], 0.6);
			}
		}
	}

	/** Roots creeping from the foot of front walls onto the floor below. */
	private void bakeAerialRoots() {
		// Roots start under front walls whose floor below is not water, chasm or door, with 35%
		// odds per cell.
		for (int y = 0; y < th - 1; y++) for (int x = 0; x < tw; x++) {
			byte below = kindAt(x, y + 1);
			if (!isWall(x, y) || isWall(x, y + 1) || isAnyWater(below)
					|| below == 5 || below == 3)
				continue;
			if (hash(x, y, 121) >= .35) continue;
			// The start lies 3 to 13 px into the cell at the top of the floor below. The heading
			// is downward within ±0.7 rad.
			double x0 = hash(x, y, 122) * 10 + (x * 16 + 3);
			double dir = (hash(x, y, 123) - 0.5) * 1.4 + Math.PI / 2;
			int steps = 5 + (int) (hash(x, y, 124) * 5);
			double y0 = y * 16 + 16;
			for (int t = 0; t < steps; t++) {
				// Noise steers each step, and vertical moves are scaled by 0.7, so roots spread
				// sideways.
				dir = (vnoise(x0, y0, 6, 125) - 0.5) * 0.45 + dir;
				x0 += Math.cos(dir);
				y0 += Math.sin(dir) * 0.7;
				int px = (int) x0, py = (int) y0;
				// Stops one pixel before the right and bottom image edges, since px + 1 and py + 1
				// are written.
				if (px < 0 || px >= w - 1 || py < 0 || py >= h - 1) break;
				int tx = px >> 4, ty = py >> 4;
				byte groundKind = kindAt(tx, ty);
				// A root ends on reaching wall, water or chasm.
				if (isWall(tx, ty) || isAnyWater(groundKind) || groundKind == 5) break;
				// The first half of the steps is two pixels wide.
				boolean thick = t < steps * .5;
				wallLow[py * w + px] = RT[2];
				if (thick) wallLow[py * w + px + 1] = RT[1];
				wallLow[(py + 1) * w + px] = RT[0];
			}
		}
	}

	/** Stone slabs over kind-12 cells: 7 px rows of 9 px blocks staggered per row,
	 * with mortar gaps, a lighter top course and occasional moss. */
	private void bakeSlab() {
		// Slabs follow the same coverage, noise and threshold pattern as water, for kind 12.
		boolean[] paved = nearKindMask(rx0, ry0, rx1, ry1,
				(byte) 12, (byte) 12, (byte) 12);
		if (paved == null) return;
		int unit = 7, width = 9;
		for (int y = ry0; y < ry1; y++) {
			int rowBase = (y >> 4) * tw;
			// Courses are 7 px tall. Example: y = 15 is course 2, row 1.
			int row = Math.floorDiv(y, unit), phase = Math.floorMod(y, unit);
			// Each course is shifted by 0 to 8 px, staggering the joints.
			int off = (int) (hash(row, 301) * width);
			for (int x = rx0; x < rx1; x++) {
				if (!paved[rowBase + (x >> 4)]) continue;
				double big = blurMask(x, y, (byte) 12, (byte) 12, (byte) 12);
				if (big < .25) continue;
				double n = (vnoise(x, y, 4, 302) - .5) * .6 + big;
				if (n < .55) continue;
				int col = Math.floorDiv(x + off, width), cun = Math.floorMod(x + off, width);
				// 30% of blocks have no right joint and merge with their neighbour, and 12% are
				// left out, showing the ground.
				boolean chip = hash(col, row, 307) < .3;
				double mortar = hash(col, row, 303);
				if (mortar < .12) continue;
				int c;
				// Joints are the last column of a block and the last row of a course; a quarter of
				// joint pixels show humus.
				if ((cun == width - 1 && !chip) || phase == unit - 1) {
					c = hash(x, y, 308) < .25 ? HUM[1] : ST[0];
				} else {
					// Blocks use ST[1..3], one step lighter on the top row, with 8% of pixels a
					// step darker and noise patches of moss.
					int rnd = (int) (hash(col, row, 304) * 3);
					int sc = rnd + 1;
					if (phase == 0) sc = Math.min(4, rnd + 2);
					if (hash(x, y, 305) < .08) sc = Math.max(1, sc - 1);
					c = vnoise(x, y, 6, 306) > .72 ? MOSS[0] : ST[sc];
				}
				ground[y * w + x] = c;
			}
		}
	}

	/** Marks the pixels that bakeGround paints as water. */
	public void waterMask(boolean[] out) {
		// Only water cells, and kinds 0, 8 and 10 that touch water in their 3×3 neighbourhood, are
		// scanned. Pixels of other kinds stay false even where the shoreline blur reaches them.
		// out must hold w·h entries.
		Arrays.fill(out, false);
		for (int ty = 0; ty < th; ty++) for (int tx = 0; tx < tw; tx++) {
			byte id = kind[ty * tw + tx];
			if (!(id == 4 || id == 13 || id == 0 || id == 8 || id == 10))
				continue;
			boolean art = id == 4 || id == 13;
			if (!art) {
				boolean nearWater = false;
				for (int dy = -1; dy <= 1 && !nearWater; dy++) for (int dx = -1; dx <= 1;
						dx++) {
					int x = tx + dx, y = ty + dy;
					if (x < 0 || y < 0 || x >= tw || y >= th)
						continue;
					if (isAnyWater(kind[y * tw + x])) { nearWater = true; break; }
				}
				if (!nearWater) continue;
			}
			for (int y = ty * 16; y < ty * 16 + 16; y++) for (int x = tx * 16; x < tx * 16
					+ 16; x++) {
				// Repeats the shoreline test of bakeGround's water stage with the same blur, noise
				// salt and 0.5 threshold.
				double big = blurMask(x, y, (byte) 4, (byte) 13, (byte) 4);
				if (big < .02 || (vnoise(x, y, 8, 51) - .5) * .45 + big <= .5)
					continue;
				out[y * w + x] = true;
			}
		}
	}

	/** 64-bit LCG returning doubles in [0,1). */
	public static final class Rng {
		/**
		 * 64-bit state advanced by a linear congruential step, wrapping on overflow.
		 */
		long s;

		public Rng(double seed) {
			// A seed in [0, 1] is scaled to a 32-bit integer and mixed by one step. The first
			// output is then discarded.
			s = (long) (seed * 4294967295.0) * 6364136223846793005L + 1442695040888963407L;
			next();
		}

		public double next() {
			s = s * 6364136223846793005L + 1442695040888963407L;
			// The top 53 bits divided by 2^53 give a double in [0, 1).
			return (s >>> 11 & 0x1fffffffffffffL) / 9007199254740992.0;
		}

		/** uniform int in [lo, hi]. */
		public int nextInt(int lo, int hi) {
			// Both bounds are inclusive. Example: nextInt(9, 20) returns one of 12 values.
			return lo + (int) (next() * (hi - lo + 1));
		}
	}

}
