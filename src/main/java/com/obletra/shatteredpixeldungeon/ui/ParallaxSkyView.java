/*
 * Draws a small animated sky panel from flat colored rectangles: clouds built from pixel spans,
 * plus twinkling cross stars and a shooting star at night. Each update reads the sky mode setting,
 * hides both groups for mode 3, resolves day or night, and reapplies cloud palettes only when that
 * result changes. It then clears both quad batches and emits the night extras. Last, it moves the
 * clouds by parallax from the hero sprite's movement. The background batch sits inside this
 * component, while the foreground group holding the crown clouds is returned by
 * getForegroundOverlay for a caller to place.
 */
package com.obletra.shatteredpixeldungeon.ui;

import app.util.random.LevelEffectCallback;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Visual;
import com.watabou.noosa.ui.Component;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Calendar;

import Easing2.Interpolation;

public class ParallaxSkyView extends Component {

	// =========================================================================
	// PIXEL CLOUDS: each cloud is built from horizontal spans of palette levels
	// =========================================================================
	public static class MasterpieceCloud extends Component {

		/**
		 * One row of a cloud: it starts at relX,relY in cloud-local pixels and runs length pixels
		 * to the right, and colorLevel indexes currentPalette, so it must be 0 to 3.
		 */
		public final static class PixelSpan {
			final int relX;
			final int relY;
			final int length;
			final int colorLevel; // 3: outline/bright, 2-1: shading, 0: deep center solid core

			public PixelSpan(int relX, int relY, int length, int colorLevel) {
				this.relX = relX;
				this.relY = relY;
				this.length = length;
				this.colorLevel = colorLevel;
			}
		}

		private final PixelSpan[] spans;
		private float baseAlpha = 1f;

		/**
		 * Indexed by span colorLevel; update fills it through updateSkyPalette before the first
		 * emit, because appliedNightPalette starts null.
		 */
		private final int[] currentPalette = new int[4];

		/**
		 * Any type other than 0, 1 or 2 falls back to the crown shape; width and height are the
		 * shape's bounding box, which emitCloud2D uses for its edge fade.
		 */
		public MasterpieceCloud(int type) {
			ArrayList<PixelSpan> list = new ArrayList<>(16);
			switch (type) {
				case 2:
					width = 13f; height = 3f;
					buildCirrusHigh(list);
					break;
				case 0:
					width = 16f; height = 7f;
					buildMajesticCumulus(list);
					break;
				case 1:
					width = 11f; height = 5f;
					buildPuffyCloudlet(list);
					break;
				case 3:
				default:
					width = 9f; height = 3f;
					buildCrownFeather(list);
					break;
			}
			spans = list.toArray(new PixelSpan[0]);
		}

		private static void buildMajesticCumulus(ArrayList<PixelSpan> list) {
			list.add(new PixelSpan(5, 0, 4, 3));
			list.add(new PixelSpan(2, 1, 3, 3));
			list.add(new PixelSpan(5, 1, 4, 2));
			list.add(new PixelSpan(9, 1, 3, 3));
			list.add(new PixelSpan(1, 2, 2, 3));
			list.add(new PixelSpan(3, 2, 8, 2));
			list.add(new PixelSpan(11, 2, 3, 3));
			list.add(new PixelSpan(0, 3, 2, 3));
			list.add(new PixelSpan(2, 3, 11, 2));
			list.add(new PixelSpan(13, 3, 2, 3));
			list.add(new PixelSpan(0, 4, 1, 3));
			list.add(new PixelSpan(1, 4, 13, 2));
			list.add(new PixelSpan(14, 4, 1, 1));
			list.add(new PixelSpan(1, 5, 13, 1));
			list.add(new PixelSpan(3, 6, 9, 0));
		}

		private static void buildPuffyCloudlet(ArrayList<PixelSpan> list) {
			list.add(new PixelSpan(3, 0, 4, 3));
			list.add(new PixelSpan(1, 1, 2, 3));
			list.add(new PixelSpan(3, 1, 4, 2));
			list.add(new PixelSpan(7, 1, 2, 3));
			list.add(new PixelSpan(0, 2, 2, 3));
			list.add(new PixelSpan(1, 2, 7, 2));
			list.add(new PixelSpan(9, 2, 1, 3));
			list.add(new PixelSpan(1, 3, 9, 1));
			list.add(new PixelSpan(2, 4, 6, 0));
		}

		private static void buildCirrusHigh(ArrayList<PixelSpan> list) {
			list.add(new PixelSpan(3, 0, 6, 3));
			list.add(new PixelSpan(0, 1, 12, 2));
			list.add(new PixelSpan(2, 2, 7, 1));
			list.add(new PixelSpan(10, 2, 2, 1));
		}

		private static void buildCrownFeather(ArrayList<PixelSpan> list) {
			list.add(new PixelSpan(2, 0, 4, 3));
			list.add(new PixelSpan(0, 1, 8, 2));
			list.add(new PixelSpan(2, 2, 5, 1));
		}

		/**
		 * Each span becomes one rect one pixel tall; level 0 core spans get 90% of the alpha, so
		 * baseAlpha 0.95 with refinedAlpha 1 gives 0.95 for the rim and 0.855 for the core.
		 */
		public void emitToBatch(float drawX, float drawY, float refinedAlpha, SkyQuadBatch batch) {
			float finalAlpha = baseAlpha * refinedAlpha;
			if (finalAlpha <= 0.003f) return;
			float dynAlpha = finalAlpha * 0.9f;
			for (int j = 0; j < spans.length; j++) {
				final PixelSpan span = spans[j];
				final int lv = span.colorLevel;
				float rectA = lv == 0 ? dynAlpha : finalAlpha;
				batch.addRect(drawX + span.relX, drawY + span.relY, span.length, 1f, currentPalette[lv], rectA);
			}
		}

		public void setPalette(int c3, int c2, int c1, int c0, float alpha) {
			this.baseAlpha = alpha;
			currentPalette[3] = c3; currentPalette[2] = c2; currentPalette[1] = c1; currentPalette[0] = c0;
		}
	}

	// =========================================================================
	// DIAMOND STAR FIELD: Cross-pattern twinkling stars scattered across the sky
	// =========================================================================
	public static class DiamondStar extends Component {
		private float relX, relY;
		private float timer;
		private float lifetime;

		/**
		 * A negative timer delays the first appearance; createSkyElements passes i * 0.6, so the
		 * four stars start 0, 0.6, 1.2 and 1.8 seconds apart.
		 */
		public DiamondStar(float delaySeconds) {
			respawn();
			timer = -delaySeconds;
		}

		public void respawn() {
			// Positions fall in 2 to 18 on each axis; after ten rejected tries the last position
			// is kept, even if it is in the excluded corner.
			for (int retry = 0; retry < 10; retry++) {
				relX = (float)Math.random() * 16f + 2f;
				relY = (float)Math.random() * 16f + 2f;
				// Avoid placing stars in the top-right corner (X>12, Y<6.5)
				if (relX > 12f && relY < 6.5f) {
					continue;
				}
				break;
			}
			// Lifetime falls between 1 and 2.5 seconds.
			lifetime = (float)Math.random() * 1.5f + 1.0f;
			timer = 0f;
		}

		/**
		 * Once the lifetime ends, the star respawns and waits a random 0.2 to 1.4 seconds before
		 * it shows again.
		 */
		public void updateAndEmit(float elapsed, float offsetX, float offsetY, SkyQuadBatch batch) {
			timer += elapsed;
			if (timer < 0f) return; // Preemptive delay
			if (timer >= lifetime) {
				respawn();
				timer = -((float)Math.random() * 1.2f + 0.2f);
				return;
			}

			float phasePct = timer / lifetime;
			float rawBrightness = (float)Math.sin(phasePct * Math.PI);
			// The arms appear only while the sine exceeds 0.4; at the peak, (1 - 0.4) * 1.6 =
			// 0.96, which gives arm alpha of about 0.51, while the core below uses the raw sine.
			float brightness = Math.max(0f, (rawBrightness - 0.4f) * 1.6f);
			float drawAlpha = brightness * 0.53333336f;

			float px = offsetX + relX;
			float py = offsetY + relY;

			if (drawAlpha > 0.003f) {
				// Cross star shape
				batch.addRect(px - 1f, py, 3f, 1f, 0xFFFFFF, drawAlpha);
				batch.addRect(px, py - 1f, 1f, 3f, 0xFFFFFF, drawAlpha);
			}
			// Center core
			batch.addRect(px, py, 1f, 1f, 0xFFFFFF, rawBrightness);
		}
	}

	// =========================================================================
	// PARALLAX CONFIGURATION: base positions of the clouds in each layer
	// =========================================================================
	private static final float[] FAR_BASE_XS = { 0f, 11.88f, 23.76f, 5.7599998f, 18.0f, 29.88f };
	/**
	 * Each layer indexes its table modulo the table length, so a layer with more clouds than
	 * entries would reuse positions.
	 */
	private static final float[] FAR_BASE_YS = { 2f, 6f, 10.5f, 15f, 19.5f, 12f };

	private static final float[] MID_BASE_XS = { 0f, 9.5f, 19.0f, 28.5f, 4.56f, 14.06f, 23.56f, 33.06f };
	private static final float[] MID_BASE_YS = { 3.5f, 9.0f, 15.0f, 20.0f, 6.5f, 12.0f, 17.5f, 8.0f };

	private static final float[] CROWN_BASE_XS = { 0f, 8.5f, 17f, 25.5f };
	private static final float[] CROWN_BASE_YS = { 1.5f, 4.0f, 2.5f, 5f };

	private Group bgGroup;
	private Group fgGroup;
	private SkyQuadBatch bgBatch;
	private SkyQuadBatch fgBatch;

	private DiamondStar[] stars;

	// Smooth sliding displacement coordinates anchors
	private float lastHeroX = Float.NaN;
	private float lastHeroY = Float.NaN;
	/**
	 * Idle drift starts leftward until the hero first moves.
	 */
	private float lastDirX = -1f;
	private float lastDirY = 0f;

	// Independent parallax offset trackers for each cloud layer to calculate track speeds
	private float dispFarX = 0f, dispFarY = 0f;
	private float dispMidX = 0f, dispMidY = 0f;
	private float dispCrownX = 0f, dispCrownY = 0f;

	private boolean shootingStarVisible = false;
	private float shootingStarX, shootingStarY;
	private float shootingStarAlpha = 0f;
	private float shootingStarTimer = 0f;

	private final ArrayList<MasterpieceCloud> farClouds = new ArrayList<>(6);
	private final ArrayList<MasterpieceCloud> midClouds = new ArrayList<>(8);
	private final ArrayList<MasterpieceCloud> crownClouds = new ArrayList<>(4);

	private boolean isNight = false;
	/**
	 * A null value forces the first update to apply a palette whatever isNight is.
	 */
	private Boolean appliedNightPalette = null;

	public ParallaxSkyView() {
		super();
		// Default 20x23 view rect dimensions
		width = 20f;
		height = 23f;
		createSkyElements();
	}

	private void createSkyElements() {
		bgGroup = new Group();
		// The 144 quads cover the worst case: 24 far spans, 80 mid spans, up to 12 star rects and
		// 1 shooting star make 117. The 24 foreground quads cover the 12 crown spans. addRect
		// drops anything past capacity.
		bgBatch = new SkyQuadBatch(144);
		bgGroup.add(bgBatch);
		add(bgGroup);

		fgGroup = new Group();
		fgBatch = new SkyQuadBatch(24);
		fgGroup.add(fgBatch);

		stars = new DiamondStar[4];
		for (int i = 0; i < stars.length; i++) {
			stars[i] = new DiamondStar(i * 0.6f);
		}

		for (int i = 0; i < 6; i++) {
			farClouds.add(new MasterpieceCloud(2));
		}

		int [] types = new int[] { 0, 1, 2, 0, 1, 2, 0, 1 };
		for (int i = 0; i < 8; i++) {
			int t = types[i];
			midClouds.add(new MasterpieceCloud(t));
		}

		for (int i = 0; i < 4; i++) {
			crownClouds.add(new MasterpieceCloud(3));
		}
	}

	/**
	 * sx and sy are local to a fixed 20 by 23 area. Alpha scales with how much of the cloud, plus
	 * one pixel, is still inside that area. For example, cw 16 at sx -8 gives 8 / 17, about 0.47,
	 * before the smoothStep shaping.
	 */
	private void emitCloud2D(MasterpieceCloud c, float sx, float sy, SkyQuadBatch batch) {
		final float cw = c.width();
		final float ch = c.height();

		float edgeAlpha = 1f;

		// Left boundary clip fade
		if (sx < 0f) {
			float ratio = Math.max(0f, Math.min(1f, (sx + cw) / (cw + 1.0f)));
			if (ratio <= 0.002f) {
				return;
			}
			edgeAlpha = Math.min(edgeAlpha, ratio);
		}

		// Right boundary clip fade
		if (sx + cw > 20f) {
			float ratio = Math.max(0f, Math.min(1f, (20f - sx) / (cw + 1.0f)));
			if (ratio <= 0.002f) {
				return;
			}
			edgeAlpha = Math.min(edgeAlpha, ratio);
		}

		// Top boundary clip fade
		if (sy < 0f) {
			float ratio = Math.max(0f, Math.min(1f, (sy + ch) / (ch + 1.0f)));
			if (ratio <= 0.002f) {
				return;
			}
			edgeAlpha = Math.min(edgeAlpha, ratio);
		}

		// Bottom boundary clip fade
		if (sy + ch > 23f) {
			float ratio = Math.max(0f, Math.min(1f, (23f - sy) / (ch + 1.0f)));
			if (ratio <= 0.002f) {
				return;
			}
			edgeAlpha = Math.min(edgeAlpha, ratio);
		}

		// Smooth curve fading
		edgeAlpha = Interpolation.smoothStep(edgeAlpha, 2f, 3f, edgeAlpha * edgeAlpha);
		if (edgeAlpha <= 0.002f) return;

		// Adding x and y turns local coordinates into this component's screen position.
		c.emitToBatch(x + sx, y + sy, edgeAlpha, batch);
	}

	/**
	 * Mode 2 forces night and mode 0 follows the local clock, so night runs from 18:00 to 05:59.
	 * Every other mode gives day.
	 */
	public static boolean resolveIsNight(int mode) {
		if (mode == 2) {
			return true;
		}
		if (mode != 0) {
			return false;
		}
		long nowMs = System.currentTimeMillis();
		// The clock result is cached for 30 seconds in static fields shared by all instances; abs
		// also refreshes it if the system time jumps backward.
		if (lastAutoNightCheckMs == Long.MIN_VALUE || Math.abs(nowMs - lastAutoNightCheckMs) >= 30_000L) {
			lastAutoNightCheckMs = nowMs;
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			cachedAutoNight = hour < 6 || hour >= 18;
		}
		return cachedAutoNight;
	}

	private static volatile long lastAutoNightCheckMs = Long.MIN_VALUE;
	private static volatile boolean cachedAutoNight = false;

	/**
	 * The per-frame change in the hero sprite position moves each layer the other way, with nearer
	 * layers moving more. A 16-pixel step right shifts far clouds by -1.92, mid by -4.16 and crown
	 * by -6.4.
	 */
	private void trackPlayerMotionAndParallax() {
		float deltaX = 0f;
		float deltaY = 0f;

		if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
			float heroX = Dungeon.hero.sprite.x;
			float heroY = Dungeon.hero.sprite.y;
			if (!Float.isNaN(lastHeroX) && !Float.isNaN(lastHeroY)) {
				float mdx = heroX - lastHeroX;
				float mdy = heroY - lastHeroY;
				// A jump of more than 32 on either axis is treated as no movement, so a large
				// position change does not fling the clouds.
				if (Math.abs(mdx) > 32f || Math.abs(mdy) > 32f) {
					mdx = 0f;
					mdy = 0f;
				}
				deltaX = mdx;
				deltaY = mdy;
			}
			lastHeroX = heroX;
			lastHeroY = heroY;
		}

		final boolean isMoving = Math.abs(deltaX) > 0.0001f || Math.abs(deltaY) > 0.0001f;

		// ─── Step 1: Maintain smooth independent offset coordinate displacements ───
		if (isMoving) {
			dispFarX += -deltaX * 0.12f;
			dispFarY += -deltaY * 0.12f;
			dispMidX += -deltaX * 0.26f;
			dispMidY += -deltaY * 0.26f;
			dispCrownX += -deltaX * 0.40f;
			dispCrownY += -deltaY * 0.40f;

			float dirX = -deltaX;
			float dirY = -deltaY;
			float dirMag = (float)Math.sqrt(dirX * dirX + dirY * dirY);
			// Only the unit direction is kept, so idle drift speed depends on the layer speed
			// alone, not on the last step's size.
			if (dirMag > 0.0001f) {
				lastDirX = dirX / dirMag;
				lastDirY = dirY / dirMag;
			}
		} else {
			// Drift along the player's last held moving direction in a straight uniform slide
			float farSpeed = 0.6f;
			// Far X drifts linearly at 0.6 units per second, while the other axes go through
			// Interpolation.advance.
			dispFarX += lastDirX * farSpeed * Game.elapsed;
			dispFarY = Interpolation.advance(lastDirY, farSpeed, Game.elapsed, dispFarY);

			float midSpeed = 1.2f;
			dispMidX = Interpolation.advance(lastDirX, midSpeed, Game.elapsed, dispMidX);
			dispMidY = Interpolation.advance(lastDirY, midSpeed, Game.elapsed, dispMidY);

			float crownSpeed = 1.8f;
			dispCrownX = Interpolation.advance(lastDirX, crownSpeed, Game.elapsed, dispCrownX);
			dispCrownY = Interpolation.advance(lastDirY, crownSpeed, Game.elapsed, dispCrownY);
		}

		// ─── Step 2: Parallax shifts cloud elements relative to their origin seeds ───
		for (int i = 0; i < farClouds.size(); i++) {
			// Each axis wraps with its own bound and margin, letting a cloud leave one side fully
			// and re-enter from the other.
			float cx = wrapCoord(dispFarX + FAR_BASE_XS[i % FAR_BASE_XS.length], 36f, 16f);
			float cy = wrapCoord(dispFarY + FAR_BASE_YS[i % FAR_BASE_YS.length], 37f, 8f);
			emitCloud2D(farClouds.get(i), cx, cy, bgBatch);
		}

		for (int i = 0; i < midClouds.size(); i++) {
			float cx = wrapCoord(dispMidX + MID_BASE_XS[i % MID_BASE_XS.length], 38f, 18f);
			float cy = wrapCoord(dispMidY + MID_BASE_YS[i % MID_BASE_YS.length], 39f, 10f);
			emitCloud2D(midClouds.get(i), cx, cy, bgBatch);
		}

		for (int i = 0; i < crownClouds.size(); i++) {
			float cx = wrapCoord(dispCrownX + CROWN_BASE_XS[i % CROWN_BASE_XS.length], 34f, 12f);
			float cy = wrapCoord(dispCrownY + CROWN_BASE_YS[i % CROWN_BASE_YS.length], 35f, 6f);
			emitCloud2D(crownClouds.get(i), cx, cy, fgBatch);
		}
	}

	/**
	 * Runs only on night frames. After 8 seconds the star crosses for 0.35 seconds from (16, 2) to
	 * (2, 9) relative to the view while fading out. At progress 0.5 it sits at x + 9, y + 5.5 with
	 * alpha 0.5. The timer then restarts at a random 0 to 2 seconds, so the next pass comes 6 to 8
	 * seconds later.
	 */
	private void updateShootingStar() {
		shootingStarTimer += Game.elapsed;
		if (shootingStarTimer > 8.0f) {
			if (shootingStarTimer < 8.35f) {
				shootingStarVisible = true;
				float progress = (shootingStarTimer - 8.0f) / 0.35f;
				shootingStarX = x + 16f - (14f * progress);
				shootingStarY = y + 2f + (7f * progress);
				shootingStarAlpha = 1f - progress;
			} else {
				shootingStarVisible = false;
				shootingStarTimer = (float)Math.random() * 2.0f;
			}
		}
	}

	private void updateSkyPalette() {
		if (isNight) {
			// Far clouds use one color for all four levels, so they draw as flat silhouettes.
			for (int i = 0; i < farClouds.size(); i++) farClouds.get(i).setPalette(0x162232, 0x162232, 0x162232, 0x162232, 0.40f);
			for (int i = 0; i < midClouds.size(); i++) midClouds.get(i).setPalette(0xB0D2F4, 0x32445E, 0x202C40, 0x121B28, 0.88f);
			for (int i = 0; i < crownClouds.size(); i++) crownClouds.get(i).setPalette(0xB0D2F4, 0x32445E, 0x202C40, 0x121B28, 0.32f);
		} else {
			for (int i = 0; i < farClouds.size(); i++) farClouds.get(i).setPalette(0xCDE4F6, 0xCDE4F6, 0xCDE4F6, 0xCDE4F6, 0.50f);
			for (int i = 0; i < midClouds.size(); i++) midClouds.get(i).setPalette(0xFFFFFF, 0xF4F8FC, 0xC6DCF0, 0x92B8DA, 0.95f);
			for (int i = 0; i < crownClouds.size(); i++) crownClouds.get(i).setPalette(0xFFFFFF, 0xF4F8FC, 0xC6DCF0, 0x92B8DA, 0.35f);
		}
	}

	/**
	 * Maps position into the range from -margin up to max + margin. With position 55, max 36 and
	 * margin 16, the span is 68, 71 % 68 = 3, and the result is -13. The negative fix is needed
	 * because Java's % keeps the sign of the dividend.
	 */
	private static float wrapCoord(float position, float maxBound, float marginBound) {
		float totalSpan = marginBound * 2f + maxBound;
		float res = (position + marginBound) % totalSpan;
		if (res < 0) res += totalSpan;
		res -= marginBound;
		return res;
	}

	public Group getForegroundOverlay() {
		return fgGroup;
	}

	/**
	 * The cloud fade in emitCloud2D keeps its fixed 20 by 23 bounds whatever width and height are
	 * set here.
	 */
	public void setViewRect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		layout();
	}

	@Override
	public void update() {
		super.update();
		int modeRaw = SPDSettings.heroSkyMode();
		// Mode 3, or a hidden view, turns both groups off and skips all emission for the frame.
		if (!visible || modeRaw == 3) {
			bgGroup.visible = false;
			fgGroup.visible = false;
			return;
		}

		bgGroup.visible = true;
		fgGroup.visible = true;

		isNight = resolveIsNight(modeRaw);

		// Palettes are pushed only when day or night flips, not every frame.
		if (appliedNightPalette == null || appliedNightPalette != isNight) {
			appliedNightPalette = isNight;
			updateSkyPalette();
		}

		// Batches must be cleared before any emission, or quads from earlier frames would pile up
		// until capacity is reached.
		bgBatch.resetQuads();
		fgBatch.resetQuads();

		// Stars go into the background batch before the clouds, so the clouds come later in the
		// quad list.
		if (isNight) {
			for (int i = 0; i < stars.length; i++) {
				stars[i].updateAndEmit(Game.elapsed, x, y, bgBatch);
			}
			updateShootingStar();
			if (shootingStarVisible) {
				bgBatch.addRect(shootingStarX, shootingStarY, 3f, 1f, 0xFFFFFF, shootingStarAlpha);
			}
		} else {
			shootingStarVisible = false;
		}

		trackPlayerMotionAndParallax();
	}

	/**
	 * Each quad uses four vertices of eight floats: x, y, u, v, r, g, b, a. That makes 32 floats,
	 * or 128 bytes in the direct buffer, per quad. All quads are drawn in one SnowScript call with
	 * an identity model matrix.
	 */
	public final static class SkyQuadBatch extends Visual {
		private final float[] quadData;
		private final FloatBuffer vertices;
		private final float[] identityMatrix = new float[16];

		private int quadCount = 0;
		private final int maxQuads;

		public SkyQuadBatch(int maxQuads) {
			super(0, 0, 0, 0);
			this.maxQuads = maxQuads;
			this.quadData = new float[maxQuads * 32];
			ByteBuffer bb = ByteBuffer.allocateDirect(maxQuads * 128);
			this.vertices = LevelEffectCallback.toFloatBuffer(bb);
			Matrix.setIdentity(identityMatrix);
		}

		public void addRect(float x, float y, float w, float h, int color, float alpha) {
			// Rects that are nearly transparent, empty, or beyond capacity are dropped silently;
			// alpha above 1 is clamped.
			if (alpha <= 0.003f || w <= 0f || h <= 0f || quadCount >= maxQuads) return;
			if (alpha > 1f) alpha = 1f;

			// Color is read as 0xRRGGBB, and any top byte is ignored.
			float r = ((color >> 16) & 0xFF) / 255f;
			float g = ((color >> 8) & 0xFF) / 255f;
			float b = (color & 0xFF) / 255f;
			float a = alpha;

			float x1 = x;
			float y1 = y;
			float x2 = x + w;
			float y2 = y + h;

			// The corners go in order top-left, top-right, bottom-right, bottom-left, with
			// matching corner UVs.
			int pos = quadCount * 32;
			quadData[pos + 0] = x1; quadData[pos + 1] = y1; quadData[pos + 2] = 0f; quadData[pos + 3] = 0f;
			quadData[pos + 4] = r; quadData[pos + 5] = g; quadData[pos + 6] = b; quadData[pos + 7] = a;

			quadData[pos + 8] = x2; quadData[pos + 9] = y1;  quadData[pos + 10] = 1f; quadData[pos + 11] = 0f;
			quadData[pos + 12] = r; quadData[pos + 13] = g; quadData[pos + 14] = b; quadData[pos + 15] = a;

			quadData[pos + 16] = x2; quadData[pos + 17] = y2; quadData[pos + 18] = 1f; quadData[pos + 19] = 1f;
			quadData[pos + 20] = r; quadData[pos + 21] = g; quadData[pos + 22] = b; quadData[pos + 23] = a;

			quadData[pos + 24] = x1; quadData[pos + 25] = y2; quadData[pos + 26] = 0f; quadData[pos + 27] = 1f;
			quadData[pos + 28] = r; quadData[pos + 29] = g; quadData[pos + 30] = b; quadData[pos + 31] = a;

			quadCount++;
		}

		@Override
		public void draw() {
			// Skips the shader setup entirely when nothing was added this frame.
			if (!visible || quadCount <= 0) {
				return;
			}
			final SnowScript shader = SnowScript.get();
			shader.camera(camera());
			shader.uModel.valueM4(identityMatrix);
			shader.lighting(rm, gm, bm, am, ra, ga, ba, aa);
			Blending.enable();
			Blending.setNormalMode();
			shader.drawQuadSet(quadData, vertices, quadCount);
		}

		@Override
		public boolean isVisible() {
			return visible && quadCount > 0;
		}

		/**
		 * Only the count is reset; stale values in quadData are overwritten by later addRect calls
		 * and never read past quadCount.
		 */
		public void resetQuads() {
			quadCount = 0;
		}
	}
}
