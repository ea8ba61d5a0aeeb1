/*
 * Turns colours given as hue, saturation and value into packed 0xRRGGBB ints, and builds five-step
 * colour ramps like the fixed tables here. ramp breaks one seed colour into hue, saturation and
 * value. It then calls hsv five times, lowering brightness step by step and shifting hue a little
 * in one direction. Near-gray seeds take a separate gray-only path.
 */
package com.obletra.shatteredpixeldungeon.effects.danmakufx;

import app.util.random.LevelEffectCallback;
import Easing2.Interpolation;

/**
 * 弹幕特效用的五档颜色渐变。
 * 索引:[0]=最亮的芯,[4]=最暗的边。
 */
public final class DanmakuPalette {

	// 星弹用的金色渐变。
	public static final int[] GOLD = {0xFFFCD6, 0xFFE278, 0xF6B23E, 0xCC702E, 0x803E34};
	// 心形弹用的粉色渐变。
	public static final int[] PINK = {0xFFEEF2, 0xFF96BC, 0xEC5088, 0xA82860, 0x601840};
	/** 矛弹用的钢色渐变。 */
	public static final int[] STEEL = {0xFFFFFF, 0xD6E6F0, 0x96B0C8, 0x5A6E8C, 0x323C54};
	/** 刀弹用的银色渐变。 */
	public static final int[] SILVER = {0xFFFFFF, 0xE2E8F0, 0xA8B2C4, 0x686E86, 0x38364A};
	/** 回旋镖弹用的琥珀渐变:[0]暖芯,[2]铜身,[4]深棕边。 */
	public static final int[] AMBER = {0xFFF0C8, 0xF0C478, 0xCC8C46, 0x8C5630, 0x502E24};
	/** 花弹用的樱花粉渐变。 */
	public static final int[] SAKURA = {0xFFF6F8, 0xFFC4D6, 0xF088AA, 0xBA547C, 0x6E2C50};
	/** 线弹用的紫色渐变。 */
	public static final int[] VIOLET = {0xFAF4FF, 0xD6BEFF, 0xA480F0, 0x6C4CBE, 0x3C286E};
	/** 冰蓝渐变:冷白→天蓝→钴蓝。 */
	public static final int[] ICE = {0xF6FEFF, 0xBEF0FF, 0x6EC8F0, 0x3C80C8, 0x284078};
	/** 普通弹用的基础橙色渐变。 */
	public static final int[] BASIC = {0xFFFFFF, 0xFFF0C0, 0xFFDE78, 0xC89840, 0x705030};

	/** 任意 hue(可为负,用 floor 规范化)。输出 0xRRGGBB。 */
	public static int hsv(float h, float s, float v) {
		// Wraps any hue into [0, 1): for example h = -0.25 gives floor -1, so h becomes 0.75.
		h -= (float) Math.floor(h);
		s = Math.max(0.0f, Math.min(1.0f, s));
		v = Math.max(0.0f, Math.min(1.0f, v));
		float hh = h * 6.0f;
		int sector = (int) hh;
		// h is below 1, but a tiny negative hue can round to exactly 1.0f after wrapping; then
		// sector is 6, and % 6 folds it back to sector 0.
		int i = sector % 6;
		float f = hh - sector;
		float p = (1.0f - s) * v;
		float q = LevelEffectCallback.easeOutLinear(f, s, 1.0f, v);
		float t = (1.0f - (1.0f - f) * s) * v;
		float r;
		float g;
		float b;

		switch (i) {
			case 0:
				r = v;
				g = t;
				b = p;
				break;
			case 1:
				r = q;
				g = v;
				b = p;
				break;
			case 2:
				r = p;
				g = v;
				b = t;
				break;
			case 3:
				r = p;
				g = q;
				b = v;
				break;
			case 4:
				r = t;
				g = p;
				b = v;
				break;
			default:
				r = v;
				g = p;
				b = q;
		}

		// Each channel is scaled to 0..255 and packed. For example hsv(0, 1, 1) gives f = 0, p =
		// 0, t = 0 and sector 0, so r = 1, g = 0, b = 0, which is 0xFF0000.
		int rr = Math.round(r * 255.0f);
		int gg = Math.round(g * 255.0f);
		int bb = Math.round(b * 255.0f);
		return (rr << 16) | (gg << 8) | bb;
	}

	/** 单基色 int 0xRRGGBB -> 渐变数组。 */
	public static int[] ramp(int seed) {
		float r = ((seed >> 16) & 0xFF) / 255.0f;
		float g = ((seed >> 8) & 0xFF) / 255.0f;
		float b = (seed & 0xFF) / 255.0f;

		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float v = max;
		float d = max - min;

		// Black has max 0, so it gets saturation 0 instead of a divide by zero.
		float s = (max <= 0.0f) ? 0.0f : (d / max);

		float h = 0.0f;
		if (d > 0.0f) {
			if (max == r) {
				h = (g - b) / d / 6.0f;
			} else if (max == g) {
				h = ((b - r) / d + 2.0f) / 6.0f;
			} else {
				h = ((r - g) / d + 4.0f) / 6.0f;
			}
		}
		// When red is the largest channel and blue beats green, h comes out negative, and this
		// moves it back into [0, 1).
		if (h < 0.0f) {
			h += 1.0f;
		}

		// hue 在 1/6 以下或 3/4 以上时偏移方向为 +1,否则为 -1;
		// 亮档往一侧偏,暗档往另一侧偏。
		boolean cool = h < (1.0f / 6.0f) || h > (3.0f / 4.0f);
		float tw = cool ? 1.0f : -1.0f;

		// 接近灰色时只生成明度渐变
		if (s < 0.08f) {
			// Values are floored at 0.25 so dark grays still give a visible ramp. Hue 0 with
			// saturation 0 always lands in sector 0, so r, g and b are equal. For example seedV
			// 0.5 makes the third entry round(0.375 * 255) = 96, which is 0x606060.
			float seedV = Math.max(0.25f, v);
			int mid = hsv(0.0f, 0.0f, Interpolation.mulAddMul(seedV, 0.95f, 0.05f, 1.0f));
			return new int[]{
				hsv(0.0f, 0.0f, 1.0f),
				mid,
				hsv(0.0f, 0.0f, 0.75f * seedV),
				hsv(0.0f, 0.0f, 0.50f * seedV),
				hsv(0.0f, 0.0f, 0.30f * seedV)
			};
		}

		// Saturation rises and value falls from [0] to [4]. For example seed 0xFF8000 gives h ≈
		// 0.084, which is below 1/6, so tw = +1 and the first entry uses hue ≈ 0.134. Hue offsets
		// may go outside [0, 1); hsv wraps them.
		return new int[]{
			hsv(h + 0.05f * tw, s * 0.22f, 1.00f),
			hsv(h + 0.03f * tw, s * 0.60f, 1.00f),
			hsv(h, s * 0.90f, 0.95f),
			hsv(h - 0.04f * tw, Math.min(1.0f, s), 0.68f),
			hsv(h - 0.08f * tw, Math.min(1.0f, s * 0.85f), 0.40f)
		};
	}
}
