package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.badlogic.gdx.graphics.Pixmap;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

/**
 * The termite mound texture, painted at runtime instead of loaded from a PNG.
 */
public final class TermiteMoundArt {

	// soil ramp, dark (0) to light (6)
	private static final int[] SOIL = {0x16100E, 0x281E19, 0x3E2D23, 0x543E2D, 0x6C5239, 0x826646, 0xA08058};
	// clay ramp for occasional colour flecks
	private static final int[] CLAY = {0x5A3220, 0x7A4A2C, 0x9A6038, 0xB87C4A};
	// scorched ramp, dark to light
	private static final int[] CHAR = {0x0E0C0C, 0x1A1614, 0x28221E, 0x362E28, 0x463C34, 0x574B40, 0x6A5C4E};

	/**
	 * Painted once; later calls return the cached texture under the same key.
	 */
	public static final SmartTexture texture() {
		final String key = "fpd_proc_termite_mound";
		if (TextureCache.contains(key)) return TextureCache.get(key);

		// 272 wide: 16 active frames, then the scorched base at x=256 (the death frame)
		final SmartTexture tex = TextureCache.create(key, 16 * 17, 16);
		tex.filter(Texture.NEAREST, Texture.NEAREST);

		final Pixmap bmp = tex.bitmap;
		bmp.setBlending(Pixmap.Blending.None); bmp.setColor(0); bmp.fill(); // clear the canvas
		// Frame f starts at x = f*16, so frame 3 starts at x = 48.
		for (int f = 0; f < 16; f++) blit(bmp, activeFrame(f), f * 16);
		// A fixed seed gives the same scorched frame on every build.
		blit(bmp, burnt(65L), 256);
		tex.bitmap(bmp);
		return tex;
	}

	// one animation frame: the mound with noise-driven highlights and shadows
	private static int[] activeFrame(int f) {
		// Every frame paints the same mound; only the noise field changes with f.
		Mound m = variantA();
		int[] px = m.render(SOIL, true);
		for (Map.Entry<Integer,Integer> e : m.levels.entrySet()) {
			// Keys decode as x = key % 64 and y = key / 64; holes and cells outside 16x16 are left
			// as rendered.
			int kk = e.getKey(), cc = kk % 64, r = kk / 64, lvl = e.getValue();
			if (m.hole.contains(kk) || cc < 0 || cc >= 16 || r < 0 || r >= 16) continue;
			// Above 0.78 a highlight, above 0.66 one shade lighter (capped at 6), below 0.22 one
			// shade darker (floored at 0).
			double s = field(cc, r, f);
			if (s > 0.78)      px[r*16+cc] = rgba((lvl >= 3) ? 0xE8DCC0 : 0xB8A888);
			else if (s > 0.66) px[r*16+cc] = rgba(SOIL[Math.min(6, lvl+1)]);
			else if (s < 0.22) px[r*16+cc] = rgba(SOIL[Math.max(0, lvl-1)]);
		}
		return px;
	}

	private static double field(int cc, int r, int f) {
		// t makes one full turn over 16 frames, so frame 15 leads smoothly back into frame 0.
		double t = 2*Math.PI * f/16.0, dx, dy;
		double n1 = vnoise(cc/2.0 + 1.5*(dx=Math.cos(t)) + 10, r/1.5 + 1.5*(dy=Math.sin(t)) + 10, 1L, 64);
		double n2 = vnoise(cc/1.2 - 1.0*dx + 30, r/1.0 + 2.0*dy + 30, 2L, 64);
		// Both noises lie in 0..1 and the weights sum to 1, so the field stays in 0..1.
		return 0.6*n1 + 0.4*n2;
	}

	// bilinear value noise on a hash lattice that is periodic in x with `period`
	private static double vnoise(double x, double y, long seed, int period) {
		// floor rather than a cast, so negative coordinates round down.
		long xi = (long)Math.floor(x), yi = (long)Math.floor(y);
		double xf = x - xi, yf = y - yi;
		xf = xf*xf*(3-2*xf); yf = yf*yf*(3-2*yf); // smoothstep -> no blocky lattice edges
		long per = period;
		// Only x is wrapped by floorMod, so x and x + period hit the same lattice values; y is not
		// wrapped.
		double a = lattice(Math.floorMod(xi, per), yi, seed), b = lattice(Math.floorMod(xi+1, per), yi, seed);
		double c = lattice(Math.floorMod(xi, per), yi+1, seed), d = lattice(Math.floorMod(xi+1, per), yi+1, seed);
		return (a - b - c + d) * xf * yf + ((c - a) * yf + ((b - a) * xf + a));
	}

	private static double lattice(long x, long y, long s) {
		// Hash masked to 32 bits, then to 16, so the result is 0..1 inclusive.
		long h = (s*1442695041L + x*374761393L + y*668265263L) & 0xFFFFFFFFL;
		h = (h ^ (h >>> 13)) * 1274126177L & 0xFFFFL;
		return h / 65535.0;
	}

	// packs 0xRRGGBB into 0xRRGGBBAA with full alpha
	private static int rgba(int rgb){ return (rgb << 8) | 0xFF; }

	// dark scorched base + lighter charred stubs
	private static int[] burnt(long s) {
		Random rnd = new Random(s);
		Mound m = variantA();
		int topRow = Integer.MAX_VALUE;
		for (int kk : m.levels.keySet()) topRow = Math.min(topRow, kk / 64);
		// char/thin the top rows randomly
		for (int kk : new ArrayList<>(m.levels.keySet()))
			if (kk / 64 <= topRow + 1 && rnd.nextDouble() < 0.7) m.levels.remove(kk);
		// Holes whose cell was burnt away are dropped so render does not paint them.
		m.hole.retainAll(m.levels.keySet());
		ArrayList<Integer> edge = new ArrayList<>();
		for (Map.Entry<Integer,Integer> e : m.levels.entrySet())
			if (e.getKey()/64 >= 3 && e.getKey()/64 <= 13 && e.getValue() <= 3) edge.add(e.getKey());
		// Sorting first fixes the order HashMap iteration leaves open, so the seeded shuffle
		// repeats.
		Collections.sort(edge);
		Collections.shuffle(edge, rnd); // seeded -> same death pose always
		int[] px = m.render(CHAR, false);
		// Shuffled positions 9 to 11 become stubs: at most three, none with ten or fewer
		// candidates.
		for (int i = 9, n = Math.min(12, edge.size()); i < n; i++){ int kk = edge.get(i); px[(kk/64)*16+(kk%64)] = rgba(0x8A8580); }
		return px;
	}

	// three overlapping spires on a ground strip, with a few holes and clay flecks
	private static Mound variantA() {
		Mound m = new Mound();
		m.spire(4.5, 7, 14, 2.0, 6.0, true, 1);
		m.spire(12.5, 5, 14, 2.0, 6.0, true, 2);
		// Drawn last over both side spires; the overlap rule in spire depends on this order.
		m.spire(8.5, 1, 14, 2.0, 9.0, true, 0);
		// Row 14 spans x 0..15 and row 15 spans 1..14, filling only cells no spire covered.
		m.base(14, 0, 15);
		for (int[] c : new int[][]{{8,6},{9,6},{4,11},{12,10},{11,13}}) m.hole.add(Mound.key(c[0],c[1]));
		for (int[] c : new int[][]{{8,1},{8,2},{9,2},{12,5},{13,6}}) m.clay.add(Mound.key(c[0],c[1]));
		return m;
	}

	private static void blit(Pixmap bmp, int[] px, int ox) {
		for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
			int c = px[y*16+x];
			if (c != 0) bmp.drawPixel(ox+x, y, c); // full 32-bit rgba, alpha in the low byte
		}
	}

	// ------------------------------------------------------------------

	/** A mound = a map of cell keys to shade levels, plus hole and clay cells. */
	public static class Mound {
		final HashMap<Integer,Integer> levels = new HashMap<>();
		final HashSet<Integer> hole = new HashSet<>(), clay = new HashSet<>();

		private Mound() {}

		/**
		 * Example: key(8, 6) = 392. x must stay within 0..63 to decode.
		 */
		public static int key(int x, int y){ return y*64+x; }

		/** shade level for a horizontal offset across a spire (-1..1): lit on the left, darker to the right */
		public static int coneShade(double d){
			if (d < -0.55) return 5;
			if (d < -0.10) return 4;
			if (d < 0.35) return 3;
			if (d < 0.75) return 2;
			return 1;
		}

		/** Render every cell to RGBA, fill holes with the darkest shade, then ring the mound in a thin outline. */
		public int[] render(int[] ramp, boolean clay) {
			int[] px = new int[16*16];
			for (Map.Entry<Integer,Integer> e : levels.entrySet()) {
				int x = e.getKey()%64, y = e.getKey()/64;
				if (x<0||x>=16||y<0||y>=16) continue;
				int shade = e.getValue();
				int col = ramp[shade];
				// Clay flecks use shade - 2, clamped to 0..3.
				if (clay && this.clay.contains(e.getKey()))
					col = CLAY[Math.min(3,Math.max(0,shade-2))];
				px[y*16+x] = rgba(col);
			}
			for (int kk : hole) {
				int x = kk%64, y = kk/64;
				if (x>=0&&x<16&&y>=0&&y<16) px[y*16+x] = rgba(ramp[0]);
			}
			// thin dark outline ring (4-neighbour) for a readable silhouette
			int[] out = px.clone();
			// Tested against the copy, so new outline pixels do not spread; only empty pixels
			// touching painted ones are outlined.
			for (int y=0;y<16;y++) for(int x=0;x<16;x++){
				int i=y*16+x;
				if (out[i]==0&&((x>0&&out[i-1]!=0)||(x<15&&out[i+1]!=0)||(y>0&&out[i-16]!=0)||(y<15&&out[i+16]!=0)))
					px[i]=rgba(0x0D1014);
			}
			return px;
		}

		/** A tapered spire: width grows from wCrown at yCrown to wBase at yBase, shaded by
		 *  horizontal offset, with optional darker stripes every third row. */
		public void spire(double cx, int yCrown, int yBase, double wCrown, double wBase, boolean stripes, int phase) {
			for (int y = yCrown; y <= yBase; y++) {
				// max(1, ...) prevents a division by zero when crown and base rows coincide; t
				// runs 0..1.
				double t = (y-yCrown) / (double)Math.max(1,(yBase-yCrown));
				// Widens fast near the crown: spire(8.5, 1, 14, 2, 9) is 9 wide at row 14.
				double w = wCrown + (wBase - wCrown) * Math.pow(t, 0.7);
				for (int x = 0; x < 16; x++) {
					// The 0.5 floor keeps the half-width from reaching zero.
					double nx = ((x+0.5) - cx) / (Math.max(0.5, w/2.0));
					if (Math.abs(nx) > 1) continue;
					int shade = coneShade(nx);
					if (y == yCrown) shade = Math.min(6, shade + 1); // brighter crown row
					// darker stripe every third row, offset by phase
					if (stripes && (y + phase) % 3 == 0 && Math.abs(nx) < 0.95) shade = Math.max(1, shade - 1);
					// where spires overlap: the centre keeps the brighter shade, the edges the darker one
					Integer prev = levels.get(key(x, y));
					if (prev != null) {
						// A previous shade of 0 is always overwritten at the edges.
						if (Math.abs(nx) < 0.6) shade = Math.max(prev, shade);
						else if (prev != 0) shade = Math.min(prev, shade);
					}
					levels.put(key(x, y), shade);
				}
			}
		}

		/** two-row ground strip under the mound, narrowing by one cell on each side per row */
		public void base(int yTop, int xStart, int xEnd) {
			for (int y = yTop; y <= yTop+1; y++)
				for (int x = xStart+(y-yTop); x <= xEnd-(y-yTop); x++)
					if (!levels.containsKey(key(x,y))) levels.put(key(x,y), y==yTop?1:0);
		}
	}
}
