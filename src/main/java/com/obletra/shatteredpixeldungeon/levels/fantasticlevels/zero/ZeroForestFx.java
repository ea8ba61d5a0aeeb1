/*
 * Drives a two-layer pixel water effect: it decodes a mask image into a ZeroForestFxSim, owns one
 * texture per layer, and shows them as the Ground and front images at the same tile origin.
 * Ground.update steps the simulation about 30 times a second while it is near the camera. Each
 * redraw renders both layers and copies them into their textures. Destroying Ground removes the
 * front image and both cached textures.
 */
package com.obletra.shatteredpixeldungeon.levels.fantasticlevels.zero;

import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.graphics.Pixmap;

import com.badlogic.gdx.graphics.GL20;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class ZeroForestFx {
	
	/**
	 * Picks the channel shuffle in upload, so each int written through the native-order buffer
	 * lands in memory as R, G, B, A bytes.
	 */
	private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
	/**
	 * Incremented for each instance, so every effect gets its own pair of TextureCache keys.
	 */
	private static int serial = 0;
	
	private final ZeroForestFxSim sim;
	
	private final Object gKey, fKey;
	private final SmartTexture gTx, fTx;
	private boolean gAllocated = false, fAllocated = false;
	
	/**
	 * Sized for the larger front layer, so both uploads can share it.
	 */
	private final int[] uploadScratch;
	
	private final ByteBuffer gView, fView;
	private final IntBuffer gIntBuf, fIntBuf;

	public final Ground ground;
	public final Image front;
	
	public ZeroForestFx(int jcol, int jrow) {
		
		Pixmap bitmap = TextureCache.get("fpd/png/zero_forest_water_mask.png").bitmap;
		Pixmap mask = bitmap;
		int mw = mask.getWidth(), mh = mask.getHeight();
		int[] argb = new int[mw * mh];
		for (int y = 0; y < mh; y++) {
			for (int x = 0; x < mw; x++) {
				// getPixel yields RGBA8888 with alpha in the low byte, which is the layout
				// decodeMask expects.
				argb[y * mw + x] = mask.getPixel(x, y);
			}
		}
		sim = new ZeroForestFxSim(ZeroForestFxSim.decodeMask(argb, mw, mh), 3L);
		
		int serialCode = serial++;
		gKey = "zero_forest_fx_g" + serialCode;
		fKey = "zero_forest_fx_f" + serialCode;
		
		gTx = make(gKey, ZeroForestFxSim.WX, ZeroForestFxSim.WY);
		fTx = make(fKey, ZeroForestFxSim.FX, ZeroForestFxSim.FY);
		uploadScratch = new int[Math.max(ZeroForestFxSim.WX * ZeroForestFxSim.WY, ZeroForestFxSim.FX * ZeroForestFxSim.FY)];
		// duplicate shares the bitmap's pixel memory but keeps its own position and byte order, so
		// ints put through gIntBuf change the bitmap itself.
		gView = gTx.bitmap.getPixels().duplicate().order(ByteOrder.nativeOrder());
		gIntBuf = gView.asIntBuffer();
		fView = fTx.bitmap.getPixels().duplicate().order(ByteOrder.nativeOrder());
		fIntBuf = fView.asIntBuffer();

		// Tile coordinates become world pixels at 16 per tile.
		float wx = jcol * 16, wy = jrow * 16;
		ground = new Ground(gTx);
		ground.x = wx; ground.y = wy;
		front = new Image(fTx);
		front.x = wx; front.y = wy;

		redraw();
	}
	
	/**
	 * 创建纹理并做最近邻 + 钳边, 保证像素分明不被插值混色
	 */
	private static SmartTexture make(Object key, int w, int h) {
		SmartTexture t = TextureCache.create(key, w, h);
		int NEAREST = Texture.NEAREST;
		int CLAMP = Texture.CLAMP;
		t.filter(NEAREST, NEAREST);
		t.wrap(CLAMP, CLAMP);
		t.bitmap.setBlending(Pixmap.Blending.None);
		return t;
	}
	
	private void redraw() {
		
		sim.render();
		
		// upload reports whether the texture now has storage, so later redraws take the cheaper
		// sub-image path.
		gAllocated = upload(sim.ground, gTx, gView, gIntBuf, ZeroForestFxSim.WX, ZeroForestFxSim.WY, gAllocated);
		fAllocated = upload(sim.front, fTx, fView, fIntBuf, ZeroForestFxSim.FX, ZeroForestFxSim.FY, fAllocated);
		
	}
	
	private boolean upload(int[] argb, SmartTexture ST, ByteBuffer w, IntBuffer intBuf, int wx, int wy, boolean exist) {
		if (ST == null || ST.bitmap == null) {
			return false;
		}
		
		int len = argb.length;
		int[] scratch = uploadScratch;
		
		//传入的仿真像素是ARGB, 转换通道后直接写入位图的缓冲
		
		if (LITTLE_ENDIAN) {
			//ARGB -> ABGR, 即小端内存中的RGBA字节序: 交换R和B通道
			for (int i = 0; i < len; i++) {
				int c = argb[i];
				// Swaps R and B, for example 0x80112233 becomes 0x80332211, which is stored
				// little-endian as bytes 11 22 33 80.
				scratch[i] = ((c & 0xff000000) | ((c >>> 16 & 0xff) & 0xff) | (c & 0x0000ff00) | ((c & 0xff) << 16));
			}
		}
		else {
			for (int i = 0; i < len; i++) {
				int c = argb[i];
				// Moves alpha to the low byte: 0xAARRGGBB becomes 0xRRGGBBAA, which is RGBA in
				// big-endian memory.
				scratch[i] = (c >>> 24 | c << 8);
			}
		}
		
		intBuf.position(0);
		intBuf.put(scratch, 0, len);
		w.position(0);
		
		if (Gdx.app == null) return false;
		
		if (exist && ST.id != -1) {
			ST.bind();
			Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, 0, wx, wy,
					ST.bitmap.getGLFormat(), ST.bitmap.getGLType(), w);
			return true;
		}
		
		// First upload: handing the bitmap back to the texture sends the whole image.
		ST.bitmap(ST.bitmap);
		return true;
	}
	
	public void release() {
		
		ground.destroy();
		
	}
	
	public class Ground extends Image {
		
		private float acc;
		private boolean released;
		
		public Ground(SmartTexture gTx) {
			super(gTx);
		}
		
		@Override
		public void destroy() {
			
			// The flag makes repeated destroy calls do nothing.
			if (released) return;
			released = true;
			
			super.destroy();
			
			if (front != null) {
				front.killAndErase();
			}
			
			TextureCache.remove(gKey);
			TextureCache.remove(fKey);
			
		}
		
		@Override
		public void update() {
			
			super.update();
			
			//约30帧一次推进仿真, 在相机范围外时跳过
			acc += Game.elapsed;
			// Steps run at about 30 Hz, and dt is capped at 0.1 s so that a long frame cannot make
			// particles jump.
			if (acc < 0.033333335f) return;
			float dt = Math.min(acc, 0.1f);
			// acc is cleared before the visibility check, so time spent off screen is dropped
			// rather than caught up.
			acc = 0;
			Camera cam = Camera.main;
			if (cam != null) {
				// Both axes use the front layer's size plus a 16-pixel margin.
				if (x + ZeroForestFxSim.FX < cam.scroll.x - 16 || x > cam.scroll.x + cam.width + 16) return;
				if (y + ZeroForestFxSim.FY < cam.scroll.y - 16 || y > cam.scroll.y + cam.height + 16) return;
			}
			
			sim.step(dt);
			redraw();
			
		}
		
	}
	
}
