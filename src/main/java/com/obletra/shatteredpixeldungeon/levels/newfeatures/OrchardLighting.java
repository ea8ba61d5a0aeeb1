/*
 * Builds the orchard's lighting: the tilemap itself is a blank transparent layer, and createEffect
 * returns a LightingGroup of Halo sprites placed from the tile rectangle and the stored tree
 * position. The group reads those fields in its constructor, so treeX, treeY and treeW must be set
 * before createEffect is called. Each frame it fades every halo in while the hero stands inside
 * the rectangle minus its one-tile border, and out otherwise. It also drives their alpha with sine
 * waves and carries the dust motes upward.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Halo;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Tilemap;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

// 果园的光线特效
public class OrchardLighting extends CustomTilemap {

	//大树的坐标，以大树所在的位置作为光源
	public int treeX;
	public int treeY;
	/**
	 * Tree width in tiles; light is centred at treeX + treeW / 2 tiles, so a width of 3 puts it
	 * 1.5 tiles right of treeX.
	 */
	public int treeW; // in tile coords

	//就是自定义背景而已，把地图贴图设置为纯黑色全透明
	@Override
	public Tilemap create() {
		// Removes the previous map before replacing it, so calling create again leaves no old
		// layer in the scene.
		if (vis != null && vis.alive) vis.killAndErase();
		// A 1x1 solid texture of colour 0 gives a fully transparent tile, so only the effect group
		// shows.
		return vis = new Tilemap(TextureCache.createSolid(0), new TextureFilm(TextureCache.createSolid(0), 1, 1));
	}

	// The light shown with the tilemap; like create(), a new one replaces the one before.
	private LightingGroup effect;

	public LightingGroup createEffect() {
		// Same replacement rule as create: the old group is killed and erased before the new one
		// is built.
		if (effect != null && effect.alive) effect.killAndErase();
		return effect = new LightingGroup(this);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		treeX = bundle.getInt("treeX");
		treeY = bundle.getInt("treeY");
		treeW = bundle.getInt("treeW");
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("treeX", treeX);
		bundle.put("treeY", treeY);
		bundle.put("treeW", treeW);
	}

	//光线特效，由多个Halo组成的Group
	public static class LightingGroup extends Group {

		/**
		 * Update re-reads this each frame to test the hero's position and to place the rays.
		 */
		private final OrchardLighting lighting;
		private Halo shadow, ambient, crown;
		private Halo[] rays, motes;

		//用这些浮点数来控制粒子啊

		private float[] moteBaseAlpha;
		/**
		 * Index i in every mote array describes motes[i]; moteVy is the upward speed in pixels per
		 * second.
		 */
		private float[] moteX, moteY, moteVy;
		private float[] motePhase, moteWob;
		//灰尘飞舞边界
		private float moteMinX, moteMaxX;	// mote spawn columns
		/**
		 * Motes rise from moteMaxY toward moteMinY and respawn near the bottom once they pass
		 * moteMinY.
		 */
		private float moteMinY, moteMaxY;	// mote spawn range

		//淡入淡出
		private float intensity = 0;
		//光源控制
		private float time = 0f;

		//构造函数，设置好上述全部参数，在下面的update中实现动画效果
		public LightingGroup(OrchardLighting lighting) {

			this.lighting = lighting;

			// px, py, pw and ph are the interior pixel rectangle, one tile in from each edge, so
			// pw = (tileW - 2) * SIZE, e.g. six tiles wide when tileW is 8.
			float px = (lighting.tileX + 1) * DungeonTilemap.SIZE;
			float py = (lighting.tileY + 1) * DungeonTilemap.SIZE;
			float pw = (lighting.tileX + lighting.tileW - 1) * DungeonTilemap.SIZE - px;
			float ph = (lighting.tileY + lighting.tileH - 1) * DungeonTilemap.SIZE - py;
			float centerCol = (px + pw / 2);
			float centerRow = (py + ph / 2);
			float treeX = (lighting.treeX + lighting.treeW / 2f) * DungeonTilemap.SIZE;
			float treeYTop = lighting.treeY * DungeonTilemap.SIZE - 2;
			moteMinX = px + 6f;
			moteMaxX = px + pw - 6f;
			moteMinY = py + 4f;
			moteMaxY = py + ph - 4f;

			shadow = new Halo(18, 0x000000, 0f){
				@Override
				public void draw() {
					//draws as normal for better soft shadow darkening
					Blending.setNormalMode();
					super.draw();
					Blending.setNormalMode();
				}
			};
			// Flattened into a wide ellipse and pinned to the last pixel row of the tree's tile,
			// so it reads as a ground shadow.
			shadow.scale.set(1.25f, 0.42f);
			shadow.point(treeX, lighting.treeY * DungeonTilemap.SIZE + (DungeonTilemap.SIZE - 1));
			add(shadow);

			//地面上的环境光
			ambient = new Halo(pw * 0.4f, 0xFFE4A4, 0f) {
				@Override
				public void draw() {
					Blending.setLightMode();
					super.draw();
					Blending.setNormalMode();
				}
			};
			// Keeps the glow inside a low room: the vertical scale is ph / pw capped at 1, e.g.
			// 0.5 when the interior is twice as wide as it is high.
			ambient.scale.set(1f, Math.min(1f, ph / pw));
			ambient.point(centerCol, centerRow);
			add(ambient);

			//树冠的光
			crown = new Halo(24, 0xFFDE77, 0f) {
				@Override
				public void draw() {
					Blending.setLightMode();
					super.draw();
					Blending.setNormalMode();
				}
			};
			crown.point(treeX, treeYTop);
			add(crown);

			//光线的尺寸与位置
			float rayHeight = ph * 0.9f;
			float rayScaleY = rayHeight / 256f;
			// Vertical anchor of every ray, 48% of the way down the interior; update recomputes
			// the same value.
			float rayBottomY = py + ph * 0.48f;

			rays = new Halo[3];
			// The centre ray follows the tree, and the side rays sit 28% in from each interior
			// edge.
			float[] rayXs = {treeX, px + pw * 0.28f, px + pw - pw * 0.28f};
			float[] rayWidths = {0.13f, 0.10f, 0.11f};
			int[] rayColors = {0xFFFAF0, 0xFFF4D2, 0xFFF4D2};
			for (int i = 0; i < 3; i++) {
				rays[i] = new Halo(128, rayColors[i], 0f) {
					@Override
					public void draw() {
						Blending.setLightMode();
						super.draw();
						Blending.setNormalMode();
					}
				};
				// Side rays are slightly shorter: the height factor is 1 for i = 0, 0.92 for i = 1
				// and 0.96 for i = 2.
				rays[i].scale.set(rayWidths[i], rayScaleY * (i == 0 ? 1f : 0.88f + i * 0.04f));
				rays[i].angle = 14f;
				rays[i].point(rayXs[i], rayBottomY);
				add(rays[i]);
			}

			Integer[] moteColors = {0xFFF4B8, 0xFFFFFF, 0xE4FFB0};
			// Twelve motes; every other mote array is sized from this one.
			moteBaseAlpha = new float[12];
			motes = new Halo[moteBaseAlpha.length];
			moteX = new float[motes.length];
			moteY = new float[motes.length];
			moteVy = new float[motes.length];
			motePhase = new float[motes.length];
			moteWob = new float[motes.length];
			for (int i = 0; i < motes.length; i++) {

				moteBaseAlpha[i] = Random.Float(0.4f, 0.65f);
				motes[i] = new Halo(128, Random.element(moteColors), 0f) {
					@Override
					public void draw() {
						Blending.setLightMode();
						super.draw();
						Blending.setNormalMode();
					}
				};
				float msSize = Random.Float(0.016f, 0.025f);
				motes[i].scale.set(msSize, msSize);
				// Each mote starts at a random point in the spawn box, so the motes do not rise in
				// step.
				moteX[i] = moteMinX + Random.Float(moteMaxX - moteMinX);
				moteY[i] = moteMinY + Random.Float(moteMaxY - moteMinY);
				moteVy[i] = Random.Float(3.5f, 6.5f);
				motePhase[i] = Random.Float(6.28f);
				moteWob[i] = Random.Float(1.2f, 2.2f);
				motes[i].point(moteX[i], moteY[i]);
				add(motes[i]);
			}

		}

		@Override
		public void update() {
			//得到当前时间
			time += Game.elapsed;

			//英雄是否在果园内部
			float target = 0f;
			if (Dungeon.hero != null && Dungeon.level != null) {
				int hPos = Dungeon.hero.pos;
				int hx = hPos % Dungeon.level.width();
				int hy = hPos / Dungeon.level.width();
				// Border excluded: with tileX = 10 and tileW = 8, hx must be 11 to 16.
				if (hx >= lighting.tileX + 1 && hx < lighting.tileX + lighting.tileW - 1 &&
						hy >= lighting.tileY + 1 && hy < lighting.tileY + lighting.tileH - 1) {
					target = 1f;
				}
			}

			//得到光效逐渐增加或减弱
			if (intensity < target)
				intensity = Math.min(target, intensity + Game.elapsed * 2.5f);
			else if (intensity > target)
				intensity = Math.max(target, intensity - Game.elapsed * 3f);

			// Fading in at 2.5 per second takes 0.4 s to reach 1, and fading out at 3 per second
			// takes about 0.33 s. Below 0.004 every halo is hidden, and the return skips the
			// animation and super.update.
			if (intensity <= 0.004f) {
				shadow.am = 0f;
				ambient.am = 0f;
				crown.am = 0f;
				for (Halo ray : rays) ray.am = 0f;
				for (Halo mote : motes) mote.am = 0f;
				return;
			}
			//实现环境光照和树冠光照的摆动逻辑
			float wave = (float) Math.sin(time * 1.5f);
			shadow.am = 0.4f * intensity;
			// Ambient alpha swings 15% around its base and crown alpha 18%, e.g. the crown between
			// 0.246 and 0.354 at full intensity.
			ambient.am = (wave * 0.015000001f + 0.100f) * intensity;
			crown.am = (wave * 0.054000005f + 0.30f) * intensity;

			//光线依照下面参数波动
			float[] rFreq = {1.0f, 1.2f, 1.1f};
			float[] rPhase = {0f, 1.8f, 3.4f};
			float[] rDriftFreq = {0.5f, 0.6f, 0.55f};
			float[] base = {0.28f, 0.20f, 0.22f};
			float treeX = (lighting.treeX + lighting.treeW / 2f) * DungeonTilemap.SIZE;
			// These anchors come from tile counts: (tileW - 2) * SIZE equals the constructor's pw,
			// so they match its rayXs.
			int pw = lighting.tileW;
			float[] rayXs = {treeX,
					(lighting.tileX + 1) * DungeonTilemap.SIZE + (pw - 2) * DungeonTilemap.SIZE * 0.28f,
					(lighting.tileX + lighting.tileW - 1) * DungeonTilemap.SIZE - (pw - 2) * DungeonTilemap.SIZE * 0.28f};
			float ph = lighting.tileH;
			float py = (lighting.tileY + 1) * DungeonTilemap.SIZE;
			float rayBottomY = py + (ph - 2) * DungeonTilemap.SIZE * 0.48f;
			for (int i = 0; i < 3; i++) {
				float wave1 = (float) Math.sin(time * rFreq[i] + rPhase[i]);
				// Alpha swings 20% around base, e.g. 0.224 to 0.336 for the centre ray.
				float alpha = base[i] + base[i] * 0.20f * wave1;
				rays[i].am = alpha * intensity;
				// Sways each ray up to 2.5 pixels either side of its anchor.
				float driftX = rayXs[i] + (float) Math.sin(time * rDriftFreq[i] + rPhase[i]) * 2.5f;
				rays[i].point(driftX, rayBottomY);
			}

			//灰尘上升、摆动，到达顶部后重新生成
			for (int i = 0; i < motes.length; i++) {
				moteY[i] -= moteVy[i] * Game.elapsed;
				moteX[i] += (float) Math.sin(time * moteWob[i] + motePhase[i]) * 3.5f * Game.elapsed;
				// progress is 0 at the bottom of the range and 1 at the top, so sin(progress * π)
				// fades a mote in as it rises, peaks halfway and fades it out at the top.
				float progress = Math.max(0f, Math.min(1f, (moteMaxY - moteY[i]) / (moteMaxY - moteMinY)));
				// Twinkle factor between 0.2 and 1.0.
				float envelope = (float) Math.sin(time * 3f + motePhase[i]) * 0.4f + 0.6f;
				motes[i].am = moteBaseAlpha[i] * (float) Math.sin(progress * Math.PI) * envelope * intensity;
				// Respawns within 4 pixels above the bottom in a new random column; until then the
				// sway can carry x past the spawn columns.
				if (moteY[i] < moteMinY) {
					moteY[i] = moteMaxY - Random.Float(4f);
					moteX[i] = moteMinX + Random.Float(moteMaxX - moteMinX);
				}
				motes[i].point(moteX[i], moteY[i]);
			}

			// Updates the child halos after their positions and alpha are set.
			super.update();
		}
	}
}
