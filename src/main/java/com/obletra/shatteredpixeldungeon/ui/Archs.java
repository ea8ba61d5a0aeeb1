/*
 * Renders an animated cloudy sky behind UI panels: the component holds one backdrop image whose
 * script receives time, aspect, darkness, lunar phase and theme colors as uniforms before each
 * draw. The palette is looked up from the UI theme setting when children are created. A static
 * clock, shared by every instance, advances in update and wraps within [0, 2600), running
 * backwards while reversed is set.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Uniform;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.ui.Component;

public class Archs extends Component {

	private CloudBackdrop backdrop;
	private CloudPalette palette;

	public boolean reversed = false;

	public static CloudPalette getPalette(Archs a) { return a.palette; }
	/**
	 * Reads the setting on each call, so it can differ from the palette an existing instance
	 * picked up when its children were created.
	 */
	public static int titleTintColor() {
		return CloudPalette.forTheme(SPDSettings.uiTheme()).titleTint;
	}

	@Override
	public void createChildren() {
		palette = CloudPalette.forTheme(SPDSettings.uiTheme());
		backdrop = new CloudBackdrop();
		add(backdrop);
	}

	@Override
	public void layout() {
		super.layout();
		// The backdrop follows the component's bounds on every layout, and resize rebuilds its
		// quad for the new size.
		backdrop.x = x;
		backdrop.y = y;
		backdrop.resize(width, height);
	}

	private static float cloudTime = 0f;
	public static float getCloudTime() { return cloudTime; }

	@Override
	public void update() {
		super.update();

		// The clock is static, so each live instance's update moves the same value, and reversed
		// instances move it backwards.
		if (reversed) cloudTime += -Game.elapsed;
		else cloudTime += Game.elapsed;

		// Only one wrap is applied per update: 2599.99 plus 0.02 becomes 0.01, and 0.01 minus 0.02
		// becomes 2599.99.
		if (cloudTime >= 2600f) cloudTime -= 2600f;
		else if (cloudTime < 0f) cloudTime += 2600f;
	}

	/**
	 * Sky palette for themes 0-7.
	 */

	public static final class CloudPalette {

		// order of color variables matches the assignments in apply(CloudSkyScript)
		final int skyTop, skyMid, skyHor;
		final int cloudFar, cloudDark, cloudMid, cloudRim;
		final int cirrusCol;
		final int starCol;
		final int titleTint;

		private CloudPalette(int skyTop, int skyMid, int skyHor,
							 int cloudFar, int cloudDark, int cloudMid, int cloudRim,
							 int cirrusCol, int starCol, int titleTint) {
			this.skyTop = skyTop; this.skyMid = skyMid; this.skyHor = skyHor;
			this.cloudFar = cloudFar; this.cloudDark = cloudDark; this.cloudMid = cloudMid;
			this.cloudRim = cloudRim; this.cirrusCol = cirrusCol; this.starCol = starCol;
			this.titleTint = titleTint;
		}

		/**
		 * Theme 0 and any unknown value, negative or above 7, fall back to MONOCHROME.
		 */
		public static CloudPalette forTheme(int t) {
			switch (t) {
				case 1: return CELESTIAL;
				case 2: return CAIFEN;
				case 3: return BAILAN;
				case 4: return FENLAN;
				case 5: return FROST_SMOKED;
				case 6: return FROST_ICE;
				case 7: return FROST_PRISM;
				case 0:
				default: return MONOCHROME;
			}
		}

		// === Palette table ===

		// Theme 0, also the fallback for unknown themes.
		private static final CloudPalette MONOCHROME = new CloudPalette(
			// skyTop   skyMid  skyHor  cloudFar dark     mid      rim      cirrus   star     titleTint
			0x0D0F15, 0x181C26, 0x252B38, 0x4A5264, 0x1D212B, 0x576075, 0xDCE3EE, 0xB8C2D4, 0xF1F5F9, 0xF4F7FB
		);

		private static final CloudPalette CELESTIAL = new CloudPalette(
			0x090E22, 0x131F46, 0x21356B, 0x3E609A, 0x18264C, 0x4368A6, 0xD6F1FE, 0x8ED6FC,
			0xFDE68A, 0xFFF5D6
		);

		private static final CloudPalette CAIFEN = new CloudPalette(
			0x1A1128, 0x301E44, 0x4B2E62, 0x7A4E8E, 0x352048, 0x8C5EA0, 0xFFE6F4, 0xF5C8E4,
			0xFFF0F8, 0xFFE8F5
		);

		private static final CloudPalette BAILAN = new CloudPalette(
			0x0E1428, 0x1C2748, 0x2F406E, 0x5A6FA2, 0x222E50, 0x677CB0, 0xEEF2FC, 0xC8D4F2,
			0xF4F7FF, 0xF2F5FF
		);

		private static final CloudPalette FENLAN = new CloudPalette(
			0x131530, 0x252754, 0x3A3872, 0x5F5896, 0x2B2954, 0x6E64A2, 0xF2DCF6, 0xDCC8F5,
			0xF5EBFF, 0xF4ECFF
		);

		private static final CloudPalette FROST_SMOKED = new CloudPalette(
			0x0B101A, 0x162033, 0x283A58, 0x526A8E, 0x182334, 0x5E7AA0, 0xE4F0FC, 0xA8C2E2,
			0xF0F6FF, 0xEEF5FF
		);

		private static final CloudPalette FROST_ICE = new CloudPalette(
			0x182842, 0x2E4870, 0x5A7EA8, 0x88A9CF, 0x3B557D, 0x98B8DC, 0xF6FAFF, 0xD4E6FA,
			0xFFFFFF, 0xFFFFFF
		);

		private static final CloudPalette FROST_PRISM = new CloudPalette(
			0x0F1326, 0x1C2444, 0x324274, 0x5E72AB, 0x212A4A, 0x687FB8, 0xE8F5FF, 0xB4DCFC,
			0xF8FAFF, 0xF4F8FF
		);

		// Splits a 0xRRGGBB color into an opaque RGBA uniform value.
		private static void setRgb(com.watabou.glwrap.Uniform u, int rgb) {
			// Each channel is shifted down, masked and divided by 255, so 0x252B38 gives about
			// 0.145, 0.169 and 0.220.
			float r = ((rgb >> 16) & 0xFF) / 255f;
			float g = ((rgb >> 8) & 0xFF) / 255f;
			float b = (rgb & 0xFF) / 255f;
			u.value4f(r, g, b, 1f);
		}

		/**
		 * Sets nine color uniforms; titleTint is not sent to the script and is read through
		 * titleTintColor instead.
		 */
		public void apply(CloudSkyScript s) {
			setRgb(s.uSkyTop, skyTop);
			setRgb(s.uSkyMid, skyMid);
			setRgb(s.uSkyHor, skyHor);
			setRgb(s.uCloudFar, cloudFar);
			setRgb(s.uCloudDark, cloudDark);
			setRgb(s.uCloudMid, cloudMid);
			setRgb(s.uCloudRim, cloudRim);
			setRgb(s.uCirrusCol, cirrusCol);
			setRgb(s.uStarCol, starCol);
		}
	}

	/** Cloud backdrop — fills the scene panel with the cloud fragment script. */
	public class CloudBackdrop extends Image {

			public CloudBackdrop() {
				// A solid white texture backs the quad, and script() below swaps in the cloud
				// script for drawing it.
				super(TextureCache.createSolid(0xFFFFFFFF));
			}

			@Override
			public void draw() {
				// A zero-sized backdrop draws nothing, which also keeps width / height from
				// dividing by zero for the aspect uniform.
				if (width <= 0 || height <= 0) return;

				CloudSkyScript script = CloudSkyScript.active();
				// Uniforms are set again every frame before super.draw(), so the draw uses the
				// current clock and this instance's palette.
				script.uTime.value1f(Archs.getCloudTime());
				script.uAspect.value1f(width / height);
				script.uDarkness.value1f(0.62f);
				script.applyLunarPhase();
				getPalette(Archs.this).apply(script);

				boolean isAlphaOne = (am >= .999f); //floating point stuff
				// Blending is off only while am is at or above .999, a tolerance rather than an
				// exact 1, and is switched back on right after the draw.
				if (isAlphaOne) Blending.disable();
				super.draw();
				if (isAlphaOne) Blending.enable();
			}

			public void resize(float w, float h) {
				width = w;
				height = h;
				updateVertices();
			}

			@Override
			public NoosaScript script() {
				return CloudSkyScript.active();
			}
	}
}
