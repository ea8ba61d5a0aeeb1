/*
 * Draws an animated dust cloud over the visible cells of a DustGas blob, with drifting motes and,
 * while a Dust Wanderer hero stands in the gas, a siphon of strands and particles flowing to the
 * hero. On a throttled schedule, syncFromBlob scans a hero-centred window of the level for gas
 * cells. It then rebuilds a blurred coverage mask and a set of hash-seeded motes from those cells.
 * render paints four layers in order: the dense body shaded by the mask, a few pulsing pillar
 * ribbons, motes gated by the mask, and the siphon. siphonStrength eases between 0 and 1 so the
 * siphon fades in and out.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import PathUtils.BufferUtils2;

import Easing2.Interpolation;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.DustGas;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.watabou.noosa.Game;

import java.util.ArrayList;
import java.util.Arrays;

public class EivDustGasFx extends SmoothSkillFx {
	/**
	 * Source of gas density: cur is indexed y * levelWidth + x, and a cell counts as gas only when
	 * its value is above zero.
	 */
	private final DustGas blob;
	/**
	 * Absolute tile coordinates {x, y} of the gas cells inside the current window, in scan order;
	 * motes and pillars are placed from this list.
	 */
	private final ArrayList<int[]> wispTiles = new ArrayList<>();
	private final ArrayList<MoteSpec> motes = new ArrayList<>();

	/**
	 * Per-pixel coverage in 0..1, row-major and maskW wide, covering the window whose top-left
	 * tile is (minTx, minTy).
	 */
	private float[] gasMask;
	private int maskW, maskH;
	private int minTx, minTy, maxTx, maxTy; // tile bounds

	/**
	 * Anchor point in world pixels that the siphon layer orbits and rises toward.
	 */
	private float heroEx, heroEy;       // titik jangkar hero (world px)
	private boolean heroInGas = false;    // true if a Dust Wanderer hero stands in the blob
	/**
	 * Moves at 2.2 per second toward 1 or 0, so a full fade takes about 0.45 s.
	 */
	private float siphonStrength = 0f;    // 0..1 lerp

	private boolean headlessCustomHero = false;

	// performance throttles
	private float redrawAccum = 0f;
	private float syncAccum   = 0f;
	/**
	 * Hash of the window origin plus every gas cell; the mask is rebuilt only when this changes or
	 * a rebuild is forced.
	 */
	private int   lastTileSig = Integer.MIN_VALUE; // deteksi perubahan tile

	/**
	 * Scratch point buffers for ribbons; only indices 0..10 (11 points) are filled.
	 */
	private final float[] tmpX = new float[14];
	private final float[] tmpY = new float[14];
	private final float[] tmpW = new float[14];

	/**
	 * Canvas is mapW*16 by mapH*16 world pixels. Child mode builds straight from the given tiles;
	 * otherwise the first sync runs here only on the render thread, and onGlReady covers the other
	 * case.
	 */
	private EivDustGasFx( DustGas blob, int mapW, int mapH, int[][] tiles01, float life, boolean childOfPrimary ) {
		super( mapW * 16, mapH * 16, true, life, 1f, childOfPrimary );
		this.blob = blob;
		if (childOfPrimary && tiles01 != null) {
			// mode child
			initFromTileList( 0, 0, mapW, mapH, tiles01 );
		} else {
			if (Game.isRenderThread()) {
				syncFromBlob( true );
				redraw();
			}
		}
	}

	public static EivDustGasFx attachToBlob(DustGas blob) {
		if (blob == null) return null;
		// Default window of 16 by 12 tiles with a life of 2.5.
		EivDustGasFx fx = new EivDustGasFx( blob, 16, 12, null, 2.5f, false );
		fx.play();
		return fx;
	}

	@Override public void onGlReady() {
		syncFromBlob( true );
	}

	@Override public boolean finished( float elapsed ) {
		// Headless instances never finish; others end once the blob has no volume left or no level
		// is loaded.
		if (headless) return false;
		if (blob == null || blob.volume <= 0 || Dungeon.level == null) return true;
		return false;
	}

	@Override public void update() {
		float dt = Game.elapsed;

		syncAccum += dt;
		// Blob resync runs about every 0.18 s instead of every frame; force is false, so the mask
		// is rebuilt only on a signature change.
		if (syncAccum >= 0.18f) {
			syncAccum = 0f;
			syncFromBlob( false );
		}

		if (!headlessCustomHero) {
			float want = heroInGas ? 1f : -1f;
			// Example: hero in gas with dt = 0.1 adds 0.22 per frame; out of gas it subtracts the
			// same, and clamp keeps the value in 0..1.
			siphonStrength = SmoothCanvas.clamp( want * dt * 2.2f + siphonStrength );
		}

		redrawAccum += dt;
		boolean redrawDue = redrawAccum >= 0.042f;
		// Full redraws are capped near 24 per second and also need a slot from
		// acquirePeriodicRedrawSlot; on success the frame is handed to super.update and this
		// method returns.
		if (redrawDue && acquirePeriodicRedrawSlot( 2 )) {
			redrawAccum = 0f;
			super.update();
			return;
		}
		// bukan giliran redraw / tidak dapat slot: majukan jam animasi saja
		time += dt;
		if (finished( time )) end();
	}

	private void syncFromBlob( boolean force ) {
		if (headless || blob == null || Dungeon.level == null || blob.cur == null) return;

		final int lvlW = Math.max( 1, Dungeon.level.width() );
		final int lvlH = Math.max( 1, Dungeon.level.height() );
		final boolean[] fov = Dungeon.level.heroFOV;

		// pusat sorot: hero, fallback tengah map
		Char h = Dungeon.hero;
		// pos is y * width + x, so modulo and division recover the hero's column and row; with no
		// hero the window centres on the map.
		int hcx = (h != null && h.pos >= 0) ? (h.pos % lvlW) : (lvlW / 2);
		int hcy = (h != null && h.pos >= 0) ? (h.pos / lvlW) : (lvlH / 2);
		// Window size in tiles is canvas pixels divided by pixels per tile; for example, w = 256
		// at ppu 1 gives 16 tiles.
		int vW = Math.round( back.w / (back.ppu * 16f) );
		int vH = Math.round( back.h / (back.ppu * 16f) );
		// Keeps the window inside the level: with lvlW = 40, vW = 16 and hcx = 35, x0 = min(24,
		// 27) = 24. If vW exceeds lvlW, the max clamps x0 to 0.
		int x0 = Math.max( 0, Math.min( lvlW - vW, hcx - vW/2 ) );
		int y0 = Math.max( 0, Math.min( lvlH - vH, hcy - vH/2 ) );

		int sig = y0 * 977 + x0 * 131;
		ArrayList<int[]> found = new ArrayList<>();
		for (int y = y0; y < Math.min( lvlH, y0 + vH ); y++) {
			for (int x = x0; x < Math.min( lvlW, x0 + vW ); x++) {
				int cell = y * lvlW + x;
				// Skips cells past the end of cur and cells with no gas.
				if (cell >= blob.cur.length || blob.cur[cell] <= 0) continue;
				// Only cells in the hero's field of view are drawn, whenever a FOV array exists.
				if (fov != null && cell < fov.length && !fov[cell]) continue; // cuma yang kelihatan
				found.add( new int[]{ x, y } );
				sig = sig * 31 + cell;
			}
		}

		// hero standing in it?
		Hero hh = Dungeon.hero;
		// The siphon needs a living hero of the DUST_WANDERER subclass standing on a gas cell.
		if (hh != null && hh.isAlive() && hh.pos >= 0 && hh.pos < blob.cur.length
				&& blob.cur[hh.pos] > 0 && hh.subClass == HeroSubClass.DUST_WANDERER) {
			heroInGas = true;
			if (hh.sprite != null) {
				heroEx = hh.sprite.x + hh.sprite.width()  * 0.5f;
				// The anchor sits at 82% of the sprite height, near the feet.
				heroEy = hh.sprite.y + hh.sprite.height() * 0.82f; // dekat kaki
			} else {
				// Without a sprite, the anchor falls back to the cell's position in world pixels.
				heroEx = (hh.pos % lvlW + 0.5f) * 16f;
				heroEy = Interpolation.cellCenter( hh.pos / lvlW, 0.5f, 16f, 2f );
			}
		} else {
			heroInGas = false;
		}

		if (force || sig != lastTileSig) {
			lastTileSig = sig;
			// The window size is passed as the map size, so tiles outside the window are dropped
			// in initFromTileList.
			initFromTileList( x0, y0, vW, vH, found.toArray( new int[0][0] ) );
		}
	}

	private void initFromTileList( int ox, int oy, int mapW, int mapH, int[][] tiles01 ) {
		// Bounds are inclusive: a window of 16 tiles from ox spans ox..ox+15.
		minTx = ox; minTy = oy; maxTx = ox + mapW - 1; maxTy = oy + mapH - 1;

		originAll( ox * 16f, oy * 16f );
		int tW = Interpolation.cellToPixel( mapW * 16f, back.ppu, 4 );
		int tH = Interpolation.cellToPixel( mapH * 16f, back.ppu, 4 );
		// headless: paksa ukuran target
		if (headless) {
			// In headless mode the mask is forced to the canvas size, so mask and canvas pixels
			// line up one to one.
			if (tW != back.w) tW = back.w;
			if (tH != back.h) tH = back.h;
		}
		maskW = tW; maskH = tH;
		gasMask = new float[maskW * maskH];

		// rasterisasi gumpalan dengan piksel tebal, lalu blur keras -> pinggir berombak
		final float CPX = back.ppu * 16f; // piksel per tile
		wispTiles.clear();
		for (int[] t : tiles01) {
			int dx = t[0]-ox, dy = t[1]-oy;
			// Tiles outside the window are ignored and left out of wispTiles.
			if (dx < 0 || dy < 0 || dx >= mapW || dy >= mapH) continue;
			wispTiles.add( new int[]{ t[0], t[1] } );
			int x0 = Interpolation.cellToPixel( dx, CPX, 0 ), x1 = Math.min( maskW, Math.round( (dx+1) * CPX ) );
			int y0 = Interpolation.cellToPixel( dy, CPX, 0 ), y1 = Math.min( maskH, Math.round( (dy+1) * CPX ) );
			// Each gas tile fills its block of pixels with full coverage; the right and bottom
			// edges are clamped to the mask.
			for (int y = y0; y < y1; y++) Arrays.fill( gasMask, y*maskW + x0, y*maskW + x1, 1f );
		}
		// box blur radius besar -> batas bergelombang
		int bR = Math.max( 4, Math.round( back.ppu/3f * 14f ) );
		gasMask = boxBlur2D( gasMask, maskW, maskH, bR );
		gasMask = boxBlur2D( gasMask, maskW, maskH, Math.max( 3, Math.round( back.ppu/3f * 10f ) ) );
		// Blurred values are clamped back into 0..1 before use as alpha.
		for (int i = 0; i < gasMask.length; i++) gasMask[i] = SmoothCanvas.clamp( gasMask[i] );

		rebuildMotes();
	}

	/**
	 * Separable sliding-window box blur with edge pixels repeated. It costs O(W*H) whatever the
	 * radius and returns a new array, leaving src untouched.
	 */
	private static float[] boxBlur2D( float[] src, int W, int H, int radius ) {
		float[] tmp = new float[W * H], dst = new float[W * H];
		float div = 1f / (radius*2 + 1);
		// horizontal
		for (int y = 0; y < H; y++) {
			// The running sum starts as the edge pixel counted radius+1 times, standing in for the
			// pixels beyond the left border.
			int o = y * W; float acc = src[o] * (radius+1);
			for (int k = 1; k <= radius; k++) acc += src[o + Math.min( W-1, k )];
			for (int x = 0; x < W; x++) {
				tmp[o + x] = acc * div;
				// After writing x, the sum gains the pixel entering at x+radius+1 and drops the
				// one leaving at x-radius. Clamped indices keep repeating the edge values.
				int add = o + Math.min( W-1, x + radius + 1 ), sub = o + Math.max( 0, x - radius );
				acc += src[add] - src[sub];
			}
		}
		// vertical
		for (int x = 0; x < W; x++) {
			// The same scheme runs down each column of the horizontal result.
			float acc = tmp[x] * (radius+1);
			for (int k = 1; k <= radius; k++) acc += tmp[Math.min( H-1, k ) * W + x];
			for (int y = 0; y < H; y++) {
				dst[y * W + x] = acc * div;
				int add = Math.min( H-1, y + radius + 1 ) * W + x, sub = Math.max( 0, y - radius ) * W + x;
				acc += tmp[add] - tmp[sub];
			}
		}
		return dst;
	}

	private void rebuildMotes() {
		motes.clear();
		if (wispTiles.isEmpty()) return;
		// The mote count is nine per tile, clamped to 28..112: 2 tiles give 28, 5 give 45 and 20
		// give 112. Headless mode always uses 96.
		int n = headless ? 96 : Math.min( 112, Math.max( 28, wispTiles.size() * 9 ) );
		for (int i = 0; i < n; i++) {
			// Tiles are assigned round-robin, so each tile gets about n / tiles motes.
			int[] c = wispTiles.get( i % wispTiles.size() );
			MoteSpec s = new MoteSpec();
			// Base position is the tile centre in world pixels, offset by (hash - 0.5) * 16.5
			// horizontally.
			s.bx = (SmoothCanvas.hash( i, 11 ) - 0.5f) * 16.5f + (c[0] + 0.5f) * 16f;
			s.by = (SmoothCanvas.hash( i, 13 ) - 0.5f) * 15.5f + (c[1] + 0.5f) * 16f;
			s.ax = LevelEffectCallback.hashNoise( 2.6f, 1.4f, i, 17 );     // amplitudo sway x
			s.ay = LevelEffectCallback.hashNoise( 2.0f, 1.0f, i, 19 );     // amplitudo sway y
			s.fx = LevelEffectCallback.hashNoise( 0.55f, 0.55f, i, 23 );   // frekuensi sway
			s.fy = LevelEffectCallback.hashNoise( 0.5f, 0.45f, i, 29 );
			s.px0= SmoothCanvas.hash( i, 31 ) * 6.2831855f;
			s.py0= SmoothCanvas.hash( i, 37 ) * 6.2831855f;
			s.vx = LevelEffectCallback.hashNoise( 1.1f, 0.7f, i, 41 );     // drift
			// Negative vertical drift makes motes rise, since y grows downward.
			s.vy = -0.35f - SmoothCanvas.hash( i, 43 ) * 0.55f;  // naik perlahan
			s.period = LevelEffectCallback.hashNoise( 2.2f, 3.2f, i, 47 );
			s.phLife = SmoothCanvas.hash( i, 53 );
			float r = SmoothCanvas.hash( i, 59 );
			// Tier by thresholds: below 0.40 gives 0, below 0.82 gives 1, otherwise 2.
			s.tier = r < 0.40f ? 0 : (r < 0.82f ? 1 : 2); // jarang yang kontras
			motes.add( s );
		}
	}

	private static float tyndallField( float x, float y, float t ) {
		// Blends a slow diagonal wave (72%) with finer moving shafts (28%); raising to 1.45
		// darkens mid values so bright bands stay narrow.
		float along = (float) Math.sin( y * 0.056f + x * 0.088f - t * 0.24f ) * 0.5f + 0.5f;
		float shafts = (float) Math.sin( BufferUtils2.wavePhase( t, 0.19f, x * 0.052f - y * 0.074f, 1.3f ) ) * 0.5f + 0.5f;
		float mix = shafts * 0.28f + along * 0.72f;
		return SmoothCanvas.clamp( (float) Math.pow( mix, 1.45 ) );
	}

	private static int lerpRgb( int a, int b, float u ) {
		u = SmoothCanvas.clamp( u );
		// Channels are unpacked and blended one at a time; any alpha byte is dropped from the
		// result.
		int ar=(a>>16)&0xFF, ag=(a>>8)&0xFF, ab=a&0xFF;
		int br=(b>>16)&0xFF, bg=(b>>8)&0xFF, bb=b&0xFF;
		int r = BufferUtils2.blendChannel( br-ar, u, ar );
		int g = BufferUtils2.blendChannel( bg-ag, u, ag );
		int bl= BufferUtils2.blendChannel( bb-ab, u, ab );
		return (r<<16)|(g<<8)|bl;
	}

	@Override public void render( float time ) {
		// Nothing is drawn until a mask exists and the window has at least one gas tile.
		if (gasMask == null || wispTiles.isEmpty()) return;
		final int W = back.w, H = back.h;
		final float invPpu = 1f / back.ppu;
		final float ox = back.ox, oy = back.oy;

		// ===================== LAPIS 1: badan massa pekat =====================
		for (int y = 0; y < H; y++) {
			float wy = Interpolation.cellCenter( y, 0.5f, invPpu, oy );
			// Canvas rows or columns past the mask reuse its last row or column.
			int mrow = Math.min( maskH-1, y ) * maskW, brow = y*W;
			float hod = (float) Math.sin( 0.28f * time + 0.085f * wy ) * 1.15f;
			for (int x = 0; x < W; x++) {
				float m = gasMask[Math.min( maskW-1, x ) + mrow];
				// Near-empty coverage is skipped, so those pixels keep whatever is already in the
				// canvas.
				if (m <= 0.015f) continue;
				float wx = Interpolation.cellCenter( x, 0.5f, invPpu, ox );
				float n1 = (float) Math.sin( 0.075f * wx - time * 0.42f + hod ) * 0.5f + 0.5f;
				float n2 = (float) Math.sin( 0.062f * wy + wx * 0.048f - 0.22f * time ) * 0.5f + 0.5f;
				float cloud = Interpolation.smoothBlend( n2, 0.06f, 0.09f * n1 + 0.14f, m );
				if (cloud <= 0.005f) continue;
				float nv = SmoothCanvas.clamp( n1 * 0.35f + n2 * 0.65f ) * 0.72f;
				int r = BufferUtils2.blendChannel( nv, 104f, 132f );
				int g = BufferUtils2.blendChannel( nv, 94f, 134f );
				int b = Math.round( nv * 0.9f * 62f + 144f );
				int a = Math.round( cloud * 255f );
				// Writes packed ARGB directly, replacing the pixel rather than blending with it.
				back.px[brow + x] = (a<<24) | (r<<16) | (g<<8) | b;
				back.markDirty( x, y );
			}
		}

		// ===================== LAPIS 2: pilar robek/vortex =====================
		// beberapa pilar yang berdenyut & agak spiral
		int NV = Math.min( 4, wispTiles.size() );
		for (int v = 0; v < NV; v++) {
			int[] c = wispTiles.get( (v*2 + 1) % wispTiles.size() );
			float vx = (c[0] + 0.5f) * 16f, vy = (c[1] + 0.5f) * 16f;
			float s = (0.27f * v + 0.24f * time) % 1f;
			// Each pillar's phase s cycles 0..1, offset by 0.27 per pillar; sin(pi s) makes its
			// alpha swell and vanish at both ends of the cycle.
			float pillar = (float) Math.pow( Math.sin( s * Math.PI ), 1.20 );
			for (int t = 0; t <= 10; t++) {
				float u = t / 10f;
				tmpX[t] = Interpolation.powerScale( s, 0.5f, 6f, u * 22f + (vx - 11f) );
				tmpY[t] = (float) Math.sin( 1.5 * (u * Math.PI) + time * 0.90f + 1.7f * v ) * 2.2f + (vy + 1.5f) - 1.8f * s;
				tmpW[t] = (float) Math.pow( Math.sin( u * Math.PI ), 1.10 ) * 2.2f;
			}
			back.taperedRibbon( tmpX, tmpY, tmpW, 11, (v % 2 == 0) ? 0xB8B0A2 : 0xECE4CE, pillar * 0.11f );
		}

		// ===================== LAPIS 3: partikel berlapis (parallax) =====================
		for (int i = 0; i < motes.size(); i++) {
			MoteSpec s = motes.get( i );
			// Life phase t wraps in 0..1; fin fades the mote in over the first 20% and out over
			// the last 24%.
			float t = ((time / s.period) + s.phLife) % 1f;
			float fin = SmoothCanvas.smoothstep( (1f - t) / 0.24f ) * SmoothCanvas.smoothstep( t / 0.20f );
			if (fin <= 0.02f) continue;

			// Drift is linear in t and zero at mid-life, so the mote passes its base point halfway
			// through and sways around it.
			float px = s.vx * (t - 0.5f) * s.period + ((float) Math.sin( s.fx * time + s.px0 ) * s.ax + s.bx);
			float py = (t - 0.5f) * s.vy * s.period + ((float) Math.cos( s.fy * time + s.py0 ) * s.ay + s.by);

			// gating oleh kerapatan kabut di posisi partikel
			float gate = gasMask[ Math.max( 0, Math.min( maskW-1, Math.round( (px - ox) * back.ppu ) ) )
					+ Math.max( 0, Math.min( maskH-1, Math.round( (py - oy) * back.ppu ) ) ) * maskW];
			if (gate <= 0.06f) continue;
			// saat sifon aktif, partikel dekat hero ditarik mengorbit lalu naik ke hero
			float boost = 0f;
			if (siphonStrength > 0.01f) {
				float ddx = heroEx - px, ddy = heroEy - 5f - py;
				float dh = (float) Math.hypot( ddx, ddy );
				// Only motes within 22 px of the point 5 px above the anchor are pulled; the 1.5
				// px floor avoids a degenerate angle.
				if (dh < 22f && dh > 1.5f) {
					float pull = SmoothCanvas.smoothstep( 1f - dh / 22f ) * siphonStrength;
					// Adding 0.55 rad to the direction to the hero turns the push partly sideways,
					// so pulled motes orbit instead of heading straight in.
					float ang = (float) Math.atan2( ddy, ddx ) + 0.55f;
					float swirl = (float) Math.sin( t * Math.PI );
					px += (float) Math.cos( ang ) * pull * 3.8f * swirl;
					py += Interpolation.scaledProduct( (float) Math.sin( ang ), pull, 2.6f, swirl ) - 1.4f * pull; // +naik ke hero
					// Pulled motes brighten by up to 0.45 times the pull.
					boost = pull * 0.45f;
				}
			}
			float field = SmoothCanvas.clamp( tyndallField( px, py, time ) + boost );

			// flicker lilin kelip
			float flicker = (float) Math.sin( i * 1.9f + (SmoothCanvas.hash( i, 67 ) * 0.9f + 1.4f) * time ) * 0.32f + 0.68f;
			float sea = SmoothCanvas.clamp( flicker * field );
			int baseCol = i % 2 == 0 ? 0x848690 : 0xB8B0A2;
			int hiCol = i % 3 == 0 ? 0xF6E8BC : (i % 3 == 1 ? 0xECE4CE : 0xF2F3F8);
			int col = lerpRgb( baseCol, hiCol, sea );
			{
				float r, a, glow;
				boolean hi;
				switch (s.tier) {
					case 0: // kecil, translucent, tanpa glow
						r = 0.42f;
						a = Interpolation.smoothBlend( sea, 0.44f, 0.28f, fin * gate );
						glow = 0f;
						hi = false;
						break;
					case 1: // sedang, glow tipis
						r = 0.18f * sea + 0.52f;
						a = Interpolation.smoothBlend( sea, 0.56f, 0.34f, fin * gate );
						glow = fin * gate * (float) Math.pow( sea, 2.1 ) * 0.24f;
						hi = i % 2 == 0;
						break;
					default: // cerah, selalu di lapis depan
						r = 0.25f * sea + 0.72f;
						a = Interpolation.smoothBlend( sea, 0.52f, 0.24f, fin * gate );
						glow = Interpolation.smoothBlend( (float) Math.pow( sea, 1.7 ), 0.3f, 0.06f, fin * gate );
						hi = true;
						break;
				}
				// Tier 2 motes and even-indexed tier 1 motes go to the front canvas; the rest go
				// to the back.
				drawMote( hi ? front : back, px, py, r, col, a, glow, hiCol );
			}

		}

		// ===================== LAPIS 4: sifon (hisapan energi ke hero) =====================
		if (siphonStrength > 0.01f) {
			// aliran spiral ke hero
			back.softPuff( heroEx, heroEy - 1.5f, 9.5f, 9.5f, 0xECE4CE, siphonStrength * 0.16f );
			// Two spiral strands half a cycle apart close in on the anchor; the first draws in
			// front, the second behind.
			for (int strand = 0; strand < 2; strand++) {
				float tt = (strand * 0.5f + 0.58f * time) % 1f;
				float fin = SmoothCanvas.smoothstep( (1f - tt) / 0.28f ) * SmoothCanvas.smoothstep( tt / 0.20f ) * siphonStrength;
				float twist = time * 1.15f + strand * (float) Math.PI;
				for (int j = 0; j <= 10; j++) {
					// Point u = 1 is the head at phase tt and the tail trails 0.30 behind.
					// Horizontal radius shrinks from 12.5 to 2.4 as ss goes 0 to 1.
					float u = j / 10f, cl = SmoothCanvas.clamp( tt - (1f - u) * 0.30f ), ss = SmoothCanvas.easeOut( cl );
					double ang = cl * 2.2f + twist;
					float sx = (float) Math.cos( ang ) * (-10.1f * ss + 12.5f) + heroEx;
					float sy = (float) Math.sin( ang ) * (ss * -3.9f + 5.4f) + (heroEy - 2.5f) - cl * 4.5f;
					tmpX[j] = sx; tmpY[j] = sy; tmpW[j] = (float) Math.pow( Math.sin( u * Math.PI ), 0.9 ) * 0.75f * fin;
				}
				(strand == 0 ? front : back).taperedRibbon( tmpX, tmpY, tmpW, 11, strand == 0 ? 0xECE4CE : 0xB8B0A2, fin * 0.42f );
			}

			// partikel yang tersedot naik ke hero
			int lot = 8;
			// Eight particles circle inward from radius 10.5 to 2.4 while rising 11 px over each
			// cycle; even ones draw in front.
			for (int j = 0; j < lot; j++) {
				float spd = SmoothCanvas.hash( j, 91 ) * 0.18f + 0.48f;
				float tt = (SmoothCanvas.hash( j, 97 ) + spd * time) % 1f;
				float fin = SmoothCanvas.smoothstep( (1f - tt) / 0.28f ) * SmoothCanvas.smoothstep( tt / 0.18f ) * siphonStrength;
				float ang = 2.1f * tt + SmoothCanvas.hash( j, 101 ) * 6.2831855f;
				float ease = SmoothCanvas.easeOut( tt );
				float mx = (float) Math.cos( ang ) * (-8.1f * ease + 10.5f) + heroEx;
				float my = heroEy - 1f - tt * 11f;
				float mky= Interpolation.waveLevel( (float) Math.sin( ang ), ease * -2.7999997f + 4.2f, 0.5f, my );
				drawMote( j % 2 == 0 ? front : back, mx, mky, 0.56f, j % 3 == 0 ? 0xF6E8BC : 0xF2F3F8,
						fin * 0.85f, fin * 0.28f, 0xECE4CE );
			}
		}
	}

	/**
	 * Gambar satu mote: glow lembut (jika ada) lalu cakram tajam di atasnya.
	 */
	private static void drawMote( SmoothCanvas c, float x, float y, float r, int col, float disk, float core, int glitterCol ) {
		// Glow, when present, is painted first so the disk stays on top; the disk radius never
		// drops below 0.22.
		if (disk <= 0.01f) return;
		if (core > 0.01f) c.softPuff( x, y, 3.8f * r + 1.1f, 3.8f * r + 1.1f, glitterCol, core ); // glow dulu, cakram di atasnya
		c.ellipseFill( x, y, Math.max( 0.22f, 0.5f*r ), Math.max( 0.22f, 0.5f*r), col, disk );
	}

	/**
	 * Per-mote constants set once in rebuildMotes; render derives each frame's position and look
	 * from them and the time.
	 */
	public static final class MoteSpec {
		float bx, by;               // base pos (world px)
		float ax, ay, fx, fy, px0, py0; // sway
		float vx, vy, period, phLife;   // drift + naik, life phase
		int tier;                   // 0 kecil, 1 sedang, 2 terang

		/**
		 * Private constructor, so only this class creates specs.
		 */
		private MoteSpec() {}
	}
}
